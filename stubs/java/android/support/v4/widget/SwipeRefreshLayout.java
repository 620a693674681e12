// Stand-in for the support library's SwipeRefreshLayout: a layout whose pull-down past 64dp starts a refresh; no spinner is drawn.
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SwipeRefreshLayout extends FrameLayout {
	public interface OnRefreshListener {
		void onRefresh();
	}

	private OnRefreshListener listener;
	private boolean refreshing;
	private float downY;

	public SwipeRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		this.listener = listener;
	}

	public void setRefreshing(boolean refreshing) {
		this.refreshing = refreshing;
	}

	// Colours of the spinner, which the stand-in does not draw.
	public void setColorSchemeResources(int... colorResIds) {}

	// The pull is taken from the child once it moves down and the child is scrolled to its top.
	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		if (e.getActionMasked() == MotionEvent.ACTION_DOWN)
			downY = e.getY();
		View child = getChildAt(0);
		return e.getActionMasked() == MotionEvent.ACTION_MOVE && !refreshing
				&& e.getY() - downY > ViewConfiguration.get(getContext()).getScaledTouchSlop()
				&& (child == null || !child.canScrollVertically(-1));
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		if (e.getActionMasked() == MotionEvent.ACTION_UP && !refreshing
				&& e.getY() - downY > 64 * getResources().getDisplayMetrics().density) {
			refreshing = true;
			if (listener != null)
				listener.onRefresh();
		}
		return true;
	}
}
