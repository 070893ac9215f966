/*
 * Callback that fills in a SwipeMenu passed to its create method.
 */
package com.rensaza.subtask.swipemenulistview;

public interface SwipeMenuCreator {

	void create(SwipeMenu menu);
}
