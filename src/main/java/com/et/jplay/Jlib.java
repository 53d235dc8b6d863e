/*
 * Loads a movie's records from its directory through Jsys: cast images become Jcast objects, and
 * sounds are played by path. Each sprite keeps a most-recently-used chain of cast images with the
 * shown one at the head. alloc() counts pixel memory and trims those chains once the count passes
 * MLIMIT. m_change records that a sprite's image or position changed and the scene needs
 * rendering.
 */
package com.et.jplay;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Hashtable;

public class Jlib 
{
	public static final int BPP = 4;
	
	static final int MLIMIT = (1 << 23) + (1 << 22); // 12MB
	/**
	 * Size of the shared JPEG header from which header-less casts are rebuilt.
	 */
	static final int JHDRSZ = 623;
	static final int LINGOCAST = 4;
	
	/**
	 * Scratch buffer for alpha planes, grown on demand and reused by every load.
	 */
	static byte[]  m_alpha;
	
	int m_alloc;
	public static Hashtable<String,Object> m_globals;
	public String m_name;
	static String[] m_codesym;
	public Jsprite[] m_sprites = new Jsprite[30];
	byte[] m_jhdr;
	/**
	 * Sprite index where the next trim in alloc() resumes.
	 */
	int m_alru;
	static boolean m_soundOn;
	String m_path;
	InputStream m_in;
	public boolean m_change;
	
	Jlib(Jsys sys)
	{
		Jrec.m_sys = sys;
	}

	/**
	 * Adds size to the running count, then walks sprites backwards from m_alru, wrapping from 0 to
	 * the last. It stops once the count is under MLIMIT or it comes back to m_alru. A hidden
	 * sprite (id 0) loses its whole chain, while a shown one keeps only its head. The new array is
	 * returned even if the limit is still exceeded.
	 */
	byte[] alloc(int size)
	{
		m_alloc += size;
		
		int i = m_alru;
		
		// release cached casts round-robin until under the memory limit
		for (; m_alloc > MLIMIT;)
		{
			if (--i < 0)
			{
				i = m_sprites.length - 1;
			}
			Jsprite ps = m_sprites[i];
			if (ps != null && ps.m_cast != null)
			{
				Jcast pfirst = ps.m_cast;
				Jcast p;
				
				if (ps.m_id == 0)
				{
					p = pfirst;
					ps.m_cast = null;
				}
				else
				{
					p = pfirst.m_next;
					pfirst.m_next = null;
				}
				
				for (; p != null; p = p.m_next)
				{
					if (p.m_rgb != null)
					{
						m_alloc -= p.m_rgb.length;
					}
				}
			}
			
			if (i == m_alru)
			{
				break;
			}
		}
		m_alru = i;
		
		return new byte[size];
	}

	/**
	 * Reads record id as one cast: width, height, type and opaque flag. A PIC_RECT stops there
	 * with no pixels. Other types add a signed origin and width * height * 4 pixel bytes. Returns
	 * null if the record cannot be opened.
	 */
	Jcast castLoad(int id)
	{
		if (recOpen(id) == false)
		{
			return null;
		}
		
		Jcast p;
		
		for (;;)
		{
			p = new Jcast();
			p.m_id = id;
			
			int w = readU16();
			p.m_width = w;
			
			int h = readU16();
			p.m_height = h;
			
			p.m_type = readU8();
			p.m_opaque = readU8() != 0;
			
			if (p.m_type == Jcast.PIC_RECT)
			{
				recClose();
				break;
			}
			
			p.m_xorigin = readS16();
			p.m_yorigin = readS16();
			
			int sz = w * h * BPP;
			byte[] rgb = alloc(sz);
			p.m_rgb = rgb;
			p.m_rgbb = ByteBuffer.wrap(rgb);
			
			if (p.m_type == Jcast.PIC_JPEG)
			{
				// The sign of n picks the form. Positive is a complete image whose first JHDRSZ
				// bytes become the shared header. Zero or negative is a body of -n bytes placed
				// after that header.
				int n = readU32();
				int nsz;
				boolean hdr = n > 0;

				if (hdr == false)
				{
					n = -n;
					nsz = n + JHDRSZ;
				}
				else
				{
					nsz = n;
				}
				
				// Data larger than the pixel size needs a bigger buffer. sz is taken off the count
				// first, so only nsz stays charged.
				if (nsz > sz)
				{
					m_alloc -= sz;
					rgb = alloc(nsz);
					p.m_rgb = rgb;
					p.m_rgbb = ByteBuffer.wrap(rgb);
				}
					
				if (hdr)
				{
					read(rgb, 0, n);
					m_jhdr = new byte[JHDRSZ];
					System.arraycopy(rgb, 0, m_jhdr, 0, JHDRSZ);
				}
				else
				{
					System.arraycopy(m_jhdr, 0, rgb, 0, JHDRSZ);
					// Writes the cast's height and then its width, high byte first, into the
					// copied header.
					rgb[163] = (byte)(h >> 8);
					rgb[164] = (byte)(h);
					rgb[165] = (byte)(w >> 8);
					rgb[166] = (byte)(w);
					read(rgb, JHDRSZ, n);
				}

				Jrec.m_sys.jImageDecode(rgb, w, h, p.m_rgbb);
				
				if (p.m_opaque == false)
				{
					// The alpha plane has one byte per pixel, stored inverted into byte 3 of each
					// 4-byte pixel; a 2x3 cast gives sz 24 and 6 alpha bytes.
					n = sz >> 2;
					byte[] alpha = m_alpha;
					if (alpha == null || alpha.length < n)
					{
						alpha = new byte[n];
						m_alpha = alpha;
					}
					
					read(alpha, 0, n);

					for (int a = 0, i = 3; i < sz; i += BPP)
					{
						rgb[i] = (byte)~alpha[a++];
					}
				}
			}
			else
			{
				read(rgb, 0, sz);
			}
			
			recClose();
			break;
		}
	
		return p;
	}
	
	/**
	 * Sets the name and record path, zeroes the memory count and removes the gpick global. It
	 * resets sprites from index 1 up to visible, unscripted non-puppets with no id, casts or loop
	 * film. m_jhdr is left as it is, so a header from an earlier movie stays usable.
	 */
	void openLib(String lib)
	{
		m_name = lib;
		m_path = lib + "/";
		m_alloc = 0;
		m_globals.remove("gpick");
		Jsprite[] a = m_sprites;
		
		for (int i = a.length - 1; i > 0; i--)
		{
			Jsprite ps = a[i];
			if (ps == null)
			{
				continue;
			}
			ps.m_cast = null;
			ps.m_puppet = false;
			ps.m_film = null;
			ps.m_id = 0;
			ps.m_script = null;
			ps.m_visible = true;
		}
		
		m_soundOn = true;
	}

	/**
	 * Reads exactly n bytes, looping over short reads. Returns false on end of stream or
	 * IOException, and true at once for n <= 0.
	 */
	boolean read(byte[] b, int off, int n)
	{
		boolean result = false;
		
		for (;;)
		{
			if (n <= 0)
			{
				result = true;
				break;
			}
			
			try
			{
				int nread = m_in.read(b, off, n);
				
				if (nread == -1)
				{
					break;
				}
				
				n -= nread;
				off += nread;
				continue;
			}
			catch (IOException e)
			{}
			break;
		}
		
		return result;
	}
	
	/**
	 * Little-endian, sign-extended through short; returns -1 on IOException.
	 */
	int readS16()
	{
		short result;
		
		try
		{
			int lsb = m_in.read();
			int msb = m_in.read();
			result = (short)(lsb | (msb << 8));
		}
		catch (IOException e)
		{
			result = -1;
		}
		
		return result;
	}
	
	int readU16()
	{
		int result;
		
		try
		{
			int lsb = m_in.read();
			int msb = m_in.read();
			result = lsb | (msb << 8);
		}
		catch (IOException e)
		{
			result = -1;
		}
		
		return result;
	}
	
	/**
	 * Little-endian. The top byte shifted by 24 can make the result negative, which castLoad uses
	 * as a flag.
	 */
	int readU32()
	{
		int result;
		
		try
		{
			int b0 = m_in.read();
			int b1 = m_in.read();
			int b2 = m_in.read();
			int b3 = m_in.read();
			
			result = b0 | (b1 << 8) | (b2 << 16) | (b3 << 24);
		}
		catch (IOException e)
		{
			result = -1;
		}
		
		return result;
	}
	
	int readU8()
	{
		int result;

		try
		{
			result = m_in.read();
		}
		catch (IOException e)
		{
			result = -1;
		}
		
		return result;
	}
	
	void recClose()
	{
		try
		{
			m_in.close();
		}
		catch (IOException e)
		{}

		m_in = null;
	}
	
	/**
	 * Records are read from <lib>/<id>.bin.
	 */
	boolean recOpen(int id)
	{
		m_in = Jrec.m_sys.jOpen(m_path + id + ".bin");

		return m_in != null;
	}
	
	int recSize()
	{
		int n;
		
		try
		{
			n = m_in.available();
		}
		catch (IOException e)
		{
			n = 0;
		}
		
		return n;
	}

	void sound(int track, int id)
	{
		if (m_soundOn)
		{
			Jrec.m_sys.jSound(track, m_path + id + ".ogg");
		}
	}
	
	/**
	 * Grows the array to index + 10 when needed (index 30 with 30 slots gives 40). It creates the
	 * sprite on first use and stamps its index.
	 */
	Jsprite sprite(int sprite)
	{
		if (sprite >= m_sprites.length)
		{
			Jsprite[] s = new Jsprite[sprite + 10];
			System.arraycopy(m_sprites, 0, s, 0, m_sprites.length);
			m_sprites = s;
		}
		
		Jsprite p = m_sprites[sprite];
		
		if (p == null)
		{
			p = new Jsprite();
			m_sprites[sprite] = p;
		}
		
		p.m_spritenum = sprite;
		return p;
	}
	
	void spriteErase(int sprite)
	{
		Jsprite p = sprite(sprite);
		
		if (p.m_puppet == false && p.m_id != 0)
		{
			m_change = true;
			p.m_id = 0;
		}
	}
	
	/**
	 * A cached cast is unlinked and moved to the head of the chain, and an uncached one is loaded
	 * and pushed there; alloc() relies on this to keep the shown cast. Id 0 or a failed load
	 * blanks the sprite and skips the position update.
	 */
	void spriteIdXy(Jsprite p, int id, int x, int y)
	{
		if (p.m_id != id)
		{
			m_change = true;
			
			if (id == 0)
			{
				p.m_id = 0;
				return;
			}

			Jcast pc = p.m_cast;
			Jcast pcl = null;
			int n = 0;

			for (; pc != null; pcl = pc, pc = pc.m_next, n++)
			{
				if (pc.m_id == id)
				{
					break;
				}
			}
			
			if (pc == null)
			{
				pc = castLoad(id);
				
				if (pc == null)
				{
					p.m_id = 0;
					return;
				}
			}
			else if (pcl == null)
			{
				p.m_cast = pc.m_next;
			}
			else
			{
				pcl.m_next = pc.m_next;
			}

			pc.m_next = p.m_cast;
			p.m_cast = pc;
			p.m_id = id;

			p.m_textureChanged = true;
		}
		
		if (x != p.m_x || y != p.m_y)
		{
			p.m_x = x;
			p.m_y = y;
			m_change = true;
		}
	}
}
