package com.jalviro.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.jalviro.Phone;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Dial-pad search of Chinese names by pinyin, as DialDisplayManager drives PhoneNumberMatch.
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
		assertNull(match.queryWithContact(liSi, 0));
		match.clear();
	}
}
