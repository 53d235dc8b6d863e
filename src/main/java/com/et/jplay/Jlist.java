/*
 * Singly linked node pairing a frame label with its score address.
 */
package com.et.jplay;

public class Jlist
{
	String m_name;
	int m_val;
	Jlist m_next;

	public Jlist(String name, int val)
	{
		m_name = name;
		m_val = val;
	}
}
