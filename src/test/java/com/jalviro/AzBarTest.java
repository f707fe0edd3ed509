/*
 * Seeds twenty contacts, one for each letter from A to T, and opens MainActivity on the contacts
 * tab. It then taps the A-Z bar at the letter G and expects Gus as the list's first child, which
 * only holds if the bar's position accounts for the list's header count.
 */
package com.jalviro;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.jalviro.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A letter of the contacts tab's A-Z bar brings the first contact of that letter to the list's top
 * (issue 9's join: the bar adds the list's header count).
 */
@RunWith(RobolectricTestRunner.class)
public class AzBarTest {

	@Before
	public void setUp() throws Exception {
		Phone.server();
		Phone.install();
		// Unlike the other tests, this setup also loads the config before the main screen is
		// started.
		Phone.config();
	}

	@Test
	public void azBarLandsOnFirstContactOfLetter() throws Exception {
		String[] names = { "Amy", "Ben", "Cal", "Dan", "Eve", "Fay", "Gus", "Hal", "Ian", "Joe", "Kim", "Lee", "Max",
				"Ned", "Oz", "Pat", "Quin", "Ray", "Sam", "Tom" };
		// Numbers run from 13900001000 to 13900001019, one for each contact.
		for (int i = 0; i < names.length; i++)
			Phone.addContact(names[i], "1390000" + (1000 + i));
		MainActivity main = JoinsJobsTest.startMain(MainActivity.CONTENT_OF_CONTACT);
		ListView list = (ListView) main.findViewById(R.id.allContactList);
		// Waits for more than one child and for Amy to show, meaning the contacts have loaded
		// beyond any header.
		JoinsJobsTest.waitFor(() -> list.getChildCount() > 1 && Phone.shows(list, "Amy"));
		View bar = main.findViewById(R.id.layoutA2Z);
		// The bar is split into 26 equal bands and G is index 6, so y = height / 26 × 6.5 hits the
		// middle of its band; a 520 px bar, for example, gives 130.
		float y = bar.getHeight() / 26f * ('G' - 'A' + 0.5f);
		long t = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 5, y, 0));
		// Idling runs the scroll the touch posted before the first child is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(Phone.shows(list.getChildAt(0), "Gus"));
	}
}
