/*
 * Converts between dp and pixels with one shared density factor, which calcScaled copies from the
 * display metrics and which is 1.0 until then; both add 0.5 so truncating a positive result to int
 * rounds it.
 */
package com.jalviro.data;

import android.util.DisplayMetrics;

public class RetinaManager {
	public static float scaled = 1.0f;

	public static float dip2px(float dpValue) {
		final float scale = RetinaManager.scaled;
		return dpValue * scale + 0.5f;
	}

	// 根据手机的分辨率从 px(像素) 的单位 转成为 dp
	public static float px2dip(float pxValue) {
		final float scale = RetinaManager.scaled;
		return pxValue / scale + 0.5f;
	}
	
	public static void calcScaled(DisplayMetrics display) { 
		RetinaManager.scaled = display.density;
	}
}
