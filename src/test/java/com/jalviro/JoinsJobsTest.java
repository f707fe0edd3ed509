package com.jalviro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.CallLog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.jalviro.data.CallRecordManager;
import com.jalviro.data.JalviRoConfig;
import com.jalviro.data.PhoneContactManager;
import com.jalviro.data.TipManager;
import com.jalviro.phone.PhoneService;
import com.jalviro.ui.ContactRestoreActivity;
import com.jalviro.ui.MainActivity;

import java.util.Date;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The jobs that rest on issue 9's joins: backup progress, number locations, the A-Z bar and tips.
 */
@RunWith(RobolectricTestRunner.class)
public class JoinsJobsTest {

	private ServiceController<PhoneService> service;
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		Phone.server();
		Phone.install();
		JalviRoConfig.sharedConfig().createConfigs(valid -> {
		}, 2);
		waitFor(() -> JalviRoConfig.sharedConfig().isValid());
	}

	@After
	public void tearDown() {
		// the service stops, so the next test's MainActivity waits for its own
		if (service != null)
			service.destroy();
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		assertTrue("timed out", Phone.waitFor(1000, done));
	}

	/** PhoneService running, then MainActivity on the given tab with its lists loaded */
	private void startMain(byte tab) throws Exception {
		service = Robolectric.buildService(PhoneService.class).create();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("need_select_id", tab);
		main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		PhoneContactManager.sharedManager().reloadData();
		CallRecordManager.sharedManager().reloadData();
		waitFor(() -> PhoneContactManager.sharedManager().isInitialized() && CallRecordManager.sharedManager().isInitialized());
	}

	@Test
	public void backupShowsUploadProgress() throws Exception {
		Phone.addContact("张三", "15900000001");
		ContactRestoreActivity activity = Robolectric.buildActivity(ContactRestoreActivity.class).setup().get();
		activity.findViewById(R.id.backContacts).performClick();
		// the upload runs (the server refuses it without a login), then the dialog closes
		waitFor(() -> !activity.progressDlg.isShowing());
		assertEquals("正在上传数据", shadowOf(activity.progressDlg).getMessage().toString());
	}

	@Test
	public void dialPadMatchShowsNumberLocation() throws Exception {
		ContentValues call = new ContentValues();
		call.put(CallLog.Calls.NUMBER, "13812345678");
		call.put(CallLog.Calls.DATE, new Date().getTime() - 60000);
		call.put(CallLog.Calls.TYPE, CallLog.Calls.OUTGOING_TYPE);
		RuntimeEnvironment.getApplication().getContentResolver().insert(CallLog.Calls.CONTENT_URI, call);
		startMain(MainActivity.CONTENT_OF_DIAL);
		waitFor(() -> Phone.shows(main.findViewById(R.id.callRecordlist), "13812345678"));
		int[] keys = { R.id.btnDigit1, R.id.btnDigit3, R.id.btnDigit8, R.id.btnDigit1, R.id.btnDigit2 };
		for (int key : keys)
			main.findViewById(key).performClick();
		ListView list = (ListView) main.findViewById(R.id.dialFindList);
		assertTrue(Phone.shows(list.getAdapter().getView(0, null, list), "北京 移动"));
	}

	@Test
	public void azBarLandsOnFirstContactOfLetter() throws Exception {
		String[] names = { "Amy", "Ben", "Cal", "Dan", "Eve", "Fay", "Gus", "Hal", "Ian", "Joe", "Kim", "Lee", "Max",
				"Ned", "Oz", "Pat", "Quin", "Ray", "Sam", "Tom" };
		for (int i = 0; i < names.length; i++)
			Phone.addContact(names[i], "1390000" + (1000 + i));
		startMain(MainActivity.CONTENT_OF_CONTACT);
		ListView list = (ListView) main.findViewById(R.id.allContactList);
		waitFor(() -> list.getChildCount() > 1 && Phone.shows(list, "Amy"));
		View bar = main.findViewById(R.id.layoutA2Z);
		float y = bar.getHeight() / 26f * ('G' - 'A' + 0.5f);
		long t = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 5, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(Phone.shows(list.getChildAt(0), "Gus"));
	}

	@Test
	public void tipFromServerIsStored() throws Exception {
		// MainActivity asks for the tips once PhoneService is ready; the main looper then runs a task
		// at a time with a collection before each, so the tip loader must outlive collections
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		service = Robolectric.buildService(PhoneService.class);
		service.get().onCreate();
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
