package com.et.jplay;

import java.io.InputStream;
import java.nio.ByteBuffer;

public interface Jsys {

	boolean jRender();

	void jTexture(Jsprite s);

	void jImageDecode(byte[] pb, int n, int imageEngine, ByteBuffer x);

	/**
	 * name can be null when the script pushed nothing.
	 */
	void jUrlGo(String name);

	void jSound(int id, String name);

	void jSoundStop();

	void jWait(int ticks);

	InputStream jOpen(String name);

	void jSoundVolume(int i, int j);

}
