package com.baoyz.swipemenulistview;

/**
 * Stand-in for the swipe-menu library's creator (the library is not served): fills the menu that
 * each row of a SwipeMenuListView shows when it is swiped left.
 */
public interface SwipeMenuCreator {
    void create(SwipeMenu menu);
}
