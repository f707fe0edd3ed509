/*
 * Adds two contacts with the same number, loads the shared PhoneContactManager, and reloads only
 * the first by its raw contact id. The lookup by number and name must still find the second
 * contact after that reload. The raw contact is then deleted and reloaded again, and lookup by id
 * must return null.
 */
package com.jalviro;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentUris;
import android.provider.ContactsContract;

import com.jalviro.data.PhoneContactManager;
import com.jalviro.phone.PhoneService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A contact back from the phone's edit screen is read again on its own (reloadContact): the
 * contacts sharing its number stay found by it, and a contact deleted there leaves the list.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactReloadTest {

	@Test
	public void reloadedContactKeepsSharersAndLeavesOnceDeleted() throws Exception {
		Phone.server();
		Phone.install();
		Robolectric.setupService(PhoneService.class);
		long zhang = Phone.addContact("张三", "13900003333");
		Phone.addContact("李四", "13900003333");
		PhoneContactManager contacts = PhoneContactManager.sharedManager();
		contacts.reloadData();
		// reloadContact is only called once the full load reports itself initialized.
		assertTrue("timed out", Phone.waitFor(1000, () -> contacts.isInitialized()));

		contacts.reloadContact(zhang);
		// Finding 李四 after reloading 张三 shows the single reload kept the other contact on the
		// shared number.
		assertNotNull(contacts.findPhoneContact("13900003333", "李四"));

		RuntimeEnvironment.getApplication().getContentResolver()
				.delete(ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, zhang), null, null);
		contacts.reloadContact(zhang);
		// The deleted contact is reloaded by the same id, so reloadContact must handle an id the
		// provider no longer has.
		assertNull(contacts.findPhoneContact(zhang));
	}
}
