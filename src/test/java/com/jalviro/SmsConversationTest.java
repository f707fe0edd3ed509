/*
 * Checks paging in one conversation. Twenty messages, alternating between the system SMS inbox and
 * the app's table, are seeded so that their text and their time order agree. The test opens the
 * conversation on its newest page and triggers the load of the older page by reporting an idle
 * scroll at the top. It then deletes a message behind the adapter's back and checks that row reuse
 * still fills the row.
 */
package com.jalviro;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalviro.data.DBSms;
import com.jalviro.data.MySmsManager;
import com.jalviro.data.MySmsManager.SmsContent;
import com.jalviro.phone.PhoneService;
import com.jalviro.ui.SmsDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

/**
 * A conversation opens on its newest page, merged from the SMS store and the app's table in time
 * order, and reaching its top loads the older messages in front; its rows stay whole when a message
 * goes before the list is told.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SmsConversationTest {

	/**
	 * The helper builds the row at the position fresh and reads its incoming-text view.
	 */
	private static String text(ListView list, int position) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.smsInText)).getText().toString();
	}

	@Test
	public void conversationOpensAndPagesBack() throws Exception {
		Phone.server();
		Phone.install();
		Robolectric.setupService(PhoneService.class);
		// Odd i goes to the inbox at i*1000 ms and i+1 goes to the app table at (i+1)*1000 ms. The
		// texts "1" to "20" therefore alternate between the two stores, and each one's text
		// matches its place in time.
		for (int i = 1; i <= 20; i += 2) {
			SmsTabTest.inbox("13900004444", Integer.toString(i), i * 1000, 1);
			SmsContent im = new SmsContent();
			im.setPhone("13900004444");
			im.content = Integer.toString(i + 1);
			im.setContentStatus(0, 1, 1, 0);
			im.smsTime = (i + 1) * 1000;
			im.read = true;
			DBSms.sharedSMS().saveSmsContent(im);
		}

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SmsDetailActivity.class)
				.putExtra("phone_sms_phone", "13900004444");
		SmsDetailActivity detail = Robolectric.buildActivity(SmsDetailActivity.class, intent).setup().get();
		ListView list = (ListView) detail.findViewById(R.id.smsContentList);
		// Positions 1 to LOAD_MAX_PER_TIME hold the newest page, "6" through "20", so a page is 15
		// messages. Position 0 is one extra row ahead of them.
		assertEquals(SmsDetailActivity.LOAD_MAX_PER_TIME + 1, list.getAdapter().getCount());
		assertEquals("6", text(list, 1));
		assertEquals("20", text(list, SmsDetailActivity.LOAD_MAX_PER_TIME));

		// Selecting row 0 and then reporting an idle scroll state does what a user would do by
		// scrolling to the top, and that is what triggers the older load.
		list.setSelection(0);
		Phone.waitFor(1000, () -> list.getFirstVisiblePosition() == 0);
		detail.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		// The five older messages, "1" to "5", now sit in front, and the extra row is gone,
		// leaving exactly 20.
		assertEquals(20, list.getAdapter().getCount());
		assertEquals("1", text(list, 0));
		assertEquals("6", text(list, 5));

		// a message deleted while the list still counts it leaves its last row bare, and that row,
		// reused, shows a message again
		MySmsManager.sharedManager().delSmsContent("13900004444", 19);
		// After the delete the adapter still counts 20 rows, so building position 19 yields a row
		// with nothing to show.
		View bare = list.getAdapter().getView(19, null, list);
		// Passing that bare row as the convertView for position 0 must give a filled row again.
		assertEquals("1", ((TextView) list.getAdapter().getView(0, bare, list).findViewById(R.id.smsInText)).getText().toString());
	}
}
