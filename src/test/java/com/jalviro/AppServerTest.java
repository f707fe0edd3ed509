/*
 * Checks three server jobs that run without PhoneService. HelloActivity fetches the config and
 * moves on to FlipImageActivity. Sign-up by verify code reaches MainActivity and stores the
 * number. FeedbackActivity submits and then finishes. Each test starts from Phone.server and
 * Phone.install, then polls with a 1500 limit for the outcome, which arrives asynchronously.
 */
package com.jalviro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.jalviro.data.JalviRoConfig;
import com.jalviro.data.MyInfoManager;
import com.jalviro.ui.FeedbackActivity;
import com.jalviro.ui.FlipImageActivity;
import com.jalviro.ui.HelloActivity;
import com.jalviro.ui.MainActivity;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's jobs against the server replacement (stubs/com/jalviro/server) that need no
 * PhoneService: config, sign-up by verify code and feedback. The jobs of a logged-in PhoneService
 * each have their own class (LoginTest, BalanceTest, ContactBackupTest, SipBadgeTest,
 * HelpPageTest, ServicePushTest), so each gets its own JVM, as a PhoneService life gets its own
 * process on a phone.
 */
@RunWith(RobolectricTestRunner.class)
public class AppServerTest {

	@Before
	public void setUp() {
		Phone.server();
		Phone.install();
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		assertTrue("timed out", Phone.waitFor(1500, done));
	}

	@Test
	public void helloGetsValidConfig() throws Exception {
		HelloActivity hello = Robolectric.buildActivity(HelloActivity.class).setup().get();
		// HelloActivity moves on only after its config request returns, so the test polls for the
		// next activity before asserting.
		waitFor(() -> shadowOf(hello).peekNextStartedActivity() != null);

		assertEquals(FlipImageActivity.class.getName(), shadowOf(hello).getNextStartedActivity().getComponent().getClassName());
		assertTrue(JalviRoConfig.sharedConfig().isValid());
		// The login server must be the server replacement's base URL plus login.php, which shows
		// the config really came from that server.
		assertEquals(Phone.server().getBaseUrl() + "login.php", JalviRoConfig.sharedConfig().getLoginServer());
	}

	@Test
	public void registrationByVerifyCodeLeadsToMainScreen() throws Exception {
		// signUp is given the number with its +86 prefix, yet the stored phone must be the bare
		// NUMBER, so the prefix is dropped along the way.
		HelloActivity hello = Phone.signUp("+86" + Phone.NUMBER);

		assertEquals(MainActivity.class.getName(), shadowOf(hello).getNextStartedActivity().getComponent().getClassName());
		assertEquals(Phone.NUMBER, MyInfoManager.sharedManager().phone);
	}

	@Test
	public void feedbackAnswersSuccess() throws Exception {
		// Feedback needs a phone number but no login, so the field is set directly instead of
		// signing up.
		MyInfoManager.sharedManager().phone = Phone.NUMBER;
		FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		((TextView) feedback.findViewById(R.id.feedBackContent)).setText("回拨接通很快");
		feedback.findViewById(R.id.feedbackBtn).performClick();
		// The activity finishes once the submission is answered, so isFinishing marks the reply's
		// arrival before the toast is read.
		waitFor(feedback::isFinishing);

		assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
	}
}
