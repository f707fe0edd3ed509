/*
 * Packs a row's group and position into one int stored as a string tag, reads it back on touch,
 * and toggles the row's selected state as a press highlight.
 */
package com.jalviro.ui;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;

public class SettingsExtra {
	/*
	 * 4 bytes of tag
	 * -----------------------
	 * | 2 | 2 |
	 * -----------------------
	 * | group | index |
	 */
	public static void setOnTouchListener(Activity activity,
			View.OnTouchListener l, int group, int[] itemIds) {
		for (int i = 0; i < itemIds.length; i++) {
			View v = activity.findViewById(itemIds[i]);
			// Group goes in the high 16 bits and position in the low 16: group 2, index 3 gives
			// 131075, and getGroup and getIndex return 2 and 3. Index must stay below 65536 to
			// leave the group intact.
			int tag = group << 16 | i;
			v.setTag(Integer.toString(tag));
			v.setOnTouchListener(l);
		}
	}

	public static int getGroup(int tag) {
		return tag >> 16;
	}

	public static int getIndex(int tag) {
		return tag & 0xFFFF;
	}

	public static int getTag(View view) {
		// The tag is stored as a decimal string, so it is parsed back; a view whose tag was not
		// set by setOnTouchListener fails here.
		return Integer.parseInt(view.getTag().toString());
	}

	public static void setBackgroundN(View view, int idPicwidth) {
	}
	
	public static void setBackgroundH(View view, int idPicwidth) {
	}

	public static void onTouch(View view, int action) {
		if (action == MotionEvent.ACTION_CANCEL
				|| action == MotionEvent.ACTION_UP) {
			view.setSelected(false);
		} else if (action == MotionEvent.ACTION_DOWN) {
			view.setSelected(true);
		}
	}
}
