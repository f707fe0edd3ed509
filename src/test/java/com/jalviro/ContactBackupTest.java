/*
 * Runs one contact through backup and restore against the test server, with a failure case on each
 * side. A directory made at the archive's path makes the first backup fail. Once it is removed,
 * the backup succeeds, the raw contact is deleted, and restore must bring back the name for its
 * number. Last, a file that is not a zip is uploaded under the same archive name with the
 * account's phone and token, so the next restore reads damaged data.
 */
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
import android.util.Base64;

import com.jalviro.data.HttpsFile;
import com.jalviro.data.JalviRoConfig;
import com.jalviro.data.MyInfoManager;
import com.jalviro.phone.PhoneManager;
import com.jalviro.ui.ContactRestoreActivity;
import com.jalviro.ui.MainActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Contacts backup to the server and restore from it, from the contacts tab's restore button; a
 * backup whose archive cannot be written and a restore of a damaged archive each end with a failure
 * notice and their dialog closed.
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
		// ContactRestoreActivity is built from the intent MainActivity started, so it runs with
		// the extras the restore button put there.
		ContactRestoreActivity activity = Robolectric.buildActivity(ContactRestoreActivity.class,
				shadowOf((Activity) main).getNextStartedActivity()).setup().get();

		// the archive cannot be written (a folder holds its name): the backup fails and its dialog closes
		File archive = new File(activity.getFilesDir(), "vcard/" + ContactRestoreActivity.getEncryptedFileName());
		// mkdirs turns the archive path itself into a directory, so writing a file there fails.
		archive.mkdirs();
		activity.findViewById(R.id.backContacts).performClick();
		assertTrue("timed out", Phone.waitFor(1500, () -> "通讯录导出失败".equals(ShadowToast.getTextOfLatestToast())
				&& !activity.progressDlg.isShowing()));
		// The directory must be gone before the next backup, or that backup would fail the same
		// way.
		archive.delete();

		activity.findViewById(R.id.backContacts).performClick();
		assertTrue("timed out", Phone.waitFor(1500, () -> "通讯录备份完成".equals(ShadowToast.getTextOfLatestToast())));
		// Deleting the raw contact by the id addContact returned removes it from the phone, so
		// only the restore can make the lookup below succeed.
		resolver.delete(ContentUris.withAppendedId(RawContacts.CONTENT_URI, id), null, null);
		activity.findViewById(R.id.restoreContacts).performClick();
		assertTrue("timed out", Phone.waitFor(1500, () -> "通讯录恢复成功".equals(ShadowToast.getTextOfLatestToast())));

		// Looks the number up in the phone data rows and reads the display name, which shows that
		// name and number came back together.
		Cursor c = resolver.query(CommonDataKinds.Phone.CONTENT_URI, new String[] { CommonDataKinds.Phone.DISPLAY_NAME },
				CommonDataKinds.Phone.NUMBER + " = ?", new String[] { "15900000001" }, null);
		assertTrue(c.moveToFirst());
		assertEquals("张三", c.getString(0));
		c.close();

		// the archive kept on the server is damaged: the restore fails and its dialog closes
		File bad = new File(activity.getCacheDir(), "bad");
		Files.write(bad.toPath(), "not a zip archive".getBytes(StandardCharsets.UTF_8));
		// The upload header is JSON with phone, token and filename, Base64 encoded; using the same
		// encrypted file name puts the damaged file where restore will fetch it.
		String data = "{\"phone\":\"" + MyInfoManager.sharedManager().phone + "\",\"token\":\""
				+ PhoneManager.sharedManager().authenToken + "\",\"filename\":\""
				+ ContactRestoreActivity.getEncryptedFileName() + "\"}";
		// The upload must answer success, so the failure that follows comes from the archive's
		// content and not from the upload.
		assertEquals("success", new HttpsFile().upload(JalviRoConfig.sharedConfig().getBackContactsServer(),
				Base64.encodeToString(data.getBytes(), Base64.DEFAULT), bad));
		activity.findViewById(R.id.restoreContacts).performClick();
		assertTrue("timed out", Phone.waitFor(1500, () -> "通讯录恢复失败".equals(ShadowToast.getTextOfLatestToast())
				&& !activity.progressDlg.isShowing()));
	}
}
