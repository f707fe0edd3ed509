/*
 * Two cases, each checked from both sides: contacts made from an id alone tie at zero, and the
 * all-digit name "110" sorts before "1号".
 */
package com.jalviro.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalviro.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The contacts list's order (PhoneContact.compareTo, as PhoneContactManager sorts it): each pair
 * compares the same way round from either side.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactSortTest {

	@Test
	public void twoContactsWithoutNameCompareEqual() {
		PhoneContact a = new PhoneContact(1), b = new PhoneContact(2);
		assertEquals(0, a.compareTo(b));
		assertEquals(0, b.compareTo(a));
	}

	@Test
	public void namesStartingWithDigitsCompareOppositeWays() {
		// "110" is all English, "1号" (pinyin "1 hao") is not; neither starts with a letter
		PhoneContact digits = Phone.contact(1, "110"), withHan = Phone.contact(2, "1号");
		// Asserting both directions catches an order that answers negative both ways, which breaks
		// the Comparable contract that list sorting relies on.
		assertTrue(digits.compareTo(withHan) < 0);
		assertTrue(withHan.compareTo(digits) > 0);
	}
}
