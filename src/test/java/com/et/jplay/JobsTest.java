/*
 * Runs the whole player under Robolectric, one test a job. Each test starts a Device, optionally
 * with saved globals that pick a movie and a label to start from. It then waits with Device.until
 * for the sprite, global, sound or page state the job should reach. Setting the global gstep lets
 * a section's script move on to play02. The After method stops the film thread before the next
 * test. quit and inAppPurchaseResult check what Jactivity does on destroy and on a billing result.
 */
package com.et.jplay;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.io.ObjectInputStream;
import java.security.Permission;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * One test a job, through Jactivity, Jview and the film thread. The startup movie is trip_main;
 * the test movie play01 has a section a job, each ending in a long wait, and goes to play02.
 */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
	Device d;

	/** Starts the player on a 1920x1080 surface: letterboxed, 150 pixels a side, scale 1200 / 1620. */
	Device play(Object... globals) throws Exception {
		// 1920x1080 gives a frame 1620 wide from x 150. App points run 1200 by 800: app x =
		// (screen x - 150) * 1200 / 1620, and app y = screen y * 1200 / 1620.
		return d = new Device(1920, 1080, globals);
	}

	@After
	public void end() throws Exception {
		if (d != null)
			d.end();
	}

	@Test
	public void startThePlayer() throws Exception {
		play();
		// trip_main shows member 5 as a full-width 1200-pixel image on sprite 1, and member 6 as a
		// JPEG with a script on sprite 2.
		Device.until(() -> d.playing("trip_main") && d.shows(1, 5) && d.shows(2, 6) && d.sprite(2).m_script != null
				&& d.sprite(1).m_cast.m_width == 1200 && d.sprite(2).m_cast.m_type == Jcast.PIC_JPEG);
	}

	@Test
	public void playAScore() throws Exception {
		play("gmovie", "play01", "gmlabel", "score");
		// Sprite 4 blanked while still holding its cast marks the score as having passed the frame
		// that showed it.
		Device.until(() -> d.sprite(4).m_id == 0 && d.sprite(4).m_cast != null);
		assertTrue(d.shows(3, 7));
		assertEquals(40, d.sprite(3).m_x);
		assertEquals(50, d.sprite(3).m_y);
		assertNull("skipped by go to frame", d.sprite(6));
		// The score set a 40 ms tempo.
		assertEquals(40, d.film.m_tempoMs);
		// The section's script waits on gstep; setting it lets play01 go on to play02.
		Jlib.m_globals.put("gstep", 1);
		Device.until(() -> d.playing("play02") && d.shows(2, 5));
		assertEquals(0, d.sprite(1).m_id);
	}

	@Test
	public void loadCasts() throws Exception {
		play("gmovie", "play01");
		Device.until(() -> d.shows(4, 8));
		// The four sprites hold four kinds of cast: an image of its own, a reused image with an
		// origin, a raw record, and a rectangle with no pixels.
		Jcast own = d.sprite(1).m_cast, reuse = d.sprite(2).m_cast, raw = d.sprite(3).m_cast, rect = d.sprite(4).m_cast;
		assertEquals(16, own.m_width);
		assertTrue(holds(own.m_rgb, 200));
		assertEquals(8, reuse.m_height);
		assertEquals(4, reuse.m_xorigin);
		assertTrue(holds(reuse.m_rgb, 160));
		// Byte -1 is 0xFF. The first pixel of the reused image is opaque and pixel 7 is clear.
		assertEquals(-1, reuse.m_rgb[3]);
		assertEquals(0, reuse.m_rgb[7 * 4 + 3]);
		assertEquals(2, raw.m_xorigin);
		assertEquals(1, raw.m_yorigin);
		assertEquals(31, raw.m_rgb[31]);
		assertEquals(20, rect.m_height);
		assertNull(rect.m_rgb);
	}

	/** The first pixel has a colour byte near value, in whichever byte order the decoder gives. */
	static boolean holds(byte[] rgb, int value) {
		// Only the first four bytes, the first pixel, are looked at.
		for (int i = 0; i < 4; i++)
			if (Math.abs((rgb[i] & 0xFF) - value) < 5)
				return true;
		return false;
	}

	@Test
	public void animatedLoops() throws Exception {
		play("gmovie", "play01", "gmlabel", "loop");
		// The loop first shows member 7 at 100,100 and later member 5 at 110,100.
		Device.until(() -> d.shows(5, 7) && d.sprite(5).m_x == 100 && d.sprite(5).m_y == 100);
		Device.until(() -> d.shows(5, 5) && d.sprite(5).m_x == 110 && d.sprite(5).m_y == 100);
	}

	@Test
	public void frameScripts() throws Exception {
		play("gmovie", "play01", "gmlabel", "scripts");
		// gframes is counted by the frame script, which also moves sprite 3 and so makes it a
		// puppet.
		Device.until(() -> Device.global("gframes") > 2 && d.sprite(3).m_y > 1);
		assertTrue(d.sprite(3).m_puppet);
	}

	@Test
	public void tapASprite() throws Exception {
		play("gmovie", "play01", "gmlabel", "tap");
		Device.until(() -> d.sprite(3).m_script != null);
		// 1800 maps to app x (1800 - 150) * 1200 / 1620 = 1222, past the 1200-wide frame, so no
		// mouse script runs.
		d.tap(1800, 1000);
		assertNull(Jlib.m_globals.get("gdown"));
		assertNull(Jlib.m_globals.get("gup"));
		d.touch(MotionEvent.ACTION_DOWN, 283, 134); // app 98,99: the top sprite is solid there
		assertEquals(3, Device.global("gdown"));
		d.touch(MotionEvent.ACTION_UP, 287, 136); // app 101,100: the top one is clear, the one below solid
		assertEquals(2, Device.global("gup"));
		// The mouse-up script sets this label.
		assertEquals("tapped", Jscript.m_label);
	}

	@Test
	public void goToAFrameOrMovieFromAScript() throws Exception {
		play("gmovie", "play01", "gmlabel", "goto");
		Device.until(() -> d.playing("play02") && d.shows(2, 5));
		assertEquals(0, d.sprite(1).m_id);
	}

	@Test
	public void aMovieThatFailsToOpenGoesToWait() throws Exception {
		play("gmovie", "play01", "gmlabel", "fallback");
		// The movie the fallback section goes to fails to open, so the film ends up in trip_main
		// with member 7 on sprite 2.
		Device.until(() -> d.playing("trip_main") && d.shows(2, 7));
	}

	@Test
	public void drawTheFrame() throws Exception {
		play("gmovie", "play01");
		// m_tw2 is set only once the view has built the sprite's texture.
		Device.until(() -> d.shows(4, 8) && d.sprite(2).m_tw2 > 0);
		assertEquals(150, d.view.m_sx0);
		assertEquals(1620, d.view.m_sw);
		assertEquals(1200 / 1620f, d.view.m_scale, 1e-6);
		Jsprite own = d.sprite(1);
		// A 16-pixel image gets a 32-pixel texture. Its right edge sits at (16 - 0.5) / 32.
		assertEquals(32, own.m_tw2);
		assertEquals(32, own.m_th2);
		assertEquals(15.5f / 32, own.m_tx1, 1e-6);
		assertEquals("a rectangle has no texture", 0, d.sprite(4).m_tw2);
	}

	@Test
	public void sound() throws Exception {
		play("gmovie", "play01", "gmlabel", "sound");
		MediaPlayer[] p = d.view.m_sound;
		Device.until(() -> p[1].isPlaying());
		assertTrue(p[0].isPlaying());
		assertEquals("play01/13.ogg", d.view.m_soundName[0]);
		assertEquals("play01/14.ogg", d.view.m_soundName[1]);
		// The volume is 128 out of 255.
		assertEquals(128 / 255f, shadowOf(p[0]).getLeftVolume(), 1e-6);
		Jlib.m_globals.put("gstep", 1);
		// Going to play02 stops both tracks.
		Device.until(() -> d.playing("play02") && !p[0].isPlaying() && !p[1].isPlaying());
	}

	@Test
	public void openAStoreOrWebPage() throws Exception {
		play("gmovie", "play01", "gmlabel", "net");
		ShadowActivity a = shadowOf(d.activity);
		Set<String> pages = new HashSet<>();
		Device.until(() -> {
			Intent started = a.getNextStartedActivity();
			// The set drops repeated starts, so the wait ends only once two different pages have
			// been started.
			return started != null && pages.add(started.getDataString()) && pages.size() == 2;
		});
		assertEquals(Set.of("market://details?id=com.example.app", "http://example.com/page"), pages);
	}

	@Test
	public void turnThePageByKeys() throws Exception {
		play("gmovie", "play01", "gmlabel", "tapped");
		// Right turns the page forward, play01 to play02; left turns it back.
		d.key(KeyEvent.KEYCODE_DPAD_RIGHT);
		Device.until(() -> d.playing("play02") && d.shows(1, 6));
		d.key(KeyEvent.KEYCODE_DPAD_LEFT);
		Device.until(() -> d.playing("play01") && d.shows(4, 8));
	}

	@Test
	public void pauseAndResume() throws Exception {
		play("gmovie", "play01", "gmlabel", "scripts");
		Device.until(() -> Device.global("gframes") > 2 && d.view.m_sound[0].isPlaying());
		// Pausing stops the sound and saves the globals, with gmlabel stored as the string "0".
		d.controller.pause();
		assertFalse(d.view.m_sound[0].isPlaying());
		Hashtable<?, ?> saved;
		try (ObjectInputStream in = new ObjectInputStream(d.activity.openFileInput("globals"))) {
			saved = (Hashtable<?, ?>) in.readObject();
		}
		assertEquals("play01", saved.get("gmovie"));
		assertEquals("0", saved.get("gmlabel"));
		int held = Device.global("gframes");
		Thread.sleep(100);
		// One more frame may still run after the pause, so only more than one counts as running
		// on.
		assertTrue(Device.global("gframes") <= held + 1);
		d.controller.resume();
		Device.until(() -> Device.global("gframes") > held + 2);
	}

	@Test
	public void comeBackWhereYouLeftOff() throws Exception {
		play("gmovie", "play02", "gmlabel", "two", "gpaidra", 5);
		Device.until(() -> d.shows(2, 5));
		// Starting at section two leaves gpaidra at 0, though it was saved as 5.
		assertEquals(0, Device.global("gpaidra"));
		d.end();
		play("gmovie", "play02", "gmlabel", "two-wait");
		// The second start at two-wait shows member 6 on sprite 1 and never creates sprite 3.
		Device.until(() -> d.shows(1, 6));
		assertNull(d.sprite(3));
	}

	@Test
	public void quit() throws Exception {
		play();
		d.view.m_inapp = new Jinapp();
		SecurityManager before = System.getSecurityManager();
		// destroy ends in System.exit(0). checkExit throws instead, so the test JVM keeps running,
		// and checkPermission allows everything else, including putting back the old manager.
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission perm) {
			}

			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			Throwable t = assertThrows(RuntimeException.class, d.controller::destroy);
			// Robolectric wraps the exception from destroy, so the exit message is on the
			// innermost cause.
			while (t.getCause() != null)
				t = t.getCause();
			assertEquals("exit 0", t.getMessage());
		} finally {
			System.setSecurityManager(before);
		}
		assertTrue(d.view.m_stop);
		assertNull(d.view.m_inapp);
	}

	@Test
	public void inAppPurchaseResult() throws Exception {
		play();
		int[] got = { -1 };
		d.view.m_inapp = new Jinapp() {
			void callback(int request, int result) {
				got[0] = result;
			}
		};
		Intent data = new Intent().putExtra("RESPONSE_CODE", 7);
		// A cancelled result is not passed to the in-app callback; a RESULT_OK result passes on
		// its response code, 7.
		d.activity.onActivityResult(1, Activity.RESULT_CANCELED, data);
		assertEquals(-1, got[0]);
		d.activity.onActivityResult(1, Activity.RESULT_OK, data);
		assertEquals(7, got[0]);
	}
}
