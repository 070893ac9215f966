/*
 * Runs the gesture as a state machine over mRefreshState. PULL_TO_REFRESH holds while the bar is
 * less than fully shown, RELEASE_TO_REFRESH once the scroll reaches the bar's height, and
 * REFRESHING from release until refreshComplete. Events pass through onInterceptTouchEvent until
 * checkStartDrag sees a pull; after that, onTouchEvent scrolls the whole layout with scrollTo
 * rather than moving a child. Any running animation is cancelled before a new drag or scroll, so
 * only one animator moves the layout at a time.
 */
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Vertical layout with a refresh bar (an image, a progress and a text) out of sight at one edge
 * of its content. When the content is at that edge, pulling away from it (direction -1: the bar
 * is above and the pull goes down; 1: the bar is below and the pull goes up) reveals the bar;
 * releasing once the whole bar is shown calls onRefresh() and keeps the bar showing until
 * refreshComplete(). The subclasses place the bar and tell when the content is at its edge.
 */
abstract class PullRefreshLayout extends LinearLayout {

	private static final int PULL_TO_REFRESH = 0;
	private static final int RELEASE_TO_REFRESH = 1;
	private static final int REFRESHING = 2;
	private static final int SCROLL_DURATION = 300;

	/**
	 * -1 puts the bar above and uses negative scroll; 1 puts it below and uses positive scroll.
	 * Multiplying a scroll by this gives how far the bar is shown.
	 */
	private final int mDirection;
	private final int mPullImage, mPullText, mReleaseImage, mReleaseText, mRefreshingText;

	View mRefreshView;
	private ImageView mRefreshImage;
	private ProgressBar mRefreshProgress;
	private TextView mRefreshText;
	/**
	 * The bar's height in pixels, which is also the scroll at which a release starts a refresh.
	 */
	int mRefreshHeight;
	private int mRefreshState = PULL_TO_REFRESH;

	private int mTouchSlop;
	private float mDownX, mDownY, mLastY;
	private boolean mDragging = false;
	private ValueAnimator mAnimator;

	PullRefreshLayout(Context context, AttributeSet attrs, int direction, int layout,
			int imageId, int progressId, int textId, int pullImage, int pullText,
			int releaseImage, int releaseText, int refreshingText) {
		super(context, attrs);
		mDirection = direction;
		mPullImage = pullImage;
		mPullText = pullText;
		mReleaseImage = releaseImage;
		mReleaseText = releaseText;
		mRefreshingText = refreshingText;
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// Inflated with this as parent but not attached, so it gets LinearLayout.LayoutParams. The
		// subclass adds it where it belongs.
		mRefreshView = LayoutInflater.from(context).inflate(layout, this, false);
		mRefreshImage = (ImageView) mRefreshView.findViewById(imageId);
		mRefreshProgress = (ProgressBar) mRefreshView.findViewById(progressId);
		mRefreshText = (TextView) mRefreshView.findViewById(textId);
		LayoutParams lp = (LayoutParams) mRefreshView.getLayoutParams();
		// A height of zero or below (match_parent, wrap_content) means the bar is measured
		// unconstrained to get a real size.
		mRefreshHeight = lp.height;
		if (mRefreshHeight <= 0) {
			mRefreshView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			mRefreshHeight = mRefreshView.getMeasuredHeight();
			// A fixed height, so the bar keeps its size beside content that fills the layout.
			lp.height = mRefreshHeight;
		}
		setRefreshState(PULL_TO_REFRESH);
	}

	/** Whether the content is at the edge the bar sits beyond, so a pull may start. */
	abstract boolean isContentAtEdge();

	abstract boolean hasRefreshListener();

	/** Tells the listener, if any, that a refresh has started. */
	abstract void onRefresh();

	/** Ends a refresh: the bar slides out of sight and is ready for the next pull. */
	void refreshComplete() {
		setRefreshState(PULL_TO_REFRESH);
		smoothScrollTo(0);
	}

	private void setRefreshState(int state) {
		mRefreshState = state;
		switch (state) {
			case PULL_TO_REFRESH:
				mRefreshImage.setVisibility(View.VISIBLE);
				mRefreshImage.setImageResource(mPullImage);
				mRefreshProgress.setVisibility(View.GONE);
				mRefreshText.setText(mPullText);
				break;
			case RELEASE_TO_REFRESH:
				mRefreshImage.setVisibility(View.VISIBLE);
				mRefreshImage.setImageResource(mReleaseImage);
				mRefreshProgress.setVisibility(View.GONE);
				mRefreshText.setText(mReleaseText);
				break;
			case REFRESHING:
				mRefreshImage.setVisibility(View.GONE);
				mRefreshProgress.setVisibility(View.VISIBLE);
				mRefreshText.setText(mRefreshingText);
				break;
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				startTouch(ev);
				// DOWN is never intercepted, so the content still receives the gesture; it is only
				// recorded as the start point.
				return false;
			case MotionEvent.ACTION_MOVE:
				// Returning true once a pull starts takes the rest of the gesture away from the
				// content.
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
					// Half the finger's travel becomes scroll. For example, a 100 px downward move
					// with direction -1 lowers the scroll by 50.
					int scroll = getScrollY() - (int) (delta / 2);
					// Never past the rest position, to the side away from the bar.
					if (scroll * mDirection < 0) {
						scroll = 0;
					}
					scrollTo(0, scroll);
					// With an 80 px bar and direction -1, a scroll of -80 or lower means
					// release-to-refresh.
					setRefreshState(scroll * mDirection >= mRefreshHeight ? RELEASE_TO_REFRESH : PULL_TO_REFRESH);
				}
				return true;
			default:
				if (mDragging) {
					mDragging = false;
					// Only a lift with the bar fully shown starts a refresh. A CANCEL or a short
					// pull slides the bar back.
					if (mRefreshState == RELEASE_TO_REFRESH && ev.getActionMasked() == MotionEvent.ACTION_UP) {
						setRefreshState(REFRESHING);
						smoothScrollTo(mDirection * mRefreshHeight);
						onRefresh();
					} else {
						setRefreshState(PULL_TO_REFRESH);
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

	/** A pull starts when the finger moves away from the bar past the touch slop while the content is at its edge. */
	private boolean checkStartDrag(MotionEvent ev) {
		if (mDragging) {
			return true;
		}
		// No pull starts without a listener or while a refresh is already showing.
		if (!hasRefreshListener() || mRefreshState == REFRESHING) {
			return false;
		}
		float dx = ev.getX() - mDownX;
		// Positive when the finger moves away from the bar: down for a header, up for a footer.
		float pull = -mDirection * (ev.getY() - mDownY);
		// The vertical pull must exceed the horizontal move, so sideways swipes stay with the
		// content.
		if (pull > mTouchSlop && pull > Math.abs(dx) && isContentAtEdge()) {
			cancelAnimation();
			mDragging = true;
			// Scrolling is measured from this point, so the slop already crossed causes no jump.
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
				// Clears the field only if it still holds this animator, since a newer one may
				// have replaced it.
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
			// The field is cleared before cancel, which calls onAnimationEnd straight away.
			mAnimator = null;
			a.cancel();
		}
	}
}
