/*
 * Feeds a ViewPager a fixed list of pages that are already built. instantiateItem adds the page at
 * a position to the container and returns the view itself as the page's key, isViewFromObject
 * matches by identity, and destroyItem removes the view. The same view objects are kept and reused
 * and are never recreated.
 */
package com.rensaza.taskplus.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Pages of the first-run guide: each page is one of the given views, shown as it is.
 */
public class StartLoginAdapter extends PagerAdapter {

	private List<View> views;

	public StartLoginAdapter(List<View> views) {
		this.views = views;
	}

	@Override
	public int getCount() {
		return views == null ? 0 : views.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = views.get(position);
		// A page that is still attached (or was left in another parent) is detached first.
		if (view.getParent() != null) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
