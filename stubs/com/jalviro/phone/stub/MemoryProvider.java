/*
 * The databases have no file, so each provider starts empty in every process. getType answers
 * null, where the platform's providers give MIME types.
 */
package com.jalviro.phone.stub;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Part of the phone stand-ins: what the contacts, call log, SMS and media providers share. Their
 * rows are kept in an in-memory SQLite database made by the statements each gives, and a URI ending
 * in an _id selects that row.
 */
abstract class MemoryProvider extends ContentProvider {

	private final String[] tables;
	SQLiteOpenHelper helper;

	MemoryProvider(String... tables) {
		this.tables = tables;
	}

	@Override
	public boolean onCreate() {
		helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				for (String sql : tables)
					db.execSQL(sql);
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	static String id(Uri uri) {
		return String.valueOf(ContentUris.parseId(uri));
	}

	/** The caller's selection joined with the URI's _id = ?. */
	static String whereId(String selection) {
		return DatabaseUtils.concatenateWhere(selection, "_id = ?");
	}

	/** The caller's selection args followed by the URI's _id. */
	static String[] whereIdArgs(Uri uri, String[] selectionArgs) {
		return DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] { id(uri) });
	}
}
