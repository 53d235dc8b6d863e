/*
 * Loads one record's bytes through Jlib and decodes values from them with a shared cursor m_i that
 * every reader advances. Reads past the end yield 0 instead of throwing. posGet and seek let
 * callers save and move the cursor.
 */
package com.et.jplay;

public class Jrec {
	static Jsys m_sys;
    static final boolean NOOK = false;
	public static final boolean TRACE = false;
	public static final boolean DEBUG = false;
	public static final boolean TRACE2 = false;
	static void trace(String f, String name) {
	}
	
	static void trace(String f, int x) {
	}
	
	static void trace(String f, int x, int x2) {
	}
	
	byte[] m_b;
    int m_i;
    int m_cast;
    Jlib m_lib;

    /**
     * The low bit of the variable-length value is the sign, so 5 decodes to -2 and 4 to 2.
     */
    int gets() {
        int t = getu();
        if ((t&1)!=0)
            return -(t>>1);
        else
            return t>>1;
    }
    
    int getS16() {
    	int t = getU16();
    	return (short)t;
    }

    String getString() {
        int n = getU8();
        return getString(n);
        
    }
    
    /**
     * The length is clamped to the bytes left, and bytes become characters with the platform
     * default charset.
     */
    String getString(int n) {
        if (n < 0 || n > m_b.length - m_i) {
            n = Math.max(0, m_b.length - m_i);
        }
        String t = new String(m_b, m_i, n);
        m_i += n;
        return t;
    }
    
    /**
     * Big-endian groups of 7 bits continue while the byte is negative, that is, while its high bit
     * is set; bytes 0x81 0x05 give (1<<7)|5 = 133.
     */
    int getu() {
        int i;
        int t = 0;
        do {
            i = m_i < m_b.length ? m_b[m_i++] : 0;
            t = (t<<7) | (i&0x7F);
        } while (i<0);
        return t;
    }
    
    int getU8() {
    	return m_i < m_b.length ? m_b[m_i++]&0xFF : 0;
    }

    int getU16() {
    	int a = getU8();
    	a |= getU8()<<8;
    	return a;
    }
    
    int getU32() {
    	int a = getU8();
    	a |= getU8()<<8;
    	a |= getU8()<<16;
    	a |= getU8()<<24;
    	return a;
    }

    boolean load(Jlib lib, int num) {
        m_lib = lib;
        // m_cast is set even when the record cannot be opened.
        m_cast = num-Jlib.LINGOCAST;
        if (lib.recOpen(num)) {
            int n = lib.recSize();
            m_b = new byte[n];
            m_i = 0;
            lib.read(m_b, 0, n);
            lib.recClose();
            return true;
        } else {
            m_b = null;
            return false;
        }
    }

    int posGet() {
        return m_i;
    }
    
    void seek(int pos) {
        // Out-of-range targets move to the end, which stops the execute loop.
        if (pos < 0 || pos > m_b.length) {
            pos = m_b.length;
        }
        m_i = pos;
    }
}
