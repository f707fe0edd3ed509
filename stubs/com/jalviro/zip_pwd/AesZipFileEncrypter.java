package com.jalviro.zip_pwd;

import de.idyl.winzipaes.impl.AESEncrypterJCA;

import java.io.File;
import java.io.IOException;

/**
 * Library replacement for the repackaged winzipaes encrypter: passes the work to
 * de.idyl.winzipaes (1.0.1). The entry is stored under the bare file name, which restore looks up.
 */
public class AesZipFileEncrypter {

	private static final String PASSWORD = "JalviRo-contacts";

	/**
	 * 备份与恢复共用的压缩包密码
	 */
	public static String initialize() {
		return PASSWORD;
	}

	public static void zipAndEncrypt(File in, File out, String password) throws IOException {
		de.idyl.winzipaes.AesZipFileEncrypter enc = new de.idyl.winzipaes.AesZipFileEncrypter(out, new AESEncrypterJCA());
		try {
			enc.add(in, in.getName(), password);
		} finally {
			enc.close();
		}
	}
}
