/*
 * Drives the callback call twice from the started app. The first attempt has no minutes, so the
 * refusal dialog must be closed with Back before the call screen finishes. The second attempt
 * follows the sign-in click; its call screen finishes on its own, and the line ends off-hook. The
 * call helper fills PhoneDataManager's shared call number and real call number before building
 * CallActivity, so both attempts read the same shared state.
 */
package com.jalviro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.jalviro.data.CallManager;
import com.jalviro.data.PhoneDataManager;
import com.jalviro.ui.CallActivity;
import com.jalviro.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * A callback call through the server and the phone's carrier: the server rings the phone and
 * CallActivity answers it; refused for want of balance, its screen closes with the refusal's dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class CallbackCallTest {

	@Before
	public void setUp() {
		// Called before each test, ahead of anything the test starts.
		Phone.install();
	}

	private static CallActivity call(MainActivity main) {
		// The intent carries no number, so the shared manager must hold it, with its real call
		// number made for the callback type, before the activity is built.
		PhoneDataManager.sharedManager().callNumber = "13900000001";
		PhoneDataManager.sharedManager().createRealCallNumber(CallManager.CALL_TYPE_NET_BACK);
		Intent intent = new Intent(main, CallActivity.class).putExtra("state", (byte) 1).putExtra("media", 0)
				.putExtra("type", CallManager.CALL_TYPE_NET_BACK);
		return Robolectric.buildActivity(CallActivity.class, intent).setup().get();
	}

	@Test
	public void callbackCallIsAnswered() throws Exception {
		// sign up with the code the server texts and log in; with no minutes yet the server refuses
		// the callback, and Back on the 余额不足 dialog closes the call screen
		MainActivity main = Phone.startApp();
		CallActivity refused = call(main);
		PhonePartsTest.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "余额不足".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
		AlertDialog noMoney = ShadowAlertDialog.getLatestAlertDialog();
		// Back is sent as a down then an up event, the full key press the dialog's key handling
		// sees.
		noMoney.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		noMoney.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		PhonePartsTest.waitFor(() -> refused.isFinishing());

		// take the day's free minutes
		main.findViewById(R.id.userSign).performClick();
		// Gives the sign-in request 2000 ms to finish before the second call, which could
		// otherwise still meet the refusal.
		PhonePartsTest.pump(2000);

		CallActivity call = call(main);
		// the server rings the phone, CallActivity answers and closes
		PhonePartsTest.waitFor(() -> call.isFinishing());
		// The line reaching CALL_STATE_OFFHOOK is what shows that the ringing from the server was
		// answered.
		assertEquals(TelephonyManager.CALL_STATE_OFFHOOK, Phone.Line.callState);
	}
}
