package com.jalviro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.provider.CallLog;
import android.telephony.TelephonyManager;

import com.jalviro.data.CallManager;
import com.jalviro.data.CallRecordManager;
import com.jalviro.data.JalviRoConfig;
import com.jalviro.data.PhoneContactManager;
import com.jalviro.data.PhoneDataManager;
import com.jalviro.phone.PhoneManager;
import com.jalviro.phone.PhoneService;
import com.jalviro.ui.CallActivity;
import com.jalviro.ui.LoginActivity;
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
 * The phone's parts (contacts, call log, carrier) as the app's own screens use them.
 */
@RunWith(RobolectricTestRunner.class)
public class PhonePartsTest {

	@Before
	public void setUp() {
		Phone.install();
	}

	@Test
	public void providerContactsShowInContactsTab() throws Exception {
		Phone.addContact("李四", "+86 139 0000 0001");

		MainActivity main = startMain();
		// the contacts tab's load, also when an earlier test in this JVM loaded them already
		PhoneContactManager.sharedManager().reloadData();
		main.getTabHost().getTabWidget().getChildAt(MainActivity.CONTENT_OF_CONTACT).performClick();
		waitFor(() -> Phone.listShows(main, R.id.allContactList, "李四"));
		assertTrue(Phone.listShows(main, R.id.allContactList, "13900000001"));
	}

	@Test
	public void callLogShowsInDialTab() throws Exception {
		ContentValues call = new ContentValues();
		call.put(CallLog.Calls.NUMBER, "+8613700000003");
		call.put(CallLog.Calls.DATE, new Date().getTime() - 60000);
		call.put(CallLog.Calls.DURATION, 65);
		call.put(CallLog.Calls.TYPE, CallLog.Calls.INCOMING_TYPE);
		RuntimeEnvironment.getApplication().getContentResolver().insert(CallLog.Calls.CONTENT_URI, call);

		MainActivity main = startMain();
		// the dial tab's load, also when an earlier test in this JVM loaded the log already
		CallRecordManager.sharedManager().reloadData();
		waitFor(() -> Phone.listShows(main, R.id.callRecordlist, "13700000003"));
		assertTrue(Phone.listShows(main, R.id.callRecordlist, "通话65秒"));
	}

	@Test
	public void callbackCallIsAnswered() throws Exception {
		// sign up with the code the server texts, log in, take the day's free minutes
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.getVerifyBtn).performClick();
		waitFor(() -> login.isFinishing());
		MainActivity main = startMain();
		waitFor(() -> PhoneManager.sharedManager().isPhoneReady());
		main.findViewById(R.id.userSign).performClick();
		pump(2000);

		PhoneDataManager.sharedManager().callNumber = "13900000001";
		PhoneDataManager.sharedManager().createRealCallNumber(CallManager.CALL_TYPE_NET_BACK);
		Intent intent = new Intent(main, CallActivity.class).putExtra("state", (byte) 1).putExtra("media", 0)
				.putExtra("type", CallManager.CALL_TYPE_NET_BACK);
		CallActivity call = Robolectric.buildActivity(CallActivity.class, intent).setup().get();
		// the server rings the phone, CallActivity answers and closes
		waitFor(() -> call.isFinishing());
		assertEquals(TelephonyManager.CALL_STATE_OFFHOOK, Phone.Line.callState);
	}

	private static MainActivity startMain() throws Exception {
		// the server's addresses, as HelloActivity fetches them at start
		JalviRoConfig.sharedConfig().createConfigs(valid -> {
		}, 2);
		waitFor(() -> JalviRoConfig.sharedConfig().isValid());
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent service = shadowOf(main).getNextStartedService();
		Robolectric.buildService(PhoneService.class, service).create().startCommand(0, 1);
		// MainActivity's wait thread sees the service ready and initializes the tabs
		pump(1000);
		return main;
	}

	private static void pump(long ms) throws Exception {
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end;)
			waitStep();
	}

	private static void waitStep() throws Exception {
		Thread.sleep(20);
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
	}

	private static void waitFor(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 1000 && !done.call(); i++)
			waitStep();
		assertTrue(done.call());
	}
}
