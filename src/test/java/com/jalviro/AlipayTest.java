package com.jalviro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.pm.PackageInfo;
import android.view.MotionEvent;

import com.alipay.android.app.AlixPayService;
import com.jalviro.ui.HelloActivity;
import com.jalviro.ui.MainActivity;
import com.jalviro.ui.RechargeActionActivity;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Paying through Alipay from the recharge tab: the server replacement serves the items and the
 * order (data and rate), AlipayManager binds the Alipay service (the billing stand-in) and
 * RechargeActionActivity shows the result.
 */
@RunWith(RobolectricTestRunner.class)
public class AlipayTest {

	@Before
	public void setUp() {
		Phone.server();
		Phone.install();
		// the Alipay app is installed on the phone (RechargeUI checks its package)
		PackageInfo alipay = new PackageInfo();
		alipay.packageName = "com.alipay.android.app";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(alipay);
	}

	@After
	public void tearDown() {
		AlixPayService.setPaid(false);
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		assertTrue("timed out", Phone.waitFor(1500, done));
	}

	/**
	 * Signs up as the app's start does, taps Alipay on the recharge tab, pays the default item in
	 * the screen the app opens; the result dialog's message.
	 */
	private static String pay() throws Exception {
		HelloActivity hello = Phone.signUp();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(hello).getNextStartedActivity()).setup().get();

		main.findViewById(R.id.alipayCharge).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		RechargeActionActivity activity = Robolectric.buildActivity(RechargeActionActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		activity.findViewById(R.id.rechargeBtn).performClick();
		waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
	}

	@Test
	public void paymentEndsUnpaid() throws Exception {
		assertEquals("充值失败", pay());
	}

	@Test
	public void paidPaymentCreditsMinutesAtTheServerRate() throws Exception {
		AlixPayService.setPaid(true);
		assertEquals("成功充值30.0元,获得240分钟酷聊时长,请稍等几分钟查询余额", pay());
	}
}
