/*
 * SmsProvider, registered for the sms authority, stands as the phone's message store. Rows go into
 * it through the resolver, while app-table messages go through DBSms.saveSmsContent. The page test
 * mixes both sources with a draft; the delete test saves under a +86 number and deletes by the
 * bare number.
 */
package com.jalviro.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.provider.Telephony;

import com.jalviro.data.MySmsManager.SmsContent;
import com.jalviro.phone.stub.SmsProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A conversation as DBSms reads and deletes it, over the phone's SMS store and the app's table.
 */
@RunWith(RobolectricTestRunner.class)
public class SmsStoreTest {

	@Before
	public void setUp() {
		DBAccess.context = RuntimeEnvironment.getApplication();
		Robolectric.setupContentProvider(SmsProvider.class, "sms");
	}

	private static void stored(String address, String body, long date, int type) {
		ContentValues values = new ContentValues();
		values.put(Telephony.Sms.ADDRESS, address);
		values.put(Telephony.Sms.BODY, body);
		values.put(Telephony.Sms.DATE, date);
		values.put(Telephony.Sms.TYPE, type);
		RuntimeEnvironment.getApplication().getContentResolver().insert(Telephony.Sms.CONTENT_URI, values);
	}

	/**
	 * A message for the app's table with its text, time and status set; each test gives it a
	 * number.
	 */
	private static SmsContent im(String content, long smsTime) {
		SmsContent sms = new SmsContent();
		sms.content = content;
		sms.setContentStatus(0, 1, 1, 0);
		sms.smsTime = smsTime;
		return sms;
	}

	@Test
	public void draftTakesNoPlaceInAConversationPage() {
		stored("13900008888", "A", 2000, Telephony.Sms.MESSAGE_TYPE_INBOX);
		stored("13900008888", "B", 3000, Telephony.Sms.MESSAGE_TYPE_INBOX);
		stored("13900008888", "draft", 9000, Telephony.Sms.MESSAGE_TYPE_DRAFT);
		// Oldest of the four at 1000, so the two newest rows that are not drafts are A at 2000 and
		// B at 3000, listed oldest first.
		SmsContent older = im("C", 1000);
		older.setPhone("13900008888");
		DBSms.sharedSMS().saveSmsContent(older);

		List<String> page = new ArrayList<String>();
		for (SmsContent sms : DBSms.sharedSMS().getSmsListByPhone("13900008888", 2, null))
			page.add(sms.content);
		assertEquals(Arrays.asList("A", "B"), page);
	}

	@Test
	public void deletedConversationTakesItsPrefixedRows() {
		// as an incoming media message from +86 is stored
		SmsContent media = im("media", 1000);
		// Set on the field itself, so the stored number keeps its +86 prefix while the deletion
		// names the bare number.
		media.phone = "+8613900009999";
		DBSms.sharedSMS().saveSmsContent(media);

		DBSms.sharedSMS().delSmsContentByPhone("13900009999");
		// A page of 15 has room for any row left over.
		assertTrue(DBSms.sharedSMS().getSmsListByPhone("13900009999", 15, null).isEmpty());
	}
}
