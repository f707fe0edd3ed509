/*
 * Checks sending from a conversation. The first text goes by SMS, and its row must show the sent
 * mark. Its stored copy must be flagged outgoing, by the system and successful, and after the
 * carrier copy is delivered, reopening the conversation must show the text only once. The second
 * text goes by IM to a number whose SIP account is online, and its stored status must be by SIP
 * and successful.
 */
package com.jalviro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.WELVIZA.phone.NativeInterface;
import com.jalviro.data.DBSipNumber;
import com.jalviro.data.DBSms;
import com.jalviro.data.MySmsManager.SmsContent;
import com.jalviro.phone.PhoneService;
import com.jalviro.ui.SmsDetailActivity;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

/**
 * A text typed in a conversation goes out by SMS, or by IM through the engine stand-in (to an
 * account online on it), and its row shows it sent once the result or the engine's send report is
 * in; a text sent by SMS shows once, from the app's own copy.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SmsSendTest {

	@Before
	public void setUp() {
		Phone.server();
		Phone.install();
		Robolectric.setupService(PhoneService.class);
	}

	/** Opens the phone's conversation with the number, to send by SMS or IM. */
	private static SmsDetailActivity open(String phone, byte by) {
		// "send_by" carries SEND_USE_SYS or SEND_USE_SIP to the conversation screen.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SmsDetailActivity.class)
				.putExtra("phone_sms_phone", phone).putExtra("send_by", by);
		return Robolectric.buildActivity(SmsDetailActivity.class, intent).setup().get();
	}

	/** Sends a text from the phone's conversation and waits for the sent mark on its row. */
	private static ListView send(String phone, byte by, String text) throws Exception {
		SmsDetailActivity detail = open(phone, by);
		((EditText) detail.findViewById(R.id.editSendSmsContent)).setText(text);
		detail.findViewById(R.id.sendSMSBtn).performClick();
		ListView list = (ListView) detail.findViewById(R.id.smsContentList);
		// The wait is bounded at 1000 ms and the list is returned either way, so callers still
		// assert the mark themselves.
		Phone.waitFor(1000, () -> sentMark(list) == R.drawable.icon_sms_has_been_sent);
		return list;
	}

	/**
	 * Returns the resource id of the status image on the last row. It returns 0 for an empty list
	 * or for a row whose image has no drawable.
	 */
	static int sentMark(ListView list) {
		int last = list.getAdapter().getCount() - 1;
		if (last < 0)
			return 0;
		ImageView mark = (ImageView) list.getAdapter().getView(last, null, list).findViewById(R.id.smsOutTextSendStatusImg);
		// The Robolectric shadow maps the drawable back to the resource it was created from, so it
		// can be compared with R.drawable ids.
		return mark.getDrawable() == null ? 0 : shadowOf(mark.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void textsBySmsAndByImShowSent() throws Exception {
		ListView list = send("13900005555", SmsDetailActivity.SEND_USE_SYS, "明天见");
		assertEquals(R.drawable.icon_sms_has_been_sent, sentMark(list));
		// Exactly one stored message means the send wrote a single copy to the app's table.
		List<SmsContent> stored = DBSms.sharedSMS().getSmsListByPhone("13900005555", 15, null);
		assertEquals(1, stored.size());
		assertTrue(stored.get(0).isSmsOut() && stored.get(0).isSmsBySys() && stored.get(0).isSmsStatusSuccess());
		// once the carrier has taken it, the text shows once when the conversation opens again
		Phone.deliverSentSms();
		ListView again = (ListView) open("13900005555", SmsDetailActivity.SEND_USE_SYS).findViewById(R.id.smsContentList);
		// The loop counts every row showing the text. One row means the app copy and the delivered
		// carrier copy are not both listed.
		int rows = 0;
		for (int i = 0; i < again.getAdapter().getCount(); i++)
			if (Phone.shows(again.getAdapter().getView(i, null, again), "明天见"))
				rows++;
		assertEquals(1, rows);

		// by IM, through the engine
		DBSipNumber.sharedSipNumber().saveSipNumber("13900006666", "80000006");
		NativeInterface.online("80000006");
		list = send("13900006666", SmsDetailActivity.SEND_USE_SIP, "收到请回复");
		assertEquals(R.drawable.icon_sms_has_been_sent, sentMark(list));
		SmsContent im = DBSms.sharedSMS().getSmsListByPhone("13900006666", 15, null).get(0);
		// isStatusBySip is a static check on the packed status value.
		assertTrue(SmsContent.isStatusBySip(im.getStatus()) && im.isSmsStatusSuccess());
	}
}
