/*
 * Spans one message holding a face code, a phone number and a link, and counts one span of each
 * kind over the whole text.
 */
package com.jalviro.data;

import static org.junit.Assert.assertEquals;

import android.text.SpannableString;
import android.text.style.ImageSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A message's text as a conversation shows it: face icons, phone numbers and links each spanned.
 */
@RunWith(RobolectricTestRunner.class)
public class TextSmsSpannerTest {

	@Test
	public void iconAndPhoneBeforeALinkAreSpanned() {
		// The lambda is the click handler the spans get; it does nothing, as only span counts are
		// checked.
		SpannableString text = TextSmsSpanner.createSpnnableString(RuntimeEnvironment.getApplication(),
				"[01] 13800138000 http://www.jalviro.com", view -> {});
		assertEquals(1, text.getSpans(0, text.length(), ImageSpan.class).length);
		assertEquals(1, text.getSpans(0, text.length(), TextSmsSpanner.TelSpan.class).length);
		assertEquals(1, text.getSpans(0, text.length(), TextSmsSpanner.HttpSpan.class).length);
	}
}
