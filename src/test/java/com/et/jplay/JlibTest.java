/*
 * Tests Jlib's sprite array and its cast cache, where each sprite keeps its loaded casts in a list
 * led by m_cast. setUp opens movie m over a Host and stores 2x2 raw records 5 to 7.
 */
package com.et.jplay;

import static org.junit.Assert.*;

import java.util.Hashtable;

import org.junit.Before;
import org.junit.Test;

public class JlibTest {
	Host host = new Host();
	Jlib lib = new Jlib(host.sys);

	@Before
	public void setUp() {
		Jlib.m_globals = new Hashtable<>();
		lib.openLib("m");
		for (int id = 5; id <= 7; id++)
			host.files.put("m/" + id + ".bin", Host.raw(2, 2));
	}

	@Test
	public void allocEvictsCachedCastsOverTheLimit() {
		Jsprite shown = lib.sprite(1), blank = lib.sprite(2);
		lib.spriteIdXy(shown, 5, 0, 0);
		lib.spriteIdXy(shown, 6, 0, 0);
		lib.spriteIdXy(blank, 5, 0, 0);
		lib.spriteIdXy(blank, 0, 0, 0);
		// At the memory limit every cached cast is evicted except the one a sprite shows. The
		// sprite that shows 6 keeps only 6; the blanked sprite keeps none.
		lib.alloc(Jlib.MLIMIT);
		assertEquals(6, shown.m_cast.m_id);
		assertNull(shown.m_cast.m_next);
		assertNull(blank.m_cast);
	}

	@Test
	public void spriteIdXyMovesACachedCastToTheFrontOrBlanks() {
		Jsprite s = lib.sprite(1);
		for (int id = 5; id <= 7; id++)
			lib.spriteIdXy(s, id, 0, 0);
		lib.spriteIdXy(s, 0, 0, 0);
		assertEquals(0, s.m_id);
		// With the records gone, member 6 can only come from the cache. It moves to the front,
		// ahead of 7 and 5, and takes the new position.
		host.files.clear();
		lib.spriteIdXy(s, 6, 3, 4);
		assertEquals(6, s.m_id);
		assertEquals(3, s.m_x);
		assertEquals(7, s.m_cast.m_next.m_id);
		assertEquals(5, s.m_cast.m_next.m_next.m_id);
		lib.spriteIdXy(s, 8, 0, 0);
		assertEquals("a cast that fails to load blanks", 0, s.m_id);
		assertEquals(6, s.m_cast.m_id);
	}

	@Test
	public void spriteGrowsTheArrayAndEraseLeavesPuppets() {
		lib.sprite(40);
		// Asking for sprite 40 grows the array to 50 entries.
		assertEquals(50, lib.m_sprites.length);
		Jsprite s = lib.sprite(3);
		lib.spriteIdXy(s, 5, 0, 0);
		s.m_puppet = true;
		lib.spriteErase(3);
		assertEquals(5, s.m_id);
		s.m_puppet = false;
		lib.spriteErase(3);
		assertEquals(0, s.m_id);
	}
}
