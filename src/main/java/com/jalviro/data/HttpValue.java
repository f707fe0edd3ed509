/*
 * Holds a multi-valued key/value map that is built from an HTTP response body or filled by
 * callers, and is written back out as JSON, Base64-wrapped JSON or a URL-encoded form. The
 * response constructor decodes Base64 when asked, parses a JSON object and sends every member
 * through put, so repeated keys and array elements collect into a list under one key. The typed
 * getters read a value by key and position and convert it, falling back to a default. toString
 * picks the output format from valueType, and hasError records any member that was dropped or
 * failed to parse.
 */
package com.jalviro.data;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONArray;
import org.json.JSONObject;

public class HttpValue {
	/**
	 * Each key maps to a String, Integer or Double, or to an ArrayList of those once the key has
	 * been put more than once.
	 */
	private Map<String,Object> mapValue;
	private HttpsClient.HttpResult result;
	private int valueType; 
	/**
	 * VALUE_OF_PLAT_STRING is never parsed and is serialized by toString the same way as
	 * VALUE_OF_URL_ENCODING.
	 */
	public final static int VALUE_OF_JSON = 0;
	public final static int VALUE_OF_JSON_BASE64 = 1;
	public final static int VALUE_OF_URL_ENCODING = 2;
	public final static int VALUE_OF_PLAT_STRING = 3;
	public int getValueType() {
		return valueType;
	}
	public String getCookieString(boolean hasSecure) {
		return result == null ? null : result.getCookieString(hasSecure);
	}
	public String getResponse() {
		return result == null ? null : result.response;
	}
	/**
	 * Set when decoding or parsing fails, or when a JSON member has a type the parser does not
	 * keep; the entries that did parse stay in the map.
	 */
	public boolean hasError;
	/**
	 * A null result gives an empty map and leaves result null, so getResponse and getCookieString
	 * then return null.
	 */
	public HttpValue(HttpsClient.HttpResult r, int valueType) {
		hasError = false;
		mapValue = new HashMap<String,Object>();
		this.valueType = valueType;
		if (r == null)
			return;
		result = r;
		// url-encoded and plain responses are not parsed
		if (valueType == VALUE_OF_URL_ENCODING || valueType == VALUE_OF_PLAT_STRING || TextUtils.isEmpty(r.response))
			return;
		String json = r.response;
		if (valueType == VALUE_OF_JSON_BASE64) {
			try {
				// Android Base64.DEFAULT decoding; an invalid payload throws, so the object stays
				// empty with hasError set.
				json = new String(Base64.decode(json.getBytes(), Base64.DEFAULT));
				LogManager.d("HTTP", "HttpValue,json:%s", json);
			} 
			catch (Exception e) {
				e.printStackTrace();
				hasError = true;
				return;
			}
		}
		create(json);
	}
	private void create(String json) {
		try {
			JSONObject jobj = new JSONObject(json);
			create(jobj);
		} 
		catch (Exception e) {
			e.printStackTrace();
			hasError = true;
		}
	}
	
	/**
	 * A key that does not parse marks the error but does not stop the loop, so the remaining keys
	 * are still read.
	 */
	private void create(JSONObject jobj) {
	
		for (Iterator iterator = jobj.keys(); iterator.hasNext();) {
			Object k = iterator.next();
			if (k instanceof String) {
				parseOneKey(jobj, (String)k);
			}
			else
				hasError = true;
			
		}
	}
	private void parseOneKey(JSONObject jobj, String key) {
		try {
			parseOneValue(key, jobj.get(key));
		} 
		catch (Exception e) {
			e.printStackTrace();
			hasError = true;
		}
		
	}
	/**
	 * Only String, Integer, Double and Float are kept, and a Float is widened to Double. Other
	 * JSON types, such as long numbers, booleans, nested objects and JSON null, set hasError and
	 * are dropped.
	 */
	private void parseOneValue(String key, Object object) {
		if (object instanceof String) {
			put(key, (String)object);
		}
		else if (object instanceof Integer) {
			put(key, ((Integer)object).intValue());
		}
		else if (object instanceof Double) {
			put(key, ((Double)object).doubleValue());
		}
		else if (object instanceof Float) {
			put(key, ((Float)object).doubleValue());
		}
		else if (object instanceof JSONArray) {
			parseJSonArray(key, (JSONArray)object);
		}
		else  {
			hasError = true;
		}
		
	}
	
	/**
	 * Array elements are put one by one under the parent key, and nested arrays are flattened. For
	 * example, "a":[1,"x"] gives the list [1,"x"], a one-element array gives a plain scalar, and
	 * an empty array leaves the key absent.
	 */
	private void parseJSonArray(String key, JSONArray array) {
		try {
			for (int i=0;i<array.length();i++) {
				Object object = array.get(i);
				parseOneValue(key, object);
			}
		} 
		catch (Exception e) {
			e.printStackTrace();
			hasError = true;
		}

	}
	@Override
	public String toString() {
		// Any type other than the two JSON types falls through to URL encoding.
		if (valueType == VALUE_OF_JSON)
			return toJsonString();
		else if (valueType == VALUE_OF_JSON_BASE64)
			return toJsonBase64String();
		else
			return toUrlEncodingString();
	}
	/**
	 * HashMap order is unspecified, so members come out in no fixed order, and an empty map gives
	 * "{}". Keys are written without escaping.
	 */
	private String toJsonString() {
		Iterator<Entry<String,Object>> i = mapValue.entrySet().iterator();
		StringBuffer buffer = new StringBuffer();
		buffer.append('{');
		boolean first = true;
		while (i.hasNext()) {
			if (first)
				first = false;
			else
				buffer.append(',');
			Entry<String,Object> e = i.next();
			keyToString(e.getKey(), buffer);
			valueToString(e.getValue(), buffer);
		}
		buffer.append('}');
		return buffer.toString();
	}
	private String toJsonBase64String() {
		String s = toJsonString();
		// s.getBytes uses the platform default charset. With Base64.DEFAULT the output contains
		// line breaks and ends with a newline.
		return Base64.encodeToString(s.getBytes(), Base64.DEFAULT);
	}
	private String toUrlEncodingString() {
		Iterator<Entry<String,Object>> i = mapValue.entrySet().iterator();
		StringBuffer buffer = new StringBuffer();
		boolean first = true;
		while (i.hasNext()) {
			if (first)
				first = false;
			else
				buffer.append('&');
			Entry<String,Object> e = i.next();
			buffer.append(e.getKey()).append('=');
			// Keys are appended without encoding. A list value is encoded from List.toString, so
			// [1,"x"] is sent as the encoded form of "[1, x]".
			buffer.append(URLEncoder.encode(e.getValue().toString()));
		}
		return buffer.toString();
	}
	private void keyToString(String key, StringBuffer buffer) {
		buffer.append('"').append(key).append('"').append(':');
	}
	
	@SuppressWarnings("unchecked")
	private void valueToString(Object object, StringBuffer buffer) {
		// Strings are escaped by JSONObject.quote, and numbers use their Java toString form. Lists
		// are written recursively as JSON arrays, and any other type appends nothing.
		if (object instanceof String) {
			buffer.append(JSONObject.quote(object.toString()));
		}
		else if (object instanceof Integer) {
			buffer.append(object.toString());
		}
		else if (object instanceof Double) {
			buffer.append(object.toString());
		}
		else if (object instanceof List<?>) {
			List<Object> l = (List<Object>)object;
			Log.i("Value" , "value is list:" + l.size());
			buffer.append('[');
			for (int i=0;i<l.size();i++) {
				valueToString(l.get(i), buffer);
				if (i != l.size()-1){
					buffer.append(',');
				}
				
			}
			buffer.append(']');
		}
			
		
	}
	
	/**
	 * With no type given, the object serializes as Base64 JSON.
	 */
	public HttpValue() {
		mapValue = new HashMap<String, Object>();
		valueType = VALUE_OF_JSON_BASE64;
	}
	public HttpValue(int valueType) {
		mapValue = new HashMap<String, Object>();
		this.valueType  = valueType;
	}
	/**
	 * The first value is stored as it is, and a second value turns the entry into [old, new].
	 * Later values are added to that list, so put("k",1), put("k","a"), put("k",2) leaves
	 * [1,"a",2].
	 */
	private void putObject(String key, Object value) {
		Object object = mapValue.get(key);
		if (object == null) {
			mapValue.put(key, value);
		}
		else {
			// putToArray adds to the list in place when one already exists; otherwise a new
			// two-element list replaces the scalar.
			if (!putToArray(object, value)) {
				Object newObj = createArray(object, value);
				mapValue.remove(key);
				mapValue.put(key, newObj);
			}
		}
	}
	/**
	 * A null string is stored as "", so a stored String is never null.
	 */
	public void put(String key, String value) {
		putObject(key, value == null ? "" : value);
	}
	@SuppressWarnings("unchecked")
	private boolean putToArray(Object o, Object value) {
		if (o instanceof List<?>) {
			List<Object> l = (List<Object>) o;
			l.add(value);
			Log.i("Value" , "put array:" + value.toString() + ",size:" + l.size());
			return true;
		}
		else
			return false;
	}
	private Object createArray(Object existValue, Object thisValue) {
		List<Object> s = new ArrayList<Object>();
		s.add(existValue);
		s.add(thisValue);
		return s;
	}
	public void put(String key, int value) {
		putObject(key, value);
	}
	public void put(String key, double value)  {
		putObject(key, value);
	}
	public void remove(String key) {
		mapValue.remove(key);
	}
	
	
	/**
	 * A scalar answers only at index 0, and a list yields its i-th element. There is no Double
	 * branch, so a stored Double reads back as null, which the caller turns into the default.
	 */
	private String getStringFromObject(Object object, int i) {
		if (object instanceof String) {
			return (i == 0) ? (String)object :  null;
		}
		else if (object instanceof Integer) {
			return (i == 0) ? ((Integer)object).toString() : null;
		}
		else if (object instanceof List<?>) {
			return getStringFromList((List<Object>)object, i);
		}
		else
			return null;
	}
	
	private String getStringFromList(List<Object> value, int i) {
		if (i >= value.size()) {
			return null;
		}
		Object o = value.get(i);
		return getStringFromObject(o, 0);
		
	}
	
	public String get(String key, String defaultValue) {
		return get(key, 0, defaultValue);
	}
	
	private Double getDoubleFromObject(Object object, int i) {
		if (object instanceof String) {
			return (i == 0) ? getDoubleFromString((String)object) :  null;
		}
		else if (object instanceof Integer) {
			return (i == 0) ? new Double((Integer)object) : null;
		}
		else if (object instanceof Double) {
			return (i == 0) ? (Double)object : null;
		}
		else if (object instanceof List<?>) {
			return getDoubleFromList((List<Object>)object, i);
		}
		else
			return null;
	}
	
	/**
	 * Any string that Double.valueOf rejects gives null, so the getter returns its default.
	 */
	private Double getDoubleFromString(String value) {
		try {
			return Double.valueOf(value);
		}
		catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
	}
	private Double getDoubleFromList(List<Object> value, int i) {
		if (i >= value.size()) {
			return null;
		}
		Object o = value.get(i);
		return getDoubleFromObject(o, 0);
	}
	
	public double get(String key, double defaultValue) {
		return get(key, 0, defaultValue);
	}
	
	private Integer getIntegerFromObject(Object object, int i) {
		if (object instanceof String) {
			return (i == 0) ? getIntegerFromString((String)object) :  null;
		}
		else if (object instanceof Integer) {
			return (i == 0) ? (Integer)object : null;
		}
		else if (object instanceof List<?>) {
			return getIntegerFromList((List<Object>)object, i);
		}
		else
			return null;
	}
	private Integer getIntegerFromString(String value) {
		Integer result = null;
		// isDigitsOnly rejects signs and decimal points, so "-5" and "3.0" both give null. Digits
		// beyond the int range make valueOf throw, which also gives null.
		if (TextUtils.isDigitsOnly(value)) {
			try {
				result = Integer.valueOf(value);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	private Integer getIntegerFromList(List<Object> value, int i) {
		if (i >= value.size()) {
			return null;
		}
		Object o = value.get(i);
		return getIntegerFromObject(o, 0);
	}
	public int get(String key, int defaultValue) {
		return get(key, 0, defaultValue);
	}
	/**
	 * Returns 0 when the key is absent, 1 for a scalar, or the list size otherwise.
	 */
	public int valueSize(String key) {
		Object o = mapValue.get(key);
		if (o == null)
			return 0;
		else if (o instanceof List<?>) {
			return ((List<?>)o).size();
		}
		else
			return 1;
	}
	/**
	 * Every typed get returns defaultValue when the key is absent, the index is out of range or
	 * the value cannot be converted. For example, with "n" holding [3,"7"], get("n",1,0) parses
	 * "7" and returns 7.
	 */
	public String get(String key, int index, String defaultValue) {
		Object object = mapValue.get(key);
		if (object == null)
			return defaultValue;
		String value = getStringFromObject(object, index);
		return value == null ? defaultValue : value;
	}
	public double get(String key, int index, double defaultValue) {
		Object object = mapValue.get(key);
		if (object == null)
			return defaultValue;
		Double value = getDoubleFromObject(object, index);
		return value == null ? defaultValue : value;
	}
	public int get(String key, int index, int defaultValue) {
		Object object = mapValue.get(key);
		if (object == null)
			return defaultValue;
		Integer value = getIntegerFromObject(object, index);
		return value == null ? defaultValue : value;
	}
	
	/**
	 * The short forms read index 0, with null, 0 or 0.0 as the default.
	 */
	public String getString(String key) {
		return get(key, null);
	}
	
	public int getInt(String key) {
		return get(key, 0);
	}
	public double getDouble(String key) {
		return get(key, 0D);
	}
	public String getString(String key,int i) {
		return get(key, i,null);
	}
	
	public int getInt(String key, int i) {
		return get(key, i,0);
	}
	public double getDouble(String key, int i) {
		return get(key, i,0D);
	}
}
