/*
 * Plays the startup movie through a Device built at the -Dsize display and prints its first frame.
 * For each -Dinput word it taps or presses a key, echoes the word and prints the frame that
 * follows. Words it does not know are skipped. It pauses the activity at the end.
 */
package com.et.jplay;

import android.os.SystemClock;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: plays the startup movie as the device would and prints what each frame shows.
 * -Dsize=WIDTHxHEIGHT is the display (default 1920x1080); -Dinput takes "tap:X,Y" at screen
 * points and "key:left" or "key:right", separated by spaces. The plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
	@Test
	public void run() throws Exception {
		String[] size = System.getProperty("size", "1920x1080").split("x");
		Device d = new Device(Integer.parseInt(size[0]), Integer.parseInt(size[1]));
		show(d);
		for (String input : System.getProperty("input", "").trim().split("\\s+")) {
			// "tap:10,20" splits into tap, 10 and 20. With no input, the single empty word matches
			// neither case and is skipped.
			String[] p = input.split("[:,]");
			if (p[0].equals("tap"))
				d.tap(Float.parseFloat(p[1]), Float.parseFloat(p[2]));
			else if (p[0].equals("key"))
				d.key(p[1].equals("left") ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT);
			else
				continue;
			System.out.println(input);
			show(d);
		}
		d.controller.pause();
	}

	/**
	 * Holds the film at its next wait, where its frame is placed, prints the frame and lets it go
	 * on. The film's own clock tells when it holds: it runs one tick at most, then 100 ms a turn.
	 */
	static void show(Device d) throws InterruptedException {
		d.view.m_pause = true;
		long now = SystemClock.elapsedRealtime();
		// The pause takes hold at the film's next wait, so waiting one tempo plus 100 ms on the
		// same clock ensures the film is held before its frame is read.
		Device.until(() -> SystemClock.elapsedRealtime() > now + d.film.m_tempoMs + 100);
		System.out.println(d.frame());
		d.view.m_pause = false;
	}
}
