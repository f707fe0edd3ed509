package com.jalviro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.jalviro.data.MyInfoManager;
import com.jalviro.ui.ContactRestoreActivity;
import com.jalviro.zip_pwd.AesZipFileDecrypter;
import com.jalviro.zip_pwd.AesZipFileEncrypter;
import com.jalviro.zip_pwd.impl.ExtZipEntry;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The archive part of contact backup and restore: the file uploadFiles packs is found and opened by
 * restoreContactsEx (same names, same calls as ContactRestoreActivity).
 */
@RunWith(RobolectricTestRunner.class)
public class ContactArchiveTest {

	@Test
	public void backupArchiveOpensOnRestore() throws Exception {
		MyInfoManager.sharedManager().phone = "13812345678";
		File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "vcard");
		dir.mkdirs();
		String path = dir.getPath() + "/";
		String vcard = "BEGIN:VCARD\r\nVERSION:2.1\r\nN:;张三;;;\r\nTEL;CELL:13900001111\r\nEND:VCARD\r\n";
		File plain = new File(path + ContactRestoreActivity.getOrigFileName());
		Files.write(plain.toPath(), vcard.getBytes(StandardCharsets.UTF_8));

		// backup (uploadFiles)
		AesZipFileEncrypter.zipAndEncrypt(new File(path + ContactRestoreActivity.getOrigFileName()),
				new File(path + ContactRestoreActivity.getEncryptedFileName()), AesZipFileEncrypter.initialize());
		plain.delete();

		// restore (restoreContactsEx)
		AesZipFileDecrypter zipFile = new AesZipFileDecrypter(new File(path + ContactRestoreActivity.getEncryptedFileName()));
		ExtZipEntry entry = zipFile.getEntry(ContactRestoreActivity.getOrigFileName());
		assertNotNull(entry);
		zipFile.extractEntryWithTmpFile(entry, new File(path + ContactRestoreActivity.getOrigFileName()), AesZipFileEncrypter.initialize());

		assertEquals(vcard, new String(Files.readAllBytes(plain.toPath()), StandardCharsets.UTF_8));
	}
}
