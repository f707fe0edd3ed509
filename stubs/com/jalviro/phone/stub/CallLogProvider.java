/*
 * Columns beyond number, date, duration, type and name, such as new or cached_name, are not in the
 * table. Naming them in a projection or selection fails with an SQL error here, where a phone's
 * call log answers.
 */
package com.jalviro.phone.stub;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.CallLog;

/**
 * Plain stand-in for the phone's call log (CallLog.Calls, authority call_log), for runs where no
 * phone is there. Real rows in an in-memory SQLite database: calls and calls/# with the columns the
 * app reads (number, date, duration, type, name); a delete with no selection clears the log.
 */
public class CallLogProvider extends MemoryProvider {

	private static final int CALLS = 1;
	private static final int CALLS_ID = 2;

	private static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		matcher.addURI(CallLog.AUTHORITY, "calls", CALLS);
		matcher.addURI(CallLog.AUTHORITY, "calls/#", CALLS_ID);
	}

	public CallLogProvider() {
		super("CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT,"
				+ " date INTEGER, duration INTEGER DEFAULT 0, type INTEGER, name TEXT)");
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables("calls");
		Cursor cursor = qb.query(helper.getReadableDatabase(), projection, where(uri, selection), whereArgs(uri, selectionArgs), null, null,
				sortOrder == null ? CallLog.Calls.DEFAULT_SORT_ORDER : sortOrder);
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (match(uri) != CALLS)
			throw new IllegalArgumentException("Unknown URI " + uri);
		long id = helper.getWritableDatabase().insertOrThrow("calls", null, values);
		getContext().getContentResolver().notifyChange(CallLog.Calls.CONTENT_URI, null);
		return ContentUris.withAppendedId(CallLog.Calls.CONTENT_URI, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Every update throws UnsupportedOperationException, unlike the platform's call log, which
		// applies updates.
		throw new UnsupportedOperationException("call log update");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = helper.getWritableDatabase().delete("calls", where(uri, selection), whereArgs(uri, selectionArgs));
		if (count > 0)
			getContext().getContentResolver().notifyChange(CallLog.Calls.CONTENT_URI, null);
		return count;
	}

	/** The caller's selection, for calls/# joined with the call's _id = ?. */
	private static String where(Uri uri, String selection) {
		return match(uri) == CALLS_ID ? whereId(selection) : selection;
	}

	/** The caller's selection args, for calls/# followed by the call's _id. */
	private static String[] whereArgs(Uri uri, String[] selectionArgs) {
		return match(uri) == CALLS_ID ? whereIdArgs(uri, selectionArgs) : selectionArgs;
	}

	private static int match(Uri uri) {
		int code = matcher.match(uri);
		if (code == UriMatcher.NO_MATCH)
			throw new IllegalArgumentException("Unknown URI " + uri);
		return code;
	}
}
