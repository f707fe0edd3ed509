package com.jalviro;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.telephony.TelephonyManager;

import com.jalviro.data.CallManager;
import com.jalviro.data.PhoneDataManager;
import com.jalviro.ui.CallActivity;
import com.jalviro.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A callback call through the server and the phone's carrier: the server rings the phone and
 * CallActivity answers it.
 */
@RunWith(RobolectricTestRunner.class)
public class CallbackCallTest {

	@Before
	public void setUp() {
		Phone.install();
	}

	@Test
	public void callbackCallIsAnswered() throws Exception {
		// sign up with the code the server texts, log in, take the day's free minutes
		MainActivity main = Phone.startApp();
		main.findViewById(R.id.userSign).performClick();
		PhonePartsTest.pump(2000);

		PhoneDataManager.sharedManager().callNumber = "13900000001";
		PhoneDataManager.sharedManager().createRealCallNumber(CallManager.CALL_TYPE_NET_BACK);
		Intent intent = new Intent(main, CallActivity.class).putExtra("state", (byte) 1).putExtra("media", 0)
				.putExtra("type", CallManager.CALL_TYPE_NET_BACK);
		CallActivity call = Robolectric.buildActivity(CallActivity.class, intent).setup().get();
		// the server rings the phone, CallActivity answers and closes
		PhonePartsTest.waitFor(() -> call.isFinishing());
		assertEquals(TelephonyManager.CALL_STATE_OFFHOOK, Phone.Line.callState);
	}
}
