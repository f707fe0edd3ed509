/*
 * Drives one call from start to end. The server replacement and the phone are set up, and a second
 * phone signs up so that its number becomes a JalviRo user's. A contact with that number is then
 * synced before the call. The JalviRo-type call fails, and the call screen shows the net-call
 * offer with its tip. A click on the offer's button starts a net call, whose running timer
 * replaces the tip and hides the offer.
 */
package com.jalviro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.jalviro.data.CallManager;
import com.jalviro.data.PhoneDataManager;
import com.jalviro.ui.CallActivity;
import com.jalviro.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A JalviRo call to a contact whose phone is not online fails at the engine; the call screen then
 * offers a net call, which goes through.
 */
@RunWith(RobolectricTestRunner.class)
public class JalviRoCallFallbackTest {

	@Test
	public void callToAnAccountNotOnlineOffersTheNetCall() throws Exception {
		Phone.server();
		Phone.install();
		Phone.otherPhone("13600000008");
		Phone.addContact("李四", "13600000008");
		MainActivity main = Phone.startApp();
		Phone.sipSynced("13600000008");

		// The number goes into the shared PhoneDataManager first, because directCall is given only
		// the context and the call type.
		PhoneDataManager.sharedManager().callNumber = "13600000008";
		CallManager.directCall(main, CallManager.CALL_TYPE_JALVIRO);
		// Under Robolectric, directCall only records the CallActivity intent on the main
		// activity's shadow, so the test builds the activity from that intent itself.
		CallActivity call = Robolectric.buildActivity(CallActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		View offer = call.findViewById(R.id.layoutJalviRoFailNetCall);
		assertTrue("timed out", Phone.waitFor(500, () -> offer.getVisibility() == View.VISIBLE));
		assertEquals("免费呼叫未接通，可改用网络直拨", tip(call));

		call.findViewById(R.id.jalviroFailNetCallBtn).performClick();
		// A tip that starts with "00:" is read as the call timer running, which means the net call
		// connected.
		assertTrue("timed out", Phone.waitFor(500, () -> tip(call).startsWith("00:")));
		assertEquals(View.GONE, offer.getVisibility());
	}

	private static String tip(CallActivity call) {
		return ((TextView) call.findViewById(R.id.callTip)).getText().toString();
	}
}
