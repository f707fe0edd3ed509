/*
 * Sends an IM by SIP to a registered contact that never goes online, then takes the positive
 * button of the 对方未登录 dialog. It then acts as the other phone against the server. It logs in with
 * the password otherPhone returned and polls smspull.php with the returned token until a message
 * arrives. The result must be exactly one entry: this phone's number joined to the text.
 */
package com.jalviro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.jalviro.data.HttpValue;
import com.jalviro.ui.SmsDetailActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * An IM to a contact whose phone is not online fails at the engine; the conversation asks, and
 * sending on for free puts the text on the server, where the other phone's pull gets it.
 */
@RunWith(RobolectricTestRunner.class)
public class ImRelayTest {

	@Test
	public void imToAnAccountNotOnlineIsRelayedByTheServer() throws Exception {
		Phone.server();
		Phone.install();
		HttpValue friend = Phone.otherPhone("13600000009");
		Phone.addContact("王五", "13600000009");
		// The push manager must be running before the conversation sends, which is why the app is
		// started first.
		Phone.startApp(); // its SMS tab starts the push manager
		Phone.sipSynced("13600000009");

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SmsDetailActivity.class)
				.putExtra("phone_sms_phone", "13600000009").putExtra("send_by", SmsDetailActivity.SEND_USE_SIP);
		SmsDetailActivity detail = Robolectric.buildActivity(SmsDetailActivity.class, intent).setup().get();
		((EditText) detail.findViewById(R.id.editSendSmsContent)).setText("到家了吗");
		detail.findViewById(R.id.sendSMSBtn).performClick();
		assertTrue("timed out", Phone.waitFor(500, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& "对方未登录".equals(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString())));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// the other phone logs in and pulls its messages
		HttpValue login = new HttpValue();
		login.put("id", "13600000009");
		login.put("ppx", friend.getString("password"));
		HttpValue pull = new HttpValue();
		pull.put("phone", "13600000009");
		// The pull needs the friend's own token, so the login must succeed first; its authen_token
		// is used directly.
		pull.put("token", Phone.post("login.php", login).getString("authen_token"));
		List<String> got = new ArrayList<String>();
		// Each poll adds at most the first message of the reply, from_phones and sms_contents at
		// index 0, joined as number:text.
		assertTrue("timed out", Phone.waitFor(500, () -> {
			HttpValue pulled = Phone.post("smspull.php", pull);
			if (pulled.getString("sms_contents", 0) != null)
				got.add(pulled.getString("from_phones", 0) + ":" + pulled.getString("sms_contents", 0));
			return !got.isEmpty();
		}));
		// The sender part must be Phone.NUMBER, and exactly one entry must have been collected.
		assertEquals(Arrays.asList(Phone.NUMBER + ":到家了吗"), got);
	}
}
