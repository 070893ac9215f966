/*
 * Gives PullRefreshLayout the footer layout, arrows and texts, and direction 1, so the bar sits
 * below the content and an upward pull reveals it. The footer is added in onFinishInflate, after
 * the XML children, so it is the last child and the content is the child just before it. Its
 * negative bottom margin removes its height from measurement, and onLayout places it past the
 * bottom edge, outside the layout's bounds.
 */
package com.rensaza.taskplus.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;

import com.rensaza.taskplus.R;

/**
 * Vertical layout with a pull-up footer (layout refresh_footer_process) below its content
 * (the children from XML). When the content is at its bottom, pulling up reveals the footer;
 * releasing once the whole footer is shown calls OnFooterRefreshListener.onFooterRefresh and
 * keeps the footer showing until onFooterRefreshComplete().
 */
public class ProcessRefreshView extends PullRefreshLayout {

	public interface OnFooterRefreshListener {
		public void onFooterRefresh(ProcessRefreshView view);
	}

	private OnFooterRefreshListener mOnFooterRefreshListener;

	public ProcessRefreshView(Context context) {
		this(context, null);
	}

	public ProcessRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs, 1, R.layout.refresh_footer_process,
				R.id.pull_to_load_image, R.id.pull_to_load_progress, R.id.pull_to_load_text,
				R.drawable.ic_pulltorefresh_arrow_up, R.string.XListViewFooter_Footer,
				R.drawable.ic_pulltorefresh_arrow, R.string.XListViewFooter_Footerup,
				R.string.XListViewFooter_Footer1);
		// Takes no room in the measured height; onLayout puts it just below the bottom edge.
		((LayoutParams) mRefreshView.getLayoutParams()).bottomMargin = -mRefreshHeight;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		addView(mRefreshView);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Just below the bottom edge, whatever the content's height; scrolling up shows it.
		int height = b - t;
		// The footer spans the padded width. For example, a 600 px tall layout with an 80 px
		// footer places the footer from 600 to 680.
		mRefreshView.layout(getPaddingLeft(), height, r - l - getPaddingRight(), height + mRefreshHeight);
	}

	public void setOnFooterRefreshListener(OnFooterRefreshListener l) {
		mOnFooterRefreshListener = l;
	}

	/** Ends a refresh: the footer slides out of sight and is ready for the next pull. */
	public void onFooterRefreshComplete() {
		refreshComplete();
	}

	@Override
	boolean hasRefreshListener() {
		return mOnFooterRefreshListener != null;
	}

	@Override
	void onRefresh() {
		if (mOnFooterRefreshListener != null) {
			mOnFooterRefreshListener.onFooterRefresh(this);
		}
	}

	@Override
	boolean isContentAtEdge() {
		// With no child before the footer, a pull may always start.
		int index = indexOfChild(mRefreshView) - 1;
		View content = index >= 0 ? getChildAt(index) : null;
		if (content == null) {
			return true;
		}
		if (content instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) content;
			int childCount = list.getChildCount();
			if (list.getCount() == 0 || childCount == 0) {
				return true;
			}
			// A partly hidden last row means the list still scrolls first. Its bottom must be
			// within the bottom padding.
			return list.getLastVisiblePosition() == list.getCount() - 1
					&& list.getChildAt(childCount - 1).getBottom() <= list.getHeight() - list.getPaddingBottom();
		}
		return !content.canScrollVertically(1);
	}
}
