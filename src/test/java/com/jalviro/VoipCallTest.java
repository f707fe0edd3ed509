/*
 * Checks a net call from start to end. A dynamic proxy registered as a call listener records the
 * names of the onCall callbacks in order. The test sets the number to call, starts CallActivity,
 * waits for proceeding, alerting and answered, presses the end button, and checks for released and
 * a cleared callid.
 */
package com.jalviro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import com.WELVIZA.phone.CCPCallEvent;
import com.jalviro.data.CallManager;
import com.jalviro.data.PhoneDataManager;
import com.jalviro.phone.PhoneManager;
import com.jalviro.phone.PhoneService;
import com.jalviro.ui.CallActivity;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A net call placed from CallActivity runs through PhoneManager, CCPCallService and the engine
 * stand-in: proceeding, alerting, answered, and released after the end button.
 */
@RunWith(RobolectricTestRunner.class)
public class VoipCallTest {

	/**
	 * Callbacks are appended in arrival order, so the list also checks the order of the events.
	 */
	private final List<String> events = new ArrayList<String>();

	@Before
	public void setUp() {
		Phone.server();
		Phone.install();
		Robolectric.setupService(PhoneService.class);
		// The proxy implements CCPCallEvent without stubbing each method. Only methods whose names
		// start with "onCall" are recorded.
		PhoneManager.sharedManager().addListener((CCPCallEvent) Proxy.newProxyInstance(
				CCPCallEvent.class.getClassLoader(), new Class<?>[] { CCPCallEvent.class },
				(proxy, method, args) -> {
					if (method.getName().startsWith("onCall")) {
						events.add(method.getName());
					}
					// equals is answered by identity so the manager can match this listener. Every
					// other method returns null.
					return method.getName().equals("equals") ? (Object) (proxy == args[0]) : null;
				}));
	}

	@Test
	public void callIsAnsweredAndReleased() throws Exception {
		// The call number and the real call number for the net-call type are set before the
		// activity starts, so the call is ready to place.
		PhoneDataManager.sharedManager().callNumber = "13900001111";
		PhoneDataManager.sharedManager().createRealCallNumber(CallManager.CALL_TYPE_NET_CALL);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CallActivity.class)
				.putExtra("state", (byte) 1).putExtra("media", 0).putExtra("type", CallManager.CALL_TYPE_NET_CALL);
		CallActivity call = Robolectric.buildActivity(CallActivity.class, intent).setup().get();

		// The wait is bounded at 500 ms. The next assertion then checks the exact sequence, so an
		// extra or missing event fails.
		Phone.waitFor(500, () -> events.size() >= 3);
		assertEquals(Arrays.asList("onCallProceeding", "onCallAlerting", "onCallAnswered"), events);

		call.findViewById(R.id.endCallBtn).performClick();
		Phone.waitFor(500, () -> events.size() >= 4);
		assertEquals("onCallReleased", events.get(3));
		// After release the manager must have cleared the call id.
		assertNull(PhoneManager.sharedManager().callid);
	}
}
