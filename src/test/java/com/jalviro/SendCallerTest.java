/*
 * Turns on the server replacement's send-caller choice through a system property set before
 * anything starts, then runs the app's start. On the call-mode screen the send-caller row must
 * show selected, and a click clears it. A number is then dialled on the dial pad. CallActivity is
 * built from the started intent, and the engine's user data slot 2 is checked for "phone="
 * followed by this phone's number.
 */
package com.jalviro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.WELVIZA.phone.NativeInterface;
import com.jalviro.ui.CallActivity;
import com.jalviro.ui.CallModeSetActivity;
import com.jalviro.ui.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * When the server lets the user choose (enable_set_send_caller), the call-mode screen shows the
 * send-caller row, and a net call tells the engine the caller as the row was left.
 */
@RunWith(RobolectricTestRunner.class)
public class SendCallerTest {

	@After
	public void tearDown() {
		// Cleared afterwards so the choice does not stay on for anything else that runs later in
		// the same JVM.
		System.clearProperty("jalviro.server.sendcaller");
	}

	@Test
	public void sendCallerRowShowsAndItsChoiceGoesWithTheCall() throws Exception {
		// Set first, before the server replacement and the app are started.
		System.setProperty("jalviro.server.sendcaller", "1");
		Phone.server();
		Phone.install();
		MainActivity main = Phone.startApp();

		main.selectTab(MainActivity.CONTENT_OF_SETTINGS);
		main.findViewById(R.id.callModeSet).performClick();
		CallModeSetActivity set = Robolectric.buildActivity(CallModeSetActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		assertEquals(View.VISIBLE, set.findViewById(R.id.modeSendCaller).getVisibility());
		// The row starts selected, and clicking modeSendCallerX must clear it.
		assertTrue(set.findViewById(R.id.sendCallerSelect).isSelected());
		set.findViewById(R.id.modeSendCallerX).performClick();
		assertFalse(set.findViewById(R.id.sendCallerSelect).isSelected());

		// a net call from the dial pad (the phone is on Wi-Fi)
		main.selectTab(MainActivity.CONTENT_OF_DIAL);
		int[] keys = { R.id.btnDigit0, R.id.btnDigit1, R.id.btnDigit2, R.id.btnDigit3, R.id.btnDigit4,
				R.id.btnDigit5, R.id.btnDigit6, R.id.btnDigit7, R.id.btnDigit8, R.id.btnDigit9 };
		// Each digit character minus '0' indexes keys; for example, '3' picks btnDigit3.
		for (char c : "13900001111".toCharArray())
			main.findViewById(keys[c - '0']).performClick();
		main.findViewById(R.id.callNumberView).performClick();
		Robolectric.buildActivity(CallActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		// The engine value is read right after setup with no looper wait, so it must be set while
		// the call activity is being created.
		assertEquals("phone=" + Phone.NUMBER, NativeInterface.getUserData(2));
	}
}
