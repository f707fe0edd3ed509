/*
 * Checks two values that one part of the app sets and another reads. The first test adds three
 * contacts to the shared contact list and takes out the service contact. It then checks the A-Z
 * index for B before and after a search that leaves no B. The second test posts a method call by
 * name to the main looper and checks that the double argument arrives.
 */
package com.jalviro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.jalviro.data.ContactManager;
import com.jalviro.data.PhoneContact;
import com.jalviro.data.PhoneContactManager;
import com.jalviro.ui.MainLooperHandler;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Values one part of the app sets and another reads back.
 */
@RunWith(RobolectricTestRunner.class)
public class JoinsTest {

	@Test
	public void azBarFindsNoRowForALetterTheSearchLeftOut() {
		PhoneContactManager phoneContacts = PhoneContactManager.sharedManager();
		List<PhoneContact> contacts = phoneContacts.getPhoneContactList();
		// The service contact is kept so it can be put back, and it is set to null so the index
		// counts only the three added contacts. That puts Anna at row 0 and Bob at row 1.
		PhoneContact service = phoneContacts.jalviroServiceContact;
		phoneContacts.jalviroServiceContact = null;
		PhoneContact anna = Phone.contact(9001, "Anna"), bob = Phone.contact(9002, "Bob"), dan = Phone.contact(9003, "Dan");
		contacts.add(anna);
		contacts.add(bob);
		contacts.add(dan);
		// The finally block restores the service contact and removes the added ones, because the
		// list belongs to the shared manager that other code in the JVM reads.
		try {
			ContactManager manager = ContactManager.sharedManager();
			manager.prepareShowContacts(ContactManager.CONTACT_ALL, "");
			assertEquals(1, manager.getCharIndex('B'));
			// the search leaves no B: ContactUI's A-Z bar must find no row for it (-1 keeps the list put)
			manager.prepareShowContacts(ContactManager.CONTACT_ALL, "Dan");
			assertEquals(-1, manager.getCharIndex('B'));
		} finally {
			phoneContacts.jalviroServiceContact = service;
			contacts.remove(anna);
			contacts.remove(bob);
			contacts.remove(dan);
		}
	}

	/**
	 * Written by take when the posted call runs, and read by the test after the looper idles.
	 */
	public double taken;

	public void take(double value) {
		taken = value;
	}

	@Test
	public void callPostedToTheMainLooperTakesItsDoubleArgument() {
		MainLooperHandler.sharedHandler().performOnMainLooper(this, "take", 2.5);
		// The posted call runs only when the main looper idles. Before that, taken is still 0.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2.5, taken, 0);
	}
}
