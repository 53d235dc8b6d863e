/*
 * Checks that Jactivity reads RESPONSE_CODE as an int as is, as a long cut to its low 32 bits, as
 * 0 when absent, and throws for other types.
 */
package com.et.jplay;

import static org.junit.Assert.*;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JactivityTest {
	@Test
	public void responseCodesAreIntegerOrLongCutToInt() {
		Jactivity a = new Jactivity();
		assertEquals(3, a.getResponseCodeFromIntent(new Intent().putExtra("RESPONSE_CODE", 3)));
		// (1L << 32) + 4 keeps only its low 32 bits, giving 4.
		assertEquals(4, a.getResponseCodeFromIntent(new Intent().putExtra("RESPONSE_CODE", (1L << 32) + 4)));
		assertEquals(0, a.getResponseCodeFromIntent(new Intent().putExtra("OTHER", 5)));
		assertThrows(RuntimeException.class,
				() -> a.getResponseCodeFromIntent(new Intent().putExtra("RESPONSE_CODE", "5")));
	}
}
