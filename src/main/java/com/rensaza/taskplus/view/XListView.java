/*
 * Keeps the pull-to-refresh header in one number, the layout-params height of mHeaderContainer,
 * which onTouchEvent grows and shrinks and resetHeaderHeight slides back. The flags
 * mPullRefreshing and mPullLoading stand between a listener call and the matching stopRefresh or
 * stopLoadMore, and every path checks them, so each callback fires once until stopped. The footer
 * row is added only by the first setAdapter. The list registers itself as its own scroll listener,
 * so if a caller sets another scroll listener, load-more no longer starts on scroll idle.
 */
package com.rensaza.taskplus.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.rensaza.taskplus.R;

/**
 * ListView with a pull-down-to-refresh header (always list position 0, so callers subtract 1)
 * and a load-more footer.
 * Pulling the list down at its top stretches the header; releasing it when it is taller than
 * its content calls IXListViewListener.onRefresh and keeps the header showing until
 * stopRefresh(). With load-more enabled, tapping the footer, pulling up at the bottom, or a
 * scroll that ends with the footer visible calls onLoadMore until stopLoadMore().
 */
public class XListView extends ListView implements AbsListView.OnScrollListener {

	public interface IXListViewListener {
		public void onRefresh();

		public void onLoadMore();
	}

	/**
	 * States shared by the header and footer displays.
	 */
	private static final int STATE_NORMAL = 0;
	private static final int STATE_READY = 1;
	private static final int STATE_LOADING = 2;

	// The header follows the finger at this fraction of the pull distance.
	private static final float OFFSET_RATIO = 1.8f;
	/**
	 * Milliseconds for the header slide in resetHeaderHeight.
	 */
	private static final int SCROLL_DURATION = 300;

	private IXListViewListener mListener;
	/**
	 * -1 means no reference point; the next touch event sets one.
	 */
	private float mLastY = -1;

	// header: a wrapper (the list row) holding a container whose height is the visible part
	private LinearLayout mHeaderView;
	private View mHeaderContainer;
	/**
	 * The full-height header content; its height is both the pull threshold and the refreshing
	 * height.
	 */
	private View mHeaderContent;
	private ImageView mHeaderArrow;
	private ProgressBar mHeaderProgress;
	private TextView mHeaderHint;
	private int mHeaderState = STATE_NORMAL;
	private boolean mEnablePullRefresh = true;
	/**
	 * True from a release past the threshold, or homeShowRefresh, until stopRefresh; while set,
	 * pulls do not move the header.
	 */
	private boolean mPullRefreshing = false;
	private ValueAnimator mHeaderAnimator;

	// footer
	private View mFooterView;
	private View mFooterContent;
	private ProgressBar mFooterProgress;
	private TextView mFooterHint;
	private int mFooterState = STATE_NORMAL;
	private boolean mEnablePullLoad = true;
	private boolean mPullLoading = false;
	/**
	 * Also read by isFooterVisible, which is false until the footer row exists.
	 */
	private boolean mIsFooterReady = false;

	public XListView(Context context) {
		super(context);
		initWithContext(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initWithContext(context);
	}

	public XListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initWithContext(context);
	}

	private void initWithContext(Context context) {
		// Calls super directly so the list itself receives scroll state changes for load-more.
		super.setOnScrollListener(this);
		LayoutInflater inflater = LayoutInflater.from(context);

		mHeaderView = new LinearLayout(context);
		mHeaderContainer = inflater.inflate(R.layout.xlistview_header, mHeaderView, false);
		// The container starts 0 high, which hides the header until a pull.
		mHeaderView.addView(mHeaderContainer, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 0));
		mHeaderContent = mHeaderContainer.findViewById(R.id.xlistview_header_content);
		mHeaderArrow = (ImageView) mHeaderContainer.findViewById(R.id.xlistview_header_arrow);
		mHeaderProgress = (ProgressBar) mHeaderContainer.findViewById(R.id.xlistview_header_progressbar);
		mHeaderHint = (TextView) mHeaderContainer.findViewById(R.id.xlistview_header_hint_textview);
		// Not selectable and always the first row.
		addHeaderView(mHeaderView, null, false);

		mFooterView = inflater.inflate(R.layout.xlistview_footer, null);
		mFooterContent = mFooterView.findViewById(R.id.xlistview_footer_content);
		mFooterProgress = (ProgressBar) mFooterView.findViewById(R.id.xlistview_footer_progressbar);
		mFooterHint = (TextView) mFooterView.findViewById(R.id.xlistview_footer_hint_textview);
		mFooterView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		setHeaderState(STATE_NORMAL);
		setFooterState(STATE_NORMAL);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// The footer is added once, the first time an adapter is set.
		if (!mIsFooterReady) {
			mIsFooterReady = true;
			// Added before super.setAdapter, so the adapter is wrapped with the footer already in
			// place.
			addFooterView(mFooterView, null, false);
		}
		super.setAdapter(adapter);
	}

	public void setXListViewListener(IXListViewListener l) {
		mListener = l;
	}

	public void setPullRefreshEnable(boolean enable) {
		mEnablePullRefresh = enable;
		mHeaderContent.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
		// While a refresh runs, the header keeps its height, so stopRefresh can still slide it
		// away.
		if (!enable && !mPullRefreshing) {
			setVisibleHeight(0);
		}
	}

	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		if (enable) {
			// Clears a load in flight, so a new load can start without stopLoadMore.
			mPullLoading = false;
			mFooterContent.setVisibility(View.VISIBLE);
			mFooterView.setClickable(true);
			setFooterState(STATE_NORMAL);
		} else {
			mFooterContent.setVisibility(View.GONE);
			mFooterView.setClickable(false);
		}
	}

	public void stopRefresh() {
		if (mPullRefreshing) {
			// The flag is cleared before resetHeaderHeight, so the header slides to 0, not to full
			// height.
			mPullRefreshing = false;
			setHeaderState(STATE_NORMAL);
			resetHeaderHeight();
		}
	}

	public void stopLoadMore() {
		if (mPullLoading) {
			mPullLoading = false;
			setFooterState(STATE_NORMAL);
		}
	}

	/**
	 * Shows the header in its refreshing state without a pull (the caller is already loading);
	 * stopRefresh() hides it again. onRefresh is not called.
	 */
	public void homeShowRefresh() {
		mPullRefreshing = true;
		mHeaderContent.setVisibility(View.VISIBLE);
		setHeaderState(STATE_LOADING);
		setVisibleHeight(getHeaderHeight());
		// Scrolls to the top so the header is in view.
		setSelection(0);
	}

	/**
	 * Tries the laid-out height, then a fixed layout height, then an unconstrained measure, so a
	 * header never laid out still has a threshold.
	 */
	private int getHeaderHeight() {
		int h = mHeaderContent.getHeight();
		if (h <= 0) {
			h = mHeaderContent.getLayoutParams().height;
		}
		if (h <= 0) {
			mHeaderContent.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			h = mHeaderContent.getMeasuredHeight();
		}
		return h;
	}

	private int getVisibleHeight() {
		return mHeaderContainer.getLayoutParams().height;
	}

	private void setVisibleHeight(int height) {
		if (height < 0) {
			height = 0;
		}
		ViewGroup.LayoutParams lp = mHeaderContainer.getLayoutParams();
		// Only a real change sets the layout params, which avoids needless relayouts on every
		// move.
		if (lp.height != height) {
			lp.height = height;
			mHeaderContainer.setLayoutParams(lp);
		}
	}

	private void setHeaderState(int state) {
		mHeaderState = state;
		switch (state) {
			case STATE_NORMAL:
				mHeaderArrow.setVisibility(View.VISIBLE);
				mHeaderArrow.setRotation(0);
				mHeaderProgress.setVisibility(View.INVISIBLE);
				mHeaderHint.setText(R.string.TXListViewHeader_Header);
				break;
			case STATE_READY:
				mHeaderArrow.setVisibility(View.VISIBLE);
				mHeaderArrow.setRotation(180);
				mHeaderProgress.setVisibility(View.INVISIBLE);
				mHeaderHint.setText(R.string.TXListViewHeader_Headerup);
				break;
			case STATE_LOADING:
				mHeaderArrow.setVisibility(View.INVISIBLE);
				mHeaderProgress.setVisibility(View.VISIBLE);
				mHeaderHint.setText(R.string.TXListViewHeader_Headering);
				break;
		}
	}

	private void setFooterState(int state) {
		mFooterState = state;
		switch (state) {
			case STATE_NORMAL:
				mFooterProgress.setVisibility(View.GONE);
				mFooterHint.setText(R.string.XListViewFooter_Footer);
				break;
			case STATE_READY:
				mFooterProgress.setVisibility(View.GONE);
				mFooterHint.setText(R.string.XListViewFooter_Footerup);
				break;
			case STATE_LOADING:
				mFooterProgress.setVisibility(View.VISIBLE);
				mFooterHint.setText(R.string.XListViewFooter_Footer1);
				break;
		}
	}

	private void updateHeaderHeight(float delta) {
		// Stops any slide, so the finger alone controls the height.
		cancelHeaderAnimation();
		setVisibleHeight((int) (getVisibleHeight() + delta));
		if (!mPullRefreshing) {
			// READY once the visible part is taller than the full content, the height at which a
			// release refreshes.
			setHeaderState(getVisibleHeight() > getHeaderHeight() ? STATE_READY : STATE_NORMAL);
		}
		// Keeps the list at its top while the header grows.
		setSelection(0);
	}

	/** Slides the header back: to its full height while refreshing, otherwise out of sight. */
	private void resetHeaderHeight() {
		int from = getVisibleHeight();
		int to = mPullRefreshing ? getHeaderHeight() : 0;
		// While refreshing, a header already shorter than its content is not grown back: visible
		// 40 with content 80 stays at 40.
		if (mPullRefreshing && from < to) {
			to = from;
		}
		cancelHeaderAnimation();
		if (from == to) {
			return;
		}
		// Without a window the animation could not run, so the height is set at once.
		if (getWindowToken() == null) {
			setVisibleHeight(to);
			return;
		}
		mHeaderAnimator = ValueAnimator.ofInt(from, to);
		mHeaderAnimator.setDuration(SCROLL_DURATION);
		mHeaderAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				setVisibleHeight((Integer) animation.getAnimatedValue());
			}
		});
		mHeaderAnimator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// Same guard as in SwipeLayout: an ended or cancelled old animator does not clear
				// a newer one.
				if (mHeaderAnimator == animation) {
					mHeaderAnimator = null;
				}
			}
		});
		mHeaderAnimator.start();
	}

	private void cancelHeaderAnimation() {
		if (mHeaderAnimator != null) {
			ValueAnimator a = mHeaderAnimator;
			mHeaderAnimator = null;
			a.cancel();
		}
	}

	private void startLoadMore() {
		// Ignored while disabled or already loading, so onLoadMore is never called twice before
		// stopLoadMore.
		if (!mEnablePullLoad || mPullLoading) {
			return;
		}
		mPullLoading = true;
		setFooterState(STATE_LOADING);
		if (mListener != null) {
			mListener.onLoadMore();
		}
	}

	private boolean isFooterVisible() {
		// Needs at least one data row: with 1 header, 5 rows and 1 footer the count is 7, and the
		// footer shows when the last visible position is 6.
		return mIsFooterReady && getCount() > getHeaderViewsCount() + getFooterViewsCount()
				&& getLastVisiblePosition() == getCount() - 1;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// A move with no reference point uses its own position, so its delta is 0.
		if (mLastY == -1) {
			mLastY = ev.getRawY();
		}
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mLastY = ev.getRawY();
				break;
			case MotionEvent.ACTION_MOVE:
				// Positive when the finger moves down the screen.
				float deltaY = ev.getRawY() - mLastY;
				mLastY = ev.getRawY();
				// At the top of the list, the header follows a downward pull, or any move while it
				// is showing, so pulling up shrinks it; a 90 px move changes it by 50 px.
				if (mEnablePullRefresh && !mPullRefreshing && getFirstVisiblePosition() == 0
						&& (getVisibleHeight() > 0 || deltaY > 0)) {
					updateHeaderHeight(deltaY / OFFSET_RATIO);
				} else if (mEnablePullLoad && !mPullLoading && deltaY < 0 && isFooterVisible()) {
					setFooterState(STATE_READY);
				}
				break;
			// Every other action, UP and CANCEL among them, ends the pull.
			default:
				mLastY = -1;
				if (getFirstVisiblePosition() == 0 && getVisibleHeight() > 0) {
					// A refresh starts only when the header is taller than its full content; the
					// flag is set before onRefresh runs.
					if (mEnablePullRefresh && !mPullRefreshing && getVisibleHeight() > getHeaderHeight()) {
						mPullRefreshing = true;
						setHeaderState(STATE_LOADING);
						if (mListener != null) {
							mListener.onRefresh();
						}
					}
					resetHeaderHeight();
				}
				if (mFooterState == STATE_READY) {
					// Lifting the finger loads; any other ending reverts the footer to normal.
					if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
						startLoadMore();
					} else {
						setFooterState(STATE_NORMAL);
					}
				}
				break;
		}
		// The list always handles the event too, so normal scrolling goes on alongside the pull.
		return super.onTouchEvent(ev);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// A user scroll that comes to rest with the footer in sight loads more.
		if (scrollState == SCROLL_STATE_IDLE && mEnablePullLoad && !mPullLoading && isFooterVisible()) {
			startLoadMore();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}
}
