/*
 * Collapses and restores a header view in response to vertical drags. onLayout records the
 * header's first non-zero height as the upper bound. onInterceptTouchEvent hands the gesture over
 * once checkStartDrag sees a vertical drag that can still change the header. From then on,
 * onTouchEvent adds each move's Y delta to the header height through setHeaderHeight. Both
 * handlers share the touch fields, which every ACTION_DOWN resets.
 */
package com.rensaza.taskplus.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.rensaza.taskplus.R;

/**
 * Vertical layout with a collapsible header (child sticky_header) above the content
 * (child sticky_content). Dragging up shrinks the header down to nothing before the content
 * scrolls; dragging down grows it back to its original height.
 */
public class StickyLayout extends LinearLayout {

	public interface OnGiveUpTouchEventListener {
		public boolean giveUpTouchEvent(MotionEvent event);
	}

	private View mHeader;
	private int mOriginalHeaderHeight = -1;
	private int mHeaderHeight;

	private int mTouchSlop;
	private float mDownX, mDownY, mLastY;
	private boolean mDragging = false;

	public StickyLayout(Context context) {
		super(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public StickyLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// The header's first laid-out height is the height it can grow back to.
		if (mOriginalHeaderHeight < 0) {
			mHeader = findViewById(R.id.sticky_header);
			// A header that is missing or still 0 high leaves the bound at -1, so the next layout
			// tries again and no drag can start meanwhile.
			if (mHeader != null && mHeader.getHeight() > 0) {
				mOriginalHeaderHeight = mHeader.getHeight();
				mHeaderHeight = mOriginalHeaderHeight;
			}
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				startTouch(ev);
				return false;
			case MotionEvent.ACTION_MOVE:
				// Returning true takes the rest of the gesture away from the child, so later moves
				// arrive in onTouchEvent.
				return checkStartDrag(ev);
			default:
				mDragging = false;
				return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				startTouch(ev);
				return true;
			case MotionEvent.ACTION_MOVE:
				if (checkStartDrag(ev)) {
					// The delta is measured from the last handled move, not from the down point; a
					// height of 120 and a move from y 300 to 290 sets 110.
					setHeaderHeight(mHeaderHeight + (int) (ev.getY() - mLastY));
					mLastY = ev.getY();
				}
				return true;
			default:
				mDragging = false;
				return true;
		}
	}

	private void startTouch(MotionEvent ev) {
		mDownX = ev.getX();
		mDownY = ev.getY();
		mLastY = mDownY;
		mDragging = false;
	}

	private boolean checkStartDrag(MotionEvent ev) {
		if (mDragging) {
			return true;
		}
		// Nothing is draggable until onLayout has measured the header, which also keeps
		// setHeaderHeight from running with a null mHeader.
		if (mOriginalHeaderHeight <= 0) {
			return false;
		}
		float dx = ev.getX() - mDownX;
		float dy = ev.getY() - mDownY;
		// A drag starts only when the vertical distance passes the touch slop and exceeds the
		// horizontal one; with slop 16, dy -20 and dx 5 can start a collapse, while dy -20 and dx
		// 30 stays with the child.
		if (Math.abs(dy) <= mTouchSlop || Math.abs(dy) <= Math.abs(dx)) {
			return false;
		}
		boolean collapse = dy < 0 && mHeaderHeight > 0;
		boolean expand = dy > 0 && mHeaderHeight < mOriginalHeaderHeight;
		if (collapse || expand) {
			mDragging = true;
			// Restarting mLastY here keeps the slop distance from being applied as a jump.
			mLastY = ev.getY();
			return true;
		}
		return false;
	}

	private void setHeaderHeight(int height) {
		// Clamps to 0..original height; with original 200, current 50 and a delta of -80, the
		// header ends at 0.
		if (height < 0) {
			height = 0;
		} else if (height > mOriginalHeaderHeight) {
			height = mOriginalHeaderHeight;
		}
		if (height == mHeaderHeight) {
			return;
		}
		mHeaderHeight = height;
		ViewGroup.LayoutParams lp = mHeader.getLayoutParams();
		lp.height = height;
		mHeader.setLayoutParams(lp);
	}
}
