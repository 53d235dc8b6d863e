package com.et.jplay;

import java.io.InputStream;
import java.nio.ByteBuffer;

public interface Jsys {

	boolean jRender();

	void jTexture(Jsprite s);

	void jImageDecode(byte[] buf, int w, int h, ByteBuffer pixels);

	/**
	 * url can be null when the script pushed nothing.
	 */
	void jUrlGo(String url);

	void jSound(int track, String path);

	void jSoundStop();

	void jWait(int wms);

	InputStream jOpen(String name);

	void jSoundVolume(int track, int vol);

}
