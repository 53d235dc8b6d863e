/*
 * One cast image: its size, drawing origin, opacity and RGBA pixels, chained per sprite.
 */
package com.et.jplay;

import java.nio.ByteBuffer;

public class Jcast extends Jrec
{
	static final int PIC_JPEG = 4;
	static final int PIC_RECT = 5;
	
	Jcast m_next;
	int m_id;
	int m_width;
	int m_height;
	int m_type;
	int m_xorigin;
	int m_yorigin;
	boolean m_opaque;
	byte[] m_rgb;
	ByteBuffer m_rgbb;
}
