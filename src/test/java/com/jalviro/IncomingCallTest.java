/*
 * First makes a JalviRo call to a contact whose SIP account is online. It waits for the call timer
 * text, hangs up, and waits for the call id to clear. Then an incoming call from that SIP account
 * with the contact's number is raised. The CallActivity the application started must show the
 * contact's name and number. The keyguard must be disabled while that call rings and enabled again
 * after it is rejected.
 */
package com.jalviro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.widget.TextView;

import com.WELVIZA.phone.NativeInterface;
import com.jalviro.data.CallManager;
import com.jalviro.data.PhoneDataManager;
import com.jalviro.phone.PhoneManager;
import com.jalviro.ui.CallActivity;
import com.jalviro.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * After a JalviRo call this phone made, a call from a contact shows that contact: its number comes
 * with the caller's user data. The lock screen, off while that call rings, is back once it ends.
 */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {

	@Test
	public void callFromAContactShowsTheContact() throws Exception {
		Phone.server();
		Phone.install();
		String friend = Phone.otherPhone("13600000007").getString("sip");
		Phone.addContact("张三", "13600000007");
		MainActivity main = Phone.startApp();
		Phone.sipSynced("13600000007");
		NativeInterface.online(friend);

		PhoneDataManager.sharedManager().callNumber = "13600000007";
		CallManager.directCall(main, CallManager.CALL_TYPE_JALVIRO);
		// directCall starts CallActivity from main, so the screen is built from main's next
		// started intent.
		CallActivity out = Robolectric.buildActivity(CallActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		// A call tip starting with 00: is the running timer, the sign that the outgoing call
		// connected.
		assertTrue("timed out", Phone.waitFor(500, () -> text(out, R.id.callTip).startsWith("00:")));
		out.findViewById(R.id.endCallBtn).performClick();
		// PhoneManager's callid going null marks the first call as ended; the incoming call must
		// not be raised before that.
		assertTrue("timed out", Phone.waitFor(500, () -> PhoneManager.sharedManager().callid == null));

		// The second argument is the number carried with the caller's user data, which is what
		// lets the screen show the contact.
		NativeInterface.incomingCall(friend, "13600000007");
		// The incoming screen is started from the application, not from main, so the application's
		// started intents are watched.
		assertTrue("timed out", Phone.waitFor(500, () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null));
		CallActivity in = Robolectric.buildActivity(CallActivity.class,
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();

		assertEquals("张三", text(in, R.id.callUserName));
		assertEquals("13600000007", text(in, R.id.callUserPhone));

		// the lock screen is off for the ringing call and back once it is rejected
		KeyguardManager.KeyguardLock keyguard = ((KeyguardManager) in.getSystemService(Context.KEYGUARD_SERVICE)).newKeyguardLock("");
		assertFalse(shadowOf(keyguard).isEnabled());
		// Rejecting the call must end it through the same callid path as hanging up, and only then
		// is the keyguard checked again.
		in.findViewById(R.id.callRejectBtn).performClick();
		assertTrue("timed out", Phone.waitFor(500, () -> PhoneManager.sharedManager().callid == null));
		assertTrue(shadowOf(keyguard).isEnabled());
	}

	private static String text(CallActivity call, int id) {
		return ((TextView) call.findViewById(id)).getText().toString();
	}
}
