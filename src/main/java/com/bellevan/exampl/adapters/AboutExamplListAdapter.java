/*
 * Supplies the About screen's list with one text row per string, inflating the row layout only
 * when the list has no old view to reuse and then setting that row's about_item text.
 */
package com.bellevan.exampl.adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bellevan.exampl.R;

import java.util.List;

/**
 * The rows of the About screen: "App Info" and the settings items, one text each.
 */
public class AboutExamplListAdapter extends BaseAdapter {

    private Activity mActivity;
    private List<String> mItems;

    public AboutExamplListAdapter(Activity activity, List<String> items) {
        mActivity = activity;
        mItems = items;
    }

    @Override
    public int getCount() {
        // The list is kept as passed in, not copied, so changes the caller makes to it show after
        // the list is refreshed.
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change when items move.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // A recycled row keeps its layout and only gets new text.
        if (view == null) {
            view = mActivity.getLayoutInflater().inflate(R.layout.adapter_item_about_exampl, parent, false);
        }
        ((TextView) view.findViewById(R.id.about_item)).setText(mItems.get(position));
        return view;
    }
}
