package com.rensaza.taskplus.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.rensaza.taskplus.R;

/**
 * Vertical layout with a pull-down-to-refresh header (layout dynamic_refresh_header) above its
 * content (the first child from XML, e.g. a ListView). When the content is at its top, pulling
 * down reveals the header; releasing once the whole header is shown calls
 * OnHeaderRefreshListener.onHeaderRefresh and keeps the header showing until
 * onHeaderRefreshComplete().
 */
public class DynamicRefreshView extends LinearLayout {

	public interface OnHeaderRefreshListener {
		public void onHeaderRefresh(DynamicRefreshView view);
	}

	private static final int PULL_TO_REFRESH = 0;
	private static final int RELEASE_TO_REFRESH = 1;
	private static final int REFRESHING = 2;
	private static final int SCROLL_DURATION = 300;

	private View mHeaderView;
	private ImageView mHeaderImage;
	private ProgressBar mHeaderProgress;
	private TextView mHeaderText;
	private int mHeaderHeight;
	private int mHeaderState = PULL_TO_REFRESH;
	private OnHeaderRefreshListener mOnHeaderRefreshListener;

	private int mTouchSlop;
	private float mDownX, mDownY, mLastY;
	private boolean mDragging = false;
	private ValueAnimator mAnimator;

	public DynamicRefreshView(Context context) {
		super(context);
		init(context);
	}

	public DynamicRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mHeaderView = LayoutInflater.from(context).inflate(R.layout.dynamic_refresh_header, this, false);
		mHeaderImage = (ImageView) mHeaderView.findViewById(R.id.pull_to_refresh_image);
		mHeaderProgress = (ProgressBar) mHeaderView.findViewById(R.id.pull_to_refresh_progress);
		mHeaderText = (TextView) mHeaderView.findViewById(R.id.pull_to_refresh_text);
		LayoutParams lp = (LayoutParams) mHeaderView.getLayoutParams();
		mHeaderHeight = lp.height;
		if (mHeaderHeight <= 0) {
			mHeaderView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			mHeaderHeight = mHeaderView.getMeasuredHeight();
			lp.height = mHeaderHeight;
		}
		// The header sits just above the top edge; scrolling the layout up to -height shows it.
		lp.topMargin = -mHeaderHeight;
		addView(mHeaderView, 0, lp);
		setHeaderState(PULL_TO_REFRESH);
	}

	public void setOnHeaderRefreshListener(OnHeaderRefreshListener l) {
		mOnHeaderRefreshListener = l;
	}

	/** Ends a refresh: the header slides out of sight and is ready for the next pull. */
	public void onHeaderRefreshComplete() {
		setHeaderState(PULL_TO_REFRESH);
		smoothScrollTo(0);
	}

	private void setHeaderState(int state) {
		mHeaderState = state;
		switch (state) {
			case PULL_TO_REFRESH:
				mHeaderImage.setVisibility(View.VISIBLE);
				mHeaderImage.setImageResource(R.drawable.ic_pulltorefresh_arrow);
				mHeaderProgress.setVisibility(View.GONE);
				mHeaderText.setText(R.string.pull_to_refresh_pull_label);
				break;
			case RELEASE_TO_REFRESH:
				mHeaderImage.setVisibility(View.VISIBLE);
				mHeaderImage.setImageResource(R.drawable.ic_pulltorefresh_arrow_up);
				mHeaderProgress.setVisibility(View.GONE);
				mHeaderText.setText(R.string.pull_to_refresh_release_label);
				break;
			case REFRESHING:
				mHeaderImage.setVisibility(View.GONE);
				mHeaderProgress.setVisibility(View.VISIBLE);
				mHeaderText.setText(R.string.pull_to_refresh_refreshing_label);
				break;
		}
	}

	private boolean isContentAtTop() {
		View content = getChildCount() > 1 ? getChildAt(1) : null;
		if (content == null) {
			return true;
		}
		if (content instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) content;
			if (list.getCount() == 0 || list.getChildCount() == 0) {
				return true;
			}
			return list.getFirstVisiblePosition() == 0
					&& list.getChildAt(0).getTop() >= list.getPaddingTop();
		}
		return !content.canScrollVertically(-1);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				startTouch(ev);
				return false;
			case MotionEvent.ACTION_MOVE:
				return checkStartDrag(ev);
			default:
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
					float delta = ev.getY() - mLastY;
					mLastY = ev.getY();
					int scroll = getScrollY() - (int) (delta / 2);
					if (scroll > 0) {
						scroll = 0;
					}
					scrollTo(0, scroll);
					setHeaderState(-scroll >= mHeaderHeight ? RELEASE_TO_REFRESH : PULL_TO_REFRESH);
				}
				return true;
			default:
				if (mDragging) {
					mDragging = false;
					if (mHeaderState == RELEASE_TO_REFRESH && ev.getActionMasked() == MotionEvent.ACTION_UP) {
						setHeaderState(REFRESHING);
						smoothScrollTo(-mHeaderHeight);
						if (mOnHeaderRefreshListener != null) {
							mOnHeaderRefreshListener.onHeaderRefresh(this);
						}
					} else {
						setHeaderState(PULL_TO_REFRESH);
						smoothScrollTo(0);
					}
				}
				return true;
		}
	}

	private void startTouch(MotionEvent ev) {
		mDownX = ev.getX();
		mDownY = ev.getY();
		mLastY = mDownY;
		mDragging = false;
	}

	/** A pull starts when the finger moves down past the touch slop while the content is at its top. */
	private boolean checkStartDrag(MotionEvent ev) {
		if (mDragging) {
			return true;
		}
		if (mOnHeaderRefreshListener == null || mHeaderState == REFRESHING) {
			return false;
		}
		float dx = ev.getX() - mDownX;
		float dy = ev.getY() - mDownY;
		if (dy > mTouchSlop && dy > Math.abs(dx) && isContentAtTop()) {
			cancelAnimation();
			mDragging = true;
			mLastY = ev.getY();
			return true;
		}
		return false;
	}

	private void smoothScrollTo(int y) {
		cancelAnimation();
		if (getScrollY() == y) {
			return;
		}
		if (getWindowToken() == null) {
			scrollTo(0, y);
			return;
		}
		mAnimator = ValueAnimator.ofInt(getScrollY(), y);
		mAnimator.setDuration(SCROLL_DURATION);
		mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				scrollTo(0, (Integer) animation.getAnimatedValue());
			}
		});
		mAnimator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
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
}
