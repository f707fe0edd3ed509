/*
 * Checks that data put into the stub providers reaches the app's tabs. A contact with a formatted
 * international number and an incoming call-log entry are inserted before MainActivity starts. The
 * contact list and the call record list are then polled for them. Unlike Phone.startApp, startMain
 * here skips sign-up: it loads the config, builds MainActivity, starts the service that activity
 * asked for and pumps the looper for a second. The wait helpers advance the looper's clock, so
 * delayed tasks come due as well as posted ones.
 */
package com.jalviro;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.provider.CallLog;

import com.jalviro.data.LocationManager;
import com.jalviro.phone.PhoneService;
import com.jalviro.ui.MainActivity;

import java.util.Date;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The phone's parts (contacts, call log, telephony) as the app uses them; the carrier in
 * CallbackCallTest, which starts PhoneService in its own JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class PhonePartsTest {

	@Before
	public void setUp() {
		Phone.install();
	}

	@Test
	public void providerContactsAndCallLogShowInTheirTabs() throws Exception {
		// The number is stored with a country prefix and spaces. The assertion below expects the
		// list to show it as 13900000001, with neither.
		Phone.addContact("李四", "+86 139 0000 0001");
		ContentValues call = new ContentValues();
		call.put(CallLog.Calls.NUMBER, "+8613700000003");
		call.put(CallLog.Calls.DATE, new Date().getTime() - 60000);
		// A 65-second duration, which the record row is expected to show as its duration text.
		call.put(CallLog.Calls.DURATION, 65);
		call.put(CallLog.Calls.TYPE, CallLog.Calls.INCOMING_TYPE);
		RuntimeEnvironment.getApplication().getContentResolver().insert(CallLog.Calls.CONTENT_URI, call);

		MainActivity main = startMain();
		main.getTabHost().getTabWidget().getChildAt(MainActivity.CONTENT_OF_CONTACT).performClick();
		waitFor(() -> Phone.listShows(main, R.id.allContactList, "李四"));
		assertTrue(Phone.listShows(main, R.id.allContactList, "13900000001"));

		waitFor(() -> Phone.listShows(main, R.id.callRecordlist, "13700000003"));
		assertTrue(Phone.listShows(main, R.id.callRecordlist, "通话65秒"));

		// no network registered (no SIM): the cell location gives nothing
		assertNull(new LocationManager().getGsmLocation());
	}

	private static MainActivity startMain() throws Exception {
		Phone.config();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent service = shadowOf(main).getNextStartedService();
		Robolectric.buildService(PhoneService.class, service).create().startCommand(0, 1);
		// MainActivity's wait thread sees the service ready and initializes the tabs
		pump(1000);
		return main;
	}

	static void pump(long ms) throws Exception {
		// Steps until the wall clock passes the end, whatever the looper does in between.
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end;)
			waitStep();
	}

	private static void waitStep() throws Exception {
		Thread.sleep(20);
		// idleFor moves the looper's clock on by 20 ms as it runs tasks, so delayed posts come
		// due. idle alone would run only tasks that are already due.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
	}

	static void waitFor(Callable<Boolean> done) throws Exception {
		// Up to 1000 steps of at least 20 ms each, about 20 s. The final assert checks once more,
		// so a success on the last step still passes.
		for (int i = 0; i < 1000 && !done.call(); i++)
			waitStep();
		assertTrue(done.call());
	}
}
