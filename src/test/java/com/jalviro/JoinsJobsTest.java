/*
 * Checks two background jobs against the server replacement. One is a contacts backup, whose
 * progress dialog shows the upload message and closes after the server replies. The other is the
 * dial pad's number matching, whose first match row shows the number's location. setUp starts the
 * server, installs the phone's parts and loads the server's addresses, in that order, so every
 * test starts with the app pointed at a known server. startMain brings up the service and the main
 * screen and returns only once both lists have loaded.
 */
package com.jalviro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.provider.CallLog;
import android.widget.ListView;

import com.jalviro.data.CallRecordManager;
import com.jalviro.data.PhoneContactManager;
import com.jalviro.phone.PhoneService;
import com.jalviro.ui.ContactRestoreActivity;
import com.jalviro.ui.MainActivity;

import java.util.Date;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The jobs that rest on issue 9's joins: backup progress and number locations; the A-Z bar and tips
 * in AzBarTest and TipTest, each starting PhoneService in its own JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class JoinsJobsTest {

	@Before
	public void setUp() throws Exception {
		Phone.server();
		Phone.install();
		Phone.config();
	}

	/**
	 * Each wait gets 1000 tries of 10 ms, about ten seconds of sleep, and a timeout fails the test
	 * with "timed out".
	 */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		assertTrue("timed out", Phone.waitFor(1000, done));
	}

	/** PhoneService running (its one life in this JVM), then MainActivity on the given tab with its lists loaded */
	static MainActivity startMain(byte tab) throws Exception {
		// The service only gets onCreate here, with no start command.
		Robolectric.buildService(PhoneService.class).create();
		// The tab goes in as a byte extra, matching the byte parameter that callers pass from
		// MainActivity's tab constants.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("need_select_id", tab);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		// Both lists are asked to reload and are then polled for isInitialized, so the tests read
		// rows only after both loads have finished.
		PhoneContactManager.sharedManager().reloadData();
		CallRecordManager.sharedManager().reloadData();
		waitFor(() -> PhoneContactManager.sharedManager().isInitialized() && CallRecordManager.sharedManager().isInitialized());
		return main;
	}

	@Test
	public void backupShowsUploadProgress() throws Exception {
		Phone.addContact("张三", "15900000001");
		ContactRestoreActivity activity = Robolectric.buildActivity(ContactRestoreActivity.class).setup().get();
		activity.findViewById(R.id.backContacts).performClick();
		// the upload runs (the server refuses it without a login), then the dialog closes
		waitFor(() -> !activity.progressDlg.isShowing());
		// The message is read from the shadow after the dialog has closed, so it checks what the
		// dialog showed while the upload ran.
		assertEquals("正在上传数据", shadowOf(activity.progressDlg).getMessage().toString());
	}

	@Test
	public void dialPadMatchShowsNumberLocation() throws Exception {
		// An outgoing call from one minute ago is inserted before MainActivity starts, so the
		// first load of call records includes it.
		ContentValues call = new ContentValues();
		call.put(CallLog.Calls.NUMBER, "13812345678");
		call.put(CallLog.Calls.DATE, new Date().getTime() - 60000);
		call.put(CallLog.Calls.TYPE, CallLog.Calls.OUTGOING_TYPE);
		RuntimeEnvironment.getApplication().getContentResolver().insert(CallLog.Calls.CONTENT_URI, call);
		MainActivity main = startMain(MainActivity.CONTENT_OF_DIAL);
		// The record list has to show the number before any digit is typed, otherwise the dial pad
		// would match against an empty record list.
		waitFor(() -> Phone.shows(main.findViewById(R.id.callRecordlist), "13812345678"));
		// The digits 1, 3, 8, 1, 2 form a prefix of the logged number, so the dial list matches
		// that call. Row 0 is then drawn through the adapter with a null convertView and checked
		// for the location text.
		int[] keys = { R.id.btnDigit1, R.id.btnDigit3, R.id.btnDigit8, R.id.btnDigit1, R.id.btnDigit2 };
		for (int key : keys)
			main.findViewById(key).performClick();
		ListView list = (ListView) main.findViewById(R.id.dialFindList);
		assertTrue(Phone.shows(list.getAdapter().getView(0, null, list), "北京 移动"));
	}
}
