/*
 * Gives PullRefreshLayout the header layout, its arrows and texts, and direction -1, so the bar
 * sits above the content and a downward pull reveals it. The header is added as child 0 during
 * construction, before any XML children, which makes the content child 1. isContentAtEdge relies
 * on that index.
 */
package com.rensaza.taskplus.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;

import com.rensaza.taskplus.R;

/**
 * Vertical layout with a pull-down-to-refresh header (layout dynamic_refresh_header) above its
 * content (the first child from XML, e.g. a ListView). When the content is at its top, pulling
 * down reveals the header; releasing once the whole header is shown calls
 * OnHeaderRefreshListener.onHeaderRefresh and keeps the header showing until
 * onHeaderRefreshComplete().
 */
public class DynamicRefreshView extends PullRefreshLayout {

	public interface OnHeaderRefreshListener {
		public void onHeaderRefresh(DynamicRefreshView view);
	}

	private OnHeaderRefreshListener mOnHeaderRefreshListener;

	public DynamicRefreshView(Context context) {
		this(context, null);
	}

	public DynamicRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs, -1, R.layout.dynamic_refresh_header,
				R.id.pull_to_refresh_image, R.id.pull_to_refresh_progress, R.id.pull_to_refresh_text,
				R.drawable.ic_pulltorefresh_arrow, R.string.pull_to_refresh_pull_label,
				R.drawable.ic_pulltorefresh_arrow_up, R.string.pull_to_refresh_release_label,
				R.string.pull_to_refresh_refreshing_label);
		LayoutParams lp = (LayoutParams) mRefreshView.getLayoutParams();
		// The header sits just above the top edge; scrolling the layout up to -height shows it.
		lp.topMargin = -mRefreshHeight;
		addView(mRefreshView, 0, lp);
	}

	public void setOnHeaderRefreshListener(OnHeaderRefreshListener l) {
		mOnHeaderRefreshListener = l;
	}

	/** Ends a refresh: the header slides out of sight and is ready for the next pull. */
	public void onHeaderRefreshComplete() {
		refreshComplete();
	}

	@Override
	boolean hasRefreshListener() {
		return mOnHeaderRefreshListener != null;
	}

	@Override
	void onRefresh() {
		if (mOnHeaderRefreshListener != null) {
			mOnHeaderRefreshListener.onHeaderRefresh(this);
		}
	}

	@Override
	boolean isContentAtEdge() {
		View content = getChildCount() > 1 ? getChildAt(1) : null;
		if (content == null) {
			return true;
		}
		if (content instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) content;
			// An empty list, or one not yet laid out, counts as being at its top, so a pull can
			// start.
			if (list.getCount() == 0 || list.getChildCount() == 0) {
				return true;
			}
			// The first position being visible is not enough while row 0 is partly scrolled under
			// the top padding. Its top must also be at or below that padding.
			return list.getFirstVisiblePosition() == 0
					&& list.getChildAt(0).getTop() >= list.getPaddingTop();
		}
		// For other views, canScrollVertically(-1) being false means there is nothing more above.
		return !content.canScrollVertically(-1);
	}
}
