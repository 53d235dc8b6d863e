/*
 * Draws a Jfilm's sprites on an Android surface with OpenGL ES 1.x through EGL, and acts as the
 * film's Jsys host for assets, image decoding, sound, frame timing and opening links. The
 * constructor makes the view the film's m_sys and registers the surface callbacks. jRender lazily
 * builds the EGL context and window surface, then draws each visible sprite as a textured quad in
 * a fixed 1200x800 app space letterboxed into the surface. Surface callbacks and glErrCheck clear
 * m_glInit or m_glInitSurface to force a rebuild, and m_glGen tells sprites their textures are
 * stale. pause saves the last movie and label to a private "globals" file, which init reads back
 * into Jlib.m_globals.
 */
package com.et.jplay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.Hashtable;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class Jview extends SurfaceView implements Jsys, 
SurfaceHolder.Callback 
{
	final static String MARKET = "market://details?id=";
	
	/**
	 * Equals APPWIDTH / APPHEIGHT (1200 / 800 = 1.5); glInitSurface compares the surface's aspect
	 * against it.
	 */
	final static float APPRATIO = 1.5f;
	final static int APPWIDTH = 1200;
	final static int APPHEIGHT = 800;
	
	final static boolean TFILL = true;
	final static boolean SUBIMAGE = true;
	/**
	 * These are compile-time constants: with CGOOGLE true, CAMAZON, CBN, A4 and INAPP are all
	 * false, so the Jinapp branch in init is not taken.
	 */
	final static boolean CGOOGLE = true;
	final static boolean CAMAZON = !CGOOGLE;
	final static boolean CBN = !CGOOGLE;
	final static boolean A4 = !CGOOGLE;
	final static boolean INAPP = !CGOOGLE;
	final static boolean TRACE = false;
	
	Activity m_activity;
	Jfilm m_p;
	boolean m_stop, m_pause, m_focus;
	volatile boolean m_paint; // Cleared by the render thread, watched by surfaceDestroyed.
	SurfaceHolder m_surfaceHolder;
	float m_lastx;
	long m_tlast;
	/**
	 * m_sx0/m_sy0 are the viewport offset and m_sw/m_sh its size in surface pixels;
	 * m_width/m_height are the surface size from surfaceChanged; m_scale is app units per surface
	 * pixel.
	 */
	int m_sx0, m_sy0, m_sx00, m_sw, m_sh, m_width, m_height;
	float m_scale, m_dragx;
	BitmapFactory.Options m_options;
	MediaPlayer[] m_sound;
	String[] m_soundName;
	Jinapp m_inapp;
	
	EGL10 mEgl;
	EGLDisplay mEglDisplay;
	EGLSurface mEglSurface;
	EGLConfig mEglConfig;
	EGLContext mEglContext;
	/**
	 * Incremented by each glStart; a sprite whose m_tgen differs holds a texture handle from an
	 * older context and must be regenerated.
	 */
	int m_glGen;
	boolean m_glInit, m_glInitSurface;
	ByteBuffer m_buf;

	/**
	 * m_glTc holds four (s,t) float pairs (32 bytes) and m_glVa four (x,y) short pairs (16 bytes);
	 * glInitSurface binds them once and jRender refills them for each sprite.
	 */
	FloatBuffer m_glTc;
	ShortBuffer m_glVa;
	GL10 m_gl;
	
	/**
	 * GL reads these arrays from native memory, so the buffer must be direct and in native byte
	 * order.
	 */
	private ByteBuffer allocateNativeBuffer(int size) {
		ByteBuffer bb = ByteBuffer.allocateDirect(size);
		bb.order(ByteOrder.nativeOrder());
		return bb;
	}

	/**
	 * Corners go in triangle-strip order (x0,y0), (x1,y0), (x0,y1), (x1,y1), so four strip
	 * vertices fill the rectangle; rewinding to 0 lets the next call overwrite and GL read from
	 * the start.
	 */
	private void putTexCoordQuad(FloatBuffer sb, float x0, float y0, 
			float x1, float y1) {
		sb.put(x0);
		sb.put(y0);
		sb.put(x1);
		sb.put(y0);
		sb.put(x0);
		sb.put(y1);
		sb.put(x1);
		sb.put(y1);
		sb.position(0);
	}

	/**
	 * Same corner order as putTexCoordQuad, so each vertex pairs with the matching texture corner;
	 * coordinates are cast to short.
	 */
	private void putVertexQuad(ShortBuffer sb, int x, int y, int ix1, int iy1) {
		short x0 = (short) x;
		short y0 = (short) y;
		short x1 = (short) ix1;
		short y1 = (short) iy1;
		sb.put(x0);
		sb.put(y0);
		sb.put(x1);
		sb.put(y0);
		sb.put(x0);
		sb.put(y1);
		sb.put(x1);
		sb.put(y1);
		sb.position(0);
	}

	/**
	 * A lost surface or context clears m_glInit, so the next jRender runs glFinish and glStart to
	 * rebuild everything.
	 */
	private void glErrCheck() {
		int err = mEgl.eglGetError();
		if (err == EGL11.EGL_BAD_CURRENT_SURFACE || err == EGL11.EGL_CONTEXT_LOST)
			m_glInit = false;
	}
	
	/**
	 * Releases in reverse order of creation, unbinding before destroying the surface; each step is
	 * skipped when already released, so it can run before the first glStart.
	 */
	void glFinish() { 
		if (mEglSurface != null) { 
			mEgl.eglMakeCurrent(mEglDisplay, EGL10.EGL_NO_SURFACE,
					EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
			mEgl.eglDestroySurface(mEglDisplay, mEglSurface);
			mEglSurface = null;
		}
		if (mEglContext != null) {
			mEgl.eglDestroyContext(mEglDisplay, mEglContext);
			mEglContext = null;
		}
		if (mEglDisplay != null) {
			mEgl.eglTerminate(mEglDisplay);
			mEglDisplay = null;
		}
		m_glInit = false;
	}
	
	/**
	 * Needs the display, config and context from glStart and a non-null m_surfaceHolder; any
	 * previous window surface is unbound and destroyed first.
	 */
	void glInitSurface() { 
		if (mEglSurface != null) {
			mEgl.eglMakeCurrent(mEglDisplay, EGL10.EGL_NO_SURFACE,
					EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
			mEgl.eglDestroySurface(mEglDisplay, mEglSurface);
			mEglSurface = null;
		}
		mEglSurface = mEgl.eglCreateWindowSurface(mEglDisplay, mEglConfig, 
				m_surfaceHolder, null); 
		mEgl.eglMakeCurrent(mEglDisplay, mEglSurface, mEglSurface, 
				mEglContext);
		m_gl = (GL10) mEglContext.getGL();
		GL10 g = m_gl;

		// Letterbox the fixed app area into the surface, keeping its aspect.
		int sw, sh, s2;
		// Wide surface 2000x1000 (2.0 > 1.5): sw = 1500, s2 = 250, viewport (250,0,1500,1000),
		// m_scale = 0.8. Square 1000x1000: sh = 666, s2 = 167, m_scale = 800/666, about 1.2.
		boolean wwide = (m_width / (float) m_height > APPRATIO);
		if (wwide) {
			sw = (int) (APPRATIO * m_height);
			s2 = (m_width - sw) >> 1;
			sh = m_height;
			g.glViewport(s2, 0, sw, sh);
			m_sw = sw;
			m_sh = sh;
			m_sx0 = m_sx00 = s2;
			m_sy0 = 0;
			m_scale = APPWIDTH / (float) sw;
		}
		else {
			sw = m_width;
			sh = (int) (sw * (1 / APPRATIO));
			s2 = (m_height - sh) >> 1;
			g.glViewport(0, s2, m_width, sh);
			m_sw = sw;
			m_sh = sh;
			m_sx0 = m_sx00 = 0;
			m_sy0 = s2;
			m_scale = APPHEIGHT / (float) sh;
		}
		g.glDisable(GL10.GL_LIGHTING);
		g.glEnable(GL10.GL_TEXTURE_2D);
		g.glActiveTexture(GL10.GL_TEXTURE0);
		// The texture coordinate array stays bound to m_glTc, so each putTexCoordQuad takes effect
		// at the next draw without rebinding.
		if (CGOOGLE) {
			g.glMatrixMode(GL11.GL_TEXTURE);
			g.glLoadIdentity();
			g.glEnableClientState(
				GL11.GL_TEXTURE_COORD_ARRAY);
			g.glTexCoordPointer(2, GL10.GL_FLOAT, 0, m_glTc);
		}
		g.glMatrixMode(GL10.GL_PROJECTION);
		g.glLoadIdentity();
		// Maps app units 0..1200 by 0..800 onto the viewport with y pointing up, which is why
		// jRender flips sprite y.
		g.glOrthof(0, APPWIDTH, 0, APPHEIGHT, -1, 1);
		g.glMatrixMode(GL10.GL_MODELVIEW);
		g.glLoadIdentity();
		g.glDisable(GL10.GL_DEPTH_TEST);
		g.glEnable(GL10.GL_BLEND);
		g.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		g.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		g.glVertexPointer(2, GL10.GL_SHORT, 0, m_glVa);
		// Alignment 1 lets rows of any width upload without assumed padding.
		g.glPixelStorei(GL10.GL_UNPACK_ALIGNMENT, 1);
	}
	
	/**
	 * The attribute list holds only EGL_NONE, so the first config returned is used; a new context
	 * needs a new window surface, hence m_glInitSurface is cleared.
	 */
	void glStart() {
		mEgl = (EGL10) EGLContext.getEGL();
		mEglDisplay = mEgl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
		int[] version = new int[2];
		mEgl.eglInitialize(mEglDisplay, version);
		EGLConfig[] configs = new EGLConfig[1];
		int[] num_config = new int[1];
		int[] configSpec = {
				EGL10.EGL_NONE
		};
		mEgl.eglChooseConfig(mEglDisplay, configSpec, configs, 1, num_config);
		mEglConfig = configs[0];
		mEglContext = mEgl.eglCreateContext(mEglDisplay, mEglConfig, 
				EGL10.EGL_NO_CONTEXT, null); 
		m_glInitSurface = false;
		m_glGen++;
	}
	
	private void init() {
		// Starts the frame clock that jWait measures from.
		m_tlast = time();
	
		if (CGOOGLE) {
			m_glTc = allocateNativeBuffer(8 * 4).asFloatBuffer();
			m_glVa = allocateNativeBuffer(4 * 4).asShortBuffer();
		}
		
		setFocusable(true); // To get key events.
		SurfaceHolder sh = getHolder();
		sh.addCallback(this);
		sh.setType(SurfaceHolder.SURFACE_TYPE_GPU);
				
		// Two sound slots: jSound and jSoundVolume map tracks 0 and 1 to slot 0 and track 2 to
		// slot 1.
		m_sound = new MediaPlayer[2];
		m_soundName = new String[2];
		
		if (INAPP) {
			m_inapp = new Jinapp();
			m_inapp.init(m_activity);
		}
		
		// --- Persisted globals (last movie and label viewed)
		Hashtable h;
		// Any failure here, such as no file yet or unreadable contents, falls back to an empty
		// table, so Jlib.m_globals is set either way.
		try (InputStream is = m_activity.openFileInput("globals")) {
	          ObjectInputStream ois = new ObjectInputStream(is);
	          h = (Hashtable) ois.readObject();  
	          ois.close();              
	      } catch (Throwable t) { 
	          h = new Hashtable();               
	      } 
		Jlib.m_globals = h;
	}

	/**
	 * The decode options are built once and reused; if decoding yields no bitmap, pixels is left
	 * unchanged.
	 */
	public void jImageDecode(byte[] buf, int w, int h, ByteBuffer pixels) {
		if (m_options == null) {
			m_options = new BitmapFactory.Options();
			// With SUBIMAGE the pixels are 4 bytes each, so pixels must hold width x height x 4
			// bytes of the decoded image.
			m_options.inPreferredConfig = SUBIMAGE ? Bitmap.Config.ARGB_8888 :
				Bitmap.Config.ARGB_4444;
		}
		Bitmap bm = BitmapFactory.decodeByteArray(buf, 0, buf.length, m_options);
		if (bm != null) {
			pixels.position(0);
			bm.copyPixelsToBuffer(pixels);
			pixels.position(0);
			bm.recycle();
		}
	}

	/**
	 * Returns null when the asset cannot be opened; the caller must check for that and close the
	 * stream.
	 */
	public InputStream jOpen(String name) {
		AssetManager am = m_activity.getAssets();
		InputStream is = null;
		try {
			is = am.open(name);
		} catch (IOException ex) {
		}
		return is;
	}

	/**
	 * Returns false once stop has been called, which tells the caller's loop to end; with no
	 * surface it draws nothing.
	 */
	public boolean jRender() {
		// surfaceDestroyed waits while this flag is set, so the holder is not cleared during a
		// frame. Both check the holder and the flag under the view's lock.
		synchronized (this) {
			if (m_surfaceHolder == null)
				return !m_stop;
			m_paint = true;
		}
		// m_glInit is set before glStart, so only glErrCheck or a surface callback will clear it
		// and force another rebuild.
		if (!m_glInit) {
			glFinish();
			m_glInit = true;
			glStart();
		}
		if (!m_glInitSurface) {
			glInitSurface();
			m_glInitSurface = true;
		}
		GL10 g = m_gl;
		g.glViewport(m_sx0, m_sy0, m_sw, m_sh);
		g.glClear(GL10.GL_COLOR_BUFFER_BIT);
		Jsprite[] ps = m_p.m_lib.m_sprites;
		int sn = ps.length;
		// Slot 0 is never drawn; sprites draw in array order with alpha blending, so later ones
		// cover earlier ones.
		for (int si = 1; si < sn; si++) {
			Jsprite p = ps[si];
			// A rectangle cast has no image to draw.
			if (p == null || p.m_id == 0 || !p.m_visible || p.m_cast == null ||
					p.m_cast.m_type == Jcast.PIC_RECT)
				continue;
			Jcast pc = p.m_cast;
			int h = pc.m_height;
			int w = pc.m_width;
			// jTexture binds the texture itself, so the explicit bind is only needed when the
			// cached texture is reused.
			if (p.m_textureChanged || p.m_tgen != m_glGen)
				jTexture(p);
			else
				g.glBindTexture(GL10.GL_TEXTURE_2D, p.m_thandle[0]);
			if (CGOOGLE)
				putTexCoordQuad(m_glTc, p.m_tx0, p.m_ty0, p.m_tx1, p.m_ty1);
			// Sprite at m_y = 100 with origin 0 and h = 50: y becomes 700, the quad runs from 700
			// down to 650, and its first vertex takes (m_tx0, m_ty0), the image's first row.
			int x = p.m_x - pc.m_xorigin;
			int y = p.m_y - pc.m_yorigin;
			y = APPHEIGHT - y;
			putVertexQuad(m_glVa, x, y, x + w, y - h);
			g.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
		}
		// Errors are checked after the swap so a lost context found here triggers a rebuild on the
		// next frame.
		mEgl.eglSwapBuffers(mEglDisplay, mEglSurface);
		glErrCheck(); 
		m_paint = false;
		return !m_stop;
	}
	
	/**
	 * Does nothing while paused; if the same path is already playing on that track it keeps
	 * playing, otherwise the player is reset and reloaded; any error is swallowed, leaving the
	 * track silent.
	 */
	public void jSound(int track, String path) {
		if (m_pause) 
			return;
		try {
			if (track != 0)
				track--;
			MediaPlayer mp = m_sound[track];
			if (mp != null) {
				if (mp.isPlaying() && path.equals(m_soundName[track]))
					return;
				mp.reset();
			}
			else
				m_sound[track] = mp = new MediaPlayer();
			m_soundName[track] = path; 
			AssetManager am = m_activity.getAssets();
			// Offset and length locate the asset inside the package file; the descriptor is closed
			// once the player has it.
			AssetFileDescriptor fd = am.openFd(path);
			mp.setDataSource(fd.getFileDescriptor(), 
					fd.getStartOffset(), fd.getLength());
			fd.close();
			mp.prepare();
			mp.start();
		} catch (Throwable t) { }
	}

	/**
	 * reset stops playback and drops the data source; m_soundName is kept, but since isPlaying is
	 * then false the next jSound reloads.
	 */
	public void jSoundStop() {
		for (int i = 0; i < m_sound.length; i++) {
			MediaPlayer mp = m_sound[i];
			if (mp != null)
				try {
					mp.reset();
				} catch (Throwable t) { }
		}
	}

	public void jSoundVolume(int track, int vol) {
		if (track != 0)
			track--;
		if (track < m_sound.length) {
			MediaPlayer mp = m_sound[track];
			if (mp == null) 
				m_sound[track] = mp = new MediaPlayer();
			// vol runs 0..255, so 255 gives full volume 1.0 and 128 gives about 0.5.
			float g = vol / 255f;
			mp.setVolume(g, g);
		}
	}
		
	/**
	 * The context must be an Activity because it is cast to one.
	 */
	public Jview(Context context, Jfilm p) {
		super(context);
		m_activity = (Activity) context;
		m_p = p;
		p.m_sys = this;
		init();
	}

	/**
	 * Needs the GL context current. A 100x60 image gets a 128x64 texture; storage is reallocated
	 * only when the texture is new or the image outgrows it, so a smaller image reuses larger
	 * storage.
	 */
	public void jTexture(Jsprite p) { 
		Jcast pc = p.m_cast;
		GL10 g = m_gl;
		int h = pc.m_height;
		int w = pc.m_width;
		int[] handle = p.m_thandle;
		p.m_textureChanged = false;
		boolean newtex = p.m_tgen != m_glGen;
		if (newtex) {
			g.glGenTextures(1, handle, 0);
			p.m_tgen = m_glGen;
		}
		g.glBindTexture(GL10.GL_TEXTURE_2D, handle[0]);
		int f = GL10.GL_LINEAR;
		g.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, f);
		g.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, f);
		g.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, 
				GL10.GL_CLAMP_TO_EDGE);
		g.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, 
				GL10.GL_CLAMP_TO_EDGE);
		// Power-of-two texture size, at least 32, that holds the image.
		int w2 = p.m_tw2, h2 = p.m_th2;
		if (newtex || w > w2 || h > h2) {
			newtex = true;
			for (w2 = 32; w > w2; w2 <<= 1)
				;
			for (h2 = 32; h > h2; h2 <<= 1)
				;
			p.m_tw2 = w2;
			p.m_th2 = h2;
		}
		if (CGOOGLE) { // Keep in mind if image needs clamp or scale.
			// For w = 100 in w2 = 128: tx0 = -0.5/128 and tx1 = 99.5/128, a half-texel shift of
			// the sampled area.
			p.m_tx0 = -0.50f / w2;
			p.m_ty0 = -0.50f / h2;
			p.m_tx1 = (w - 0.50f) / w2;
			p.m_ty1 = (h - 0.50f) / h2;
		}
		byte[] rgb = pc.m_rgb;
		int fmt = GL10.GL_RGBA;
		int bits = GL10.GL_UNSIGNED_BYTE;
		// New storage is w2 x h2 and uninitialized; only the w x h corner is then filled from
		// m_rgbb, which must hold w*h*4 RGBA bytes.
		if (newtex) 
			g.glTexImage2D(GL10.GL_TEXTURE_2D, 0, fmt, w2, h2, 0, fmt, 
					bits, null);
		g.glTexSubImage2D(GL10.GL_TEXTURE_2D, 0, 0, 0, w, h, fmt, bits, 
				pc.m_rgbb);
	}

	public void jUrlGo(String url) {
		// Three keywords map to store detail links; any other string is opened as given, a null
		// url is ignored and a launch failure is swallowed.
		if ("buyralite".equals(url)) 
			url = MARKET + "com.example.applite";
		else if ("buygp".equals(url)) 
			url = MARKET + "com.example.appgp";
		else if ("buyra".equals(url)) 
			url = MARKET + "com.example.app";
		if (url != null) 
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW);  
				intent.setData(Uri.parse(url));  
				m_activity.startActivity(intent);  
			} catch (Throwable t) { }
	}

	/**
	 * Blocks while paused until resumed or stopped, then paces frames: with wms = 40 and 15 ms
	 * since the last call it sleeps 25 ms; a remainder above 30000 ms is dropped.
	 */
	public void jWait(int wms) {
		if (m_pause) 
			while (m_pause && !m_stop) 
				SystemClock.sleep(100);
		if (!m_stop) {
			long t0 = time();
			int ms = (int) (t0 - m_tlast);
			if ((ms = wms - ms) > 30000)
				ms = 0;
			if (ms > 0) {
				SystemClock.sleep(ms);
				t0 = time();
			}
			m_tlast = t0;
		}
	}

	/**
	 * Left and right set a page turn of -1 or +1; returning false leaves the key to default
	 * handling.
	 */
	@Override
	public boolean onKeyDown(int key, KeyEvent event) {
		switch (key) {
		case KeyEvent.KEYCODE_DPAD_LEFT:
			if (m_p != null)
				m_p.m_pageTurn = -1;
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			if (m_p != null)
				m_p.m_pageTurn = +1;
			break;
		}
		return false;
	}

	/**
	 * Surface pixels map to app units as m_scale * (pixel - offset): on a 2000x1000 surface a
	 * touch at x = 650 gives 0.8 * 400 = 320; y stays top-down. A press is ignored while the
	 * film's m_mouseUp is still set.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent e) {
		Jfilm p = m_p;
		if (p == null)
			return false;
		float fx = e.getX();
		float fy = e.getY();
		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (!p.m_mouseUp) {
				int x = (int) (m_scale * (fx - m_sx0));
				int y = (int) (m_scale * (fy - m_sy0));
				p.m_mousex = x;
				p.m_mousey = y;
				p.m_mouseDown = true;
				Jscript.m_mousex = x;
				Jscript.m_mousey = y;
				Jscript.m_mousedown = 1;
			}
			m_lastx = fx;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			int x = (int) (m_scale * (fx - m_sx0));
			int y = (int) (m_scale * (fy - m_sy0));
			p.m_mousex = x;
			p.m_mousey = y;
			p.m_mouseUp = true;
			Jscript.m_mousex = x;
			Jscript.m_mousey = y;
			Jscript.m_mousedown = 0;
			break;
		case MotionEvent.ACTION_MOVE:
			m_lastx = fx;
			Jscript.m_mousex = (int) (m_scale * (fx - m_sx0));
			Jscript.m_mousey = (int) (m_scale * (fy - m_sy0));
			break;
		}
		return true;
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
		m_focus = hasWindowFocus;
	}
	
	/**
	 * elapsedRealtime is monotonic, so wall-clock changes do not disturb jWait's pacing.
	 */
	private long time() {
		return SystemClock.elapsedRealtime();
	}

	/**
	 * Only on entering pause are sounds stopped and the movie name and label ("0" when none)
	 * saved, rewriting the whole table.
	 */
	public void pause(boolean pause) {
		if (pause && !m_pause) {
			jSoundStop();
			Hashtable globals = Jlib.m_globals;
			if (globals != null) {
				try {
					globals.put("gmovie", m_p.m_lib.m_name);
					String label = Jscript.m_label;
					if (label == null)
						label = "0";
					globals.put("gmlabel", label);
					try (OutputStream os = m_activity.openFileOutput("globals",
							Context.MODE_PRIVATE)) {
						ObjectOutputStream oos = new ObjectOutputStream(os);
						oos.writeObject(globals);
						oos.close();
					}
				} catch (Throwable t) { }
			}
		}
		m_pause = pause;
	}

	public void surfaceChanged(SurfaceHolder sh, int format, int width, int 
			height) {
		m_width = width;
      m_height = height;
		// Clearing both makes the next jRender rebuild the context and surface and recompute the
		// letterbox for the new size.
		m_glInitSurface = m_glInit = false; // Aspect changed.
	}
	
	public void surfaceCreated(SurfaceHolder holder) {
		m_glInit = false;
		m_surfaceHolder = holder;
	}
	
	/**
	 * Sleeps in 10 ms steps until no frame is in progress, then clears the holder under the lock,
	 * so later jRender calls skip drawing.
	 */
	public void surfaceDestroyed(SurfaceHolder holder) {
		for (;;) {
			synchronized (this) {
				if (!m_paint) {
					m_surfaceHolder = null;
					break;
				}
			}
			SystemClock.sleep(10); // Wait for a running render to finish.
		}
		m_glInit = false;
	}

	/**
	 * m_stop makes jRender return false and ends jWait's pause loop.
	 */
	public void stop() {
		m_stop = true;
		if (m_inapp != null) {
			m_inapp.terminate();
			m_inapp = null;
		}
	}
}
