/*
 * Declares how a swipe item manager tracks which list positions and SwipeLayout instances are
 * open, lets callers open, close or query them, and sets the mode that affects how open items are
 * reported.
 */
package com.rensaza.taskplus.view;

import java.util.List;

/**
 * The interface is for contact between the Swipe Manger implementation and
 * SwipeLayout.
 */
public interface SwipeItemMangerInterface {

    /**
     * Open an item.
     */
    public void openItem(int position);

    /**
     * Close an item.
     */
    public void closeItem(int position);

    /**
     * return currently opened item. the result is a list, containing all the
     * positions opened.
     *
     * @see #getMode()
     */
    public List<Integer> getOpenItems();

    /**
     * return currently opened layouts, the result is a list, containing all
     * opened SwipeLayouts.
     *
     * @see #getMode()
     */
    public List<SwipeLayout> getOpenLayouts();

    /**
     * Remove a layout from "shown" list.
     */
    public void removeShownLayouts(SwipeLayout layout);

    /**
     * Closes every open layout other than the one passed in.
     */
    public void closeAllExcept(SwipeLayout layout);

    /**
     * Reports whether the item at the given position is currently open.
     */
    public boolean isOpen(final int position);

    /**
     * set the mode to mode
     */
    public void setMode(SwipeItemMangerImpl.Mode mode);

    /**
     * get the mode
     */
    public SwipeItemMangerImpl.Mode getMode();
}
