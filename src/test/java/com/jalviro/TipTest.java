/*
 * Checks that once MainActivity and PhoneService are both up, the tips are fetched from the test
 * server and stored locally. The main looper is driven one task at a time, with a forced
 * collection before each, until the first tip's title appears or ten seconds pass.
 */
package com.jalviro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.jalviro.data.TipManager;
import com.jalviro.phone.PhoneService;
import com.jalviro.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The main screen asks the server for its tips once PhoneService is ready and stores them (issue
 * 9's join: MainActivity keeps its TipManager in a field).
 */
@RunWith(RobolectricTestRunner.class)
public class TipTest {

	/**
	 * These are held in fields so the activity and the service stay strongly reachable while the
	 * loop forces collections.
	 */
	private MainActivity main;
	private PhoneService service;

	@Before
	public void setUp() throws Exception {
		Phone.server();
		Phone.install();
		Phone.config();
	}

	@Test
	public void tipFromServerIsStored() throws Exception {
		// MainActivity asks for the tips once PhoneService is ready; the main looper then runs a task
		// at a time with a collection before each, so the tip loader must outlive collections
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The service is built but not created, so onCreate is called by hand after the activity
		// exists.
		service = Robolectric.buildService(PhoneService.class).get();
		service.onCreate();
		// Each pass collects garbage, then either runs one looper task or sleeps 10 ms when the
		// looper is idle. The loop ends when a title is stored or after 10000 ms.
		for (long end = System.currentTimeMillis() + 10000; TipManager.getLocalTipTitle(1).isEmpty()
				&& System.currentTimeMillis() < end;) {
			System.gc();
			if (shadowOf(Looper.getMainLooper()).isIdle())
				Thread.sleep(10);
			else
				shadowOf(Looper.getMainLooper()).runOneTask();
		}
		assertEquals("签到送时长", TipManager.getLocalTipTitle(1));
	}
}
