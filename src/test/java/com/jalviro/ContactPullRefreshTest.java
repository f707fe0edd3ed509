/*
 * Drives MainActivity's contact tab with synthetic touch events on its list and watches the height
 * of the list's first adapter view, the pull header. A drag from y 50 to 500 must leave the header
 * open, and ContactUI must close it again after the refresh. With the active network cleared, the
 * same drag leaves the height at zero. A last step passes onContextItemSelected a menu item whose
 * position equals the list's count and checks that no activity was started.
 */
package com.jalviro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.jalviro.phone.PhoneService;
import com.jalviro.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

/**
 * Pulling the contact list down opens its header and asks ContactUI to refresh; once the contacts'
 * numbers are refreshed, or at once when there is no network, ContactUI closes the header again.
 * A context menu item for a row the list no longer has is ignored.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactPullRefreshTest {

	/**
	 * Sleeps and drains the main looper in 10 ms steps, so 500 ms is 50 rounds; work posted to the
	 * main thread while sleeping gets run, which a single idle would miss.
	 */
	private static void idleFor(long ms) throws InterruptedException {
		for (long i = 0; i < ms; i += 10) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static void touch(ListView list, int action, float y) {
		long now = SystemClock.uptimeMillis();
		// Every event uses x 100 and one time for both down time and event time; only the action
		// and y change across the gesture.
		MotionEvent ev = MotionEvent.obtain(now, now, action, 100, y, 0);
		list.dispatchTouchEvent(ev);
		ev.recycle();
	}

	@Test
	public void pullDownRefreshesContacts() throws Exception {
		Phone.server();
		Phone.install();
		Robolectric.setupService(PhoneService.class);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
				.putExtra("need_select_id", MainActivity.CONTENT_OF_CONTACT);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		ListView list = (ListView) main.findViewById(R.id.allContactList);
		// The adapter is awaited before idling further and reading the header, since it is not set
		// when setup returns.
		Phone.waitFor(500, () -> list.getAdapter() != null);
		idleFor(500);
		// Position 0 of the HeaderViewListAdapter is the header view, and a layout height of 0
		// means it is closed.
		View header = ((HeaderViewListAdapter) list.getAdapter()).getView(0, null, list);
		assertEquals(0, header.getLayoutParams().height);

		touch(list, MotionEvent.ACTION_DOWN, 50);
		// Moves in 50 px steps from 100 to 500, nine moves, for a 450 px drag from the down at 50.
		for (int y = 100; y <= 500; y += 50) {
			touch(list, MotionEvent.ACTION_MOVE, y);
		}
		touch(list, MotionEvent.ACTION_UP, 500);
		assertTrue(header.getLayoutParams().height > 0);

		// The wait accepts a height at or below zero, and the assert then requires exactly 0.
		Phone.waitFor(500, () -> header.getLayoutParams().height <= 0);
		assertEquals(0, header.getLayoutParams().height);

		// without a network the refresh cannot start: the header closes again at once
		ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network info is how the phone is made to have no network.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		touch(list, MotionEvent.ACTION_DOWN, 50);
		for (int y = 100; y <= 500; y += 50) {
			touch(list, MotionEvent.ACTION_MOVE, y);
		}
		touch(list, MotionEvent.ACTION_UP, 500);
		assertEquals(0, header.getLayoutParams().height);

		// a context menu item chosen for a row the list no longer has (it shrank while the menu was
		// open) does nothing
		RoboMenuItem show = new RoboMenuItem(1) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				// Position list.getCount() is one past the last row, the case of a list that
				// shrank while the menu was open.
				return new AdapterView.AdapterContextMenuInfo(list, list.getCount(), 0);
			}
		};
		show.setGroupId(MainActivity.CONTENT_OF_CONTACT);
		// Clears earlier started intents, so the null check sees only what this menu item caused.
		shadowOf(main).clearNextStartedActivities();
		main.onContextItemSelected(show);
		assertNull(shadowOf(main).getNextStartedActivity());
	}
}
