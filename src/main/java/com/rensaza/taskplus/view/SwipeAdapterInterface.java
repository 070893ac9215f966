package com.rensaza.taskplus.view;

/**
 * Swipe adapter interface, for adapters used together with {@link com.rensaza.taskplus.view.SwipeItemMangerImpl} or {@link com.rensaza.taskplus.view.SwipeLayout}.
 */
public interface SwipeAdapterInterface {
    /**
     * return the {@link com.rensaza.taskplus.view.SwipeLayout} resource id, in the view item.
     */
    public int getSwipeLayoutResourceId(int position);

}
