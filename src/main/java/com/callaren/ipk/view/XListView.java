/*
 * Adds a pull-down refresh header and a load-more footer to a ListView, with both driven from
 * onTouchEvent. The header's shown height is written into its layout params, starting at 0, and
 * compared with the content height read at construction. The footer's pull is kept as its bottom
 * padding. Releasing past either threshold sets pullRefreshing or pullLoading and calls the
 * IXListViewListener, after which the host must call stopRefresh or stopLoadMore to collapse it.
 */
package com.callaren.ipk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.callaren.ipk.R;

/**
 * 下拉刷新、上拉加载更多的ListView，列表头部占第0项
 */
public class XListView extends ListView {
	/**
	 * A finger move of 90px becomes 50px of header or footer pull.
	 */
	private static final float OFFSET_RADIO = 1.8f;// 拖动阻尼
	private static final int PULL_LOAD_MORE_DELTA = 50;// 上拉超过此距离松开即加载

	private IXListViewListener listener;
	/**
	 * -1 means no gesture is being tracked. It is reset on every release.
	 */
	private float lastY = -1;

	private View headerView;// 高度随下拉变化，内容贴底
	private View headerArrow, headerProgress;
	private TextView headerHint;
	private int headerHeight;
	private boolean pullRefreshing;

	private View footerView, footerContent, footerProgress;
	private TextView footerHint;
	private boolean pullLoadEnable, pullLoading;

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = LayoutInflater.from(context);
		LinearLayout header = new LinearLayout(context);
		headerView = inflater.inflate(R.layout.xlistview_header, header, false);
		// The wrapper starts with a header height of 0, so the header is hidden until pulled.
		header.addView(headerView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
		// This fixed content height is both the ready threshold and the height the header keeps
		// while refreshing.
		headerHeight = headerView.findViewById(R.id.xlistview_header_content).getLayoutParams().height;
		headerArrow = headerView.findViewById(R.id.xlistview_header_arrow);
		headerProgress = headerView.findViewById(R.id.xlistview_header_progressbar);
		headerHint = (TextView) headerView.findViewById(R.id.xlistview_header_hint_textview);
		// The header occupies list position 0, which is why onTouchEvent tests
		// getFirstVisiblePosition() == 0.
		addHeaderView(header, null, false);

		footerView = inflater.inflate(R.layout.xlistview_footer, this, false);
		footerContent = footerView.findViewById(R.id.xlistview_footer_content);
		footerProgress = footerView.findViewById(R.id.xlistview_footer_progressbar);
		footerHint = (TextView) footerView.findViewById(R.id.xlistview_footer_hint_textview);
		// The footer content stays hidden until setPullLoadEnable(true).
		footerContent.setVisibility(View.GONE);
		footerContent.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		addFooterView(footerView, null, false);
	}

	public void setXListViewListener(IXListViewListener l) {
		listener = l;
	}

	public void setPullLoadEnable(boolean enable) {
		pullLoadEnable = enable;
		footerContent.setVisibility(enable ? View.VISIBLE : View.GONE);
		if (enable) {
			pullLoading = false;
			setFooterPull(0);
		}
	}

	public void stopRefresh() {
		if (pullRefreshing) {
			pullRefreshing = false;
			setHeaderHeight(0);
		}
	}

	public void stopLoadMore() {
		if (pullLoading) {
			pullLoading = false;
			setFooterPull(0);
		}
	}

	private void setHeaderHeight(int height) {
		headerView.getLayoutParams().height = Math.max(0, height);
		headerView.requestLayout();
		// Uses the unclamped height. With headerHeight 60, a height of 70 flips the arrow and
		// shows the ready hint.
		boolean ready = height > headerHeight;
		headerArrow.setVisibility(pullRefreshing ? View.INVISIBLE : View.VISIBLE);
		headerArrow.setRotation(ready ? 180 : 0);
		headerProgress.setVisibility(pullRefreshing ? View.VISIBLE : View.INVISIBLE);
		headerHint.setText(pullRefreshing ? R.string.xlistview_header_hint_loading
				: ready ? R.string.xlistview_header_hint_ready : R.string.xlistview_header_hint_normal);
	}

	/** 上拉的距离，表现为底部留白 */
	private void setFooterPull(int pull) {
		pull = Math.max(0, pull);
		footerView.setPadding(0, 0, 0, pull);
		footerHint.setVisibility(pullLoading ? View.INVISIBLE : View.VISIBLE);
		footerProgress.setVisibility(pullLoading ? View.VISIBLE : View.INVISIBLE);
		// Example: a pull of 51 shows the ready hint, while 50 does not.
		footerHint.setText(pull > PULL_LOAD_MORE_DELTA ? R.string.xlistview_footer_hint_ready
				: R.string.xlistview_footer_hint_normal);
	}

	private void startLoadMore() {
		// Blocks a second onLoadMore while one is pending, whether it comes from a tap or a
		// release.
		if (pullLoadEnable && !pullLoading) {
			pullLoading = true;
			setFooterPull(0);
			if (listener != null) {
				listener.onLoadMore();
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Picks up a y when a gesture arrives without a DOWN reaching this view.
		if (lastY == -1) {
			lastY = ev.getRawY();
		}
		// Read before the switch so the release branch acts on the state before this event.
		int shown = headerView.getLayoutParams().height;
		int pulled = footerView.getPaddingBottom();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			float deltaY = ev.getRawY() - lastY;
			lastY = ev.getRawY();
			// Example: shown 40 with deltaY -18 gives 40 - 10 = 30, so pushing back up shrinks an
			// open header.
			if (getFirstVisiblePosition() == 0 && (shown > 0 || deltaY > 0)) {
				setHeaderHeight(shown + (int) (deltaY / OFFSET_RADIO));
			} else if (pullLoadEnable && !pullLoading && getLastVisiblePosition() == getCount() - 1
					&& (pulled > 0 || deltaY < 0)) {
				// An upward move has a negative deltaY, so the pull grows.
				setFooterPull(pulled - (int) (deltaY / OFFSET_RADIO));
			}
			break;
		// Handles UP, CANCEL and every other action not listed above as a release.
		default:
			lastY = -1;
			if (shown > headerHeight && !pullRefreshing) {
				pullRefreshing = true;
				// Snaps the header to exactly headerHeight while refreshing.
				setHeaderHeight(headerHeight);
				if (listener != null) {
					listener.onRefresh();
				}
			} else if (shown > 0) {
				// While refreshing, the header keeps at most headerHeight; otherwise it collapses
				// to 0.
				setHeaderHeight(pullRefreshing ? Math.min(shown, headerHeight) : 0);
			}
			if (pulled > PULL_LOAD_MORE_DELTA) {
				startLoadMore();
			} else if (pulled > 0) {
				setFooterPull(0);
			}
			break;
		}
		// The list still receives every event, so it scrolls normally alongside the pulls.
		return super.onTouchEvent(ev);
	}

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}
}
