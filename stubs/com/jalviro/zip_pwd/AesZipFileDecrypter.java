package com.jalviro.zip_pwd;

import com.jalviro.zip_pwd.impl.ExtZipEntry;

import de.idyl.winzipaes.impl.AESDecrypterJCA;

import java.io.File;
import java.io.IOException;
import java.util.zip.DataFormatException;

/**
 * Library replacement for the repackaged winzipaes decrypter: passes the work to
 * de.idyl.winzipaes (1.0.1).
 */
public class AesZipFileDecrypter {

	private de.idyl.winzipaes.AesZipFileDecrypter decrypter;

	public AesZipFileDecrypter(File file) throws IOException {
		decrypter = new de.idyl.winzipaes.AesZipFileDecrypter(file, new AESDecrypterJCA());
	}

	public ExtZipEntry getEntry(String name) throws IOException, DataFormatException {
		de.idyl.winzipaes.impl.ExtZipEntry entry = decrypter.getEntry(name);
		return entry == null ? null : new ExtZipEntry(entry);
	}

	public void extractEntryWithTmpFile(ExtZipEntry entry, File out, String password) throws IOException, DataFormatException {
		try {
			decrypter.extractEntryWithTmpFile(entry.entry, out, password);
		} finally {
			// Unlike winzipaes, whose extraction leaves the archive open until close, this closes
			// it after one extraction.
			decrypter.close();
		}
	}
}
