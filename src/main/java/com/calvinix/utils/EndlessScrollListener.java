package com.calvinix.utils;

import android.widget.AbsListView;

/**
 * Scroll listener for paged lists: when the last visible row comes within a few rows of the end,
 * onLoadMore is called once; it is not called again until the list has grown (the next page
 * arrived). A list that shrinks (was reloaded) starts over from the first page.
 */
public abstract class EndlessScrollListener implements AbsListView.OnScrollListener {

	// rows left below the visible ones when the next page is asked for
	private static final int VISIBLE_THRESHOLD = 5;

	private int currentPage = 0;
	private int previousTotalItemCount = 0;
	private boolean loading = true;

	public EndlessScrollListener() {
	}

	public abstract void onLoadMore(int page, int totalItemsCount);

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (totalItemCount < previousTotalItemCount) {
			currentPage = 0;
			previousTotalItemCount = 0;
			loading = true;
		}
		if (loading && totalItemCount > previousTotalItemCount) {
			loading = false;
			previousTotalItemCount = totalItemCount;
			currentPage++;
		}
		if (!loading && totalItemCount > 0
				&& firstVisibleItem + visibleItemCount + VISIBLE_THRESHOLD >= totalItemCount) {
			loading = true;
			onLoadMore(currentPage + 1, totalItemCount);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
}
