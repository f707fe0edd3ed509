/*
 * Holds one contact as a name plus parallel lists of phones and e-mails with their Android type
 * codes. parseVCard fills it from a backup and getContactInfoFromPhone fills it from the contacts
 * provider. addContact and writeVCard write it out. Both fill methods call reset first, so one
 * object can be reused card after card. Values are escaped on write and unescaped on parse, and
 * type parameters map to and from the Phone and Email type constants.
 */
package com.jalviro.vcard;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.jalviro.data.LogManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * One contact of a vCard 3.0 backup: its name, phones and e-mails. VCardIO reuses one instance,
 * so each parse or read from the phone starts from an empty contact.
 */
public class Contact {
	private static final String LOG_TAG = "VCARD";

	private String name;
	/**
	 * phones and phoneTypes are parallel: index i of one belongs to index i of the other, and
	 * every add goes to both.
	 */
	private List<String> phones = new ArrayList<String>();
	private List<Integer> phoneTypes = new ArrayList<Integer>();
	/**
	 * emails and emailTypes are parallel in the same way.
	 */
	private List<String> emails = new ArrayList<String>();
	private List<Integer> emailTypes = new ArrayList<Integer>();
	private long parseLen;

	public Contact() {
	}

	private void reset() {
		name = null;
		phones.clear();
		phoneTypes.clear();
		emails.clear();
		emailTypes.clear();
		parseLen = 0;
	}

	/**
	 * Characters read by the last parseVCard.
	 */
	public long getParseLen() {
		return parseLen;
	}

	/**
	 * Reads the next card. Returns the number of characters read, or -1 when the input ends
	 * before another card begins. Throws IOException when the input is not a vCard or a card has
	 * no end.
	 */
	public long parseVCard(BufferedReader reader) throws IOException {
		reset();
		String line;
		while ((line = reader.readLine()) != null) {
			// readLine drops the line ending, so one is added per line: "FN:Ann" counts 7. Blank
			// lines before BEGIN are counted too.
			parseLen += line.length() + 1;
			if (line.trim().length() == 0) {
				continue;
			}
			// The first non-blank line must be BEGIN:VCARD, ignoring case, or the input is
			// rejected.
			if (!line.trim().equalsIgnoreCase("BEGIN:VCARD")) {
				throw new IOException("Not a vCard line:" + line);
			}
			break;
		}
		// The input held only blank lines, or nothing at all.
		if (line == null) {
			return -1;
		}
		while ((line = reader.readLine()) != null) {
			parseLen += line.length() + 1;
			if (line.trim().equalsIgnoreCase("END:VCARD")) {
				return parseLen;
			}
			// VERSION, N and unknown properties pass through parseLine and are ignored.
			parseLine(line);
		}
		// The input ended inside a card.
		throw new IOException("vCard has no END");
	}

	private void parseLine(String line) {
		int colon = line.indexOf(':');
		// A line without a colon is skipped.
		if (colon < 0) {
			return;
		}
		// Upper-casing the name and its parameters makes matching case-insensitive; the value
		// keeps its case.
		String[] params = line.substring(0, colon).toUpperCase().split(";");
		String property = params[0];
		// A group prefix such as "item1.TEL" is dropped.
		property = property.substring(property.indexOf('.') + 1);
		String types = "";
		for (int i = 1; i < params.length; i++) {
			// "TEL;TYPE=CELL;TYPE=VOICE" gives ",CELL,VOICE,", and so does "TEL;TYPE=CELL,VOICE".
			// The surrounding commas make contains match whole words only.
			types += "," + params[i].replace("TYPE=", "");
		}
		types += ",";
		String value = line.substring(colon + 1);
		if (property.equals("FN")) {
			name = unescape(value);
		} else if (property.equals("TEL")) {
			phones.add(unescape(value));
			// Types are checked in order, so ",HOME,CELL," maps to mobile.
			phoneTypes.add(types.contains(",CELL,") ? Phone.TYPE_MOBILE
					: types.contains(",HOME,") ? Phone.TYPE_HOME
					: types.contains(",WORK,") ? Phone.TYPE_WORK
					: Phone.TYPE_OTHER);
		} else if (property.equals("EMAIL")) {
			emails.add(unescape(value));
			emailTypes.add(types.contains(",HOME,") ? Email.TYPE_HOME
					: types.contains(",WORK,") ? Email.TYPE_WORK
					: Email.TYPE_OTHER);
		}
	}

	private static String escape(String text) {
		// The backslash is escaped first; otherwise the backslashes added for the other characters
		// would be doubled. "a,b" becomes "a\,b".
		return text.replace("\\", "\\\\").replace("\n", "\\n")
				.replace(",", "\\,").replace(";", "\\;");
	}

	private static String unescape(String text) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < text.length(); i++) {
			char ch = text.charAt(i);
			// "\n" or "\N" becomes a newline, and any other escaped character stands for itself,
			// so "\," gives ",". A lone trailing backslash is kept.
			if (ch == '\\' && i + 1 < text.length()) {
				ch = text.charAt(++i);
				sb.append((ch == 'n' || ch == 'N') ? '\n' : ch);
			} else {
				sb.append(ch);
			}
		}
		return sb.toString();
	}

	/**
	 * Writes the parsed contact into the contacts provider as a new raw contact. With replace,
	 * contacts of the same name are deleted first. groupId is not used: the restore passes 0.
	 */
	public void addContact(Context context, long groupId, boolean replace) {
		ContentResolver resolver = context.getContentResolver();
		// Every raw contact whose display name matches exactly is deleted, not just one.
		if (replace && name != null) {
			Cursor cursor = resolver.query(Data.CONTENT_URI,
					new String[] { Data.RAW_CONTACT_ID }, Data.MIMETYPE + " = ? AND "
							+ StructuredName.DISPLAY_NAME + " = ?", new String[] {
							StructuredName.CONTENT_ITEM_TYPE, name }, null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					resolver.delete(ContentUris.withAppendedId(
							RawContacts.CONTENT_URI, cursor.getLong(0)), null, null);
				}
				cursor.close();
			}
		}

		ContentValues values = new ContentValues();
		// The empty insert creates the raw contact that the data rows below attach to by its id.
		Uri rawContactUri = resolver.insert(RawContacts.CONTENT_URI, values);
		long rawContactId = ContentUris.parseId(rawContactUri);

		if (name != null) {
			// values is reused, so it is cleared before each row to keep columns from the previous
			// row out.
			values.clear();
			values.put(Data.RAW_CONTACT_ID, rawContactId);
			values.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
			values.put(StructuredName.DISPLAY_NAME, name);
			resolver.insert(Data.CONTENT_URI, values);
		}
		for (int i = 0; i < phones.size(); i++) {
			values.clear();
			values.put(Data.RAW_CONTACT_ID, rawContactId);
			values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
			values.put(Phone.NUMBER, phones.get(i));
			values.put(Phone.TYPE, phoneTypes.get(i));
			resolver.insert(Data.CONTENT_URI, values);
		}
		for (int i = 0; i < emails.size(); i++) {
			values.clear();
			values.put(Data.RAW_CONTACT_ID, rawContactId);
			values.put(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);
			values.put(Email.ADDRESS, emails.get(i));
			values.put(Email.TYPE, emailTypes.get(i));
			resolver.insert(Data.CONTENT_URI, values);
		}
		LogManager.i(LOG_TAG, "Contact %s added, phones:%d, emails:%d", name,
				phones.size(), emails.size());
	}

	/**
	 * Reads the name, phones and e-mails of one contact from the contacts provider.
	 */
	public void getContactInfoFromPhone(String contactId, ContentResolver resolver) {
		reset();
		// Name, number and address are all data1; the phone and e-mail types are both data2.
		Cursor cursor = resolver.query(Data.CONTENT_URI, new String[] {
				Data.MIMETYPE, Data.DATA1, Data.DATA2 }, Data.CONTACT_ID + " = ?",
				new String[] { contactId }, null);
		// A null cursor leaves the contact empty after reset.
		if (cursor == null) {
			return;
		}
		while (cursor.moveToNext()) {
			String mimeType = cursor.getString(0);
			String data = cursor.getString(1);
			// When there are several name rows, the last one read wins.
			if (StructuredName.CONTENT_ITEM_TYPE.equals(mimeType)) {
				name = data;
			} else if (Phone.CONTENT_ITEM_TYPE.equals(mimeType)) {
				phones.add(data);
				phoneTypes.add(cursor.getInt(2));
			} else if (Email.CONTENT_ITEM_TYPE.equals(mimeType)) {
				emails.add(data);
				emailTypes.add(cursor.getInt(2));
			}
		}
		cursor.close();
	}

	public void writeVCard(BufferedWriter writer) throws IOException {
		writer.write("BEGIN:VCARD\r\n");
		writer.write("VERSION:3.0\r\n");
		// A missing name writes empty FN and N, which parseVCard reads back as an empty name
		// rather than null.
		String fn = name == null ? "" : escape(name);
		writer.write("FN:" + fn + "\r\n");
		// The full name goes in the first N field, with the other four left empty.
		writer.write("N:" + fn + ";;;;\r\n");
		for (int i = 0; i < phones.size(); i++) {
			int type = phoneTypes.get(i);
			// Types other than mobile, home and work are written as VOICE, which parseLine reads
			// back as Phone.TYPE_OTHER.
			writer.write("TEL;TYPE=" + (type == Phone.TYPE_MOBILE ? "CELL"
					: type == Phone.TYPE_HOME ? "HOME"
					: type == Phone.TYPE_WORK ? "WORK" : "VOICE")
					+ ":" + escape(phones.get(i)) + "\r\n");
		}
		for (int i = 0; i < emails.size(); i++) {
			int type = emailTypes.get(i);
			// INTERNET is always written. parseLine ignores it and keeps only HOME or WORK,
			// otherwise the other type.
			writer.write("EMAIL;TYPE=INTERNET" + (type == Email.TYPE_HOME ? ",HOME"
					: type == Email.TYPE_WORK ? ",WORK" : "")
					+ ":" + escape(emails.get(i)) + "\r\n");
		}
		writer.write("END:VCARD\r\n");
	}
}
