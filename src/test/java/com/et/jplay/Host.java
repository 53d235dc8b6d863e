/*
 * Stands in for Jsys with a dynamic proxy, so the rule tests can run Jfilm, Jlib and Jscript
 * without Android. jOpen gives a stream over the bytes stored in files under that path, or null if
 * there are none. Every other call does nothing and answers true where it returns boolean, null
 * otherwise. Each call is logged in calls, which count searches by prefix. raw and table build the
 * little-endian records the tests store.
 */
package com.et.jplay;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The host for the rule tests: jOpen serves the records put in files, and every call is logged. */
class Host {
	final Map<String, byte[]> files = new HashMap<>();
	final List<String> calls = new ArrayList<>();
	final Jsys sys = (Jsys) Proxy.newProxyInstance(Jsys.class.getClassLoader(), new Class<?>[] { Jsys.class },
			(proxy, method, args) -> {
				// Entries take the form name, then a space and the first argument, as in "jOpen
				// m/1.bin"; a call with no arguments logs only its name.
				calls.add(method.getName() + (args == null ? "" : " " + args[0]));
				if (method.getName().equals("jOpen")) {
					byte[] b = files.get(args[0]);
					return b == null ? null : new ByteArrayInputStream(b);
				}
				return method.getReturnType() == boolean.class ? true : null;
			});

	long count(String call) {
		return calls.stream().filter(c -> c.startsWith(call)).count();
	}

	/** An opaque raw cast record of w x h zero pixels. */
	static byte[] raw(int w, int h) {
		// 10 header bytes: 16-bit width and height, then the bytes 0 and 1, then zeros. After that
		// come w * h four-byte pixels, all zero; raw(2, 2) is 26 bytes.
		return ByteBuffer.allocate(10 + w * h * 4).order(ByteOrder.LITTLE_ENDIAN)
				.putShort((short) w).putShort((short) h).put((byte) 0).put((byte) 1).array();
	}

	/** A names or labels record from pairs of a first value and a name. */
	static byte[] table(Object... entries) {
		// The header holds the count and the offset where the names begin, then each entry holds
		// its value and the offset where its name ends. Names are packed with no separators. For
		// one entry (0, "end"): n 1, start 16, entry (0, 19), "end" at 16 to 18. The buffer is
		// fixed at 1000 bytes.
		int n = entries.length / 2, start = 8 + 8 * n, end = start;
		ByteBuffer b = ByteBuffer.allocate(1000).order(ByteOrder.LITTLE_ENDIAN).putInt(n).putInt(start);
		for (int i = 0; i < n; i++)
			b.putInt((Integer) entries[2 * i]).putInt(end += ((String) entries[2 * i + 1]).length());
		for (int i = 0; i < n; i++)
			b.put(((String) entries[2 * i + 1]).getBytes());
		return b.array();
	}
}
