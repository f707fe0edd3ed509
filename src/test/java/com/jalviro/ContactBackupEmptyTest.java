/*
 * Opens ContactRestoreActivity on a freshly installed phone with no contacts added and clicks
 * backup. It then checks for the read-failure toast and that the progress dialog has closed.
 */
package com.jalviro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.jalviro.ui.ContactRestoreActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Backing up a phone with no contacts ends as a failed read of the contacts, its progress dialog
 * closed, and the app keeps running.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactBackupEmptyTest {

	@Test
	public void backupWithNoContactsShowsReadFailure() throws Exception {
		Phone.install();
		ContactRestoreActivity activity = Robolectric.buildActivity(ContactRestoreActivity.class).setup().get();
		activity.findViewById(R.id.backContacts).performClick();
		// Both conditions are awaited together, so the assertions below see the finished state and
		// not a toast shown while the dialog is still up.
		Phone.waitFor(1000, () -> ShadowToast.getTextOfLatestToast() != null && !activity.progressDlg.isShowing());
		assertEquals("通讯录读取失败", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.progressDlg.isShowing());
	}
}
