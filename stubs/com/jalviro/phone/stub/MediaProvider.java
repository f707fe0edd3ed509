/*
 * Queries serve only a single image by _id. The whole-collection URI and every insert, update or
 * delete throw, though the platform's media store accepts them.
 */
package com.jalviro.phone.stub;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

/**
 * Plain stand-in for the phone's media store (authority media), for runs where no phone is there,
 * with only what a conversation's camera and gallery buttons need. Real rows in an in-memory SQLite
 * table named files: _id, _data (the file's path). The call scan_file (MediaStore.scanFile, which the
 * platform makes for a camera intent's file:// output) adds the file once per path and answers its
 * content://media/external/images/media/# URI in EXTRA_STREAM; every file scanned is kept as an image.
 * That URI is queried for a picked image's _data.
 */
public class MediaProvider extends MemoryProvider {

	private static final int IMAGE_ID = 1;

	private static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		matcher.addURI(MediaStore.AUTHORITY, "external/images/media/#", IMAGE_ID);
	}

	public MediaProvider() {
		super("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE)");
	}

	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		if (!"scan_file".equals(method))
			return super.call(method, arg, extras);
		SQLiteDatabase db = helper.getWritableDatabase();
		ContentValues row = new ContentValues();
		row.put(MediaStore.MediaColumns.DATA, arg);
		db.insertWithOnConflict("files", null, row, SQLiteDatabase.CONFLICT_IGNORE);
		long id = DatabaseUtils.longForQuery(db, "SELECT _id FROM files WHERE _data = ?", new String[] { arg });
		Bundle out = new Bundle();
		out.putParcelable(Intent.EXTRA_STREAM, ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id));
		return out;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		image(uri);
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables("files");
		// Unlike the platform's media store, this cursor gets no notification URI, so observers of
		// it hear no change.
		return qb.query(helper.getReadableDatabase(), projection, whereId(selection), whereIdArgs(uri, selectionArgs), null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("media insert");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("media update");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("media delete");
	}

	private static void image(Uri uri) {
		if (matcher.match(uri) != IMAGE_ID)
			throw new IllegalArgumentException("Unknown URI " + uri);
	}
}
