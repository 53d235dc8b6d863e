/*
 * Runs Jfilm over a Host, without Android. setUp loads movie m from three records: 1.bin all
 * zeros, 2.bin the names table, whose order sets the event symbol numbers 0 to 3, and 3.bin the
 * labels with their frame numbers. The tests cover label lookup, going to a marker, and a page
 * turn taken during a wait.
 */
package com.et.jplay;

import static org.junit.Assert.*;

import java.util.Hashtable;

import org.junit.Before;
import org.junit.Test;

public class JfilmTest {
	Host host = new Host();
	Jfilm film = new Jfilm();

	@Before
	public void setUp() {
		// m_globals is static and shared by every test, so each test starts from an empty table.
		Jlib.m_globals = new Hashtable<>();
		film.m_sys = host.sys;
		film.m_lib = new Jlib(host.sys);
		host.files.put("m/1.bin", new byte[40]);
		host.files.put("m/2.bin", Host.table(0, "enterframe", 0, "mouseup", 0, "mousedown", 0, "exitframe"));
		// Labels come back lowercased and cut to 25 characters, as loadReadsNamesAndLabels checks.
		host.files.put("m/3.bin", Host.table(0, "Start", 10, "A-Label-Longer-Than-25-Chars", 20, "end", 30, "last"));
		assertTrue(film.load("m"));
	}

	@Test
	public void loadReadsNamesAndLabels() {
		assertEquals(0, film.m_symEnterframe);
		assertEquals(1, film.m_symMouseup);
		assertEquals(2, film.m_symMousedown);
		assertEquals(3, film.m_symExitframe);
		Jlist l = film.m_lablist;
		assertEquals("start", l.m_name);
		assertEquals("a-label-longer-than-25-ch", l.m_next.m_name);
		assertEquals(10, l.m_next.m_val);
		assertEquals("end", l.m_next.m_next.m_name);
		assertFalse(film.load("none"));
	}

	@Test
	public void markerCountsFromThePosition() {
		// At frame 15 the current label is the one at frame 10. marker(0) gives it, -1 the label
		// before it, 1 and 2 the labels after.
		film.m_i = 15;
		assertEquals("start", film.marker(-1));
		assertEquals("a-label-longer-than-25-ch", film.marker(0));
		assertEquals("end", film.marker(1));
		assertEquals("last", film.marker(2));
	}

	@Test
	public void goMarkerBlanksNonPuppetsAndDropsTheFrameScript() {
		Jsprite[] s = { film.m_lib.sprite(0), film.m_lib.sprite(1), film.m_lib.sprite(2) };
		for (Jsprite p : s)
			p.m_id = 5;
		s[2].m_puppet = true;
		film.m_script = new Jscript();
		// An unknown label goes to frame 0 and keeps the frame script. A known label jumps to its
		// frame, drops the script, and blanks sprite 1 but not sprite 0 or the puppet.
		film.goMarker("nowhere");
		assertEquals(0, film.m_i);
		assertNotNull(film.m_script);
		film.goMarker("end");
		assertEquals(20, film.m_i);
		assertNull(film.m_script);
		assertEquals(5, s[0].m_id);
		assertEquals(0, s[1].m_id);
		assertEquals(5, s[2].m_id);
	}

	@Test
	public void pageTurnStepsTheTwoDigitSuffixAndEndsTheWait() {
		// x09 stepped by 1 opens x10/1.bin after a single tick. "x-9" has no two-digit suffix, so
		// no page opens and the whole three-tick wait runs.
		assertEquals("jOpen x10/1.bin after 1", turn("x09", 1));
		assertEquals("jOpen x09/1.bin after 1", turn("x10", -1));
		assertEquals("no page after 3", turn("x-9", 1));
	}

	/** Turns the page from movie in a three-tick wait: the first record opened and the ticks. */
	String turn(String movie, int dir) {
		film.m_lib.m_name = movie;
		film.m_pageTurn = dir;
		host.calls.clear();
		film.wait(3);
		String open = host.calls.stream().filter(c -> c.startsWith("jOpen")).findFirst().orElse("no page");
		return open + " after " + host.count("jWait");
	}
}
