/*
 * Sends two IMs by SIP to a contact whose phone is not online. Each time it closes the 对方未登录
 * dialog with Back and taps the failed mark on the last row, which opens 发送失败. The negative button
 * must remove the message from both the list and DBSms. The positive one, pressed after the
 * friend's SIP account goes online, must resend, so the single row shows the sent mark. The
 * helpers read the latest dialog, so each step depends on the previous dialog being the newest.
 */
package com.jalviro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.WELVIZA.phone.NativeInterface;
import com.jalviro.data.DBSms;
import com.jalviro.data.HttpValue;
import com.jalviro.ui.SmsDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * An IM that failed (its receiver not online, the user leaving 对方未登录 with Back) shows a failed
 * mark; tapping it asks 发送失败, where 删除 removes the message and 重新发送 sends it again.
 */
@RunWith(RobolectricTestRunner.class)
public class ImFailDialogTest {

	/**
	 * Returns null when the latest dialog is not an AlertDialog, so titled can test it without a
	 * failed cast.
	 */
	private static AlertDialog latest() {
		return ShadowDialog.getLatestDialog() instanceof AlertDialog ? (AlertDialog) ShadowDialog.getLatestDialog() : null;
	}

	private static boolean titled(String title) {
		// Requires the dialog to be showing, so a dismissed dialog with the same title does not
		// count.
		return latest() != null && latest().isShowing() && title.equals(shadowOf(latest()).getTitle().toString());
	}

	/** The mark on the conversation's last row. */
	private static ImageView lastMark(ListView list) {
		// Builds a fresh row view for position count - 1 from the adapter instead of reading a
		// laid-out child.
		return (ImageView) list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list)
				.findViewById(R.id.smsOutTextSendStatusImg);
	}

	/** Sends the text, leaves 对方未登录 with Back and taps the failed mark: the 发送失败 dialog. */
	private static AlertDialog failed(SmsDetailActivity detail, String text) throws Exception {
		((EditText) detail.findViewById(R.id.editSendSmsContent)).setText(text);
		detail.findViewById(R.id.sendSMSBtn).performClick();
		assertTrue("timed out", Phone.waitFor(500, () -> titled("对方未登录")));
		latest().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		latest().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		Phone.waitFor(100, () -> !latest().isShowing());
		lastMark((ListView) detail.findViewById(R.id.smsContentList)).performClick();
		// No wait here: the tap must already have opened 发送失败 when this check runs.
		assertTrue(titled("发送失败"));
		return latest();
	}

	@Test
	public void failedImIsDeletedOrResentFromItsDialog() throws Exception {
		Phone.server();
		Phone.install();
		HttpValue friend = Phone.otherPhone("13600000008");
		Phone.addContact("王五", "13600000008");
		Phone.startApp();
		Phone.sipSynced("13600000008");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SmsDetailActivity.class)
				.putExtra("phone_sms_phone", "13600000008").putExtra("send_by", SmsDetailActivity.SEND_USE_SIP);
		SmsDetailActivity detail = Robolectric.buildActivity(SmsDetailActivity.class, intent).setup().get();
		ListView list = (ListView) detail.findViewById(R.id.smsContentList);

		failed(detail, "在吗").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Phone.waitFor(100, () -> list.getAdapter().getCount() == 0);
		assertEquals(0, list.getAdapter().getCount());
		// An empty stored list shows the delete reached DBSms and not only the adapter.
		assertTrue(DBSms.sharedSMS().getSmsListByPhone("13600000008", 15, null).isEmpty());

		AlertDialog again = failed(detail, "到家了吗");
		// The friend goes online only now, after the second failure, so the resend is the send
		// that succeeds.
		NativeInterface.online(friend.getString("sip"));
		again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Phone.waitFor(1000, () -> SmsSendTest.sentMark(list) == R.drawable.icon_sms_has_been_sent);
		assertEquals(R.drawable.icon_sms_has_been_sent, SmsSendTest.sentMark(list));
		assertEquals(1, list.getAdapter().getCount());
		// The deleted first message must not come back with the resend.
		assertFalse(Phone.listShows(detail, R.id.smsContentList, "在吗"));
	}
}
