package com.jalviro.zip_pwd.impl;

/**
 * Library replacement for the repackaged winzipaes entry: a thin holder of
 * de.idyl.winzipaes (1.0.1)'s entry, which does the work.
 */
public class ExtZipEntry {

	public final de.idyl.winzipaes.impl.ExtZipEntry entry;

	public ExtZipEntry(de.idyl.winzipaes.impl.ExtZipEntry entry) {
		this.entry = entry;
	}
}
