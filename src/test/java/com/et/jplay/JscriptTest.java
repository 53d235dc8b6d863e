/*
 * Runs Jscript bytecode assembled by run over a Jlib opened on a Host, then reads the
 * interpreter's static stack m_stack and m_sp. setUp installs the global symbols, so index 0 is g
 * and 1 and 2 are the paid flags, and stores a 2x2 record 6 so that member 2 can load.
 */
package com.et.jplay;

import static com.et.jplay.Jscript.*;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.util.Hashtable;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

public class JscriptTest {
	Host host = new Host();
	Jlib lib = new Jlib(host.sys);

	@Before
	public void setUp() {
		Jlib.m_globals = new Hashtable<>();
		Jlib.m_codesym = new String[] { "g", "gpaidra", "gpaidds" };
		lib.openLib("m");
		host.files.put("m/6.bin", Host.raw(2, 2));
	}

	/** Runs bytecode given as bytes, and strings as their length and characters. */
	Jscript run(Object... code) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (Object o : code) {
			if (o instanceof String) {
				// The length is written as a single byte, so only its low 8 bits are kept.
				b.write(((String) o).length());
				b.writeBytes(((String) o).getBytes());
			} else
				b.write((Integer) o);
		}
		Jscript s = new Jscript();
		s.m_b = b.toByteArray();
		s.m_lib = lib;
		s.execute();
		return s;
	}

	static Object top() {
		return m_stack[m_sp - 1];
	}

	@Test
	public void arithmeticTakesTheRightOperandFromTheTopAndDividesByZeroAsByOne() {
		// 7 - 2 = 5, and dividing by 0 divides by 1, leaving 5.
		run(opPushUint, 7, opPushUint, 2, opSub, opPushZero, opDiv);
		assertEquals(5, top());
	}

	@Test
	public void compareCountsNilAsZeroAndStringsAsOneAndTwo() {
		run(opPushNil, opPushUint, 0, opEq);
		assertEquals(1, top());
		run(opPushUint, 2, opPushUint, 3, opGt);
		assertEquals(0, top());
		run(opPushString, "a", opPushString, "b", opLt);
		assertEquals(1, top());
		run(opPushString, "a", opPushString, "a", opEq);
		assertEquals(1, top());
	}

	@Test
	public void branchesSkipFromTheirOffset() {
		// The offset counts from its own first byte: at 2 + 4 = 6 it lands on the push of 4. When
		// the branch is taken, 9 is skipped and the stack holds one value; when it is not, it
		// holds two.
		run(opPushZero, opBranchFalse, 4, 0, opPushUint, 9, opPushUint, 4);
		assertEquals(1, m_sp);
		run(opPushOne, opBranchFalse, 4, 0, opPushUint, 9, opPushUint, 4);
		assertEquals(2, m_sp);
		run(opGoto, 4, 0, opPushUint, 9, opPushUint, 4);
		assertEquals(1, m_sp);
	}

	@Test
	public void localsPadTheStackWithNil() {
		// Setting local 2 pads locals 0 and 1 with nil, and pushing local 2 makes 4 entries in
		// all.
		run(opPushUint, 9, opVarLocalSet, 2, opVarLocalPush, 2);
		assertEquals(4, m_sp);
		assertNull(m_stack[0]);
		assertEquals(9, top());
	}

	@Test
	public void globalsHoldNoNilAndClearingKeepsWhatWasPaid() {
		// Setting a global to nil stores 0.
		run(opPushNil, opVarGlobalSet, 0);
		assertEquals(0, Jlib.m_globals.get("g"));
		Jlib.m_globals.put("gpaidra", 1);
		Jlib.m_globals.put("gpaidds", 2);
		// Clearing the globals leaves only gpaidra and gpaidds.
		run(opClearGlobals);
		assertEquals(Set.of("gpaidra", "gpaidds"), Jlib.m_globals.keySet());
	}

	@Test
	public void catAndContainsTakeNil() {
		run(opPushNil, opPushString, "ab", opCat);
		assertEquals("ab", top());
		run(opPushString, "ab", opPushString, "c", opCat);
		assertEquals("abc", top());
		run(opPushString, "abc", opPushString, "b", opContains);
		assertEquals(1, top());
		run(opPushNil, opPushString, "b", opContains);
		assertEquals(0, top());
	}

	@Test
	public void goFrameLowercasesDropsDirAndEndsTheScript() {
		// Both names are lowercased and ".dir" is cut off. The script stops right there, so the
		// opPushOne after it never runs and the stack is empty. A later script's frame call gives
		// "two".
		Jscript s = run(opPushString, "TWO", opPushString, "Play02.DIR", opGoFrame, opPushOne);
		assertEquals("play02", s.m_golib);
		assertEquals("two", s.m_goframe);
		assertEquals(0, m_sp);
		run(opCallFnSys, I_frame);
		assertEquals("two", top());
	}

	@Test
	public void systemCallsAndSetsOnSprites() {
		// Setting member 2 on sprite 3 gives record 6, member + 4, and makes the sprite a puppet.
		run(opPushUint, 3, opPushUint, 2, opVarSysSet, I_membernum);
		Jsprite s = lib.sprite(3);
		assertEquals("member 2 is record 6", 6, s.m_id);
		assertTrue(s.m_puppet);
		run(opPushUint, 3, opCallFnSys, I_membernum);
		assertEquals(2, top());
		run(opPushUint, 3, opPushZero, opCallSys, I_puppetsprite);
		assertFalse(s.m_puppet);
		run(opPushUint, 3, opPushUint, 20, opVarSysSet, I_loch);
		assertTrue("setting a position makes a puppet", s.m_puppet);
		assertEquals(20, s.m_x);
		run(opPushUint, 3, opPushUint, 9, opVarSysSet, I_locv);
		assertEquals(9, s.m_y);
		// Reading visible back from a hidden sprite pushes nil.
		run(opPushUint, 3, opPushZero, opVarSysSet, I_visible, opPushUint, 3, opCallFnSys, I_visible);
		assertFalse(s.m_visible);
		assertNull(top());
		// marker reads the static m_film. At frame 5 the current label is "a", so marker(1) is
		// "b".
		m_film = new Jfilm();
		m_film.m_lablist = new Jlist("a", 0);
		m_film.m_lablist.m_next = new Jlist("b", 10);
		m_film.m_i = 5;
		run(opPushOne, opCallFnSys, I_marker);
		assertEquals("b", top());
	}
}
