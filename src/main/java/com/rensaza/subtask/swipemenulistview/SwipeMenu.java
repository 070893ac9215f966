package com.rensaza.subtask.swipemenulistview;

/**
 * The menu handed to {@link SwipeMenuCreator#create(SwipeMenu)}. Nothing in the app builds or
 * fills one yet, so it carries no members.
 */
public class SwipeMenu {

}
