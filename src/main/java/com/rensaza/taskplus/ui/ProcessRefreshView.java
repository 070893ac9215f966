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
 * Vertical layout with a pull-up footer (layout refresh_footer_process) below its content
 * (the children from XML). When the content is at its bottom, pulling up reveals the footer;
 * releasing once the whole footer is shown calls OnFooterRefreshListener.onFooterRefresh and
 * keeps the footer showing until onFooterRefreshComplete().
 */
public class ProcessRefreshView extends LinearLayout {

	public interface OnFooterRefreshListener {
		public void onFooterRefresh(ProcessRefreshView view);
	}

	private static final int PULL_TO_REFRESH = 0;
	private static final int RELEASE_TO_REFRESH = 1;
	private static final int REFRESHING = 2;
	private static final int SCROLL_DURATION = 300;

	private View mFooterView;
	private ImageView mFooterImage;
	private ProgressBar mFooterProgress;
	private TextView mFooterText;
	private int mFooterHeight;
	private int mFooterState = PULL_TO_REFRESH;
	private OnFooterRefreshListener mOnFooterRefreshListener;

	private int mTouchSlop;
	private float mDownX, mDownY, mLastY;
	private boolean mDragging = false;
	private ValueAnimator mAnimator;

	public ProcessRefreshView(Context context) {
		super(context);
		init(context);
	}

	public ProcessRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mFooterView = LayoutInflater.from(context).inflate(R.layout.refresh_footer_process, this, false);
		mFooterImage = (ImageView) mFooterView.findViewById(R.id.pull_to_load_image);
		mFooterProgress = (ProgressBar) mFooterView.findViewById(R.id.pull_to_load_progress);
		mFooterText = (TextView) mFooterView.findViewById(R.id.pull_to_load_text);
		LayoutParams lp = (LayoutParams) mFooterView.getLayoutParams();
		mFooterHeight = lp.height;
		if (mFooterHeight <= 0) {
			mFooterView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			mFooterHeight = mFooterView.getMeasuredHeight();
			// A fixed height, so the footer keeps its size below content that fills the layout.
			lp.height = mFooterHeight;
		}
		// Takes no room in the measured height; onLayout puts it just below the bottom edge.
		lp.bottomMargin = -mFooterHeight;
		setFooterState(PULL_TO_REFRESH);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		addView(mFooterView);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Just below the bottom edge, whatever the content's height; scrolling up shows it.
		int height = b - t;
		mFooterView.layout(getPaddingLeft(), height, r - l - getPaddingRight(), height + mFooterHeight);
	}

	public void setOnFooterRefreshListener(OnFooterRefreshListener l) {
		mOnFooterRefreshListener = l;
	}

	/** Ends a refresh: the footer slides out of sight and is ready for the next pull. */
	public void onFooterRefreshComplete() {
		setFooterState(PULL_TO_REFRESH);
		smoothScrollTo(0);
	}

	private void setFooterState(int state) {
		mFooterState = state;
		switch (state) {
			case PULL_TO_REFRESH:
				mFooterImage.setVisibility(View.VISIBLE);
				mFooterImage.setImageResource(R.drawable.ic_pulltorefresh_arrow_up);
				mFooterProgress.setVisibility(View.GONE);
				mFooterText.setText(R.string.XListViewFooter_Footer);
				break;
			case RELEASE_TO_REFRESH:
				mFooterImage.setVisibility(View.VISIBLE);
				mFooterImage.setImageResource(R.drawable.ic_pulltorefresh_arrow);
				mFooterProgress.setVisibility(View.GONE);
				mFooterText.setText(R.string.XListViewFooter_Footerup);
				break;
			case REFRESHING:
				mFooterImage.setVisibility(View.GONE);
				mFooterProgress.setVisibility(View.VISIBLE);
				mFooterText.setText(R.string.XListViewFooter_Footer1);
				break;
		}
	}

	private boolean isContentAtBottom() {
		int index = indexOfChild(mFooterView) - 1;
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
			return list.getLastVisiblePosition() == list.getCount() - 1
					&& list.getChildAt(childCount - 1).getBottom() <= list.getHeight() - list.getPaddingBottom();
		}
		return !content.canScrollVertically(1);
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
					if (scroll < 0) {
						scroll = 0;
					}
					scrollTo(0, scroll);
					setFooterState(scroll >= mFooterHeight ? RELEASE_TO_REFRESH : PULL_TO_REFRESH);
				}
				return true;
			default:
				if (mDragging) {
					mDragging = false;
					if (mFooterState == RELEASE_TO_REFRESH && ev.getActionMasked() == MotionEvent.ACTION_UP) {
						setFooterState(REFRESHING);
						smoothScrollTo(mFooterHeight);
						if (mOnFooterRefreshListener != null) {
							mOnFooterRefreshListener.onFooterRefresh(this);
						}
					} else {
						setFooterState(PULL_TO_REFRESH);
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

	/** A pull starts when the finger moves up past the touch slop while the content is at its bottom. */
	private boolean checkStartDrag(MotionEvent ev) {
		if (mDragging) {
			return true;
		}
		if (mOnFooterRefreshListener == null || mFooterState == REFRESHING) {
			return false;
		}
		float dx = ev.getX() - mDownX;
		float dy = ev.getY() - mDownY;
		if (-dy > mTouchSlop && -dy > Math.abs(dx) && isContentAtBottom()) {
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
