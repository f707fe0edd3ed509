package com.jalviro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.alipay.android.app.AlixPayService;
import com.jalviro.data.HttpValue;
import com.jalviro.ui.RechargeActionActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Paying through Alipay from RechargeActionActivity: the server's pay data goes to AlipayManager,
 * which binds the Alipay service (the billing stand-in) and shows the result.
 */
@RunWith(RobolectricTestRunner.class)
public class AlipayTest {

	private RechargeActionActivity activity;

	@Before
	public void setUp() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RechargeActionActivity.class)
				.putExtra("pay_type", 2).putExtra("pay_mode", 0);
		activity = Robolectric.buildActivity(RechargeActionActivity.class, intent).setup().get();
	}

	@After
	public void tearDown() {
		AlixPayService.setPaid(false);
	}

	/** Plays the alipayServer's reply (pay through the Alipay service), waits for the result dialog. */
	private String pay() throws InterruptedException {
		HttpValue value = new HttpValue();
		value.put("result", 0);
		value.put("data", "partner=\"2088000000000000\"&out_trade_no=\"1\"&subject=\"充值\"&total_fee=\"30.00\"");
		value.put("rate", 0.06);
		activity.onHttpResponse("alipay", 0, value);
		Phone.waitFor(500, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void paymentEndsUnpaid() throws Exception {
		assertEquals("充值失败", pay());
	}

	@Test
	public void paidPaymentCreditsMinutesAtTheServerRate() throws Exception {
		AlixPayService.setPaid(true);
		assertEquals("成功充值30.0元,获得500分钟酷聊时长,请稍等几分钟查询余额", pay());
	}
}
