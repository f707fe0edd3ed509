/*
 * Holds static option lists for a picker. init builds list 0 from card face values with their yuan
 * labels and list 1 from province names, and the getters index first by list and then by item.
 * init must run before any getter, and each call replaces the lists.
 */
package com.jalviro.data;

import java.util.ArrayList;
import java.util.List;

public class ValueSelectManager {
	private static List<List<ValueX>> values;
	/**
	 * CARD_VALUES and CARD_VALUE_DESCS are parallel arrays: the same index pairs a value with its
	 * label.
	 */
	private static final String[] CARD_VALUES = { "10", "20", "30", "50",
			"100", "200", "300", "500" };
	private static final String[] CARD_VALUE_DESCS = { "10元", "20元", "30元",
			"50元", "100元", "200元", "300元", "500元" };
	private static final String[] CARD_PROVINCES = { "全国", "北京", "天津", "江苏",
			"广东" };
	
	public static class ValueX {
		public String value;
		public String desc;
		
		public ValueX(String value, String desc) {
			this.value = value;
			this.desc = desc;
		}
	}
	
	public static void init() {
		values = new ArrayList<List<ValueX>>();
		initCardValue();
		initCardProvince();
	}
	
	private static void initCardValue() {
		List<ValueX> vxs = new ArrayList<ValueX>();
		for (int i = 0; i < CARD_VALUES.length; i++) {
			vxs.add(new ValueX(CARD_VALUES[i], CARD_VALUE_DESCS[i]));
		}
		values.add(vxs);
	}
	
	private static void initCardProvince() {
		List<ValueX> vxs = new ArrayList<ValueX>();
		for (int i = 0; i < CARD_PROVINCES.length; i++) {
			// Province entries use the name as both value and description.
			vxs.add(new ValueX(CARD_PROVINCES[i], CARD_PROVINCES[i]));
		}
		values.add(vxs);
	}
	
	public static int getValueCount(int valueIndex) {
		return values.get(valueIndex).size();
	}
	
	/**
	 * A negative item index gives null; an index past the end, or an invalid list index, throws
	 * from List.get.
	 */
	public static ValueX getValue(int valueIndex, int itemIndex) {
		if (itemIndex < 0) {
			return null;
		}
		return values.get(valueIndex).get(itemIndex);
	}
}
