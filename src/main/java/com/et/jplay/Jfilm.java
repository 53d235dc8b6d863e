/*
 * Plays a movie's score, a byte stream of opcodes that is stepped one at a time. Each opcode
 * places sprites, swaps scripts, plays sounds, jumps to labels or movies, or waits a number of
 * ticks. run() opens the startup movie through a shared Jlib and loops step() until the score
 * ends. wait() drives each tick: it calls enterframe and exitframe handlers, advances looping
 * sprites, renders, paces by tempo and sends mouse clicks to sprite scripts. A looping sprite owns
 * a child Jfilm on the same Jlib, advanced by stepLoop() to its next wait; the mouse and page-turn
 * fields are read once per tick in wait().
 */
package com.et.jplay;

import java.util.Hashtable;

public class Jfilm extends Jrec implements Runnable
{
	static final int FilmButton       = 0;
	static final int FilmCursor       = 1;
	static final int FilmErase        = 2;
	static final int FilmGoFrame      = 3;
	static final int FilmGoMovie      = 4;
	static final int FilmLabel        = 5;
	static final int FilmPalette      = 6;
	static final int FilmPic          = 7;
	static final int FilmScript       = 8;
	static final int FilmSound        = 9;
	static final int FilmSoundLoop    = 10;
	static final int FilmTempo        = 11;
	static final int FilmVolume       = 12;
	static final int FilmWait         = 13;
	static final int FilmVideo        = 14;
	static final int FilmSoundContinue= 15;
	static final int FilmLoop         = 16;
	static final int FilmOffset       = 17;
	
	public Jlib m_lib;
	Jscript m_script;
	Jlist m_lablist;
	Hashtable<String,Jrec> m_labels;
	Hashtable<String,Integer> m_codesym;
	int m_tempo;
	int m_tempoMs;
	int m_symMousedown;
	int m_symMouseup;
	int m_symExitframe;
	int m_symEnterframe;
	/**
	 * Count of sprites holding a child loop film. FilmLoop raises it, FilmPic on such a sprite
	 * lowers it, and wait() stops its sprite scan after seeing that many.
	 */
	int m_loopn;
	/**
	 * Set by FilmOffset; stepLoop subtracts these from every looped picture position.
	 */
	int m_loopxoff;
	int m_loopyoff;
	
	public Jsys m_sys;
	public boolean m_mouseDown;
	public boolean m_mouseUp;
	public int m_mousex;
	public int m_mousey;
	/**
	 * Sprite index picked by the last hit test in wait(); 0 means none.
	 */
	public int m_clickon;
	/**
	 * Pending page-turn direction, 1 or -1; 0 means none, and wait() clears it before acting on
	 * it.
	 */
	public int m_pageTurn;

	/**
	 * The script is a chain of (symbol, next address) headers starting at offset 0. The walk ends
	 * on a matching symbol or a zero address. Returns true when the handler switched movie or
	 * frame. A movie that fails to open sends play to trip_main's "wait" marker instead.
	 */
	boolean call(int symcall, Jscript script)
	{
		boolean result = false;
		
		for (script.seek(0);;)
		{
			int sym = script.getU32();
			int addr = script.getU32();
			
			if (sym == symcall)
			{
				script.execute();

				if (script.m_golib != null)
				{
					if (open(script.m_golib))
					{
						result = true;
					}
					else
					{
						script.m_goframe = "wait";
					}
					script.m_golib = null;
				}
				
				if (script.m_goframe != null)
				{
					goMarker(script.m_goframe);
					script.m_goframe = null;
					result = true;
				}
				
				break;
			}
			if (addr == 0)
			{
				break;
			}
			script.seek(addr);
		}
		
		return result;
	}
	
	/**
	 * Matches the name exactly against labels in load order, and an unknown name leaves playback
	 * unchanged. Labels are stored lowercase, so a mixed-case name never matches. On a match,
	 * non-puppet sprites from index 1 up are blanked and the frame script is dropped, so the
	 * target frame rebuilds them; then the score cursor moves to the label's address.
	 */
	void goMarker(String name)
	{
		Jlist p;

		for (p = m_lablist; p != null; p = p.m_next)
		{
			if (p.m_name.equals(name))
			{
				break;
			}
		}
		
		if (p != null)
		{
			int addr = p.m_val;
			Jsprite a[] = m_lib.m_sprites;
			
			for (int i = a.length - 1; i > 0; i--)
			{
				Jsprite ps = a[i];
				if (ps != null && ps.m_puppet == false)
				{
					ps.m_id = 0;
				}
			}
			
			m_script = null;
			seek(addr);
		}
	}
	
	/**
	 * Opens the movie's directory and loads record 1 as this film's score, returning false only
	 * when that record fails. Records 2 and 3 are optional and share one Jrec.
	 */
	boolean load(String lib)
	{
		boolean result = false;
		
		// A single-pass loop in which break works as an early exit.
		for (;;)
		{
			Jlib jlib = m_lib;
			
			jlib.openLib(lib);
			
			// record 1: score
			if (!load(jlib, 1))
			{
				break;
			}
			
			Jrec names = new Jrec();
			
			// record 2: script symbol names
			if (names.load(jlib, 2))
			{
				// Layout: a count, the start of the name area, then per name a skipped word and
				// the name's end address. Each name runs from the previous end to its own, e.g.
				// start 100 with ends 109 and 116 gives names of 9 and 7 bytes.
				int n = names.getU32();
				String[] syms = new String[n];
				Jlib.m_codesym = syms;
				int addr = names.getU32();
				
				// -1 marks a handler that this movie does not define; the index of each name is
				// its symbol id.
				m_symMousedown = -1;
				m_symMouseup = -1;
				m_symExitframe = -1;
				m_symEnterframe = -1;
				
				for (int i = 0; i < n; i++)
				{
					names.getU32();
					int a = names.getU32();
					// Saves the table position, reads the name from the string area, then returns
					// to the saved position.
					int amark = names.posGet();
					names.seek(addr);
					String s = names.getString(a - addr);
					syms[i] = s;
					
					if (s.equals("mousedown"))
					{
						m_symMousedown = i;
					}
					else if (s.equals("mouseup"))
					{
						m_symMouseup = i;
					}
					else if (s.equals("exitframe"))
					{
						m_symExitframe = i;
					}
					else if (s.equals("enterframe"))
					{
						m_symEnterframe = i;
					}
					
					names.seek(amark);
					addr = a;
				}
			}
			
			// record 3: frame labels
			if (names.load(jlib, 3))
			{
				// Same layout as the symbol table, except that each entry's first word is the
				// label's score address.
				int n = names.getU32();
				int addr = names.getU32();
				Jlist pl = null;
				Jlist pll = null;

				m_lablist = null;
				
				for (int i = 0; i < n; i++)
				{
					int a = names.getU32();
					int aa = names.getU32();
					int m = aa - addr;
					
					// Names are cut to 25 bytes and lowercased.
					if (m > 25)
					{
						m = 25;
					}

					int marker = names.posGet();
					
					names.seek(addr);
					String s = names.getString(m).toLowerCase();
					addr = aa;
					
					pl = new Jlist(s, a);
					
					if (pll == null)
					{
						m_lablist = pl;
					}
					else
					{
						pll.m_next = pl;
					}
					
					pll = pl;
					names.seek(marker);
				}
			}
			
			result = true;
			break;
		}
		
		return result;
	}
	
	/**
	 * The scan stops at the first label at or after the cursor m_i (p), keeping the label before
	 * it (pl) and the one before that (pll). dir -1 gives pll and 0 gives pl; any other dir gives
	 * p, advanced dir - 1 steps when dir > 1, or null if none. Example with labels at 10, 20 and
	 * 30 and m_i 25: -1 gives 10, 0 gives 20, 1 gives 30, 2 gives null.
	 */
	String marker(int dir)
	{
		String label = null;

		Jlist p = m_lablist;
		Jlist pl = null;
		Jlist pll = null;
		
		for (; p != null; p = p.m_next)
		{
			if (p.m_val >= m_i)
			{
				break;
			}
			pll = pl;
			pl = p;
		}
		
		if (dir == -1)
		{
			if (pll != null)
			{
				label = pll.m_name;
			}
		}
		else if (dir == 0)
		{
			if (pl != null)
			{
				label = pl.m_name;
			}
		}
		else
		{
			for ( ;dir > 1 && p != null; p = p.m_next, dir--)
			{
				;
			}
			
			if (p != null)
			{
				label = p.m_name;
			}
		}
		
		return label;
	}
	
	/**
	 * Clears pending mouse input and Jscript.m_label, then loads the movie. If that fails it loads
	 * trip_main instead and returns false whatever that second load does. Sound is stopped in both
	 * cases.
	 */
	public boolean open(String name)
	{
		boolean result = true;
		
		m_mouseDown = false;
		m_mouseUp = false;
		Jscript.m_label = "0";

		for (;;)
		{
			if (load(name))
			{
				break;
			}
			
			result = false;
			load("trip_main");
			break;
		}
		
		m_sys.jSoundStop();
		return result;
	}
		
	/**
	 * Steps the two-digit suffix of the movie name by dir, which must be 1 or -1. "x09" +1 becomes
	 * "x10" and "x10" -1 becomes "x09". A single digit after '-' is left alone. Returns true when
	 * a movie was opened.
	 */
	private boolean pageTurn(int dir)
	{
		String name = m_lib.m_name;
		StringBuffer sb = new StringBuffer(name);

		int i = sb.length() - 1;
		char units = sb.charAt(i);
		char teens = sb.charAt(i - 1);
		if (units >= '0' && units <= '9' && teens != '-')
		{
			units += dir;
			if (units < '0')
			{
				units = '9';
				teens--;
			}
			else if (units > '9')
			{
				units = '0';
				teens++;
			}
			sb.setCharAt(i - 1, teens);
			sb.setCharAt(i, units);
			name = sb.toString();
			open(name);
			return true;
		}
		return false;
	}
	
	/**
	 * Requires m_sys and Jlib.m_globals to be set before the thread starts, since neither is
	 * assigned here and both are used. The startup movie comes from the gmovie global, or
	 * trip_main if that is absent.
	 */
	public void run()
	{
		m_lib = new Jlib(m_sys);
		Jscript.m_film = this;
		Jlib.m_globals.put("gpaidra", Jscript.m_zero);
		
		String startupMovie = (String)Jlib.m_globals.get("gmovie");
		
		if (startupMovie == null)
		{
			startupMovie = "trip_main";
		}

		open(startupMovie);
		
		// Steps the score until a JPEG cast carrying its own header has been loaded into m_jhdr,
		// or until the score ends, so later header-less casts have a header to copy. Then it
		// rewinds to play from the start.
		while (m_lib.m_jhdr == null && step())
		{
			;
		}
		
		seek(0);
		
		String label = (String)Jlib.m_globals.get("gmlabel");
		
		// Resumes at a saved label unless that label names a wait marker.
		if (label != null && !label.endsWith("-wait"))
		{
			goMarker(label);
		}
		
		while (step())
		{
			;
		}
	}
	
	/**
	 * Executes one opcode at m_i together with its operands, and returns false only once the
	 * cursor is past the end of the score. Operands are read even when they are ignored, so the
	 * cursor lands on the next opcode.
	 */
	boolean step()
	{
		boolean result = false;
		
		if (m_i < m_b.length)
		{
			result = true;

			switch (m_b[m_i++])
			{
			case FilmButton: unimpl(); break;
			case FilmCursor:	getU8(); break;
			case FilmErase:
				{
					int track = getu();
					m_lib.spriteErase(track);
				}
				break;
			case FilmGoFrame:
				{
					String label = getString();
					goMarker(label);
				}
				break;
			case FilmGoMovie:
				{
					String movie = getString();
					String label = getString();
					open(movie);
					if (label != null)
					{
						goMarker(label);
					}
				}
				break;
			case FilmLabel: unimpl(); break;
			case FilmPalette:
				{
					getu(); // palette
				}
				break;
			case FilmPic:
				{
					int track = getu();
					int id = getu();
					int x = gets();
					int y = gets();
					Jsprite ps = m_lib.sprite(track);
					
					// Score pictures never change puppet sprites.
					if (ps.m_puppet == false)
					{
						// A picture replaces a running loop. Dropping the child film keeps m_loopn
						// equal to the number of looping sprites.
						if (ps.m_film != null)
						{
							m_loopn--;
							ps.m_film = null;
						}
						
						m_lib.spriteIdXy(ps, id, x, y);
					}
				}
				break;
			case FilmScript:
				{
					int track = getu();
					int id = getu();
					Jscript script;
					
					// Id 0 clears the script, and a record that fails to load leaves none. Track 0
					// sets the frame script whose handlers wait() calls.
					if (id == 0)
					{
						script = null;
					}
					else
					{
						script = new Jscript();
						if (script.load(m_lib, id) == false)
						{
							script = null;
						}
					}

					if (track == 0)
					{
						m_script = script;
					}
					else
					{
						Jsprite ps = m_lib.sprite(track);
						ps.m_script = script;
					}
				}
				break;
			case FilmSound:
				{
					int track = getU8();
					int id = getu();
					m_lib.sound(track, id);
				}
				break;
			case FilmSoundLoop:
				{
					int track = getU8();
					int id = getu();
					m_lib.sound(track, id);
				}
				break;
			// Ticks last 1000 / tempo ms in integer division, so tempo 15 gives 66 ms.
			case FilmTempo: m_tempo = getU8(); m_tempoMs = 1000 / m_tempo; break;
			case FilmVolume: unimpl(); break;
			case FilmWait: wait(getu()); break;
			case FilmVideo: unimpl(); break;
			case FilmSoundContinue:
				{
					int track = getU8();
					int id = getu();
					m_lib.sound(track, id);
				}
				break;
			case FilmLoop:
				{
					int track = getu();
					int id = getu();
					int x = gets();
					int y = gets();
					Jsprite ps = m_lib.sprite(track);
					
					if (ps.m_puppet == false)
					{
						Jfilm film = ps.m_film;
						
						// On the first loop for this sprite, a child film is made on the shared
						// m_lib, and zeroing m_id forces the load below.
						if (film == null)
						{
							film = new Jfilm();
							ps.m_film = film;
							film.m_lib = m_lib;
							m_loopn++;
							ps.m_loopi = 0;
							ps.m_id = 0;
						}
						
						// An unchanged id keeps the running loop; only the anchor position is
						// updated.
						if (ps.m_id != id)
						{
							ps.m_id = id;
							film.load(m_lib, id);
						}
						
						ps.m_loopx = x;
						ps.m_loopy = y;
					}
				}
				break;
			case FilmOffset:
				m_loopxoff = gets();
				m_loopyoff = gets();
				break;
			default: unimpl(); break;
			}
		}
		
		return result;
	}

	/**
	 * Runs on the child film. It resumes at the sprite's saved position, wraps to the start at the
	 * end, and executes pictures until a FilmWait, where it saves the position and returns. Each
	 * call therefore advances one loop frame, and a loop record without FilmWait never returns.
	 */
	void stepLoop(Jsprite ps)
	{
		m_i = ps.m_loopi;
		
		for (;;)
		{
			if (m_i >= m_b.length)
			{
				m_i = 0;
			}
			
			switch (getU8())
			{
			case FilmButton: break;
			case FilmPic:
				{
					getu(); // track
					int id = getu();
					int x = gets();
					int y = gets();
					
					// Loop pictures are relative: x 50 with anchor 200 and offset 30 draws at 220.
					x += ps.m_loopx - m_loopxoff;
					y += ps.m_loopy - m_loopyoff;
					
					m_lib.spriteIdXy(ps, id, x, y);
				}
				break;
			case FilmScript: getu(); getu(); break;
			case FilmWait: getu(); ps.m_loopi = m_i; return;
			case FilmOffset:
				m_loopxoff = gets();
				m_loopyoff = gets();
				break;
			default: unimpl(); break;
			}
		}
	}

	void unimpl(){}
	
	/**
	 * Per tick: enterframe, loop sprites, render, delay, mouse dispatch, page turn, exitframe. The
	 * wait ends early when a handler or a page turn changes frame or movie.
	 */
	void wait(int ticks)
	{
		Jsprite ps[] = m_lib.m_sprites;
		// Local copy; a jump sets it to null so no handler of the old frame runs again in this
		// wait.
		Jscript script = m_script;
		Jsys sys = m_sys;
		int si;
		
		for (;ticks > 0;)
		{
			ticks--;
			
			if (script != null && call(m_symEnterframe, script))
			{
				break;
			}
	
			if (m_loopn != 0)
			{
				// n counts down the film sprites seen, ending the scan once all m_loopn are
				// visited; index 0 is never scanned.
				int n = m_loopn;
				
				for (si = ps.length - 1; si > 0; si--)
				{
					Jsprite p = ps[si];
					if (p == null || p.m_film == null)
					{
						continue;
					}
					if (p.m_id != 0 && p.m_puppet == false && p.m_visible)
					{
						p.m_film.stepLoop(p);
					}
					if (--n == 0)
					{
						break;
					}
				}
			}

			// Renders only when a sprite changed since the last render.
			if (m_lib.m_change)
			{
				sys.jRender();
			}
	
			// while dragging a picked item, skip the frame delay
			boolean mdown = (Jscript.m_mousedown != 0 && m_loopn == 0);
	
			if (mdown)
			{
				Integer pick = (Integer)Jlib.m_globals.get("gpick");
				
				if (pick == null || pick.intValue() == 0)
				{
					mdown = false;
				}
			}
			
			if (mdown == false)
			{
				sys.jWait(m_tempoMs);
			}
	
			boolean reload = false;
	
			if (m_mouseDown || m_mouseUp)
			{
				m_clickon = 0;

				int xm = m_mousex;
				int ym = m_mousey;
				
				// Hit test from the highest sprite index down to 1, so higher tracks win. Only
				// visible sprites that have a script and a cast take part.
				for (si = ps.length - 1; si > 0; si--)
				{
					Jsprite p = ps[si];
					
					if (p == null || p.m_script == null || p.m_id == 0 || p.m_visible == false)
					{
						continue;
					}

					Jcast pcast = p.m_cast;
					
					if (pcast == null)
					{
						continue;
					}
					
					// Bounds are position minus cast origin: x 100, origin 20 and width 50 cover x
					// 80 to 129.
					int xs = p.m_x - pcast.m_xorigin;
					int ys = p.m_y - pcast.m_yorigin;
					int xe = xs + pcast.m_width;
					int ye = ys + pcast.m_height;
					
					if (xm < xs || xm >= xe || ym < ys || ym >= ye)
					{
						continue;
					}

					int offset = (ym - ys) * pcast.m_width + (xm - xs);
					// Opaque casts hit anywhere in their box; others hit only where the pixel's
					// alpha byte, at offset * 4 + 3, has its high bit set.
					boolean clicked = pcast.m_opaque || (pcast.m_rgb[(offset << 2) + 3] & 0x80) != 0;
					if (clicked == false)
					{
						// A transparent-pixel hit is kept only as a fallback for the topmost such
						// sprite. A later solid-pixel hit replaces it and ends the scan.
						if (m_clickon == 0)
						{
							m_clickon = si;
						}
						continue;
					}
					
					m_clickon = si;
					break;
				}
				
				if (m_clickon != 0)
				{
					Jscript pscript = ps[m_clickon].m_script;
					pscript.m_currentSpriteNum = m_clickon;

					if (m_mouseDown)
					{
						// Mousedown runs before mouseup when both are pending. A jump from either
						// nulls the script and zeroes ticks, so this tick ends without exitframe.
						reload = call(m_symMousedown, pscript);
					}
					
					if (m_mouseUp)
					{
						if (call(m_symMouseup, pscript))
						{
							reload = true;
						}
					}
	
					if (reload)
					{
						script = null;
						ticks = 0;
					}
				}
				
				// Input flags are consumed even when no sprite was hit.
				m_mouseDown = false;
				m_mouseUp = false;
			}
			
			// A page turn from the keys ends the wait like a handler's jump.
			if (m_pageTurn != 0)
			{
				int dir = m_pageTurn;
				m_pageTurn = 0;
				
				if (pageTurn(dir))
				{
					script = null;
					ticks = 0;
				}
			}
			
			if (script != null && call(m_symExitframe, script))
			{
				break;
			}
		}
	}
}
