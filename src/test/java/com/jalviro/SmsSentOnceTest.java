package com.jalviro;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.jalviro.phone.PhoneService;
import com.jalviro.ui.SmsDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * A text sent by SMS from a conversation, once the carrier has taken it, shows once when the
 * conversation is opened again: the app keeps it, the phone's SMS store does not.
 */
@RunWith(RobolectricTestRunner.class)
public class SmsSentOnceTest {

	@Test
	public void textSentBySmsShowsOnceAfterReload() throws Exception {
		Phone.server();
		Phone.install();
		Robolectric.setupService(PhoneService.class);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SmsDetailActivity.class)
				.putExtra("phone_sms_phone", "13900008888").putExtra("send_by", SmsDetailActivity.SEND_USE_SYS);
		ActivityController<SmsDetailActivity> first = Robolectric.buildActivity(SmsDetailActivity.class, intent).setup();
		((EditText) first.get().findViewById(R.id.editSendSmsContent)).setText("周末去爬山");
		first.get().findViewById(R.id.sendSMSBtn).performClick();
		Phone.deliverSentSms();
		first.pause().stop().destroy();

		SmsDetailActivity again = Robolectric.buildActivity(SmsDetailActivity.class, intent).setup().get();
		ListView list = (ListView) again.findViewById(R.id.smsContentList);
		ListAdapter adapter = list.getAdapter();
		int rows = 0;
		for (int i = 0; i < adapter.getCount(); i++)
			if (Phone.shows(adapter.getView(i, null, list), "周末去爬山"))
				rows++;
		assertEquals(1, rows);
	}
}
