/*
 * Reads balances by building QueryBalanceActivity and parsing its two minute fields, then compares
 * them before and after a daily sign-in and two card recharges. recharge() drives the card form of
 * RechargeActionActivity: it waits for the province, answers the card-value picker with result
 * code 2, fills in the number and password, and returns the result dialog's message plus the class
 * of any screen opened after OK. A sign-in adds 5 free minutes, a short card fails, a full-length
 * card adds 240 usable minutes, and three pay channels must be held at the end.
 */
package com.jalviro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.jalviro.data.ChargeDataManager;
import com.jalviro.ui.MainActivity;
import com.jalviro.ui.QueryBalanceActivity;
import com.jalviro.ui.RechargeActionActivity;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The balance a logged-in user sees in QueryBalanceActivity: the daily sign-in adds free minutes, a
 * bad card fails, a good mobile card adds usable minutes.
 */
@RunWith(RobolectricTestRunner.class)
public class BalanceTest {

	@Before
	public void setUp() {
		Phone.server();
		Phone.install();
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		assertTrue("timed out", Phone.waitFor(1500, done));
	}

	/** the usable and free minutes QueryBalanceActivity shows after its query */
	private static int[] balance() throws Exception {
		QueryBalanceActivity query = Robolectric.buildActivity(QueryBalanceActivity.class).setup().get();
		// The activity sets progressDlg to null when its query completes, which marks the fields
		// as filled.
		waitFor(() -> query.progressDlg == null);
		return new int[] { minutes(query, R.id.useablePoint), minutes(query, R.id.freePoint) };
	}

	private static int minutes(QueryBalanceActivity query, int id) {
		String text = ((TextView) query.findViewById(id)).getText().toString();
		assertTrue(text, text.endsWith("分钟"));
		// Drops the two-character suffix, so "240分钟" gives 240; anything that is not a number
		// fails the test with NumberFormatException.
		return Integer.parseInt(text.substring(0, text.length() - 2));
	}

	/** the intent of RechargeActionActivity for a China Mobile card */
	private static Intent cardIntent() {
		return new Intent(RuntimeEnvironment.getApplication(), RechargeActionActivity.class)
				.putExtra("pay_type", 3).putExtra("card_type", 1);
	}

	/** fills the card form of RechargeActionActivity (China Mobile card, 30 yuan) and recharges */
	private static String recharge(String number, String password) throws Exception {
		RechargeActionActivity activity = Robolectric.buildActivity(RechargeActionActivity.class, cardIntent()).setup().get();
		// The province text fills in once the pay channels arrive, and the form is used only after
		// that.
		waitFor(() -> ((TextView) activity.findViewById(R.id.cardProvince)).getText().length() > 0);
		activity.findViewById(R.id.layoutSelectCardValue).performClick();
		// The value picker's intent is answered with result code 2 and no data, which picks the
		// card value.
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), 2, null);
		((TextView) activity.findViewById(R.id.cardSerial)).setText(number);
		((TextView) activity.findViewById(R.id.cardPassword)).setText(password);
		activity.findViewById(R.id.rechargeBtn).performClick();
		// Once no ProgressDialog is the latest, the result AlertDialog is showing, which the cast
		// below needs.
		waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		String message = shadowOf(dialog).getMessage().toString();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the OK handler, which may start QueryBalanceActivity; its class is then
		// appended after "|".
		shadowOf(Looper.getMainLooper()).idle();
		Intent next = shadowOf(activity).getNextStartedActivity();
		return next == null ? message : message + "|" + next.getComponent().getClassName();
	}

	@Test
	public void signInAndCardsChangeTheBalance() throws Exception {
		// Balances are compared to those read here, so the server's starting numbers don't matter.
		MainActivity main = Phone.startApp();
		int[] before = balance();
		main.selectTab(MainActivity.CONTENT_OF_RECHARGE);
		main.findViewById(R.id.userSign).performClick();
		// The sign-in button stops being visible once the sign-in is done, which is the cue to
		// query again.
		waitFor(() -> main.findViewById(R.id.userSign).getVisibility() != View.VISIBLE);
		assertEquals(before[1] + 5, balance()[1]);

		// the card screen made again (as when it is turned) before its pay channels arrive
		Robolectric.buildActivity(RechargeActionActivity.class, cardIntent()).create();
		String result = recharge("1234", "1234");
		assertFalse(result, result.contains("成功"));
		assertTrue(result, result.contains("失败"));

		// A 17-digit number with an 18-digit password succeeds where 4 digits failed.
		result = recharge("12345678901234567", "123456789012345678");
		assertTrue(result, result.contains("成功") && result.endsWith("|" + QueryBalanceActivity.class.getName()));
		// The 30 yuan card adds 240 usable minutes.
		assertEquals(before[0] + 240, balance()[0]);
		// the server's three channels, once
		assertEquals(3, ChargeDataManager.sharedManager().payChannels.size());
	}
}
