/*
 * Shows a single-choice list and returns the chosen value to the caller as the activity's result
 * code. The intent extras choose the list. With value_index 0 the rows come from
 * ValueSelectManager; otherwise they are the pay channels of group_id. Each row's tag, set by
 * ValueSelectAdapter, holds the value the row stands for. A click stores that value in both the
 * activity and the adapter, sets it as the result and updates the check marks on the rows now on
 * screen.
 */
package com.jalviro.ui;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalviro.R;
import com.jalviro.data.ChargeDataManager;

public class ValueSelectActivity extends BackActivity implements
        AdapterView.OnItemClickListener {
    private int selected;
    private byte value_index;
    private int group_id;

    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the views are looked up by the steps below.
        setContentView(R.layout.layout_value_select);
        super.onInitialize();
        hideValueTip();
        selected = getIntent().getIntExtra("value_selected", 0);
        value_index = getIntent().getByteExtra("value_index", (byte) 0);
        group_id = getIntent().getIntExtra("group_id", 0);
        setListAdapter();
        setHeader();
        // The result code is set right away, so leaving without a click returns the value passed
        // in "value_selected".
        setResult(selected);
        // At this point the list may have no children yet; rows bound later get their mark from
        // the adapter's own selected value.
        setListViewSelected();
    }

    private void hideValueTip() {
        // Without a true "value_tip" extra the tip view is hidden.
        boolean hasTip = getIntent().getBooleanExtra("value_tip", false);
        if (!hasTip) {
            View tipView = findViewById(R.id.valueSelectTipvalue_select_tip);
            tipView.setVisibility(View.GONE);
        }

    }

    private void setListAdapter() {
        listView = (ListView) findViewById(R.id.valueList);
        ValueSelectAdapter valueSelectAdapter = new ValueSelectAdapter(
                value_index, selected, this);
        if (value_index != 0) {
            // payChannels must be set before setAdapter, because the adapter's getCount reads
            // payChannels.size() whenever value_index is not 0.
            valueSelectAdapter.payChannels = ChargeDataManager.sharedManager()
                    .getPayChannelByGroup(group_id);
        }
        listView.setAdapter(valueSelectAdapter);
        listView.setOnItemClickListener(this);
    }

    private void setHeader() {
        TextView textView = (TextView) findViewById(R.id.valueSelectTitle);
        textView.setText(getIntent().getStringExtra("value_header"));
    }

    private void setListViewSelected() {
        // Only the rows now attached to the list are visited, and each is compared by its tag, not
        // by its position.
        int childCount = listView.getChildCount();
        for (int i = 0; i < childCount; ++i) {
            View child = listView.getChildAt(i);
            int valueIndex = getViewIndex(child);
            if (valueIndex == selected) {
                setItemImage(child, R.drawable.choose_a_good_icon_on);
            } else {
                setItemImage(child, R.drawable.choose_a_good_icon);
            }
        }
    }

    private int getViewIndex(View view) {
        Object tag = view.getTag();
        // An untagged view gives -1.
        return (tag != null && tag instanceof Integer) ? (Integer) tag : -1;
    }

    private void setItemImage(View item, int imageResId) {
        if (item instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) item;
            ImageView imageView = (ImageView) vg.findViewById(R.id.valueSelectView);
            imageView.setImageResource(imageResId);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // The value comes from the tag, not from position. For pay channels the tag is
        // channelIndex: a click on the row at position 1 whose channelIndex is 7 gives 7.
        selected = getViewIndex(view);
        // The adapter marks rows it binds later, e.g. on scrolling, by its own copy.
        ((ValueSelectAdapter) parent.getAdapter()).selected = selected;
        setResult(selected);
        setListViewSelected();
    }
}
