/*
 * Runs the app's full start against the server replacement. It checks that the engine's login
 * state matches the signed-up account, and that the settings tab's update check reports no new
 * version in a toast. setUp must start the server and install the phone's parts before startApp
 * signs up and starts the service.
 */
package com.jalviro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalviro.data.MyInfoManager;
import com.jalviro.phone.PhoneManager;
import com.jalviro.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * PhoneService logs in with the signed-up account and the engine connects; the update check of the
 * settings tab then finds no new version.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@Before
	public void setUp() {
		Phone.server();
		Phone.install();
	}

	@Test
	public void loginConnectsAndUpdateCheckFindsNoNewVersion() throws Exception {
		MainActivity main = Phone.startApp();
		// The engine's sipId must equal the sip stored for the signed-up account, and a non-empty
		// token shows the login went through.
		assertEquals(MyInfoManager.sharedManager().sip, PhoneManager.sharedManager().sipId);
		assertFalse(PhoneManager.sharedManager().authenToken.isEmpty());

		main.selectTab(MainActivity.CONTENT_OF_SETTINGS);
		main.findViewById(R.id.checkUpdate).performClick();
		// The toast can come after the click returns, so the latest toast text is polled for up to
		// 1500 tries.
		assertTrue("timed out", Phone.waitFor(1500, () -> "没有发现新版本".equals(ShadowToast.getTextOfLatestToast())));
	}
}
