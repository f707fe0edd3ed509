package com.jalviro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.RawContacts;

import com.jalviro.ui.ContactRestoreActivity;
import com.jalviro.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Contacts backup to the server and restore from it, from the contacts tab's restore button.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactBackupTest {

	@Before
	public void setUp() {
		Phone.server();
		Phone.install();
	}

	@Test
	public void backupThenRestoreBringsDeletedContactBack() throws Exception {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		long id = Phone.addContact("张三", "15900000001");
		MainActivity main = Phone.startApp();
		main.findViewById(R.id.contactsRestore).performClick();
		ContactRestoreActivity activity = Robolectric.buildActivity(ContactRestoreActivity.class,
				shadowOf((Activity) main).getNextStartedActivity()).setup().get();

		activity.findViewById(R.id.backContacts).performClick();
		assertTrue("timed out", Phone.waitFor(1500, () -> "通讯录备份完成".equals(ShadowToast.getTextOfLatestToast())));
		resolver.delete(ContentUris.withAppendedId(RawContacts.CONTENT_URI, id), null, null);
		activity.findViewById(R.id.restoreContacts).performClick();
		assertTrue("timed out", Phone.waitFor(1500, () -> "通讯录恢复成功".equals(ShadowToast.getTextOfLatestToast())));

		Cursor c = resolver.query(CommonDataKinds.Phone.CONTENT_URI, new String[] { CommonDataKinds.Phone.DISPLAY_NAME },
				CommonDataKinds.Phone.NUMBER + " = ?", new String[] { "15900000001" }, null);
		assertTrue(c.moveToFirst());
		assertEquals("张三", c.getString(0));
		c.close();
	}
}
