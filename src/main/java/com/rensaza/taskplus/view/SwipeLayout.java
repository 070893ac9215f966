/*
 * Moves a surface child over a bottom child by a single offset, mDragged, which setDragged clamps
 * and then applies through layoutChildren before dispatchStatus reports any status change. Touches
 * reach it through onInterceptTouchEvent and onTouchEvent: startTouch records the start point,
 * checkStartDrag decides when a drag begins, and release picks open or close. open and close set
 * mTargetOpen and call settle, which either snaps or runs one ValueAnimator that feeds setDragged.
 * onLayout rebuilds mDragged from mTargetOpen whenever no drag or animation is running, so the
 * target alone decides where an idle row rests.
 */
package com.rensaza.taskplus.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import com.rensaza.taskplus.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A row that hides a bottom view (first child, the menu) under a surface view (last child).
 * Dragging the surface away from the drag edge reveals the bottom view; releasing past half
 * of the bottom view's size opens the row, otherwise it closes again.
 * Attributes: drag_edge (left / right / top / bottom, default right) and show_mode
 * (lay_down: the bottom view stays in place under the surface; pull_out: it is pulled in
 * next to the surface, default).
 * A tap on a closed row is passed on to the enclosing AdapterView as an item click; a tap on
 * an open row closes it.
 */
public class SwipeLayout extends FrameLayout {

	/**
	 * The drag_edge attribute value is used as an index into values(), so the order of these
	 * constants fixes which XML value means which edge.
	 */
	public static enum DragEdge {
		Left, Right, Top, Bottom
	}

	public static enum ShowMode {
		LayDown, PullOut
	}

	/**
	 * Middle covers every offset strictly between zero and the drag distance.
	 */
	public static enum Status {
		Middle, Open, Close
	}

	/**
	 * Told when the row leaves the closed state, becomes fully open, or becomes fully closed.
	 */
	public interface SwipeListener {
		public void onStartOpen(SwipeLayout layout);

		public void onOpen(SwipeLayout layout);

		public void onClose(SwipeLayout layout);
	}

	/**
	 * Milliseconds, as ValueAnimator.setDuration takes them.
	 */
	private static final int ANIMATION_DURATION = 200;

	private DragEdge mDragEdge = DragEdge.Right;
	private ShowMode mShowMode = ShowMode.PullOut;
	private List<SwipeListener> mSwipeListeners = new ArrayList<SwipeListener>();

	// How far the surface is moved away from its closed place, 0 .. drag distance.
	private int mDragged = 0;
	// The state the row settles in when it is not being dragged or animated.
	private boolean mTargetOpen = false;
	/**
	 * The status last reported to listeners; dispatchStatus compares against it, so each change
	 * fires once, and a row laid out closed reports nothing.
	 */
	private Status mLastStatus = Status.Close;
	/**
	 * Non-null only while a settle animation runs; onLayout checks it to avoid snapping the row
	 * mid-animation.
	 */
	private ValueAnimator mAnimator;

	private int mTouchSlop;
	private float mDownX, mDownY;
	private int mStartDragged;
	private boolean mDragging = false;

	public SwipeLayout(Context context) {
		this(context, null);
	}

	public SwipeLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SwipeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Distance in pixels a finger may move before checkStartDrag treats the motion as a drag.
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SwipeLayout);
			int edge = a.getInt(R.styleable.SwipeLayout_drag_edge, DragEdge.Right.ordinal());
			int mode = a.getInt(R.styleable.SwipeLayout_show_mode, ShowMode.PullOut.ordinal());
			a.recycle();
			// Out-of-range attribute values leave the defaults in place.
			if (edge >= 0 && edge < DragEdge.values().length) {
				mDragEdge = DragEdge.values()[edge];
			}
			if (mode >= 0 && mode < ShowMode.values().length) {
				mShowMode = ShowMode.values()[mode];
			}
		}
	}

	/**
	 * Duplicates are kept, so a listener added twice is called twice.
	 */
	public void addSwipeListener(SwipeListener l) {
		mSwipeListeners.add(l);
	}

	/**
	 * Without a bottom view the distance is 0, so the row always reports Close; with a distance of
	 * 120, an offset of 60 gives Middle.
	 */
	public Status getOpenStatus() {
		int distance = getDragDistance();
		if (mDragged == 0 || distance == 0) {
			return Status.Close;
		}
		if (mDragged >= distance) {
			return Status.Open;
		}
		return Status.Middle;
	}

	public void open() {
		open(true);
	}

	public void open(boolean smooth) {
		mTargetOpen = true;
		settle(smooth);
	}

	public void close() {
		close(true);
	}

	public void close(boolean smooth) {
		mTargetOpen = false;
		settle(smooth);
	}

	/**
	 * The last child is drawn on top, so it is the surface; a single child is a surface with
	 * nothing to reveal.
	 */
	private View getSurfaceView() {
		return getChildCount() > 0 ? getChildAt(getChildCount() - 1) : null;
	}

	private View getBottomView() {
		return getChildCount() > 1 ? getChildAt(0) : null;
	}

	private boolean isHorizontal() {
		return mDragEdge == DragEdge.Left || mDragEdge == DragEdge.Right;
	}

	/** +1 when the surface moves right/down to open, -1 when it moves left/up. */
	private int openSign() {
		// Example: edge Right gives -1, so the surface slides left by mDragged and uncovers the
		// bottom view at the right.
		return (mDragEdge == DragEdge.Left || mDragEdge == DragEdge.Top) ? 1 : -1;
	}

	/**
	 * Uses the measured size, so this is 0 before the first measure pass and nothing can be
	 * dragged then.
	 */
	private int getDragDistance() {
		View bottom = getBottomView();
		if (bottom == null) {
			return 0;
		}
		return isHorizontal() ? bottom.getMeasuredWidth() : bottom.getMeasuredHeight();
	}

	/**
	 * Cancelling first makes the latest open or close win; the row snaps when smooth is off, when
	 * it has not been laid out (width 0), or when it is already at the target.
	 */
	private void settle(boolean smooth) {
		cancelAnimation();
		int target = mTargetOpen ? getDragDistance() : 0;
		if (!smooth || getWidth() == 0 || target == mDragged) {
			setDragged(target);
			return;
		}
		mAnimator = ValueAnimator.ofInt(mDragged, target);
		mAnimator.setDuration(ANIMATION_DURATION);
		mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				setDragged((Integer) animation.getAnimatedValue());
			}
		});
		mAnimator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// cancelAnimation nulls the field before cancelling, and cancel also ends the
				// animator, so this check keeps an old animator's end from clearing a newer one.
				if (mAnimator == animation) {
					mAnimator = null;
				}
			}
		});
		mAnimator.start();
	}

	private void cancelAnimation() {
		if (mAnimator != null) {
			ValueAnimator a = mAnimator;
			mAnimator = null;
			a.cancel();
		}
	}

	/**
	 * Clamps into 0..distance, e.g. with a distance of 120, 150 becomes 120 and -10 becomes 0,
	 * then lays out and reports.
	 */
	private void setDragged(int dragged) {
		int distance = getDragDistance();
		if (dragged > distance) {
			dragged = distance;
		}
		if (dragged < 0) {
			dragged = 0;
		}
		mDragged = dragged;
		layoutChildren();
		dispatchStatus();
	}

	private void dispatchStatus() {
		Status status = getOpenStatus();
		if (status == mLastStatus) {
			return;
		}
		Status last = mLastStatus;
		mLastStatus = status;
		// Iterates over a copy, so a listener that adds listeners while being called does not
		// break the loop.
		List<SwipeListener> listeners = new ArrayList<SwipeListener>(mSwipeListeners);
		// A jump straight from Close to Open, as a non-smooth open does, fires onStartOpen and
		// then onOpen; Open to Middle fires nothing.
		if (last == Status.Close) {
			for (SwipeListener l : listeners) {
				l.onStartOpen(this);
			}
		}
		if (status == Status.Open) {
			for (SwipeListener l : listeners) {
				l.onOpen(this);
			}
		} else if (status == Status.Close) {
			for (SwipeListener l : listeners) {
				l.onClose(this);
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// When idle, the offset follows the target, so an open row stays fully open after its
		// bottom view changes size; during a drag or animation it is only clamped.
		if (!mDragging && mAnimator == null) {
			mDragged = mTargetOpen ? getDragDistance() : 0;
		} else if (mDragged > getDragDistance()) {
			mDragged = getDragDistance();
		}
		layoutChildren();
		dispatchStatus();
	}

	/** Places the surface at its dragged offset and the bottom view as the show mode says. */
	private void layoutChildren() {
		View surface = getSurfaceView();
		if (surface == null) {
			return;
		}
		// The surface always takes this layout's full size, whatever it measured.
		int w = getWidth();
		int h = getHeight();
		// Example: edge Right with mDragged 80 gives offset -80, so the surface spans -80..w-80.
		int offset = openSign() * mDragged;
		int dx = isHorizontal() ? offset : 0;
		int dy = isHorizontal() ? 0 : offset;
		surface.layout(dx, dy, dx + w, dy + h);

		View bottom = getBottomView();
		if (bottom == null) {
			return;
		}
		int bw = bottom.getMeasuredWidth();
		int bh = bottom.getMeasuredHeight();
		boolean layDown = mShowMode == ShowMode.LayDown;
		switch (mDragEdge) {
			case Left:
				if (layDown) {
					bottom.layout(0, 0, bw, h);
				} else {
					// Pull out keeps the bottom view's right edge against the surface's left edge.
					bottom.layout(dx - bw, 0, dx, h);
				}
				break;
			case Right:
				if (layDown) {
					bottom.layout(w - bw, 0, w, h);
				} else {
					// Example: dx -80 and bw 120 place the bottom view at w-80..w+40, partly
					// shown; when fully open, dx is -120 and it fills w-120..w.
					bottom.layout(w + dx, 0, w + dx + bw, h);
				}
				break;
			case Top:
				if (layDown) {
					bottom.layout(0, 0, w, bh);
				} else {
					bottom.layout(0, dy - bh, w, dy);
				}
				break;
			case Bottom:
				if (layDown) {
					bottom.layout(0, h - bh, w, h);
				} else {
					bottom.layout(0, h + dy, w, h + dy + bh);
				}
				break;
		}
		// A closed row hides its menu, so taps never reach the buttons under the surface.
		bottom.setVisibility(mDragged == 0 ? View.INVISIBLE : View.VISIBLE);
		invalidate();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// DOWN only records the start and is not taken, so children still get taps; MOVE is taken
		// once a drag starts, after which onTouchEvent receives the gesture.
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				startTouch(ev);
				return false;
			case MotionEvent.ACTION_MOVE:
				return checkStartDrag(ev);
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mDragging = false;
				return false;
		}
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Claiming DOWN makes this view receive the rest of a gesture that no child took.
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				startTouch(ev);
				return true;
			case MotionEvent.ACTION_MOVE:
				if (checkStartDrag(ev)) {
					float along = isHorizontal() ? ev.getX() - mDownX : ev.getY() - mDownY;
					// Example: edge Right, starting at 0, finger moves 50 left: along is -50,
					// times -1 gives 50.
					setDragged(mStartDragged + (int) (along * openSign()));
				}
				return true;
			case MotionEvent.ACTION_UP:
				if (mDragging) {
					release();
				} else if (getOpenStatus() != Status.Close) {
					close(true);
				} else {
					performAdapterItemClick();
				}
				return true;
			case MotionEvent.ACTION_CANCEL:
				// A cancel without a drag leaves the offset where it is.
				if (mDragging) {
					release();
				}
				return true;
		}
		return true;
	}

	private void startTouch(MotionEvent ev) {
		// Stopping a running settle freezes the row, so the finger picks it up at its current
		// offset.
		cancelAnimation();
		mDownX = ev.getX();
		mDownY = ev.getY();
		mStartDragged = mDragged;
		mDragging = false;
	}

	/**
	 * A drag starts once the finger has moved past the touch slop along the drag axis, further
	 * than across it. From then on the list above may not take the gesture away.
	 */
	private boolean checkStartDrag(MotionEvent ev) {
		if (mDragging) {
			return true;
		}
		if (getDragDistance() == 0) {
			return false;
		}
		float dx = ev.getX() - mDownX;
		float dy = ev.getY() - mDownY;
		float along = isHorizontal() ? dx : dy;
		float across = isHorizontal() ? dy : dx;
		if (Math.abs(along) > mTouchSlop && Math.abs(along) > Math.abs(across)) {
			mDragging = true;
			// Resetting the start point makes the offset grow from zero instead of jumping by the
			// slop.
			mDownX = ev.getX();
			mDownY = ev.getY();
			mStartDragged = mDragged;
			ViewParent parent = getParent();
			if (parent != null) {
				// Stops the enclosing list from intercepting and scrolling for the rest of this
				// gesture.
				parent.requestDisallowInterceptTouchEvent(true);
			}
			return true;
		}
		return false;
	}

	private void release() {
		mDragging = false;
		// Opens only past strictly half: with a distance of 120, an offset of 61 opens (122 > 120)
		// and 60 closes.
		if (mDragged * 2 > getDragDistance()) {
			open(true);
		} else {
			close(true);
		}
	}

	private void performAdapterItemClick() {
		View child = this;
		ViewParent parent = getParent();
		// Climbs until the parent is an AdapterView, leaving child as the row that the AdapterView
		// holds directly.
		while (parent instanceof View && !(parent instanceof AdapterView)) {
			child = (View) parent;
			parent = parent.getParent();
		}
		if (parent instanceof AdapterView) {
			AdapterView<?> adapterView = (AdapterView<?>) parent;
			int position = adapterView.getPositionForView(child);
			// A row the AdapterView does not know gets no click.
			if (position != AdapterView.INVALID_POSITION) {
				adapterView.performItemClick(child, position, adapterView.getItemIdAtPosition(position));
			}
		} else {
			// Outside any AdapterView the tap becomes this view's own click.
			performClick();
		}
	}
}
