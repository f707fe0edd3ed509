package com.jalviro.phone.stub;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.Telephony;

import java.util.Date;

/**
 * Plain stand-in for the phone's SMS store (content://sms), for runs where no phone is there. Real
 * rows in an in-memory SQLite table named sms, as on the phone: _id, address, body, date, read,
 * type. content://sms and content://sms/# are read, updated and deleted; texts are written to
 * content://sms/inbox (type 1, unread) or content://sms/sent (type 2, read). The selection is put in
 * brackets in the WHERE clause as the phone's provider does. Dates are wall-clock time, as
 * the app's new Date() is.
 */
public class SmsProvider extends MemoryProvider {

	private static final String AUTHORITY = "sms";
	private static final int SMS = 1;
	private static final int SMS_ID = 2;
	private static final int INBOX = 3;
	private static final int SENT = 4;

	private static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		matcher.addURI(AUTHORITY, null, SMS);
		matcher.addURI(AUTHORITY, "#", SMS_ID);
		matcher.addURI(AUTHORITY, "inbox", INBOX);
		matcher.addURI(AUTHORITY, "sent", SENT);
	}

	public SmsProvider() {
		// Unlike the phone's table, there is no thread_id column or any other extra field, so a
		// projection that names one fails here.
		super("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT, body TEXT,"
				+ " date INTEGER, read INTEGER DEFAULT 0, type INTEGER)");
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables("sms");
		String where = null;
		String value = null;
		// Only these four URI forms match; the phone's provider also serves others such as outbox,
		// draft and conversations, which throw IllegalArgumentException here.
		switch (matcher.match(uri)) {
		case SMS:
			break;
		case SMS_ID:
			where = "_id = ?";
			value = id(uri);
			break;
		case INBOX:
			where = "type = ?";
			value = String.valueOf(Telephony.Sms.MESSAGE_TYPE_INBOX);
			break;
		case SENT:
			where = "type = ?";
			value = String.valueOf(Telephony.Sms.MESSAGE_TYPE_SENT);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		Cursor cursor = qb.query(helper.getReadableDatabase(), projection, DatabaseUtils.concatenateWhere(selection, where),
				where == null ? selectionArgs : DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] { value }), null, null,
				sortOrder == null ? Telephony.Sms.DEFAULT_SORT_ORDER : sortOrder);
		cursor.setNotificationUri(getContext().getContentResolver(), Telephony.Sms.CONTENT_URI);
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		ContentValues row = new ContentValues(values);
		switch (matcher.match(uri)) {
		case SMS:
			break;
		case INBOX:
			row.put(Telephony.Sms.TYPE, Telephony.Sms.MESSAGE_TYPE_INBOX);
			break;
		case SENT:
			row.put(Telephony.Sms.TYPE, Telephony.Sms.MESSAGE_TYPE_SENT);
			if (!row.containsKey(Telephony.Sms.READ))
				row.put(Telephony.Sms.READ, 1);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		if (!row.containsKey(Telephony.Sms.DATE))
			row.put(Telephony.Sms.DATE, new Date().getTime());
		long id = helper.getWritableDatabase().insertOrThrow("sms", null, row);
		notifyChange(uri);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = helper.getWritableDatabase().update("sms", values, where(uri, selection), whereArgs(uri, selectionArgs));
		if (count > 0)
			notifyChange(uri);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = helper.getWritableDatabase().delete("sms", where(uri, selection), whereArgs(uri, selectionArgs));
		if (count > 0)
			notifyChange(uri);
		return count;
	}

	private static String where(Uri uri, String selection) {
		switch (matcher.match(uri)) {
		case SMS:
			return selection;
		case SMS_ID:
			return whereId(selection);
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	/** After where(uri, selection), which has turned away other URIs. */
	private static String[] whereArgs(Uri uri, String[] selectionArgs) {
		return matcher.match(uri) == SMS_ID ? whereIdArgs(uri, selectionArgs) : selectionArgs;
	}

	private void notifyChange(Uri uri) {
		getContext().getContentResolver().notifyChange(Telephony.Sms.CONTENT_URI, null);
		if (!uri.equals(Telephony.Sms.CONTENT_URI))
			getContext().getContentResolver().notifyChange(uri, null);
	}
}
