// Stand-in for the SwipeMenuListView library's SwipeMenuCreator, written from its callers:
// fills the swipe menu of each list row.
package com.baoyz.swipemenulistview;

public interface SwipeMenuCreator {
	void create(SwipeMenu menu);
}
