/*
 * Binds list rows for ValueSelectActivity, either a fixed value list (valueIndex 0) or a list of
 * pay channels. Each row is tagged with the value it stands for, the position in the fixed list or
 * the channelIndex of the pay channel. The row whose tag equals selected gets the "on" icon and
 * every other row gets the plain icon. The activity reads those tags and writes selected back on
 * each click.
 */
package com.jalviro.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalviro.R;
import com.jalviro.data.ChargeDataManager;
import com.jalviro.data.ValueSelectManager;

import java.lang.ref.WeakReference;
import java.util.List;

public class ValueSelectAdapter extends BaseAdapter {
	/**
	 * Holds a row value (position or channelIndex), not necessarily a list position.
	 */
	public int selected;
	public byte valueIndex;
	public List<ChargeDataManager.PayChannel> payChannels;

	private WeakReference<ValueSelectActivity> owner;

	public ValueSelectAdapter(byte valueIndex, int selected,
			ValueSelectActivity activity) {
		this.owner = new WeakReference<ValueSelectActivity>(activity);
		this.valueIndex = valueIndex;
		this.selected = selected;
	}

	@Override
	public int getCount() {
		// When valueIndex is 0 the count comes from ValueSelectManager; otherwise payChannels must
		// already be non-null.
		return valueIndex == 0 ? ValueSelectManager.getValueCount(valueIndex)
				: payChannels.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		System.out.println("get view:" + position + ",view:" + convertView);
		View v = convertView;
		// A recycled view is reused; a new one is inflated only when none is given.
		if (v == null) {
			v = createItemView();
		}
		// When the activity is gone, createItemView returns null, this check fails and null is
		// returned.
		if (v instanceof ViewGroup) {
			setItemData(position, (ViewGroup) v);
		}
		return v;
	}

	private View createItemView() {
		ValueSelectActivity a = owner.get();
		return a != null ? a.getLayoutInflater().inflate(
				R.layout.layout_value_select_item, null) : null;
	}

	private void setItemData(int index, ViewGroup v) {
		String desc = "";
		// By default the tag is the position; for pay channels it is replaced below by
		// channelIndex.
		int selectIndex = index;
		if (valueIndex == 0) {
			ValueSelectManager.ValueX value = ValueSelectManager.getValue(valueIndex, index);
			desc = value.desc;
		} else {
			ChargeDataManager.PayChannel payChannel = this.payChannels.get(index);
			selectIndex = payChannel.channelIndex;
			desc = payChannel.channelName;
		}
		// The tag is what ValueSelectActivity compares with its selection, so it must be set on
		// every bind.
		v.setTag(selectIndex);

		TextView textView = (TextView) v.findViewById(R.id.valueView);
		textView.setText(desc);

		if (selectIndex == selected) {
			ImageView selectView = (ImageView) v.findViewById(R.id.valueSelectView);
			selectView.setImageResource(R.drawable.choose_a_good_icon_on);
		} else {
			// A recycled row may still show the mark of the row it was before.
			((ImageView) v.findViewById(R.id.valueSelectView)).setImageResource(R.drawable.choose_a_good_icon);
		}
	}
}
