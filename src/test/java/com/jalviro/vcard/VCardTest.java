/*
 * setUp starts the pieces of the running app, and the one test backs up, wipes and restores
 * contacts in Robolectric's provider three times. backup exports into a vcard folder under the
 * files dir and waits until only the MD5 file and the encrypted archive are left. startRestore
 * extracts the vCard from the archive and starts the import, and restore waits for the success
 * toast. rows gives a sorted snapshot of every data row, so contacts can be compared before and
 * after.
 */
package com.jalviro.vcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.jalviro.data.CallRecordManager;
import com.jalviro.data.JalviRoConfig;
import com.jalviro.data.MyInfoManager;
import com.jalviro.data.MySmsManager;
import com.jalviro.data.PhoneContactManager;
import com.jalviro.phone.PhoneService;
import com.jalviro.ui.ContactRestoreActivity;
import com.jalviro.zip_pwd.AesZipFileDecrypter;
import com.jalviro.zip_pwd.AesZipFileEncrypter;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Contact backup writes a vCard and its MD5 beside it; restore checks the MD5 and reads the cards
 * back into the contacts provider (VCardIO as ContactRestoreActivity calls it).
 */
@RunWith(RobolectricTestRunner.class)
public class VCardTest {
	private ContactRestoreActivity activity;
	private ContentResolver resolver;
	private String path;

	@Before
	public void setUp() {
		com.jalviro.Phone.install();
		MyInfoManager.sharedManager().phone = com.jalviro.Phone.NUMBER;
		// Configs are created only when none are valid yet, as the shared config can outlive a
		// test in the same JVM.
		if (!JalviRoConfig.sharedConfig().isValid()) {
			// so the backup upload goes to the server replacement
			JalviRoConfig.sharedConfig().createConfigs(valid -> { }, 1);
			waitFor(() -> JalviRoConfig.sharedConfig().isValid());
		}
		// the running app: its service, and the observers its contact, dial and SMS tabs start
		Robolectric.setupService(PhoneService.class);
		PhoneContactManager.sharedManager().monitorContact();
		CallRecordManager.sharedManager().monitorCallRecord();
		MySmsManager.sharedManager().monitorSms();
		activity = Robolectric.buildActivity(ContactRestoreActivity.class).setup().get();
		resolver = activity.getContentResolver();
		File dir = new File(activity.getFilesDir(), "vcard");
		dir.mkdirs();
		// Ends with a slash, since the file names are appended straight to it.
		path = dir.getPath() + "/";
	}

	/**
	 * Up to 1000 rounds of 10 ms, about ten seconds; the last idle runs anything posted during the
	 * final sleep before the check.
	 */
	private static void waitFor(BooleanSupplier done) {
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(done.getAsBoolean());
	}

	private void addContact(String name, String phone, String email) {
		// An empty raw contact is inserted first to get the id its data rows point to.
		long id = ContentUris.parseId(resolver.insert(RawContacts.CONTENT_URI, new ContentValues()));
		String[][] rows = { { StructuredName.CONTENT_ITEM_TYPE, name }, { Phone.CONTENT_ITEM_TYPE, phone },
				{ Email.CONTENT_ITEM_TYPE, email } };
		for (String[] row : rows) {
			ContentValues values = new ContentValues();
			values.put(Data.RAW_CONTACT_ID, id);
			values.put(Data.MIMETYPE, row[0]);
			values.put(Data.DATA1, row[1]);
			values.put(Data.DATA2, 2);
			resolver.insert(Data.CONTENT_URI, values);
		}
	}

	/** every data row as "contact name|value", sorted */
	private List<String> rows() {
		List<String> rows = new ArrayList<String>();
		// DISPLAY_NAME is read per data row, so each entry pairs the contact's name with one
		// value.
		Cursor c = resolver.query(Data.CONTENT_URI, new String[] { Data.DISPLAY_NAME, Data.DATA1 }, null, null, null);
		while (c.moveToNext())
			rows.add(c.getString(0) + "|" + c.getString(1));
		c.close();
		// Sorted, so the order the rows come back in does not matter to the comparison.
		Collections.sort(rows);
		return rows;
	}

	private void backup() {
		new VCardIO(activity).doExport(path, activity);
		// uploadFiles packs the vCard into the archive and removes it, after the md5 file is written
		waitFor(() -> new File(path + ContactRestoreActivity.getMd5FileName()).exists()
				&& !new File(path + ContactRestoreActivity.getOrigFileName()).exists());
	}

	/** as restoreContactsEx does once both files are downloaded */
	private void startRestore() throws Exception {
		AesZipFileDecrypter zip = new AesZipFileDecrypter(new File(path + ContactRestoreActivity.getEncryptedFileName()));
		zip.extractEntryWithTmpFile(zip.getEntry(ContactRestoreActivity.getOrigFileName()),
				new File(path + ContactRestoreActivity.getOrigFileName()), AesZipFileEncrypter.initialize());
		new VCardIO(activity).doImport(path, true, activity);
	}

	private void restore() throws Exception {
		startRestore();
		// The success toast is the only sign here that the import has finished.
		waitFor(() -> ShadowToast.showedToast("通讯录恢复成功"));
	}

	@Test
	public void backupAndRestoreRules() throws Exception {
		addContact("张三", "13900001111", "zhangsan@example.com");
		addContact("Tom Lee", "02588889999", "tom@example.com");
		List<String> before = rows();

		backup();
		// Deleting every raw contact drops their data rows too, as the next check shows.
		resolver.delete(RawContacts.CONTENT_URI, null, null);
		assertEquals(0, rows().size());
		restore();
		assertEquals(before, rows());

		// restoring over the same contacts replaces each contact of the same name
		backup();
		// Clears earlier toasts, so the wait needs a new success toast, not the first restore's.
		ShadowToast.reset();
		restore();
		assertEquals(before, rows());

		// a file whose MD5 does not match is not read: the restore fails, its dialog closed and
		// the fetched vCard deleted
		backup();
		resolver.delete(RawContacts.CONTENT_URI, null, null);
		// One character in place of the digest, so it does not match the archived vCard.
		Files.write(new File(path + ContactRestoreActivity.getMd5FileName()).toPath(), "0".getBytes());
		// Shown first so the wait can see the failure path close it.
		activity.progressDlg.show();
		startRestore();
		waitFor(() -> ShadowToast.showedToast("通讯录恢复失败") && !activity.progressDlg.isShowing());
		assertFalse(new File(path + ContactRestoreActivity.getOrigFileName()).exists());
		// Still empty: nothing was imported from the rejected file.
		assertEquals(0, rows().size());
	}
}
