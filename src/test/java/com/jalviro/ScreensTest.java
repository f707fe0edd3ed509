/*
 * Opens every activity the manifest declares on a fixed 360x640 dp screen with native graphics.
 * Each must have exactly one child in its content view, and a PNG of each is written. The test
 * then waits for PhoneService to be ready and checks that the main screen has five tabs. Selecting
 * each tab must leave only its own content visible, and each tab is pictured.
 */
package com.jalviro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.jalviro.phone.PhoneService;
import com.jalviro.ui.MainActivity;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Every activity of the manifest opens with its own layout, and the main screen shows its five
 * tabs; a picture of each screen goes to ${build.dir}/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class ScreensTest {

	/**
	 * Pictures go under the build.dir system property, or under target when it is unset.
	 */
	private static final File SHOTS = new File(System.getProperty("build.dir", "target"), "screens");

	@Before
	public void phone() {
		Phone.server();
		Phone.install();
		Robolectric.setupService(PhoneService.class);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void everyActivityAndTabOpensWithItsLayout() throws Exception {
		ActivityInfo[] activities = RuntimeEnvironment.getApplication().getPackageManager()
				.getPackageInfo("com.jalviro", PackageManager.GET_ACTIVITIES).activities;
		// The count is fixed, so adding or removing a manifest activity fails here until the
		// number changes.
		assertEquals(19, activities.length);
		for (ActivityInfo info : activities) {
			// Each activity is built from its class name with no intent, so each must open without
			// extras.
			Activity activity = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(info.name)).setup().get();
			ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
			// A single child under android.R.id.content shows that the activity set one layout as
			// its content.
			assertTrue(info.name, content.getChildCount() == 1);
			shot(activity, activity.getClass().getSimpleName());
		}

		// the main screen's five tabs
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Waits up to 500 times 10 ms for the service. If it never becomes ready the loop just
		// ends, and the tab count check below fails.
		for (int i = 0; i < 500 && !PhoneService.isReady(); i++)
			Thread.sleep(10);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(5, main.getTabHost().getTabWidget().getTabCount());
		int[] contents = { R.id.dialContent, R.id.contactContent, R.id.smsContent, R.id.rechargeContent, R.id.settingsContent };
		// For tab i, only contents[i] is VISIBLE and the other four are GONE. For example,
		// selecting tab 2 shows smsContent alone.
		for (byte i = 0; i < contents.length; i++) {
			main.selectTab(i);
			shadowOf(Looper.getMainLooper()).idle();
			for (int c = 0; c < contents.length; c++)
				assertEquals(c == i ? View.VISIBLE : View.GONE, main.findViewById(contents[c]).getVisibility());
			shot(main, "MainActivity-tab" + i);
		}
	}

	private static void shot(Activity activity, String name) {
		// No dialog is drawn. A window that is not laid out is skipped, because Phone.shot then
		// returns false without writing.
		Phone.shot(activity, null, new File(SHOTS, name + ".png"));
	}
}
