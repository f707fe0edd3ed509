/*
 * Serializable pairing of a pinyin string with an integer code, both set through the constructor.
 */
package com.jalviro.data;

import java.io.Serializable;

public class PinyinCode implements Serializable {
	private static final long serialVersionUID = -3233753004110276784L;
	
	public String pinyin = null;
	public int code = 0;
	
	public PinyinCode(String py, int cd) {
		pinyin = py;
		code = cd;
	}
}
