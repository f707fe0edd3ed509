package com.jalviro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.RawContacts;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalviro.data.DBSipNumber;
import com.jalviro.data.DBSms;
import com.jalviro.data.JalviRoConfig;
import com.jalviro.data.MyInfoManager;
import com.jalviro.data.MySmsManager.SmsContent;
import com.jalviro.data.PhoneContactManager;
import com.jalviro.phone.PhoneManager;
import com.jalviro.phone.PhoneService;
import com.jalviro.ui.ContactRestoreActivity;
import com.jalviro.ui.FeedbackActivity;
import com.jalviro.ui.FlipImageActivity;
import com.jalviro.ui.HelloActivity;
import com.jalviro.ui.HelpActivity;
import com.jalviro.ui.MainActivity;
import com.jalviro.ui.QueryBalanceActivity;
import com.jalviro.ui.RechargeActionActivity;
import com.jalviro.ui.SmsDetailActivity;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's jobs against the server replacement (stubs/com/jalviro/server), through the app's own
 * screens and managers: config, sign-up by verify code, login, balance, sign-in, card recharge,
 * feedback, contacts backup and restore, the contacts' JalviRo numbers, update check, help pages
 * and texts to customer service.
 */
@RunWith(RobolectricTestRunner.class)
public class AppServerTest {

	/** phone, sip, password, sippwd of the account the first sign-up in this run made */
	private static String[] account;

	@Before
	public void setUp() {
		Phone.server();
		Phone.install();
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		assertTrue("timed out", Phone.waitFor(1500, done));
	}

	/** Phone.signUp, keeping the account it made */
	private static HelloActivity signUp() throws Exception {
		HelloActivity hello = Phone.signUp();
		MyInfoManager me = MyInfoManager.sharedManager();
		account = new String[] { me.phone, me.sip, me.password, me.sippwd };
		return hello;
	}

	/** PhoneService running with the signed-up account, logged in */
	private static void loggedIn() throws Exception {
		if (account == null)
			signUp();
		MyInfoManager me = MyInfoManager.sharedManager();
		me.phone = account[0];
		me.sip = account[1];
		me.password = account[2];
		me.sippwd = account[3];
		me.saveInfo(RuntimeEnvironment.getApplication());
		Robolectric.setupService(PhoneService.class);
		waitFor(() -> PhoneManager.sharedManager().isPhoneReady());
	}

	/** MainActivity once its tabs are initialized (after PhoneService is ready) */
	private static MainActivity main() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> Phone.NUMBER.equals(((TextView) main.findViewById(R.id.myPhone)).getText().toString()));
		return main;
	}

	/** the usable and free minutes QueryBalanceActivity shows after its query */
	private static int[] balance() throws Exception {
		QueryBalanceActivity query = Robolectric.buildActivity(QueryBalanceActivity.class).setup().get();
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
		HelloActivity hello = signUp();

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
		int[] before = balance();
		MainActivity main = main();
		main.selectTab(MainActivity.CONTENT_OF_RECHARGE);
		main.findViewById(R.id.userSign).performClick();
		waitFor(() -> main.findViewById(R.id.userSign).getVisibility() != View.VISIBLE);

		assertEquals(before[1] + 5, balance()[1]);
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
		activity.findViewById(R.id.rechargeBtn).performClick();
		waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		String message = shadowOf(dialog).getMessage().toString();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent next = shadowOf(activity).getNextStartedActivity();
		return next == null ? message : message + "|" + next.getComponent().getClassName();
	}

	@Test
	public void cardRechargeAddsMinutesShownByBalanceQuery() throws Exception {
		loggedIn();
		int[] before = balance();

		String result = recharge("12345678901234567", "123456789012345678");
		assertTrue(result, result.contains("成功") && result.endsWith("|" + QueryBalanceActivity.class.getName()));
		assertEquals(before[0] + 240, balance()[0]);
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

	@Test
	public void backupThenRestoreBringsDeletedContactBack() throws Exception {
		loggedIn();
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		long id = Phone.addContact("张三", "15900000001");
		MainActivity main = main();
		main.findViewById(R.id.contactsRestore).performClick();
		ContactRestoreActivity activity = Robolectric.buildActivity(ContactRestoreActivity.class,
				shadowOf((Activity) main).getNextStartedActivity()).setup().get();

		activity.findViewById(R.id.backContacts).performClick();
		waitFor(() -> "通讯录备份完成".equals(ShadowToast.getTextOfLatestToast()));
		resolver.delete(ContentUris.withAppendedId(RawContacts.CONTENT_URI, id), null, null);
		activity.findViewById(R.id.restoreContacts).performClick();
		waitFor(() -> "通讯录恢复成功".equals(ShadowToast.getTextOfLatestToast()));

		Cursor c = resolver.query(CommonDataKinds.Phone.CONTENT_URI, new String[] { CommonDataKinds.Phone.DISPLAY_NAME },
				CommonDataKinds.Phone.NUMBER + " = ?", new String[] { "15900000001" }, null);
		assertTrue(c.moveToFirst());
		assertEquals("张三", c.getString(0));
		c.close();
	}

	/** whether the contacts list's row of the named contact shows the JalviRo badge */
	private static boolean badged(MainActivity main, String name) {
		ListView list = (ListView) main.findViewById(R.id.allContactList);
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			if (Phone.shows(row, name))
				return row.findViewById(R.id.contactUserTypeBtn).getVisibility() == View.VISIBLE;
		}
		return false;
	}

	@Test
	public void contactWhoIsAUserGetsTheJalviRoBadge() throws Exception {
		loggedIn();
		Phone.addContact("李四", Phone.NUMBER); // the signed-up account's number
		MainActivity main = main();
		main.selectTab(MainActivity.CONTENT_OF_CONTACT);
		PhoneContactManager.sharedManager().reloadData();
		waitFor(() -> badged(main, "李四"));

		assertEquals(account[1], DBSipNumber.sharedSipNumber().getSipNumber(Phone.NUMBER));
	}

	@Test
	public void checkUpdateSaysThereIsNoNewVersion() throws Exception {
		loggedIn();
		MainActivity main = main();
		main.selectTab(MainActivity.CONTENT_OF_SETTINGS);
		main.findViewById(R.id.checkUpdate).performClick();

		waitFor(() -> "没有发现新版本".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void tabHelpLoadsItsPageFromTheServer() throws Exception {
		loggedIn();
		MainActivity main = main();
		main.selectTab(MainActivity.CONTENT_OF_SMS);
		main.findViewById(R.id.smsTitle).findViewById(R.id.topHelp).performClick();
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class,
				shadowOf((Activity) main).getNextStartedActivity()).setup().get();

		String url = shadowOf((WebView) help.findViewById(R.id.layoutHelpWeb)).getLastLoadedUrl();
		assertEquals(Phone.server().getBaseUrl() + "help.php?help=" + MainActivity.CONTENT_OF_SMS, url);
		HttpsURLConnection page = (HttpsURLConnection) new URL(url).openConnection();
		assertEquals(200, page.getResponseCode());
		assertTrue(new String(page.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("短信"));
	}

	@Test
	public void textToCustomerServiceIsPushedThroughTheServer() throws Exception {
		loggedIn();
		main(); // its SMS tab starts the push manager
		waitFor(() -> PhoneContactManager.sharedManager().jalviroServiceContact != null);
		String service = PhoneContactManager.sharedManager().jalviroServiceContact.topPhone();
		SmsDetailActivity detail = Robolectric.buildActivity(SmsDetailActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), SmsDetailActivity.class).putExtra("phone_sms_phone", service))
				.setup().get();
		((EditText) detail.findViewById(R.id.editSendSmsContent)).setText("充值没有到账");
		detail.findViewById(R.id.sendSMSBtn).performClick();
		SmsContent pushed = new SmsContent();
		pushed.setContentStatus(1, 2, 1, 0); // out, by the server, in table_sms, sent

		waitFor(() -> DBSms.sharedSMS().getSmsListByPhone(service, 15, null).get(0).getStatus() == pushed.getStatus());
	}
}
