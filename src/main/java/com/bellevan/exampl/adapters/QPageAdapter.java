/*
 * Holds the fragments for a state-saving pager and copies the list size into the static
 * InfiniteScrollListener.PAGE_SIZE whenever the list is set, extended or shortened.
 * getItemPosition reports every page as gone, so each notifyDataSetChanged rebuilds all pages;
 * removeItem relies on this to drop the removed fragment.
 */
package com.bellevan.exampl.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.bellevan.exampl.controls.InfiniteScrollListener;

import java.util.List;

public class QPageAdapter extends FragmentStatePagerAdapter {

    private List<Fragment> mItems;

    public QPageAdapter(FragmentManager fm, List<Fragment> items) {
        super(fm);
        setItems(items);
    }

    public void setItems(List<Fragment> items) {
        // The previous list object is emptied, not just dropped, so other code holding it sees it
        // empty.
        if (mItems != null) {
            mItems.clear();
        }
        mItems = items;
        updatePageSize();
    }

    public List<Fragment> getItems() {
        return mItems;
    }

    /**
     * Unlike removeItem, this does not call notifyDataSetChanged.
     */
    public void addAll(List<Fragment> items) {
        if (mItems != null) {
            mItems.addAll(items);
        }
        updatePageSize();
    }

    public void removeItem(int position) {
        if (mItems != null) {
            mItems.remove(position);
        }
        updatePageSize();
        notifyDataSetChanged();
    }

    private void updatePageSize() {
        if (mItems != null) {
            InfiniteScrollListener.PAGE_SIZE = mItems.size();
        }
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public Fragment getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

}
