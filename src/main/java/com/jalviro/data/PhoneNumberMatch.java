/*
 * Filters contacts and call records against keys typed on a phone keypad and works out which
 * characters to highlight. Each key becomes a list of allowed characters, and a name, number or
 * space-separated pinyin string matches when it holds one allowed character per key, in key order
 * but not necessarily adjacent. Results are cached per mask length, so a longer mask re-checks
 * only the previous level's hits. The contacts-only and combined queries share that cache, and a
 * flag tells whose levels it holds.
 */
package com.jalviro.data;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A single instance comes from sharedMatch, so every caller shares the same mask and cache.
 */
public class PhoneNumberMatch {
	/**
	 * One entry per key, holding the lowercase characters allowed at that position of a match.
	 */
	List<List<Character>> maskList;
	StringBuilder digitNumber;
	/**
	 * Every character given to the add methods, including ones that got no maskList entry; its
	 * length picks the cache level.
	 */
	StringBuilder origMask;
	/**
	 * Cache where level n-1 holds the results for an n-character origMask.
	 */
	List<List<MatchedResult>> allMatchResults;
	/**
	 * True when the cache was built by queryContactsAndCallRecords and so can hold call records.
	 */
	boolean isAllMatchResultsForRecord = false;
	
	/**
	 * Working state of the recursive matcher: positions matched so far and the string being
	 * searched.
	 */
	private List<Integer> stringMatchedIndexes = null;
	private String stringForQuery = null;
	
	private static PhoneNumberMatch singleMatch = null;
	public synchronized static PhoneNumberMatch sharedMatch() {
		if(singleMatch == null) {
			singleMatch = new PhoneNumberMatch();
		}
		return singleMatch;
	};
	
	private PhoneNumberMatch() {
		
	}
	
	public void clear() {
		if(maskList != null) {
			maskList.clear();
		}
		maskList = null;
		digitNumber = null;
		stringMatchedIndexes = null;
		stringForQuery = null;
		origMask = null;
		allMatchResults = null;
	}
	
	private static String replaceBlank(String str) {  
	     String dest = "";  
	     if (str!=null) {  
	         Pattern p = Pattern.compile("\\s*|\t|\r|\n");  
	         Matcher m = p.matcher(str);  
	         dest = m.replaceAll("");  
	     }  
	     return dest;  
	}
	
	/**
	 * Adds each non-blank character as a literal key: a digit matches only itself, an uppercase
	 * ASCII letter is lowercased, and anything else must appear as is. Every character gets a
	 * maskList entry, so unlike addMask, maskList and origMask grow in step.
	 */
	public void addExactMask(String mask)  {
		if(TextUtils.isEmpty(mask)) {
			return;
		}
		String replaced = replaceBlank(mask);
		if(replaced.length() == 0) {
			return;
		}
		if((maskList == null) || (digitNumber== null)) {
			maskList = new ArrayList<List<Character>>();
			digitNumber = new StringBuilder("");
		}
		if(origMask == null) {
			origMask = new StringBuilder("");
		}
		for(int i=0;i<replaced.length();i++) {
			char ch = replaced.charAt(i);
			origMask.append(ch);
			if((ch>='0') && (ch<='9')) {
				digitNumber.append(ch);
				List<Character> sub = new ArrayList<Character>();
				sub.add(ch);
				maskList.add(sub);
			} else {
				List<Character> sub = new ArrayList<Character>();
				if((ch<='Z') && (ch>='A')) {
					ch += ('a' - 'A');
				}
				sub.add(ch);
				maskList.add(sub);
			}
		}
	}
	
	/**
	 * Expands each keypad digit into itself plus its letters, e.g. '7' becomes 7,p,q,r,s.
	 * Non-digit characters get no maskList entry but are still appended to origMask, so the two
	 * lengths can then differ.
	 */
	public void addMask(String mask) {
		if(TextUtils.isEmpty(mask)) {
			return;
		}
		
		if((maskList == null) || (digitNumber== null)) {
			maskList = new ArrayList<List<Character>>();
			digitNumber = new StringBuilder("");
		}
		
		for(int i=0;i<mask.length();i++) {
			char ch = mask.charAt(i);
			List<Character> result = getCharacterListByCh(ch);
			if((result != null) && (result.size() > 0)) {
				maskList.add(result);
			}
			if((ch>='0') && (ch<='9')) {
				digitNumber.append(ch);
			}
		}
		if(origMask == null) {
			origMask = new StringBuilder(mask);
		} else {
			origMask.append(mask);
		}
	}
	
	/**
	 * Undoes the last num keys: each pass pops one entry from the mask fields and the cache,
	 * skipping any already empty, so the next query finds the shorter mask's level cached.
	 */
	public void removeMaskFromTail(int num) {
		for(int i=0;i<num;i++) {
			if((maskList != null) && (maskList.size() > 0)) {
				maskList.remove(maskList.size() - 1);
			}
			if((digitNumber != null) && (digitNumber.length() > 0)) {
				digitNumber.deleteCharAt(digitNumber.length() - 1);
			}
			if((origMask != null) && (origMask.length() > 0)) {
				origMask.deleteCharAt(origMask.length() - 1);
			}
			if((allMatchResults != null) && (allMatchResults.size() > 0)) {
				allMatchResults.remove(allMatchResults.size() - 1);
			}
		}
	}
	
	/**
	 * Each digit maps to itself followed by its keypad letters; 0 and 1 map only to themselves,
	 * and any non-digit gives an empty list.
	 */
	public List<Character> getCharacterListByCh(char ch) {
		List<Character> subList = new ArrayList<Character>();
		switch(ch) {
		case '0':
			subList.add('0');
			break;
		case '1':
			subList.add('1');
			break;
		case '2':
			subList.add('2');
			subList.add('a');
			subList.add('b');
			subList.add('c');
			break;
		case '3':
			subList.add('3');
			subList.add('d');
			subList.add('e');
			subList.add('f');
			break;
		case '4':
			subList.add('4');
			subList.add('g');
			subList.add('h');
			subList.add('i');
			break;
		case '5':
			subList.add('5');
			subList.add('j');
			subList.add('k');
			subList.add('l');
			break;
		case '6':
			subList.add('6');
			subList.add('m');
			subList.add('n');
			subList.add('o');
			break;
		case '7':
			subList.add('7');
			subList.add('p');
			subList.add('q');
			subList.add('r');
			subList.add('s');
			break;
		case '8':
			subList.add('8');
			subList.add('t');
			subList.add('u');
			subList.add('v');
			break;
		case '9':
			subList.add('9');
			subList.add('w');
			subList.add('x');
			subList.add('y');
			subList.add('z');
			break;
		default:
			break;
		}
		return subList;
	}
	
	/**
	 * Returns null without searching when the key or the mask is empty; queryWithNumber below has
	 * the same guards.
	 */
	private List<Integer> queryWithName(String key) {
		if(TextUtils.isEmpty(key)) {
			return null;
		}
		if(TextUtils.isEmpty(origMask)) {
			return null;
		}
		return queryWithString(key);
	}
	
	private List<Integer> queryWithNumber(String number) {
		if(TextUtils.isEmpty(number)) {
			return null;
		}
		if(TextUtils.isEmpty(origMask)) {
			return null;
		}
		return queryWithString(number);
	}
	
	// Matches ch at its first occurrence from (index + begin), then the following mask positions after it
	private boolean queryWithStringRecurve(Character ch, int index,int begin) {
		int i = begin;
		while(((i+index) < stringForQuery.length()) && (stringForQuery.charAt(i+index) != ch)) {
			i++;
		}
		if((i+index) >= stringForQuery.length()) {
			return false;
		}
		// Keep this position and try each candidate for the next key after it; if none leads to a
		// full match, the position is popped so the list is again the caller's prefix.
		stringMatchedIndexes.add(i+index);
		
		if(maskList.size() > stringMatchedIndexes.size()) {
			List<Character> chList = maskList.get(stringMatchedIndexes.size());
			for(Character cha : chList) {
				if(queryWithStringRecurve(cha, index, i+1)) {
					return true;
				}
			}
			stringMatchedIndexes.remove(stringMatchedIndexes.size() - 1);
			return false;
		}
		return true;
	}
	
	/**
	 * Tries each candidate of the first key at every place it occurs and returns the first full
	 * set of positions, one per key in increasing order, or null. Example: mask "26" gives
	 * [[2,a,b,c],[6,m,n,o]]; in "zhang" '2' is absent, 'a' is at 2, then '6' and 'm' are absent
	 * after it but 'n' is at 3, giving [2, 3].
	 */
	private List<Integer> queryWithString(String lowerCaseName) {
		if(TextUtils.isEmpty(lowerCaseName)) {
			return null;
		}
		if((maskList == null) || (maskList.size() == 0)) {
			return null;
		}
		// A new list each call, so position lists already stored in results are not changed by
		// later searches.
		stringMatchedIndexes = new ArrayList<Integer>();
		stringForQuery = lowerCaseName;
		List<Character> chList = maskList.get(0);
		for(Character ch: chList) {
			int beginIndex;
			int startIndex = 0;
			while((beginIndex = lowerCaseName.indexOf(ch, startIndex)) != -1) {
				boolean matched = queryWithStringRecurve(ch,beginIndex,0);
				if(matched == true) {
					return stringMatchedIndexes;
				}
				startIndex = beginIndex + 1;
			}
		}
		return null;
	}
	
	/**
	 * Highlights from one pinyin match: positions in the space-free pinyin, and indexes of the
	 * syllables those positions fall in.
	 */
	private class PinYinHanzIndexes {
		List<Integer> highlightIndexesForNumberOrPinyin;
		List<Integer> highlightIndexesForName;
	}
	
	private PinYinHanzIndexes queryWithAllPinYin(String readyForPinyin) {
		if(!TextUtils.isEmpty(readyForPinyin)) {
			List<Integer> pinyinIndexes = new ArrayList<Integer>();
			// Start of each syllable in the space-free key: a space at i starts one at i minus the
			// spaces before it, e.g. "zhang san" gives [0, 5].
			pinyinIndexes.add(0);
			int currentBlanks = 0;
			for(int i=0,len=readyForPinyin.length();i<len;i++) {
				if(readyForPinyin.charAt(i) == ' ') {
					pinyinIndexes.add(i - currentBlanks);
					currentBlanks += 1;
				}
			}
			String key = readyForPinyin.replace(" ", "").toLowerCase();
			List<Integer> highlightedIndexes = queryWithString(key);
			if(highlightedIndexes == null) {
				return null;
			}
			
			PinYinHanzIndexes result = new PinYinHanzIndexes();
			result.highlightIndexesForNumberOrPinyin = highlightedIndexes;
			
			int pinyinsSize = pinyinIndexes.size();
			List<Integer> highlightHanzIndexes = new ArrayList<Integer>();
			
			int indexesSize = highlightedIndexes.size();
			boolean[] needMoveIndex = new boolean[indexesSize];
			
			// Each syllable claims the first unclaimed matched position inside its range and adds
			// its own index once. Example: mask "97" on "zhangsan" matches [0, 5]; syllable 0
			// spans 0 to 4 and takes 0, syllable 1 spans 5 to 7 and takes 5, so the name
			// highlights are [0, 1].
			for(int i=0;i<pinyinsSize;i++) {
				int begin = pinyinIndexes.get(i);
				int end;
				if(i == (pinyinsSize - 1)) {
					end = key.length() - 1;
				} else {
					end = pinyinIndexes.get(i+1) - 1;
				}
				for(int j=0;j<indexesSize;j++) {
					if(needMoveIndex[j] == false) {
						int highlightIndex = highlightedIndexes.get(j);
						if((highlightIndex>=begin) && (highlightIndex <= end)) {
							highlightHanzIndexes.add(i);
							needMoveIndex[j] = true;
							break;
						}
					}
				}
			}
			
			result.highlightIndexesForName = highlightHanzIndexes;
			return result;
		}
		return null;
	}
	
	/**
	 * One hit, for a contact or, when isCallRecord is set, a call record; matchedType is 1 for
	 * name, 2 for number and 3 for pinyin.
	 */
	public static class MatchedResult implements Comparable<MatchedResult> {
		public PhoneContact phoneContact = null;
		public CallRecord callRecord = null;
		public boolean isCallRecord = false;
		public String matchedPhone = null;
		public List<Integer> highlightIndexesForNumberOrPinyin= null;
		public List<Integer> highlightIndexesForName = null;
		public int matchedType= 0;
		
		@Override
		public int compareTo(MatchedResult another) {
			if(isCallRecord && another.isCallRecord) {
				return Long.compare(this.callRecord.beginTime, another.callRecord.beginTime);
			}else if((isCallRecord == false) && (another.isCallRecord == false)){
				return this.phoneContact.name.compareTo(another.phoneContact.name);
			}else if((isCallRecord == true) && (another.isCallRecord == false)){
				return -1;
			}else if((isCallRecord == false) && (another.isCallRecord == true)) {
				return 1;
			}
			return 0;
		}
	}
	
	/**
	 * Tries the name, then each phone number, then the pinyin, and returns the first that matches,
	 * or null. lastMatchedTyp skips kinds before the one the shorter mask matched: those failed
	 * it, and a longer mask cannot match where its prefix did not. Pass 0 to try all.
	 */
	public MatchedResult queryWithContact(PhoneContact contact,int lastMatchedTyp) {
		MatchedResult result = null;
		
		List<Integer> highlightIndexesForName = null;
		if(lastMatchedTyp <= 1) {
			//name
			highlightIndexesForName = queryWithName(contact.name);
			if(highlightIndexesForName != null) {
				result = new MatchedResult();
				result.phoneContact = contact;
				result.matchedType = 1;
				result.highlightIndexesForName = highlightIndexesForName;
				return result;
			}
		}
		
		List<Integer> highlightIndexesForNumber = null;
		if(lastMatchedTyp <= 2) {
			//phone
			for(PhoneContact.PhoneNumberAndType phone : contact.phoneNumbers) {
				highlightIndexesForNumber = queryWithNumber(phone.phoneNumber);
				if(highlightIndexesForNumber != null) {
					result = new MatchedResult();
					result.phoneContact = contact;
					result.matchedType = 2;
					result.matchedPhone = phone.phoneNumber;
					result.highlightIndexesForNumberOrPinyin = highlightIndexesForNumber;
					return result;
				}
			}
		}
		
		PinYinHanzIndexes pinyinIndexesAndHighlightIndexes = null;
		if(lastMatchedTyp <= 3) {
			//pinyin
			pinyinIndexesAndHighlightIndexes = queryWithAllPinYin(contact.totalpy);
			if(pinyinIndexesAndHighlightIndexes != null) {
				result = new MatchedResult();
				result.phoneContact = contact;
				result.matchedType = 3;
				result.highlightIndexesForNumberOrPinyin = pinyinIndexesAndHighlightIndexes.highlightIndexesForNumberOrPinyin;
				result.highlightIndexesForName = pinyinIndexesAndHighlightIndexes.highlightIndexesForName;
				return result;
			}
		}
		return null;
	}
	
	public List<MatchedResult> queryContactsOnly() {
		if(TextUtils.isEmpty(origMask)) {
			return null;
		}
		// Levels cached by the combined query hold call records, so they are dropped.
		if(allMatchResults == null || isAllMatchResultsForRecord) {
			allMatchResults = new ArrayList<List<MatchedResult>>();
		}
		if(origMask.length() <= allMatchResults.size()) {
			return allMatchResults.get(origMask.length()-1);
		} else {
			isAllMatchResultsForRecord = false;
			List<MatchedResult> result = new ArrayList<MatchedResult>();
			// The first level scans every contact; each later level re-checks only the previous
			// level's hits, passing on their matchedType.
			if(allMatchResults.size() == 0) {
				List<PhoneContact> contacts = PhoneContactManager.sharedManager().getPhoneContactList();
				if(contacts != null) {
					for(PhoneContact contact : contacts) {
						MatchedResult matched = queryWithContact(contact,0);
						if(matched != null) {
							result.add(matched);
						}
					}
				}
			} else {
				List<MatchedResult> origMatchedResult = allMatchResults.get(allMatchResults.size()-1);
				for(MatchedResult origResult : origMatchedResult) {
					if(origResult.isCallRecord == false) {
						MatchedResult matched = queryWithContact(origResult.phoneContact,origResult.matchedType);
						if(matched != null) {
							result.add(matched);
						}
					}
				}
			}
			// Only one level is added per call, so the levels line up with origMask's length when
			// a query runs after each added character.
			allMatchResults.add(result);
			return result;
		}
	}
	
	/**
	 * Call records match only on their number and always count as type 2.
	 */
	public MatchedResult queryWithCallRecord(CallRecord record) {
		List<Integer> highlightedIndexes = queryWithNumber(record.phoneNumber);
		if(highlightedIndexes != null) {
			MatchedResult result = new MatchedResult();
			result.isCallRecord = true;
			result.callRecord = record;
			result.matchedType = 2;
			result.highlightIndexesForNumberOrPinyin = highlightedIndexes;
			return result;
		}
		return null;
	}
	
	/**
	 * Keeps one hit per phone number: a record whose number already has a hit is skipped, so the
	 * first in the manager's list wins. Sorting a list of records only orders it by beginTime
	 * ascending.
	 */
	private List<MatchedResult> queryCallRecordsOnly() {
		List<MatchedResult> result = new ArrayList<MatchedResult>();
		
		List<CallRecord> records = CallRecordManager.sharedManager().getCallRecords();
		if(records != null) {
			for(CallRecord record : records) {
				boolean hasThisRecordedPhone = false;
				for(MatchedResult resultTemp : result) {
					if((resultTemp.isCallRecord == true) && (resultTemp.callRecord.phoneNumber.equals(record.phoneNumber))) {
						 hasThisRecordedPhone = true;
						 break;
					} 
				}
				if(hasThisRecordedPhone == false) {
					MatchedResult matched = queryWithCallRecord(record);
					if(matched != null) {
						result.add(matched);
					}
				}
			}
			Collections.sort(result);
		}
		return result;
	}
	
	/**
	 * Returns contacts and call records matching the current mask; later levels re-check each
	 * previous hit with the matcher for its kind.
	 */
	public List<MatchedResult> queryContactsAndCallRecords() {
		if(TextUtils.isEmpty(origMask)) {
			return null;
		}
		// Levels cached by the contacts-only query lack call records, so they are dropped.
		if(allMatchResults == null || !isAllMatchResultsForRecord) {
			allMatchResults = new ArrayList<List<MatchedResult>>();
		}
		if(origMask.length() <= allMatchResults.size()) {
			return allMatchResults.get(origMask.length()-1);
		} else {
			List<MatchedResult> result = null;
			if(allMatchResults.size() == 0) {
				// queryContactsOnly stores this same list as level 0, so the addAll below puts the
				// call records into the cached level too, which is then marked as combined.
				result = queryContactsOnly();
				isAllMatchResultsForRecord = true;
				List<MatchedResult> callRecordResults = queryCallRecordsOnly();
				result.addAll(callRecordResults);
			} else {
				result = new ArrayList<MatchedResult>();
				List<MatchedResult> origMatchedResult = allMatchResults.get(allMatchResults.size()-1);
				for(MatchedResult origResult : origMatchedResult) {
					MatchedResult matched = null;
					
					if(origResult.isCallRecord) {
						matched = queryWithCallRecord(origResult.callRecord);
					} else {
						matched = queryWithContact(origResult.phoneContact,origResult.matchedType);
					}
					if(matched != null) {
						result.add(matched);
					}
				}
				allMatchResults.add(result);
			}
			return result;
		}
	}
}
