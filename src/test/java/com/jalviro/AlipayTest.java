/*
 * Runs the Alipay recharge flow through the real screens. It signs up, touches the Alipay entry on
 * MainActivity, builds the RechargeActionActivity the app asked to start, clicks recharge and
 * reads the resulting AlertDialog. A registered package makes the app see Alipay as present,
 * AlixPayService.setPaid chooses the outcome, and an unbindable IAlixPay action gives the failure
 * path. The web order page and the no-Alipay install prompt are checked too. tearDown resets both
 * process-wide switches so the next test starts unpaid and in app mode.
 */
package com.jalviro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.MotionEvent;
import android.webkit.WebView;

import com.alipay.android.app.AlixPayService;
import com.jalviro.ui.HelloActivity;
import com.jalviro.ui.MainActivity;
import com.jalviro.ui.RechargeActionActivity;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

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
 * RechargeActionActivity shows the result, a failed one too when the Alipay service cannot be bound.
 * In web mode the order page opens in its web view; without the Alipay app the system installer gets
 * the installer copied from the assets.
 */
@RunWith(RobolectricTestRunner.class)
public class AlipayTest {

	@Before
	public void setUp() {
		// Every test starts from these two calls; the helpers below assume both have run.
		Phone.server();
		Phone.install();
	}

	@After
	public void tearDown() {
		// setPaid and the system property live for the whole process, so they are cleared here or
		// a paid or web-mode test would carry into the next one.
		AlixPayService.setPaid(false);
		System.clearProperty("jalviro.server.alipayweb");
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// One polling limit for the whole class; a miss fails with "timed out" instead of hanging.
		assertTrue("timed out", Phone.waitFor(1500, done));
	}

	/** Signs up as the app's start does and taps Alipay on the recharge tab; the main screen. */
	private static MainActivity tapAlipay() throws Exception {
		HelloActivity hello = Phone.signUp();
		// MainActivity is built from the intent HelloActivity started after sign-up, so it gets
		// the extras the app itself passed.
		MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(hello).getNextStartedActivity()).setup().get();
		// A raw ACTION_UP at 0,0 is dispatched instead of performClick, so the view's touch
		// handling is what reacts.
		main.findViewById(R.id.alipayCharge).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		return main;
	}

	/** Pays the default item in the screen the app opens; that screen. */
	private static RechargeActionActivity payDefault(MainActivity main) throws Exception {
		// The recharge screen is not started at once after the tap, so the helper polls for the
		// started intent before building the activity from it.
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		RechargeActionActivity activity = Robolectric.buildActivity(RechargeActionActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		activity.findViewById(R.id.rechargeBtn).performClick();
		return activity;
	}

	/** With the Alipay app installed (RechargeUI checks its package), pays; the result dialog's message. */
	private static String pay() throws Exception {
		PackageInfo alipay = new PackageInfo();
		// Only the package name is registered; that is enough for the presence check, and no APK
		// is involved.
		alipay.packageName = "com.alipay.android.app";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(alipay);
		payDefault(tapAlipay());
		// A ProgressDialog shows while paying; once the latest dialog is no longer one, the result
		// AlertDialog has replaced it, which the cast below relies on.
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
		// 30.0 yuan is the default item and 240 minutes follows from the server's rate, 8 minutes
		// per yuan in this case (30 × 8 = 240).
		assertEquals("成功充值30.0元,获得240分钟酷聊时长,请稍等几分钟查询余额", pay());
	}

	@Test
	public void paymentWithoutTheAlipayServiceFails() throws Exception {
		// With the IAlixPay action unbindable, the service cannot be bound, so the same pay path
		// ends in the failure message even with the package present.
		shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.alipay.android.app.IAlixPay");
		assertEquals("充值失败", pay());
	}

	@Test
	public void webModeOpensTheOrderPage() throws Exception {
		// Set before the tap so the order comes back in web mode and the screen loads its page
		// into layoutAlipayRechargeWeb.
		System.setProperty("jalviro.server.alipayweb", "1");
		WebView web = (WebView) payDefault(tapAlipay()).findViewById(R.id.layoutAlipayRechargeWeb);
		waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
		// The loaded URL is fetched over HTTPS from the server replacement, and the page text must
		// name the signed-up number and the 30.00 amount.
		HttpsURLConnection page = (HttpsURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
		assertTrue(new String(page.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("账号 " + Phone.NUMBER + "，金额 30.00 元"));
	}

	@Test
	public void withoutAlipayTheInstallerGetsThePluginFromTheAssets() throws Exception {
		// No Alipay package is registered here, so the tap leads to the install confirmation
		// instead of the recharge screen.
		MainActivity main = tapAlipay();
		String title = main.getString(R.string.confirm_install_hint);
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& title.equals(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString()));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		// Confirming starts an ACTION_VIEW intent typed as an Android package archive, pointing at
		// a file.
		Intent install = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		try (InputStream plugin = main.getAssets().open("alipay_plugin_20120428msp.apk")) {
			// The file the intent names must hold exactly the asset's bytes.
			assertArrayEquals(plugin.readAllBytes(), Files.readAllBytes(new File(install.getData().getPath()).toPath()));
		}
	}
}
