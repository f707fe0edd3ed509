/*
 * Checks that a text typed to the customer-service contact is stored with the status of a server
 * push rather than going out by SMS. Setup brings up the test server and installs the app. The
 * test then starts the app, waits for the service contact to be known, sends from that contact's
 * conversation, and polls the stored conversation for the expected status.
 */
package com.jalviro;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.jalviro.data.DBSms;
import com.jalviro.data.MySmsManager.SmsContent;
import com.jalviro.data.PhoneContactManager;
import com.jalviro.ui.SmsDetailActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A text to the customer-service contact goes to the server's push (smsPushServer), not by SMS.
 */
@RunWith(RobolectricTestRunner.class)
public class ServicePushTest {

	@Before
	public void setUp() {
		Phone.server();
		Phone.install();
	}

	@Test
	public void textToCustomerServiceIsPushedThroughTheServer() throws Exception {
		Phone.startApp(); // its SMS tab starts the push manager
		// The service contact is filled in asynchronously after start, so its number can only be
		// read once this wait has passed.
		assertTrue("timed out", Phone.waitFor(1500, () -> PhoneContactManager.sharedManager().jalviroServiceContact != null));
		String service = PhoneContactManager.sharedManager().jalviroServiceContact.topPhone();
		SmsDetailActivity detail = Robolectric.buildActivity(SmsDetailActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), SmsDetailActivity.class).putExtra("phone_sms_phone", service))
				.setup().get();
		((EditText) detail.findViewById(R.id.editSendSmsContent)).setText("充值没有到账");
		detail.findViewById(R.id.sendSMSBtn).performClick();
		// The status is built through setContentStatus, so the test never hard-codes the packed
		// value.
		SmsContent pushed = new SmsContent();
		pushed.setContentStatus(1, 2, 1, 0); // out, by the server, in table_sms, sent

		// The wait fails after 1500 ms if the first row the store returns for the number never
		// gets the push status.
		assertTrue("timed out", Phone.waitFor(1500,
				() -> DBSms.sharedSMS().getSmsListByPhone(service, 15, null).get(0).getStatus() == pushed.getStatus()));
	}
}
