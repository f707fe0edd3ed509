/*
 * PhoneContact holds one address-book contact: its id, name, pinyin, photo id, ring value and a
 * list of phone numbers, each with a type, primary flag and optional SIP number. Numbers enter
 * through addContactPhone, which keeps each number unique and looks up its SIP number in
 * DBSipNumber; addSipNumber updates one entry and saves it there. Most queries scan the list in
 * insertion order and return the first match. compareTo needs createPy to have filled totalpy
 * first, and photos are read from the contacts provider through the PhoneService application
 * context.
 */
package com.jalviro.data;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import com.jalviro.phone.PhoneService;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PhoneContact implements Comparable<PhoneContact> {

	/**
	 * isJalviRoServiceContact compares the id against this value; id is unboxed for that
	 * comparison, so it must be non-null.
	 */
	public static final long JALVIRO_SERVICE_CONTACT_ID = -987654321L;
	public static class PhoneNumberAndType {
		public String phoneNumber;
		public long type;
		public String sipNumber;
		public boolean isPrimary;

		public static boolean isMobilePhone(String phoneNumber) {
			// Strips one country prefix, then applies the length and prefix test, e.g.
			// "+8613812345678" becomes "13812345678" and passes; the number must be non-null
			// because isMobilePhoneP reads its length.
			return isMobilePhoneP(remove86(phoneNumber));
		}

		/**
		 * At most one prefix is removed, tried in this order; a bare "86" is stripped only when
		 * the whole string is 13 characters, so "8613812345678" loses it but "8612345" is returned
		 * unchanged.
		 */
		public static String remove86(String number) {
			if (number == null)
				return null;
			else if (number.startsWith("+86"))
				number = number.substring(3);
			else if (number.startsWith("86") && number.length() == 13)
				number = number.substring(2);
			else if (number.startsWith("0086"))
				number = number.substring(4);
			return number;
		}

		public static boolean isMobilePhoneP(String number) {
			// Needs exactly 11 characters starting with 13, 14, 15 or 18, so a number starting
			// with 17 is rejected.
			return number.length() == 11 &&
					(number.startsWith("13") || number.startsWith("14")
							|| number.startsWith("15") || number.startsWith("18"));
		}

		public boolean isMobilePhone() {
			return isMobilePhone(phoneNumber);
		}

		public boolean equalsWith(PhoneNumberAndType nat) {
			// Two entries without SIP numbers never count as equal, even when their phone numbers
			// match.
			if (nat.sipNumber != null && sipNumber != null)
				return nat.sipNumber.equals(sipNumber);
			else
				return false;
		}
	}

	public List<PhoneNumberAndType> phoneNumbers = new ArrayList<PhoneNumberAndType>();
	public Long id;
	public String name = null;
	public long photoId;

	// 铃声
	public String ring;
	public String totalpy;
	public String lookup;

	public boolean isJalviRoServiceContact() {
		return id == JALVIRO_SERVICE_CONTACT_ID;
	}

	public PhoneContact(long id) {
		this.id = id;
		this.photoId = 0;
	}

	public PhoneNumberAndType findPhoneNumberAndType(String phone) {

		for (int i = 0; i < phoneNumbers.size(); i++) {

			PhoneNumberAndType nat = phoneNumbers.get(i);

			if (nat.phoneNumber.equals(phone))
				return nat;
		}

		return null;
	}

	/**
	 * Numbers are matched by text, so their order does not matter; because entry equality needs
	 * matching SIP numbers, a contact with any number lacking one never equals another contact.
	 */
	public boolean equalsWith(PhoneContact contact) {

		if (contact == null || contact.name == null || this.name == null
				|| !contact.name.equals(name))
			return false;

		// name is same.

		if (contact.phoneNumbers.size() != phoneNumbers.size())
			return false;

		for (int i = 0; i < phoneCount(); i++) {

			PhoneNumberAndType thisNumber = phoneNumbers.get(i);

			PhoneNumberAndType otherNumber = contact
					.findPhoneNumberAndType(thisNumber.phoneNumber);

			if (otherNumber == null || !thisNumber.equalsWith(otherNumber))
				return false;
		}

		return true;
	}

	public void setPhotoId(long photoId) {
		if (this.photoId != photoId)
			this.photoId = photoId;
	}

	/**
	 * Reads the photo only when photoId is positive, but the provider URI is built from the
	 * contact id; returns null when the provider has no photo or decoding fails.
	 */
	public Bitmap loadBitmap() {
		Bitmap bitmap = null;

		Log.i("Photo", "Load bitmap:" + photoId);

		if (photoId > 0L) {
			Uri uri = ContentUris.withAppendedId(
					ContactsContract.Contacts.CONTENT_URI, id);

			ContentResolver resolver = PhoneService.getPhoneService().
					getApplicationContext().getContentResolver();

			InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(
					resolver, uri);

			if (input == null) {
				Log.i("Photo", "Load photo,stream is null");
			} else {
				try {
					// loadBitmap(InputStream) catches its own exceptions, so close runs after any
					// decode attempt.
					bitmap = loadBitmap(input);
					input.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		return bitmap;
	}
	
	private Bitmap loadBitmap(InputStream stream) {
		Bitmap bm = null;

		try {
			// decodeStream returns null rather than throwing when the data is not an image, so bm
			// can be null without the catch running.
			bm = BitmapFactory.decodeStream(stream);

			Log.i("Photo", "Decode bitmap:" + bm);
		} catch (Exception e) {
			Log.i("Photo", "Decode bitmap failed:" + e.getMessage());

			e.printStackTrace();
		}

		return bm;
	}

	public String getRingMusic() {
		return ring;
	}

	public static String replaceBlank(String str) {
		String dest = "";
		if (str != null) {
			// Removes all whitespace, e.g. "Li  Ming" becomes "LiMing"; a null input yields an
			// empty string.
			Pattern p = Pattern.compile("\\s*|\t|\r|\n");
			Matcher m = p.matcher(str);
			dest = m.replaceAll("");
		}
		return dest;
	}

	public void createPy() {
		if (name != null) {

			// Whitespace is removed before conversion so totalpy can be compared directly with
			// replaceBlank(name) in compareTo.
			totalpy = HanzToPinYin.getFullSpell(replaceBlank(name));

		}
	}

	public String topPhone() {
		return phoneNumbers.isEmpty() ? null : phoneNumbers.get(0).phoneNumber;
	}

	public String mobilePhone() {
		for (PhoneNumberAndType pat : phoneNumbers) {
			if (pat.isMobilePhone())
				return pat.phoneNumber;
		}

		return null;
	}

	public boolean hasPhone(String phone) {
		if (phoneNumbers != null)
			for (PhoneNumberAndType pat : phoneNumbers) {
				if (pat.phoneNumber != null && pat.phoneNumber.equals(phone))
					return true;
			}
		return false;
	}

	public int phoneCount() {
		return phoneNumbers.size();
	}

	public String getPhone(int index) {
		return phoneNumbers.get(index).phoneNumber;
	}

	public PhoneNumberAndType getPhoneAndType(int index) {
		return phoneNumbers.get(index);
	}

	/**
	 * Removing and re-adding moves an existing number to the end with its new type and flag; the
	 * break right after remove keeps the for-each loop from iterating a modified list.
	 */
	public void addContactPhone(String phoneNumber, long type, boolean primary) {

		for (PhoneNumberAndType phoneNumberAndType : phoneNumbers) {
			if (phoneNumberAndType.phoneNumber.equals(phoneNumber)) {
				phoneNumbers.remove(phoneNumberAndType);
				break;
			}
		}

		PhoneNumberAndType phoneNumberAndTypeEx = new PhoneNumberAndType();

		phoneNumberAndTypeEx.phoneNumber = phoneNumber;
		phoneNumberAndTypeEx.type = type;
		try {
			phoneNumberAndTypeEx.sipNumber = DBSipNumber.sharedSipNumber()
					.getSipNumber(phoneNumber);
		} catch (Exception e) {
			// A failed lookup leaves the number without a SIP number, so isJalviRoUser ignores it.
			phoneNumberAndTypeEx.sipNumber = null;
			e.printStackTrace();
		}

		phoneNumberAndTypeEx.isPrimary = primary;

		phoneNumbers.add(phoneNumberAndTypeEx);
	}

	public boolean isJalviRoUser() {
		for (PhoneNumberAndType phoneNumberAndType : phoneNumbers) {
			if (!TextUtils.isEmpty(phoneNumberAndType.sipNumber))
				return true;
		}
		return false;
	}

	public String getJalviroPhone() {
		// The service contact answers with its first number whether or not it has a SIP number.
		if (isJalviRoServiceContact()) {
			return topPhone();
		}

		for (PhoneNumberAndType phoneNumberAndType : phoneNumbers) {
			if (!TextUtils.isEmpty(phoneNumberAndType.sipNumber))
				return phoneNumberAndType.phoneNumber;
		}

		return null;
	}

	public boolean isJalviRoUser(String phone) {
		for (PhoneNumberAndType phoneNumberAndType : phoneNumbers) {
			if (phoneNumberAndType.phoneNumber.equals(phone)
					&& !TextUtils.isEmpty(phoneNumberAndType.sipNumber))
				return true;
		}
		return false;
	}

	public String getSipNumber() {
		for (PhoneNumberAndType phoneNumberAndType : phoneNumbers) {
			if (!TextUtils.isEmpty(phoneNumberAndType.sipNumber))
				return phoneNumberAndType.sipNumber;
		}
		return null;
	}

	public String getSipNumber(String phone) {
		for (PhoneNumberAndType phoneNumberAndType : phoneNumbers) {
			// addContactPhone keeps numbers unique, so the first text match is the only one; a
			// match without a SIP number ends the search with null.
			if (phoneNumberAndType.phoneNumber.equals(phone)) {
				if (!TextUtils.isEmpty(phoneNumberAndType.sipNumber))
					return phoneNumberAndType.sipNumber;
				break;
			}
		}
		return null;
	}

	/**
	 * Takes the first character and each character after a space, e.g. "Zhang San" gives "zs";
	 * trimming first guarantees a character follows every space, and pinYin must be non-null.
	 */
	public static String getFirstAlpha(String pinYin) {

		String allPinYin = pinYin.trim();

		if (!TextUtils.isEmpty(allPinYin)) {
			StringBuilder firstAlpha = new StringBuilder();
			firstAlpha.append(allPinYin.charAt(0));

			int pos = 0;

			while ((pos = allPinYin.indexOf(' ', pos)) != -1) {
				pos++;
				firstAlpha.append(allPinYin.charAt(pos));
			}

			return firstAlpha.toString().toLowerCase();
		}

		return "";
	}

	/**
	 * Only an existing number is updated and saved; a number not in the list is ignored and
	 * nothing is stored.
	 */
	public void addSipNumber(String phoneNumber, String sipNumber) {

		for (PhoneNumberAndType phoneNumberAndType : phoneNumbers) {
			if (phoneNumberAndType.phoneNumber.equals(phoneNumber)) {
				phoneNumberAndType.sipNumber = sipNumber;

				DBSipNumber.sharedSipNumber()
						.saveSipNumber(phoneNumber, sipNumber);
				break;
			}
		}
	}

	@Override
	public int compareTo(PhoneContact another) {

		// Stays 1 when this pinyin starts with a letter and the other's does not, since no later
		// branch sets it.
		int returnValue = 1;

		// A contact with no name or pinyin sorts first, and two such contacts are equal.
		if (TextUtils.isEmpty(another.name) || TextUtils.isEmpty(another.totalpy))
			return (TextUtils.isEmpty(this.name) || TextUtils.isEmpty(this.totalpy)) ? 0 : 1;


		if (TextUtils.isEmpty(this.name) || TextUtils.isEmpty(this.totalpy))
			return -1;



		// A name counts as all English when its pinyin equals the whitespace-stripped name.
		boolean thisIsAllEnglish = totalpy.equals(replaceBlank(name));
		boolean anotherIsAllEnglish = another.totalpy
				.equals(replaceBlank(another.name));

		// Names of the same kind compare directly: English names case-insensitively, other names
		// by chineseCompareTo on the raw names.
		if (thisIsAllEnglish == anotherIsAllEnglish) {
			if (thisIsAllEnglish) {
				returnValue = name.compareToIgnoreCase(another.name);
				System.out.println(String.format(
						"PhoneContact compare %s to %s end1:%d", name,
						another.name, returnValue));
			} else {
				returnValue = chineseCompareTo(name, another.name);
				System.out.println(String.format(
						"PhoneContact compare %s to %s end2:%d", name,
						another.name, returnValue));
			}
		} else {
			// Mixed kinds compare uppercased first pinyin letters, e.g. 'b' against 'C' gives 'B'
			// - 'C' = -1.
			char firstCh = totalpy.charAt(0);

			if (firstCh <= 'z' && firstCh >= 'a') {
				firstCh -= 32;
			}

			if (firstCh >= 'A' && firstCh <= 'Z') {
				char anotherFirstCh = another.totalpy.charAt(0);

				if (anotherFirstCh <= 'z' && anotherFirstCh >= 'a') {
					anotherFirstCh -= 32;
				}

				if (anotherFirstCh >= 'A' && anotherFirstCh <= 'Z') {
					int value = firstCh - anotherFirstCh;

					// On the same first letter the all-English name sorts first.
					if (value == 0) {
						if (thisIsAllEnglish) {
							returnValue = -1;
						} else {
							returnValue = 1;
						}

						System.out.println(String.format(
								"PhoneContact compare %s to %s end3:%d", name,
								another.name, returnValue));
					} else {
						System.out.println(String.format(
								"PhoneContact compare %s to %s end4 %d", name,
								another.name, value));

						returnValue = value;
					}
				}
			} else {
				// A non-letter first character on this side sorts before a letter on the other side.
				// When both are non-letters the all-English name sorts first.
				char anotherFirstCh = another.totalpy.charAt(0);
				boolean anotherIsLetter = (anotherFirstCh >= 'a' && anotherFirstCh <= 'z')
						|| (anotherFirstCh >= 'A' && anotherFirstCh <= 'Z');
				returnValue = (anotherIsLetter || thisIsAllEnglish) ? -1 : 1;
			}
		}

		return returnValue;
	}

	/**
	 * getBytes uses the platform default charset and bytes are signed, so results can be negative;
	 * up to three bytes are folded as value * 100 + byte, e.g. "A" gives 65 and an empty or null
	 * string gives -1.
	 */
	public static int getCharCode(String s) {
		if (TextUtils.isEmpty(s))
			return -1;

		byte[] b = s.getBytes();

		int value = 0;

		// combine at most the first three bytes of the encoded character
		for (int i = 0; i < b.length; i++) {
			if (i > 2)
				break;

			value = value * 100 + b[i];
		}

		return value;
	}

	/**
	 * Compares character by character on getCharCode, and the first difference decides; when one
	 * name is a prefix of the other the shorter sorts first, e.g. "ab" against "abc" returns -1.
	 */
	public int chineseCompareTo(String s1, String s2) {
		System.out.println(String.format("compare %s to %s begin", s1, s2));

		int len1 = s1.length();
		int len2 = s2.length();
		int n = Math.min(len1, len2);

		for (int index = 0; index < n; index++) {
			String ch1 = "" + s1.charAt(index);
			int s1Code = getCharCode(ch1);

			String ch2 = "" + s2.charAt(index);
			int s2Code = getCharCode(ch2);

			if (s1Code != s2Code) {
				System.out.println(String.format(
						"compare %s to %s end1",
						s1, s2));
				return s1Code - s2Code;
			}
		}

		System.out.println(String.format("compare %s to %s end2", s1, s2));
		return len1 - len2;
	}
}
