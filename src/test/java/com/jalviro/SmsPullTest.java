/*
 * Checks texts that other users leave at the server. The app is logged in as Phone.NUMBER. A
 * second account logs in to get a token and posts a text for this phone before the app starts.
 * After login and the managers are ready, an explicit pull must put the thread at the top of the
 * SMS tab under the contact's name, unread, with the tab badge and a notification. A second batch
 * of three posts must then be counted as three in the one notification.
 */
package com.jalviro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.jalviro.data.HttpValue;
import com.jalviro.data.HttpsClient;
import com.jalviro.data.MyInfoManager;
import com.jalviro.data.MySmsManager;
import com.jalviro.data.PhoneContactManager;
import com.jalviro.data.SmsPullManager;
import com.jalviro.phone.PhoneManager;
import com.jalviro.phone.PhoneService;
import com.jalviro.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

/**
 * A text another user left at the server for this phone is pulled once the app has logged in, and
 * tops the SMS tab as a new unread thread under the sender's contact name, with the tab's
 * new-message badge lit; texts pulled together are each counted in the one notification they
 * bring.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SmsPullTest {

	/** A text of the SMS tab's first row. */
	private static String text(ListView list, int id) {
		return ((TextView) list.getAdapter().getView(0, null, list).findViewById(id)).getText().toString();
	}

	@Test
	public void pulledTextShowsAsNewUnreadThread() throws Exception {
		Phone.server();
		Phone.install();
		// Saving the account's sip and password as this phone's info makes the app log in as
		// Phone.NUMBER.
		HttpValue me = Phone.otherPhone(Phone.NUMBER);
		MyInfoManager.sharedManager().saveInfo(RuntimeEnvironment.getApplication(), Phone.NUMBER,
				me.getString("sip"), me.getString("password"));
		// The sender needs its own authen_token from login.php, and the push request carries that
		// token.
		HttpValue friend = Phone.otherPhone("13900007777");
		HttpValue login = new HttpValue();
		login.put("id", "13900007777");
		login.put("ppx", friend.getString("password"));
		HttpValue push = new HttpValue(2);
		push.put("from_phone", "13900007777");
		push.put("to_phone", Phone.NUMBER);
		push.put("token", Phone.post("login.php", login).getString("authen_token"));
		push.put("sms_content", "我到楼下了");
		// The text is posted before the app starts, so it waits on the server until the app pulls.
		new HttpsClient().post(Phone.server().getBaseUrl() + "smspush_ex.php", push.toString());
		// Adding the contact lets the thread show the name along with the number.
		Phone.addContact("赵六", "13900007777");

		Robolectric.setupService(PhoneService.class);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = (ListView) main.findViewById(R.id.smsList);
		// The pull is only started after a non-empty token exists and both managers report
		// initialized.
		Phone.waitFor(1000, () -> PhoneManager.sharedManager().authenToken != null
				&& !PhoneManager.sharedManager().authenToken.isEmpty()
				&& PhoneContactManager.sharedManager().isInitialized() && MySmsManager.sharedManager().isInitialized());
		// Calling pull directly means the test does not depend on any timer in the app.
		SmsPullManager.sharedManager().pull();
		Phone.waitFor(1000, () -> list.getAdapter().getCount() > 0 && text(list, R.id.smsPhoneOrName).startsWith("赵六"));

		// A thread for a contact is titled as name<number>.
		assertEquals("赵六<13900007777>", text(list, R.id.smsPhoneOrName));
		assertEquals("(1)", text(list, R.id.smsReadNumbers));
		// Child 2 of the tab widget is the indicator that holds the new-message badge view.
		View badge = ((ViewGroup) main.getTabHost().getTabWidget().getChildAt(2)).findViewById(R.id.layoutHasNewSms);
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals("1条未读信息", unread());

		// once the SMS tab has been seen, three texts pulled together count three
		main.selectTab(MainActivity.CONTENT_OF_SMS);
		// Leaving for the dial tab means the next batch arrives while the SMS tab is not showing.
		main.selectTab(MainActivity.CONTENT_OF_DIAL);
		// The same request is reused and only the content changes, so all three texts come from
		// the same sender with the same token.
		for (String text : new String[] { "在门口", "带伞了吗", "快点" }) {
			push.put("sms_content", text);
			new HttpsClient().post(Phone.server().getBaseUrl() + "smspush_ex.php", push.toString());
		}
		SmsPullManager.sharedManager().pull();
		// The wait ends as soon as any notification with id 10 exists.
		Phone.waitFor(1000, () -> unread() != null);
		assertEquals("3条未读信息", unread());
	}

	/** The new-message notification's text, null when none is shown. */
	private static String unread() {
		// The notification is looked up through the service's NotificationManager shadow by id 10.
		NotificationManager manager = (NotificationManager) PhoneService.getPhoneService().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(manager).getNotification(10);
		return notification == null ? null : notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}
}
