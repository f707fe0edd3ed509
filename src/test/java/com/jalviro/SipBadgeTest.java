/*
 * Checks that a contact whose number belongs to a signed-up account gets that account's SIP number
 * from the server, and that the contact's row in the contacts tab shows the badge. The helper
 * builds each list row through the adapter and inspects the badge view of the row that shows the
 * contact's name.
 */
package com.jalviro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.jalviro.data.DBSipNumber;
import com.jalviro.data.MyInfoManager;
import com.jalviro.data.PhoneContactManager;
import com.jalviro.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The SIP numbers of the contacts who are users come from the server, and their rows in the
 * contacts tab show the JalviRo badge.
 */
@RunWith(RobolectricTestRunner.class)
public class SipBadgeTest {

	@Before
	public void setUp() {
		Phone.server();
		Phone.install();
	}

	/** whether the contacts list's row of the named contact shows the JalviRo badge */
	private static boolean badged(MainActivity main, String name) {
		ListView list = (ListView) main.findViewById(R.id.allContactList);
		ListAdapter adapter = list.getAdapter();
		// Rows are built through the adapter rather than read off the screen, so rows scrolled out
		// of view are checked too. A null adapter stops the loop at once.
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			// The first row showing the name decides the result. With no such row the helper
			// returns false, and the wait keeps polling.
			if (Phone.shows(row, name))
				return row.findViewById(R.id.contactUserTypeBtn).getVisibility() == View.VISIBLE;
		}
		return false;
	}

	@Test
	public void contactWhoIsAUserGetsTheJalviRoBadge() throws Exception {
		Phone.addContact("李四", Phone.NUMBER); // the signed-up account's number
		MainActivity main = Phone.startApp();
		main.selectTab(MainActivity.CONTENT_OF_CONTACT);
		// Reloading makes the contacts manager reread the contacts, so it sees the contact added
		// before start.
		PhoneContactManager.sharedManager().reloadData();
		assertTrue("timed out", Phone.waitFor(1500, () -> badged(main, "李四")));

		// The SIP number stored for the account's number must equal the account's own sip, which
		// shows it came from the server.
		assertEquals(MyInfoManager.sharedManager().sip, DBSipNumber.sharedSipNumber().getSipNumber(Phone.NUMBER));
	}
}
