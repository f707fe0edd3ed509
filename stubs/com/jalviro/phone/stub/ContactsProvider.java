/*
 * Any URI outside these nine patterns throws IllegalArgumentException. That includes the lookup,
 * filter and phone_lookup URIs that the platform's contacts provider serves.
 */
package com.jalviro.phone.stub;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.ContactsContract;

/**
 * Plain stand-in for the phone's contacts provider (ContactsContract, authority com.android.contacts),
 * for runs where no phone is there. One contact per raw contact, so a contact's _id is its raw
 * contact's _id. It keeps real rows in an in-memory SQLite database and serves only the URIs and
 * columns the app uses: contacts (and /#, /#/photo), raw_contacts (and /#), data (and /#), data/phones
 * (and /#). A contact's display_name comes from its name row: data1, else family and given name.
 */
public class ContactsProvider extends MemoryProvider {

	private static final int CONTACTS = 1;
	private static final int CONTACTS_ID = 2;
	private static final int CONTACTS_ID_PHOTO = 3;
	private static final int RAW_CONTACTS = 4;
	private static final int RAW_CONTACTS_ID = 5;
	private static final int DATA = 6;
	private static final int DATA_ID = 7;
	private static final int PHONES = 8;
	private static final int PHONES_ID = 9;

	private static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		matcher.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
		matcher.addURI(ContactsContract.AUTHORITY, "contacts/#", CONTACTS_ID);
		matcher.addURI(ContactsContract.AUTHORITY, "contacts/#/photo", CONTACTS_ID_PHOTO);
		matcher.addURI(ContactsContract.AUTHORITY, "raw_contacts", RAW_CONTACTS);
		matcher.addURI(ContactsContract.AUTHORITY, "raw_contacts/#", RAW_CONTACTS_ID);
		matcher.addURI(ContactsContract.AUTHORITY, "data", DATA);
		matcher.addURI(ContactsContract.AUTHORITY, "data/#", DATA_ID);
		matcher.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
		matcher.addURI(ContactsContract.AUTHORITY, "data/phones/#", PHONES_ID);
	}

	private static final String NAME_TYPE = ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE;
	private static final String PHONE_TYPE = ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE;
	private static final String PHOTO_TYPE = ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE;

	public ContactsProvider() {
		// These raw_contacts rows have no contact_id, deleted or version column, so naming one
		// fails with an SQL error, unlike RawContacts on a phone. The lookup column is only the
		// _id as text.
		super("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT,"
				+ " custom_ringtone TEXT, account_name TEXT, account_type TEXT)",
				"CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER,"
				+ " mimetype TEXT, is_primary INTEGER DEFAULT 0, is_super_primary INTEGER DEFAULT 0,"
				+ " data1, data2, data3, data4, data5, data6, data7, data8, data9, data10,"
				+ " data11, data12, data13, data14, data15 BLOB)",
				"CREATE VIEW view_contacts AS SELECT r._id AS _id, r.display_name AS display_name,"
				+ " r.custom_ringtone AS custom_ringtone, CAST(r._id AS TEXT) AS lookup,"
				+ " (SELECT min(_id) FROM data WHERE raw_contact_id = r._id AND mimetype = 'vnd.android.cursor.item/photo'"
				+ " AND data15 IS NOT NULL) AS photo_id,"
				+ " EXISTS (SELECT 1 FROM data WHERE raw_contact_id = r._id AND mimetype = 'vnd.android.cursor.item/phone_v2')"
				+ " AS has_phone_number FROM raw_contacts r",
				"CREATE VIEW view_data AS SELECT d.*, c._id AS contact_id, c.display_name AS display_name,"
				+ " c.photo_id AS photo_id, c.custom_ringtone AS custom_ringtone, c.lookup AS lookup"
				+ " FROM data d JOIN view_contacts c ON c._id = d.raw_contact_id");
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		String where = null;
		String[] whereArgs = null;
		switch (matcher.match(uri)) {
		case CONTACTS:
			qb.setTables("view_contacts");
			break;
		case CONTACTS_ID:
			qb.setTables("view_contacts");
			where = "_id = ?";
			whereArgs = new String[] { id(uri) };
			break;
		case CONTACTS_ID_PHOTO:
			qb.setTables("view_data");
			where = "contact_id = ? AND mimetype = ?";
			whereArgs = new String[] { String.valueOf(Long.parseLong(uri.getPathSegments().get(1))), PHOTO_TYPE };
			break;
		case RAW_CONTACTS:
			qb.setTables("raw_contacts");
			break;
		case RAW_CONTACTS_ID:
			qb.setTables("raw_contacts");
			where = "_id = ?";
			whereArgs = new String[] { id(uri) };
			break;
		case DATA:
			qb.setTables("view_data");
			break;
		case DATA_ID:
			qb.setTables("view_data");
			where = "_id = ?";
			whereArgs = new String[] { id(uri) };
			break;
		case PHONES:
			qb.setTables("view_data");
			where = "mimetype = ?";
			whereArgs = new String[] { PHONE_TYPE };
			break;
		case PHONES_ID:
			qb.setTables("view_data");
			where = "mimetype = ? AND _id = ?";
			whereArgs = new String[] { PHONE_TYPE, id(uri) };
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		Cursor cursor = qb.query(helper.getReadableDatabase(), projection, DatabaseUtils.concatenateWhere(selection, where),
				where == null ? selectionArgs : DatabaseUtils.appendSelectionArgs(selectionArgs, whereArgs), null, null, sortOrder);
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = helper.getWritableDatabase();
		long id;
		switch (matcher.match(uri)) {
		case RAW_CONTACTS:
			id = db.insertOrThrow("raw_contacts", "display_name", values == null ? new ContentValues() : values);
			break;
		case DATA:
			id = db.insertOrThrow("data", null, values);
			updateDisplayName(db, values.getAsLong(ContactsContract.Data.RAW_CONTACT_ID));
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		notifyContacts();
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		SQLiteDatabase db = helper.getWritableDatabase();
		int count;
		// Only raw_contacts and data take updates. An update through contacts or contacts/#, which
		// the platform accepts for columns such as custom_ringtone, throws
		// IllegalArgumentException here, so the ringtone has to be set on the raw contact.
		switch (matcher.match(uri)) {
		case RAW_CONTACTS:
			count = db.update("raw_contacts", values, selection, selectionArgs);
			break;
		case RAW_CONTACTS_ID:
			count = db.update("raw_contacts", values, whereId(selection), whereIdArgs(uri, selectionArgs));
			break;
		case DATA:
			count = db.update("data", values, selection, selectionArgs);
			updateDisplayNames(db);
			break;
		case DATA_ID:
			count = db.update("data", values, whereId(selection), whereIdArgs(uri, selectionArgs));
			updateDisplayNames(db);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		if (count > 0)
			notifyContacts();
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = helper.getWritableDatabase();
		int count;
		switch (matcher.match(uri)) {
		case RAW_CONTACTS:
			count = db.delete("raw_contacts", selection, selectionArgs);
			break;
		case RAW_CONTACTS_ID:
		case CONTACTS_ID:
			count = db.delete("raw_contacts", whereId(selection), whereIdArgs(uri, selectionArgs));
			break;
		case DATA:
			count = db.delete("data", selection, selectionArgs);
			updateDisplayNames(db);
			break;
		case DATA_ID:
			count = db.delete("data", whereId(selection), whereIdArgs(uri, selectionArgs));
			updateDisplayNames(db);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// rows of raw contacts that are gone go with them
		db.execSQL("DELETE FROM data WHERE raw_contact_id NOT IN (SELECT _id FROM raw_contacts)");
		if (count > 0)
			notifyContacts();
		return count;
	}

	private void updateDisplayNames(SQLiteDatabase db) {
		Cursor cursor = db.rawQuery("SELECT _id FROM raw_contacts", null);
		while (cursor.moveToNext())
			updateDisplayName(db, cursor.getLong(0));
		cursor.close();
	}

	/**
	 * As the phone does: the name row's display name, else family and given name (no space between
	 * Chinese names, given name first otherwise).
	 */
	private void updateDisplayName(SQLiteDatabase db, Long rawContactId) {
		if (rawContactId == null)
			return;
		// Only the first name row counts. A contact with no name row ends with a null
		// display_name, where the platform would fall back to a nickname, organization, phone or
		// email row.
		String name = null;
		Cursor cursor = db.rawQuery("SELECT data1, data2, data3 FROM data WHERE raw_contact_id = ? AND mimetype = ? ORDER BY _id LIMIT 1",
				new String[] { String.valueOf(rawContactId), NAME_TYPE });
		if (cursor.moveToFirst()) {
			name = cursor.getString(0);
			if (name == null) {
				String given = cursor.isNull(1) ? "" : cursor.getString(1);
				String family = cursor.isNull(2) ? "" : cursor.getString(2);
				if ((given + family).matches(".*[\\u4e00-\\u9fa5].*"))
					name = family + given;
				else
					name = (given + " " + family).trim();
			}
		}
		cursor.close();
		ContentValues values = new ContentValues();
		values.put("display_name", name);
		db.update("raw_contacts", values, "_id = ?", new String[] { String.valueOf(rawContactId) });
	}

	private void notifyContacts() {
		getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
		getContext().getContentResolver().notifyChange(ContactsContract.RawContacts.CONTENT_URI, null);
		getContext().getContentResolver().notifyChange(ContactsContract.Data.CONTENT_URI, null);
		getContext().getContentResolver().notifyChange(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null);
	}
}
