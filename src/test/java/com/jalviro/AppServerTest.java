package com.jalviro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.jalviro.data.JalviRoConfig;
import com.jalviro.data.MyInfoManager;
import com.jalviro.phone.PhoneManager;
import com.jalviro.phone.PhoneService;
import com.jalviro.ui.FeedbackActivity;
import com.jalviro.ui.FlipImageActivity;
import com.jalviro.ui.HelloActivity;
import com.jalviro.ui.LoginActivity;
import com.jalviro.ui.MainActivity;
import com.jalviro.ui.QueryBalanceActivity;
import com.jalviro.ui.RechargeActionActivity;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's jobs against the server replacement (stubs/com/jalviro/server), through the app's own
 * screens and managers: config, sign-up by verify code, login, balance, sign-in, card recharge and
 * feedback.
 */
@RunWith(RobolectricTestRunner.class)
public class AppServerTest {

	/** phone, sip, password, sippwd of the account the first sign-up in this run made */
	private static String[] account;

	@Before
	public void setUp() {
		final Thread.UncaughtExceptionHandler h = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> { System.out.println("DEBUGH5 uncaught in " + t.getName()); e.printStackTrace(System.out); h.uncaughtException(t, e); });
		Phone.server();
		Phone.install();
	}

	private static void waitFor(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 1500 && !done.call(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("timed out", done.call());
	}

	/** LoginActivity: the verify code comes by SMS, is read from the inbox and registers the phone */
	private static LoginActivity signUp(Intent intent) throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
		login.findViewById(R.id.getVerifyBtn).performClick();
		waitFor(login::isFinishing);
		MyInfoManager me = MyInfoManager.sharedManager();
		account = new String[] { me.phone, me.sip, me.password, me.sippwd };
		return login;
	}

	/** PhoneService running with the signed-up account, logged in */
	private static void loggedIn() throws Exception {
		if (account == null)
			signUp(null);
		MyInfoManager me = MyInfoManager.sharedManager();
		me.phone = account[0];
		me.sip = account[1];
		me.password = account[2];
		me.sippwd = account[3];
		me.saveInfo(RuntimeEnvironment.getApplication());
		Robolectric.setupService(PhoneService.class);
		waitFor(() -> PhoneManager.sharedManager().isPhoneReady());
	}

	/** the usable and free minutes QueryBalanceActivity shows after its query */
	private static int[] balance(Intent intent) throws Exception {
		QueryBalanceActivity query = Robolectric.buildActivity(QueryBalanceActivity.class, intent).setup().get();
		waitFor(() -> query.progressDlg == null);
		return new int[] { minutes(query, R.id.useablePoint), minutes(query, R.id.freePoint) };
	}

	private static int minutes(QueryBalanceActivity query, int id) {
		String text = ((TextView) query.findViewById(id)).getText().toString();
		assertTrue(text, text.endsWith("分钟"));
		return Integer.parseInt(text.substring(0, text.length() - 2));
	}

	@Test
	public void helloGetsValidConfig() throws Exception {
		HelloActivity hello = Robolectric.buildActivity(HelloActivity.class).setup().get();
		waitFor(() -> shadowOf(hello).peekNextStartedActivity() != null);

		assertEquals(FlipImageActivity.class.getName(), shadowOf(hello).getNextStartedActivity().getComponent().getClassName());
		assertTrue(JalviRoConfig.sharedConfig().isValid());
		assertEquals(Phone.server().getBaseUrl() + "login.php", JalviRoConfig.sharedConfig().getLoginServer());
	}

	@Test
	public void registrationByVerifyCodeLeadsToMainScreen() throws Exception {
		HelloActivity hello = Robolectric.buildActivity(HelloActivity.class).setup().get();
		waitFor(() -> shadowOf(hello).peekNextStartedActivity() != null);
		shadowOf(hello).receiveResult(shadowOf(hello).getNextStartedActivity(), 0, null);
		Intent toLogin = shadowOf(hello).getNextStartedActivity();

		LoginActivity login = signUp(toLogin);
		assertEquals(9999, shadowOf(login).getResultCode());
		shadowOf(hello).receiveResult(toLogin, 9999, null);

		assertEquals(MainActivity.class.getName(), shadowOf(hello).getNextStartedActivity().getComponent().getClassName());
		assertEquals(Phone.NUMBER, MyInfoManager.sharedManager().phone);
	}

	@Test
	public void phoneServiceLogsInAndEngineConnects() throws Exception {
		loggedIn();

		assertEquals(account[1], PhoneManager.sharedManager().sipId);
		assertFalse(PhoneManager.sharedManager().authenToken.isEmpty());
	}

	@Test
	public void signInAddsFreeMinutes() throws Exception {
		loggedIn();
		int[] before = balance(null);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.selectTab(MainActivity.CONTENT_OF_RECHARGE);
		main.findViewById(R.id.userSign).performClick();
		waitFor(() -> main.findViewById(R.id.userSign).getVisibility() != android.view.View.VISIBLE);

		assertEquals(before[1] + 5, balance(null)[1]);
	}

	/** fills the card form of RechargeActionActivity (China Mobile card, 30 yuan) and recharges */
	private static String recharge(String number, String password) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RechargeActionActivity.class)
				.putExtra("pay_type", 3).putExtra("card_type", 1);
		RechargeActionActivity activity = Robolectric.buildActivity(RechargeActionActivity.class, intent).setup().get();
		waitFor(() -> ((TextView) activity.findViewById(R.id.cardProvince)).getText().length() > 0);
		activity.findViewById(R.id.layoutSelectCardValue).performClick();
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), 2, null);
		((TextView) activity.findViewById(R.id.cardSerial)).setText(number);
		((TextView) activity.findViewById(R.id.cardPassword)).setText(password);
		ShadowAlertDialog.reset();
		activity.findViewById(R.id.rechargeBtn).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		String message = shadowOf(dialog).getMessage().toString();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent next = shadowOf(activity).getNextStartedActivity();
		return next == null ? message : message + "|" + next.getComponent().getClassName();
	}

	@Test
	public void cardRechargeAddsMinutesShownByBalanceQuery() throws Exception {
		loggedIn();
		int[] before = balance(null);

		String result = recharge("12345678901234567", "123456789012345678");
		assertTrue(result, result.contains("成功") && result.endsWith("|" + QueryBalanceActivity.class.getName()));
		assertEquals(before[0] + 240, balance(null)[0]);
	}

	@Test
	public void badCardFails() throws Exception {
		loggedIn();

		String result = recharge("1234", "1234");
		assertFalse(result, result.contains("成功"));
		assertTrue(result, result.contains("失败"));
	}

	@Test
	public void feedbackAnswersSuccess() throws Exception {
		MyInfoManager.sharedManager().phone = Phone.NUMBER;
		FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		((TextView) feedback.findViewById(R.id.feedBackContent)).setText("回拨接通很快");
		feedback.findViewById(R.id.feedbackBtn).performClick();
		waitFor(feedback::isFinishing);

		assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
	}
}
