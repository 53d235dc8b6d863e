/*
 * Tests Jview on its own under Robolectric, with a plain Activity and a Jfilm that never runs.
 * surface builds a Jlib on the view and renders once through the GL stub, so the view works out
 * its letterbox. After that, touches, textures, store names, sound slots and waits are checked by
 * calling the view directly.
 */
package com.et.jplay;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class JviewTest {
	Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	Jfilm film = new Jfilm();
	Jview view = new Jview(activity, film);

	/** Hands the view a width x height surface and renders once, through the GL stand-in. */
	void surface(int width, int height) {
		// The view itself is the Jsys the library calls.
		film.m_lib = new Jlib(view);
		view.surfaceCreated(view.getHolder());
		view.surfaceChanged(view.getHolder(), 0, width, height);
		view.jRender();
	}

	void touch(float x, float y) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
	}

	@Test
	public void touchesMapThroughTheLetterbox() {
		surface(1920, 1080); // bars left and right, scale 1200 / 1620
		// (285 - 150) * 1200 / 1620 = 100, and 27 * 1200 / 1620 = 20.
		touch(285, 27);
		assertEquals(100, film.m_mousex);
		assertEquals(20, film.m_mousey);
		surface(1024, 768); // bars top and bottom: 682 high from 43, scale 800 / 682
		// 100 * 800 / 682 gives 117, and (143 - 43) * 800 / 682 also gives 117.
		touch(100, 143);
		assertEquals(117, film.m_mousex);
		assertEquals(117, film.m_mousey);
	}

	@Test
	public void texturesArePowersOfTwoAndKeepTheirSizeWhileTheImageFits() {
		surface(1920, 1080);
		Jsprite s = new Jsprite();
		s.m_cast = cast(100, 20);
		view.jTexture(s);
		assertEquals(128, s.m_tw2);
		assertEquals(32, s.m_th2);
		// Coordinates sit half a texel off: -0.5 / 128 on the left, and (100 - 0.5) / 128 on the
		// right.
		assertEquals(-0.5f / 128, s.m_tx0, 1e-6);
		assertEquals(99.5f / 128, s.m_tx1, 1e-6);
		assertEquals(19.5f / 32, s.m_ty1, 1e-6);
		s.m_cast = cast(50, 10);
		// 50x10 fits in the 128x32 texture, which is kept. A 300-high image does not fit, so the
		// height grows to 512.
		view.jTexture(s);
		assertEquals(128, s.m_tw2);
		s.m_cast = cast(20, 300);
		view.jTexture(s);
		assertEquals(512, s.m_th2);
	}

	static Jcast cast(int width, int height) {
		Jcast c = new Jcast();
		c.m_width = width;
		c.m_height = height;
		c.m_rgbb = ByteBuffer.allocate(width * height * 4);
		return c;
	}

	@Test
	public void storeNamesOpenTheirPages() {
		view.jUrlGo("buyralite");
		assertEquals("market://details?id=com.example.applite", shadowOf(activity).getNextStartedActivity().getDataString());
		view.jUrlGo("buygp");
		assertEquals("market://details?id=com.example.appgp", shadowOf(activity).getNextStartedActivity().getDataString());
		// A null name starts no activity.
		view.jUrlGo(null);
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void soundTracksShareTwoSlots() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		view.jSound(0, "play01/13.ogg");
		view.jSound(1, "play01/14.ogg");
		view.jSound(2, "play01/13.ogg");
		view.jSound(3, "play01/14.ogg");
		// After four calls on two slots, slot 0 holds 14.ogg and slot 1 holds 13.ogg, both
		// playing.
		assertArrayEquals(new String[] { "play01/14.ogg", "play01/13.ogg" }, view.m_soundName);
		assertTrue(view.m_sound[0].isPlaying());
		assertTrue(view.m_sound[1].isPlaying());
	}

	@Test
	public void waitsOverThirtySecondsAreSkipped() {
		long t = SystemClock.elapsedRealtime();
		// Under Robolectric the clock moves only as jWait sleeps. A 40000 ms wait leaves it where
		// it was; a 50 ms wait moves it by 50.
		view.m_tlast = t;
		view.jWait(40000);
		assertEquals(t, SystemClock.elapsedRealtime());
		view.jWait(50);
		assertEquals(t + 50, SystemClock.elapsedRealtime());
	}
}
