package com.et.jplay;

import android.app.Activity;
import android.content.Context;

/**
 * Stands in for the in-app billing service: nothing is bought, purchase answers false (unpaid).
 */
public class Jinapp
{
	Context m_context;
	Activity m_activity;
	
	int m_uiResult;
	
	void callback(int reqest, int result)
	{}
	
	void init(Context context)
	{
		m_context = context;
		// context must be an Activity, or this cast throws.
		m_activity = (Activity)context;
	}
	
	boolean purchase(String name)
	{
		return false;
	}
	
	void terminate()
	{}
}
