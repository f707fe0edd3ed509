/*
 * Turns a string into space-separated pinyin syllables one character at a time. It uses pinyin4j
 * with a single output format set up once in the static block. getFullSpell remembers whether the
 * previous character gave a syllable, so spaces go only where a syllable meets something else.
 */
package com.jalviro.data;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Full pinyin of a name: each Chinese character becomes its lower-case, toneless syllable (u with
 * umlaut written as v, as on the keypad), separated by single spaces. Other characters pass through
 * unchanged, so a name without Chinese characters gives itself.
 */
public class HanzToPinYin {

	/**
	 * Shared by every call; its settings are fixed in the static block and never changed
	 * afterwards.
	 */
	private static final HanyuPinyinOutputFormat FORMAT = new HanyuPinyinOutputFormat();
	static {
		FORMAT.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		FORMAT.setVCharType(HanyuPinyinVCharType.WITH_V);
	}

	public static String getFullSpell(String chinese) {
		StringBuilder spell = new StringBuilder();
		boolean lastWasPinyin = false;
		for (int i = 0; i < chinese.length(); i++) {
			char ch = chinese.charAt(i);
			String[] pinyins = null;
			try {
				pinyins = PinyinHelper.toHanyuPinyinStringArray(ch, FORMAT);
			} catch (BadHanyuPinyinOutputFormatCombination e) {
				LogManager.e("PINYIN", "Bad pinyin format:%s", e.getMessage());
			}
			// pinyin4j gives null for a character with no reading, so both null and an empty array
			// mean the character passes through.
			boolean isPinyin = (pinyins != null) && (pinyins.length > 0);
			// A space goes between syllables, and between a syllable and other characters.
			if ((spell.length() > 0) && (isPinyin || lastWasPinyin)) {
				spell.append(' ');
			}
			if (isPinyin) {
				// A character with several readings takes the first one pinyin4j lists. For "Li"
				// followed by two Chinese characters the result is "Li", a space, a syllable, a
				// space and a syllable, while adjacent letters stay joined.
				spell.append(pinyins[0]);
			} else {
				spell.append(ch);
			}
			lastWasPinyin = isPinyin;
		}
		return spell.toString();
	}
}
