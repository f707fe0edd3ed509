/*
 * Opens ValueSelectActivity for list 0 with entry 0 chosen and clicks entry 1. It then asks the
 * adapter for rows as a scrolling list does, reusing the clicked row's view for position 0 and a
 * new view for position 1, and reads each row's mark.
 */
package com.jalviro.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.jalviro.R;
import com.jalviro.data.ValueSelectManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The card value list marks the value chosen last, also on rows the list binds again as it
 * scrolls.
 */
@RunWith(RobolectricTestRunner.class)
public class ValueSelectTest {

	/**
	 * Reads the drawable resource id the mark was created from, through Robolectric's drawable
	 * shadow.
	 */
	private static int mark(View row) {
		ImageView mark = (ImageView) row.findViewById(R.id.valueSelectView);
		return shadowOf(mark.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void reboundRowsShowTheLastChoice() {
		ValueSelectManager.init();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ValueSelectActivity.class)
				.putExtra("value_index", (byte) 0).putExtra("value_selected", 0);
		ValueSelectActivity activity = Robolectric.buildActivity(ValueSelectActivity.class, intent).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.valueList);
		list.performItemClick(list.getChildAt(1), 1, 1);

		// scrolled, the marked row comes back for 10元, and a new row is bound for 20元
		ListAdapter adapter = list.getAdapter();
		// Rebinding the marked view to position 0 must clear its mark; a reused view that kept it
		// would show a stale choice.
		assertEquals(R.drawable.choose_a_good_icon, mark(adapter.getView(0, list.getChildAt(1), list)));
		assertEquals(R.drawable.choose_a_good_icon_on, mark(adapter.getView(1, null, list)));
	}
}
