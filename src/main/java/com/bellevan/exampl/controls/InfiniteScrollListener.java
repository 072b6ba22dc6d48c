package com.bellevan.exampl.controls;

import android.support.v4.view.ViewPager;
import android.widget.AbsListView;

/**
 * Endless paging for a list (as its scroll listener) or a pager (as its page change listener).
 * When the last items come into view, loadMore is called once with the last page loaded; it is not
 * called again until the list has grown, that is until the asked-for page has arrived.
 */
public abstract class InfiniteScrollListener implements AbsListView.OnScrollListener, ViewPager.OnPageChangeListener {

    /**
     * The number of pages in the pager, kept up to date by its adapter.
     */
    public static int PAGE_SIZE;

    // How close to the end, in items, the next page is asked for
    private static final int LIST_THRESHOLD = 5;
    private static final int PAGER_THRESHOLD = 2;

    private int mCurrentPage = 0; // the last page loaded; the first one arriving makes it 1
    private int mPreviousTotal = 0;
    private boolean mLoading = true;

    /**
     * @param page            the last page loaded, from 1
     * @param totalItemsCount the items shown so far
     */
    public abstract void loadMore(int page, int totalItemsCount);

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        onItemsShown(firstVisibleItem + visibleItemCount - 1, totalItemCount, LIST_THRESHOLD);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onPageSelected(int position) {
        onItemsShown(position, PAGE_SIZE, PAGER_THRESHOLD);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    private void onItemsShown(int lastShown, int totalItemCount, int threshold) {
        if (totalItemCount < mPreviousTotal) {
            // Items were removed. An emptied list starts again from the first page.
            mPreviousTotal = totalItemCount;
            if (totalItemCount == 0) {
                mCurrentPage = 0;
                mLoading = true;
            }
        }
        if (mLoading && totalItemCount > mPreviousTotal) {
            mLoading = false;
            mPreviousTotal = totalItemCount;
            mCurrentPage++;
        }
        if (!mLoading && lastShown + threshold >= totalItemCount - 1) {
            mLoading = true;
            loadMore(mCurrentPage, totalItemCount);
        }
    }
}
