/*
 * Only the (Context, AttributeSet) constructor exists, whereas XListView also has one-argument and
 * three-argument constructors.
 */
package com.general.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Library replacement for the XListView pull-to-refresh list (not served by any registry): a
 * ListView with a header view; pulling it down at the top of the list past the header's height and
 * letting go calls IXListViewListener.onRefresh(), and stopRefresh() closes the header again.
 * The app never loads more, so there is no footer.
 */
public class XListView extends ListView {

	public interface IXListViewListener {
		public void onRefresh();

		public void onLoadMore();
	}

	private static final float OFFSET_RATIO = 1.8f;
	private static final int REFRESH_HEIGHT_DP = 60;

	private IXListViewListener listener;
	private boolean pullRefreshEnable = true;
	private boolean refreshing = false;
	private float lastY = -1;
	private int headerHeight = 0;
	private int refreshHeight;

	private LinearLayout header;
	private TextView hintView;
	private TextView timeView;

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		refreshHeight = (int) (REFRESH_HEIGHT_DP * context.getResources().getDisplayMetrics().density);
		header = new LinearLayout(context);
		header.setOrientation(LinearLayout.VERTICAL);
		header.setGravity(Gravity.CENTER);
		hintView = new TextView(context);
		hintView.setText("下拉刷新");
		timeView = new TextView(context);
		header.addView(hintView);
		header.addView(timeView);
		header.setLayoutParams(new ListView.LayoutParams(ListView.LayoutParams.MATCH_PARENT, 0));
		addHeaderView(header);
	}

	public void setPullRefreshEnable(boolean enable) {
		pullRefreshEnable = enable;
	}

	/**
	 * Ignores its argument and onLoadMore is never called, where XListView shows a footer that
	 * loads more.
	 */
	public void setPullLoadEnable(boolean enable) {
	}

	public void setRefreshTime(String time) {
		timeView.setText("最近更新:" + time);
	}

	public void setXListViewListener(IXListViewListener l) {
		listener = l;
	}

	public void stopRefresh() {
		refreshing = false;
		hintView.setText("下拉刷新");
		// The header's height changes at once, where XListView scrolls the header back with an
		// animation.
		setHeaderHeight(0);
	}

	private void setHeaderHeight(int height) {
		headerHeight = height < 0 ? 0 : height;
		ListView.LayoutParams lp = (ListView.LayoutParams) header.getLayoutParams();
		lp.height = headerHeight;
		header.setLayoutParams(lp);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (lastY == -1) {
				lastY = ev.getRawY();
			}
			float deltaY = ev.getRawY() - lastY;
			lastY = ev.getRawY();
			if (pullRefreshEnable && !refreshing && getFirstVisiblePosition() == 0
					&& (headerHeight > 0 || deltaY > 0)) {
				setHeaderHeight(headerHeight + (int) (deltaY / OFFSET_RATIO));
				hintView.setText(headerHeight > refreshHeight ? "松开刷新数据" : "下拉刷新");
				setSelection(0);
				return true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			lastY = -1;
			if (!refreshing && headerHeight > 0) {
				if (headerHeight > refreshHeight && listener != null) {
					refreshing = true;
					hintView.setText("正在加载...");
					setHeaderHeight(refreshHeight);
					listener.onRefresh();
				} else {
					setHeaderHeight(0);
				}
			}
			break;
		}
		return super.onTouchEvent(ev);
	}
}
