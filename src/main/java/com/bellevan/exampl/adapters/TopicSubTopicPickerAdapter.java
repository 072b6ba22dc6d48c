/*
 * Shows topics by name as single-choice rows. The owner records the chosen row with
 * selectPosition, and each bind checks only the row at that position.
 */
package com.bellevan.exampl.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.bellevan.exampl.R;
import com.bellevan.exampl.model.Topic;

import java.util.List;

/**
 * Single-choice list of topics or sub-topics by name. The row at the selected position shows a
 * check mark.
 */
public class TopicSubTopicPickerAdapter extends BaseAdapter {

    private Context mContext;
    private List<Topic> mItems;
    /**
     * -1 matches no row, so nothing is checked until a position is chosen.
     */
    private int mSelectedPosition = -1;

    public TopicSubTopicPickerAdapter(Context context, List<Topic> items) {
        mContext = context;
        mItems = items;
    }

    public void selectPosition(int position) {
        // Does not redraw by itself; the list must be notified. A position outside the list simply
        // checks no row.
        mSelectedPosition = position;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int i) {
        return mItems.get(i);
    }

    @Override
    public long getItemId(int i) {
        return mItems.get(i).getId();
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.adapter_item_topic_picker, viewGroup, false);
        }
        CheckedTextView name = (CheckedTextView) view.findViewById(R.id.topic_name);
        name.setText(mItems.get(i).getName());
        // Set on every bind so a recycled view drops the check it had for another row.
        name.setChecked(i == mSelectedPosition);
        return view;
    }
}
