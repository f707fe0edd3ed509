/*
 * Checks the SMS tab's thread list and what follows when the contacts change. Two inbox messages
 * from one number, one of them with a +86 prefix, and an IM in the app table are seeded. The test
 * then checks thread order and counts, renaming after contacts load, that an open conversation
 * keeps its messages, that the picker follows a contacts change without a fault, and that leaving
 * the picker with Back adds no address. The inbox helper is also used by SmsConversationTest.
 */
package com.jalviro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.provider.Telephony;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.jalviro.data.DBSms;
import com.jalviro.data.MySmsManager.SmsContent;
import com.jalviro.data.PhoneContactManager;
import com.jalviro.phone.PhoneService;
import com.jalviro.ui.MainActivity;
import com.jalviro.ui.SmsContactActivity;
import com.jalviro.ui.SmsDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * The SMS tab lists one thread per number, merged from the phone's SMS store and the app's own
 * table, newest first with unread/total counts, named after the contacts once they load; an open
 * conversation keeps its messages when the contacts change, and the new-message screen's contact
 * picker lists them as they change.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SmsTabTest {

	/**
	 * Inserts straight into the system SMS inbox provider. The read argument is the provider's
	 * READ column, 1 for read and 0 for unread.
	 */
	static void inbox(String from, String body, long date, int read) {
		ContentValues values = new ContentValues();
		values.put(Telephony.Sms.ADDRESS, from);
		values.put(Telephony.Sms.BODY, body);
		values.put(Telephony.Sms.DATE, date);
		values.put(Telephony.Sms.READ, read);
		RuntimeEnvironment.getApplication().getContentResolver().insert(Telephony.Sms.Inbox.CONTENT_URI, values);
	}

	/**
	 * Joins a row's title and count texts with a space, so one string carries both.
	 */
	private static String row(ListView list, int position) {
		View v = list.getAdapter().getView(position, null, list);
		return ((TextView) v.findViewById(R.id.smsPhoneOrName)).getText() + " "
				+ ((TextView) v.findViewById(R.id.smsReadNumbers)).getText();
	}

	@Test
	public void tabListsThreadsWithUnreadCounts() throws Exception {
		Phone.server();
		Phone.install();
		Robolectric.setupService(PhoneService.class);
		long now = System.currentTimeMillis();
		// The +86-prefixed address and the plain number must fall into one thread, listed under
		// 13900001111.
		inbox("+8613900001111", "晚上见", now - 2000, 1);
		inbox("13900001111", "好的", now - 1000, 0);
		SmsContent im = new SmsContent();
		im.setPhone("13900002222");
		im.content = "在吗";
		im.setContentStatus(0, 1, 1, 0);
		// The IM is the newest message, so its thread must be at position 0.
		im.smsTime = now;
		DBSms.sharedSMS().saveSmsContent(im);

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
				.putExtra("need_select_id", MainActivity.CONTENT_OF_SMS);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		ListView list = (ListView) main.findViewById(R.id.smsList);
		Phone.waitFor(1000, () -> list.getAdapter().getCount() >= 2 && row(list, 1).startsWith("13900001111"));
		assertEquals("13900002222 (1)", row(list, 0));
		// Two messages with one unread show as (1/2).
		assertEquals("13900001111 (1/2)", row(list, 1));

		// the contacts load after the threads: the thread of a contact's number takes its name,
		// and its conversation, open (and so read) meanwhile, keeps its messages
		Phone.waitFor(1000, () -> PhoneContactManager.sharedManager().isInitialized());
		// "phone_sms_index" 1 opens the thread at list position 1, which is 13900001111's. Opening
		// it marks its messages read, which is why its count later shows as (2).
		ActivityController<SmsDetailActivity> detail = Robolectric.buildActivity(SmsDetailActivity.class,
				new Intent(main, SmsDetailActivity.class).putExtra("phone_sms_index", 1)).setup();
		Phone.addContact("王五", "13900001111");
		PhoneContactManager.sharedManager().reloadData();
		Phone.waitFor(1000, () -> row(list, 1).startsWith("王五"));
		assertEquals("王五<13900001111> (2)", row(list, 1));
		// Both messages, from the prefixed and the plain address, must still be in the
		// conversation after the contacts reload.
		assertEquals(2, ((ListView) detail.get().findViewById(R.id.smsContentList)).getAdapter().getCount());
		assertTrue(Phone.listShows(detail.get(), R.id.smsContentList, "晚上见"));
		// The conversation is torn down before the next part so it no longer receives contact
		// changes.
		detail.pause().stop().destroy();

		// with the new-message screen and its contact picker open, a contacts change reaches the
		// screen without a fault and the picker lists the new contact
		SmsDetailActivity newSms = Robolectric.buildActivity(SmsDetailActivity.class, new Intent(main, SmsDetailActivity.class)).setup().get();
		// The click only records the picker intent, so the test builds the picker itself from that
		// intent.
		newSms.findViewById(R.id.btnAddrFromContact).performClick();
		Intent pick = shadowOf(newSms).getNextStartedActivity();
		SmsContactActivity picker = Robolectric.buildActivity(SmsContactActivity.class, pick).setup().get();
		// Stderr is captured because a fault in SmsDetailActivity.dataRefreshed would only show as
		// a logged stack trace. The finally block restores stderr even if the wait throws.
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		PrintStream stderr = System.err;
		System.setErr(new PrintStream(err, true));
		try {
			Phone.addContact("赵六", "13900002222");
			PhoneContactManager.sharedManager().reloadData();
			Phone.waitFor(1000, () -> row(list, 0).startsWith("赵六"));
		} finally {
			System.setErr(stderr);
		}
		assertEquals("赵六<13900002222> (1)", row(list, 0));
		assertFalse(err.toString(), err.toString().contains("SmsDetailActivity.dataRefreshed"));
		assertTrue(Phone.listShows(picker, R.id.smsContactList, "赵六"));
		// The search hint counts the contacts, now two.
		assertEquals("共有2位联系人", ((EditText) picker.findViewById(R.id.searchText)).getHint().toString());

		// the picker left with Back, without a choice, adds no one
		picker.onBackPressed();
		// The picker's result is fed back to the screen by hand, as Robolectric does not deliver
		// it on its own.
		shadowOf(newSms).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		assertEquals("", ((EditText) newSms.findViewById(R.id.txtSmsNewAddr)).getText().toString());
	}
}
