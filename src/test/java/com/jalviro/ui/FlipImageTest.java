/*
 * Each test starts HelloActivity after Phone.install, waits until it starts FlipImageActivity for
 * a result, and builds that guide from the very intent it sent. waitFor drives the main looper
 * and, when asked, hands texts the app sent to Phone.deliverSentSms. startedAfterGuide returns the
 * guide's result code to HelloActivity and reads what it starts next.
 */
package com.jalviro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.jalviro.Phone;
import com.jalviro.R;
import com.jalviro.data.HttpManager;
import com.jalviro.data.HttpValue;
import com.jalviro.data.MyInfoManager;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The guide HelloActivity opens when no account is saved: its activate button signs up in one key
 * and leads to the main screen; when activation fails, login is the fallback. Sign-up info that
 * comes after the guide is gone is dropped.
 */
@RunWith(RobolectricTestRunner.class)
public class FlipImageTest {
	private HelloActivity hello;
	private Intent guideIntent;
	private FlipImageActivity guide;

	@Before
	public void setUp() {
		Phone.install();
		hello = Robolectric.buildActivity(HelloActivity.class).setup().get();
		// the server config arrives, no account is saved: the guide starts
		waitFor(60, true, () -> shadowOf(hello).peekNextStartedActivityForResult() != null);
		guideIntent = shadowOf(hello).getNextStartedActivityForResult().intent;
		assertEquals(FlipImageActivity.class.getName(), guideIntent.getComponent().getClassName());
		// Built from HelloActivity's own intent, so the guide gets the extras it was sent.
		guide = Robolectric.buildActivity(FlipImageActivity.class, guideIntent).setup().get();
	}

	/** runs the main looper until done; texts the app sends reach the server only when deliver is set */
	private static void waitFor(int seconds, boolean deliver, BooleanSupplier done) {
		// seconds × 20 rounds of 50 ms: 60 seconds gives up to 1200 rounds.
		for (int i = 0; i < seconds * 20 && !done.getAsBoolean(); i++) {
			if (deliver)
				Phone.deliverSentSms();
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		// Fails the test if time runs out before the condition holds.
		assertTrue(done.getAsBoolean());
	}

	private String startedAfterGuide() {
		// No result data is passed, only the code the guide set, as on a real return.
		shadowOf(hello).receiveResult(guideIntent, shadowOf(guide).getResultCode(), null);
		return shadowOf(hello).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void activateLeadsToMainScreen() {
		guide.findViewById(R.id.activeBtn).performClick();
		waitFor(60, true, () -> guide.isFinishing());

		assertEquals(9999, shadowOf(guide).getResultCode());
		MyInfoManager.sharedManager().loadInfo(guide);
		assertTrue(MyInfoManager.sharedManager().isValid());
		assertEquals(MainActivity.class.getName(), startedAfterGuide());
	}

	@Test
	public void failedActivationFallsBackToLogin() {
		guide.findViewById(R.id.activeBtn).performClick();
		// the sign-up text is never delivered: RegisterAction gives up after its retries
		String failed = guide.getString(R.string.fail_activate);
		// deliver is false, so the server never gets the sign-up text, and only the retries
		// running out can bring this toast.
		waitFor(60, false, () -> ShadowToast.showedToast(failed));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(guide.getString(R.string.active_fail_reason), shadowOf(dialog).getMessage().toString());

		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs what the click posted, so the guide has finished before it is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(guide.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(guide).getResultCode());
		assertEquals(LoginActivity.class.getName(), startedAfterGuide());
	}

	@Test
	public void signUpInfoAfterTheGuideIsGoneIsDropped() {
		// a listener already collected reads as null, as this one does
		RegisterAction action = new RegisterAction(null);
		HttpValue info = new HttpValue();
		info.put("result", 0);
		info.put("phone", Phone.NUMBER);
		info.put("code", "123456");
		// There is no assertion: the test passes if handling the late response with a null
		// listener throws nothing.
		action.onHttpResponse("Info", HttpManager.HTTP_OK, info);
	}
}
