/*
 * Checks Jrec's readers on bytes built by rec: variable-length numbers, fixed-size little-endian
 * values, length-prefixed strings and seek, including reads past the end.
 */
package com.et.jplay;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class JrecTest {
	static Jrec rec(int... bytes) {
		Jrec r = new Jrec();
		r.m_b = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++)
			r.m_b[i] = (byte) bytes[i];
		return r;
	}

	@Test
	public void getuIsBigEndianBase128AndReadsZeroPastTheEnd() {
		// 0x81 has its top bit set, so another byte follows: 1 * 128 + 5 = 133.
		assertEquals(133, rec(0x81, 0x05).getu());
		Jrec r = rec(0x81);
		assertEquals(128, r.getu());
		assertEquals(0, r.getu());
	}

	@Test
	public void getsTakesTheSignFromTheLowBit() {
		Jrec r = rec(5, 4);
		// 5 = 2 * 2 + 1, whose low bit makes it -2; 4 = 2 * 2 gives 2.
		assertEquals(-2, r.gets());
		assertEquals(2, r.gets());
	}

	@Test
	public void fixedSizeValuesAreLittleEndian() {
		Jrec r = rec(0xFE, 0xFF, 0xFE, 0xFF, 0x78, 0x56, 0x34, 0x12);
		assertEquals(-2, r.getS16());
		assertEquals(0xFFFE, r.getU16());
		assertEquals(0x12345678, r.getU32());
	}

	@Test
	public void getStringIsClampedToWhatIsLeft() {
		// The length byte asks for 5 characters, but only 2 remain, so reading stops at the end,
		// 3.
		Jrec r = rec(5, 'a', 'b');
		assertEquals("ab", r.getString());
		assertEquals(3, r.m_i);
	}

	@Test
	public void seekOutOfRangeGoesToTheEnd() {
		Jrec r = rec(1, 2, 3);
		// A seek past the end, or a negative one, leaves the position at the end.
		r.seek(4);
		assertEquals(3, r.m_i);
		r.seek(1);
		r.seek(-1);
		assertEquals(3, r.m_i);
	}
}
