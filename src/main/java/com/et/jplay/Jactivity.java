/*
 * Full-screen activity that builds the player. A Jfilm runs on its own thread and a Jview shows
 * it. Pause, resume and destroy are passed to the view, and OK billing results go to the view's
 * Jinapp.
 */
package com.et.jplay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

public class Jactivity extends Activity
{
	Jview m_view;
	
	int getResponseCodeFromIntent(Intent i)
	{
		// A missing code counts as 0, a Long is narrowed to int, and any other type throws.
		Object result = i.getExtras().get("RESPONSE_CODE");
		
		if (result == null)
		{
			return 0;
		}
		else if (result instanceof Integer)
		{
			return ((Integer)result).intValue();
		}
		else if (result instanceof Long)
		{
			return (int)((Long)result).longValue();
		}
		
		throw new RuntimeException("Unexpected type for intent response code: " + result.getClass().getName());
	}
	
	protected void onActivityResult(int req, int result, Intent data)
	{
		if (result == Activity.RESULT_OK)
		{
			if (m_view != null && m_view.m_inapp != null)
			{
				m_view.m_inapp.callback(req, getResponseCodeFromIntent(data));
			}
		}
	}

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView is called.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags
		(
			WindowManager.LayoutParams.FLAG_FULLSCREEN,
			WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		Jfilm p = new Jfilm();
		m_view = new Jview(this, p);
		setContentView(m_view);
		(new Thread(p)).start();
    }

	protected void onDestroy()
	{
		m_view.stop();
		super.onDestroy();
		// Ends the whole process, including the film thread started in onCreate, after the view is
		// stopped.
		System.exit(0);
	}

	protected void onPause()
	{
		m_view.pause(true);
		super.onPause();
	}

	protected void onResume()
	{
		super.onResume();
		m_view.pause(false);
	}
}
