/*
 * Tracks open swipe rows by position and keeps recycled row views in step. Each row's SwipeLayout
 * carries one PositionListener, stored as a tag under the layout's resource id. When the view is
 * reused, that listener's position is rewritten. Its callbacks update the open position or
 * positions and the set of layouts currently shown. openItem and closeItem change the state
 * directly and refresh the adapter so that every visible row reapplies it.
 */
package com.rensaza.taskplus.view;

import android.view.View;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Remembers which adapter positions have their SwipeLayout open, so that recycled row views
 * show the right state. In Single mode opening one row closes the others; in Multiple mode
 * any number of rows may stay open.
 * The adapter must also implement SwipeAdapterInterface (it names the SwipeLayout id in a row).
 */
public class SwipeItemMangerImpl implements SwipeItemMangerInterface {

	public static enum Mode {
		Single, Multiple
	}

	public static final int INVALID_POSITION = -1;

	private Mode mode = Mode.Single;
	/**
	 * Used only in Single mode, while mOpenPositions is used only in Multiple mode.
	 */
	private int mOpenPosition = INVALID_POSITION;
	private Set<Integer> mOpenPositions = new HashSet<Integer>();
	// Layouts that are not fully closed at the moment.
	private Set<SwipeLayout> mShownLayouts = new HashSet<SwipeLayout>();
	private BaseAdapter mAdapter;

	public SwipeItemMangerImpl(BaseAdapter adapter) {
		// Fails fast because getSwipeLayoutId casts the adapter for every row.
		if (!(adapter instanceof SwipeAdapterInterface)) {
			throw new IllegalArgumentException("adapter must implement SwipeAdapterInterface");
		}
		this.mAdapter = adapter;
	}

	private int getSwipeLayoutId(int position) {
		return ((SwipeAdapterInterface) mAdapter).getSwipeLayoutResourceId(position);
	}

	/**
	 * Called once for a newly made row view: hooks a listener that keeps the bookkeeping for the
	 * position the view currently shows.
	 */
	public void initialize(View target, int position) {
		int resId = getSwipeLayoutId(position);
		SwipeLayout swipeLayout = (SwipeLayout) target.findViewById(resId);
		if (swipeLayout == null) {
			throw new IllegalStateException("can not find SwipeLayout in target view");
		}
		PositionListener listener = new PositionListener(position);
		swipeLayout.addSwipeListener(listener);
		// Keying the tag by the layout id lets updateConvertView find this listener again without
		// a field on the view.
		swipeLayout.setTag(resId, listener);
		applyState(swipeLayout, position);
	}

	/**
	 * Called when a row view is reused for another position: moves its listener to the new
	 * position and shows that position's open/closed state without animation.
	 */
	public void updateConvertView(View target, int position) {
		int resId = getSwipeLayoutId(position);
		SwipeLayout swipeLayout = (SwipeLayout) target.findViewById(resId);
		if (swipeLayout == null) {
			throw new IllegalStateException("can not find SwipeLayout in target view");
		}
		PositionListener listener = (PositionListener) swipeLayout.getTag(resId);
		if (listener == null) {
			// A recycled view that never went through initialize gets a listener now instead of
			// failing.
			initialize(target, position);
			return;
		}
		// Rewriting the position sends later callbacks from this view to the row it now shows.
		listener.position = position;
		applyState(swipeLayout, position);
	}

	private void applyState(SwipeLayout swipeLayout, int position) {
		if (isOpen(position)) {
			swipeLayout.open(false);
		} else {
			swipeLayout.close(false);
		}
	}

	@Override
	public void openItem(int position) {
		if (mode == Mode.Multiple) {
			mOpenPositions.add(position);
		} else {
			mOpenPosition = position;
		}
		// Rebinding every visible row makes getView call applyState with the new state.
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void closeItem(int position) {
		if (mode == Mode.Multiple) {
			// Set has no index-based remove, so the int is boxed and removed as a value.
			mOpenPositions.remove(position);
		} else if (mOpenPosition == position) {
			mOpenPosition = INVALID_POSITION;
		}
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public List<Integer> getOpenItems() {
		if (mode == Mode.Multiple) {
			return new ArrayList<Integer>(mOpenPositions);
		}
		List<Integer> items = new ArrayList<Integer>();
		if (mOpenPosition != INVALID_POSITION) {
			items.add(mOpenPosition);
		}
		return items;
	}

	@Override
	public List<SwipeLayout> getOpenLayouts() {
		return new ArrayList<SwipeLayout>(mShownLayouts);
	}

	@Override
	public void removeShownLayouts(SwipeLayout layout) {
		mShownLayouts.remove(layout);
	}

	@Override
	public void closeAllExcept(SwipeLayout layout) {
		// Iterates over a copy so the set can change while layouts close.
		for (SwipeLayout s : new ArrayList<SwipeLayout>(mShownLayouts)) {
			if (s != layout) {
				s.close();
			}
		}
	}

	@Override
	public boolean isOpen(int position) {
		if (mode == Mode.Multiple) {
			return mOpenPositions.contains(position);
		}
		return mOpenPosition == position;
	}

	@Override
	public void setMode(Mode mode) {
		this.mode = mode;
		// Switching modes discards all state, so nothing stays open across the change.
		mOpenPositions.clear();
		mShownLayouts.clear();
		mOpenPosition = INVALID_POSITION;
	}

	@Override
	public Mode getMode() {
		return mode;
	}

	/** Keeps the open/closed bookkeeping of the position a row view currently shows. */
	private class PositionListener implements SwipeLayout.SwipeListener {
		int position;

		PositionListener(int position) {
			this.position = position;
		}

		@Override
		public void onStartOpen(SwipeLayout layout) {
			if (mode == Mode.Single) {
				// Closing the others as soon as a swipe starts keeps at most one row visibly open
				// in Single mode.
				closeAllExcept(layout);
			}
			mShownLayouts.add(layout);
		}

		@Override
		public void onOpen(SwipeLayout layout) {
			if (mode == Mode.Multiple) {
				mOpenPositions.add(position);
			} else {
				closeAllExcept(layout);
				// Example in Single mode with row 3 open: swiping row 5 closes row 3's layout,
				// whose onClose clears mOpenPosition because it holds 3, and this line then stores
				// 5.
				mOpenPosition = position;
			}
		}

		@Override
		public void onClose(SwipeLayout layout) {
			if (mode == Mode.Multiple) {
				mOpenPositions.remove(position);
			} else if (mOpenPosition == position) {
				mOpenPosition = INVALID_POSITION;
			}
			// A layout leaves the shown set only once it is fully closed, matching the field's
			// meaning.
			mShownLayouts.remove(layout);
		}
	}
}
