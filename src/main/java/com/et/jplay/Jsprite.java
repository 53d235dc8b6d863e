/*
 * Holds one sprite's state: position, loop counters, visibility, puppet flag, record id, owning
 * cast, script and film, and texture handle and coordinates.
 */
package com.et.jplay;

public class Jsprite {
	public int[] m_thandle = new int[1];
	public float m_tx0, m_ty0, m_tx1, m_ty1;
	public int m_tw2, m_th2;
	public boolean m_textureChanged;
	public int m_tgen;

	boolean m_visible = true;
	public int m_x, m_y;
	public int m_loopx, m_loopy;

	
	public int m_loopi; 
    
	int m_spritenum;
	public int m_id;
	Jcast m_cast;
	boolean m_puppet;
	byte[] m_alpha;
	Jscript m_script;
	Jfilm m_film;

	Jsprite() {
	}
}
