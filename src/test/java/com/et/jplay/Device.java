/*
 * Starts the real Jactivity under Robolectric, after first saving any given globals where a
 * restart reads them. It then hands Jview a surface of the given size and waits until the view
 * reports a drawing width. Tests read the film's state through sprite, shows, playing, global and
 * frame. They drive it with touch, tap and key, each of which blocks in until until the film has
 * taken the input. until polls each millisecond for up to 20 seconds and otherwise fails the test.
 * end stops the film thread, which nothing else in the app stops.
 */
package com.et.jplay;

import static org.junit.Assert.fail;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.io.ObjectOutputStream;
import java.util.Hashtable;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Does the device's part for the start and the job tests: the Android host (Robolectric) starts
 * the real Jactivity, and this hands Jview its display surface, lets MediaPlayer accept the asset
 * sounds and gives taps and keys to the view's own touch and key handling.
 */
class Device {
	final ActivityController<Jactivity> controller;
	final Jactivity activity;
	final Jview view;
	final Jfilm film;

	/**
	 * globals, pairs of name and value such as "gmovie", "play01", are saved where Jview.init
	 * reads them, as a pause would have left them.
	 */
	Device(int width, int height, Object... globals) throws Exception {
		// Without media info, ShadowMediaPlayer cannot prepare the asset sources. Every source
		// here is reported as 60000 ms long and ready with no delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		if (globals.length > 0) {
			Hashtable<Object, Object> saved = new Hashtable<>();
			// Globals must come in name and value pairs. With an odd count, globals[i + 1] runs
			// past the end and throws ArrayIndexOutOfBoundsException.
			for (int i = 0; i < globals.length; i += 2)
				saved.put(globals[i], globals[i + 1]);
			// The file is written before the activity is built, so Jview.init finds it on start
			// just as it would after a pause.
			try (ObjectOutputStream out = new ObjectOutputStream(
					RuntimeEnvironment.getApplication().openFileOutput("globals", Context.MODE_PRIVATE))) {
				out.writeObject(saved);
			}
		}
		// setup() takes the activity through create, start and resume, so the view and its film
		// exist afterwards.
		controller = Robolectric.buildActivity(Jactivity.class).setup();
		activity = controller.get();
		view = activity.m_view;
		film = view.m_p;
		// Robolectric never creates a surface by itself, so both callbacks are called by hand,
		// created before changed.
		view.surfaceCreated(view.getHolder());
		view.surfaceChanged(view.getHolder(), PixelFormat.RGBA_8888, width, height);
		// m_sw turns positive once the view has rendered with its letterbox (1620 for 1920x1080),
		// so the film is drawing when the constructor returns.
		until(() -> view.m_sw > 0);
	}

	/** Waits on the player's state; a condition that throws counts as not yet. */
	static void until(BooleanSupplier done) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(1)) {
			try {
				if (done.getAsBoolean())
					return;
			} catch (RuntimeException notYet) {
			}
		}
		fail("the film never got there");
	}

	Jsprite sprite(int i) {
		Jsprite[] a = film.m_lib.m_sprites;
		// An index past the array gives null rather than throwing, so tests can ask about sprites
		// the film never created.
		return i < a.length ? a[i] : null;
	}

	boolean shows(int sprite, int id) {
		Jsprite s = sprite(sprite);
		// Both the sprite's member and its cast's id must match, so a sprite only counts as
		// showing once its cast has actually loaded.
		return s != null && s.m_id == id && s.m_cast != null && s.m_cast.m_id == id;
	}

	boolean playing(String movie) {
		return movie.equals(film.m_lib.m_name);
	}

	static int global(String name) {
		Object o = Jlib.m_globals.get(name);
		// A global that was never set reads as 0; any value that is not an Integer throws
		// ClassCastException.
		return o == null ? 0 : (Integer) o;
	}

	/** Returns once the film has taken the touch. */
	void touch(int action, float x, float y) throws InterruptedException {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
		// The film clears both flags once it has handled the touch, so the caller's next assertion
		// sees the result of that touch.
		until(() -> !film.m_mouseDown && !film.m_mouseUp);
	}

	void tap(float x, float y) throws InterruptedException {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
	}

	/** Returns once the film has taken the key. */
	void key(int code) throws InterruptedException {
		view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		until(() -> film.m_pageTurn == 0);
	}

	/** Sprite number, member, x and y of each sprite shown. */
	String frame() {
		StringBuilder sb = new StringBuilder(film.m_lib.m_name + ":");
		Jsprite[] a = film.m_lib.m_sprites;
		// Index 0 is skipped. The member printed is m_id - 4, so record 6 prints as member 2.
		for (int i = 1; i < a.length; i++) {
			Jsprite s = a[i];
			if (s != null && s.m_id != 0 && s.m_visible)
				sb.append(String.format("%n  sprite %d member %d x %d y %d", i, s.m_id - 4, s.m_x, s.m_y));
		}
		return sb.toString();
	}

	/**
	 * Ends the film thread, which has no stop of its own (the app ends it with the process): with
	 * its library gone its next tick fails, silently.
	 */
	void end() throws InterruptedException {
		for (Thread t : Thread.getAllStackTraces().keySet())
			for (StackTraceElement e : t.getStackTrace())
				if (e.getClassName().equals(Jfilm.class.getName()) && e.getMethodName().equals("run")) {
					// The next tick fails on the null library; the handler stops that failure from
					// being reported.
					t.setUncaughtExceptionHandler((thread, x) -> {});
					film.m_lib = null;
					// A film held by m_pause (as Launch.show does) would never reach its next
					// tick, and join would wait forever.
					view.m_pause = false;
					t.join();
					// break only leaves the loop over stack frames; the outer loop goes on to the
					// remaining threads.
					break;
				}
	}
}
