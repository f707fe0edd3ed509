/*
 * Searches run on the one matcher that sharedMatch returns. Its typed digits pile up through
 * addMask until clear, so each test clears it before and after. Contacts come from Phone.contact,
 * and the call record is added to the shared CallRecordManager list and removed again in finally.
 */
package com.jalviro.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jalviro.Phone;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Dial-pad search of Chinese names by pinyin, as DialDisplayManager drives PhoneNumberMatch, and
 * the shared matcher's contacts-only and combined (contacts and call records) searches and their
 * order.
 */
@RunWith(RobolectricTestRunner.class)
public class PinyinSearchTest {

	@Test
	public void dialPadFindsChineseNameByPinyin() {
		PhoneContact zhangSan = Phone.contact(1, "张三");
		PhoneContact liSi = Phone.contact(2, "李四");
		PhoneNumberMatch match = PhoneNumberMatch.sharedMatch();
		match.clear();
		// 7-2-6 spells "san" on the keypad
		match.addMask("726");

		PhoneNumberMatch.MatchedResult result = match.queryWithContact(zhangSan, 0);
		assertEquals(3, result.matchedType);
		// "zhangsan": s, a, n, and the name's second character 三 is highlighted
		assertEquals(Arrays.asList(5, 6, 7), result.highlightIndexesForNumberOrPinyin);
		assertEquals(Arrays.asList(1), result.highlightIndexesForName);
		// 李四 is "lisi", keys 5-4-7-4, which hold no 7-2-6, so there is no result.
		assertNull(match.queryWithContact(liSi, 0));
		match.clear();
	}

	@Test
	public void callRecordsAMonthApartSortByTime() {
		PhoneNumberMatch.MatchedResult older = new PhoneNumberMatch.MatchedResult(), newer = new PhoneNumberMatch.MatchedResult();
		older.isCallRecord = newer.isCallRecord = true;
		older.callRecord = new CallRecord();
		newer.callRecord = new CallRecord();
		// 30 days in milliseconds is 2,592,000,000, past int's range, hence the long 30L that
		// makes the whole product long.
		newer.callRecord.beginTime = 30L * 24 * 3600 * 1000;
		assertTrue(older.compareTo(newer) < 0);
	}

	/**
	 * True when any result came from a call record rather than a contact.
	 */
	private static boolean hasCallRecord(List<PhoneNumberMatch.MatchedResult> results) {
		for (PhoneNumberMatch.MatchedResult result : results)
			if (result.isCallRecord)
				return true;
		return false;
	}

	@Test
	public void contactsOnlyAndCombinedSearchesKeepTheirOwnResults() {
		CallRecord record = new CallRecord();
		record.phoneNumber = "13800001111";
		// The manager's own list is changed, so the record comes out again in finally.
		List<CallRecord> records = CallRecordManager.sharedManager().getCallRecords();
		records.add(record);
		PhoneNumberMatch match = PhoneNumberMatch.sharedMatch();
		match.clear();
		// one digit typed, one cached level: each search finds the level of the other kind
		match.addMask("1");
		try {
			assertTrue(hasCallRecord(match.queryContactsAndCallRecords()));
			assertFalse(hasCallRecord(match.queryContactsOnly()));
			// Asked again after the contacts-only search, so it fails if that search replaced the
			// combined search's cached level.
			assertTrue(hasCallRecord(match.queryContactsAndCallRecords()));
		} finally {
			records.remove(record);
			match.clear();
		}
	}
}
