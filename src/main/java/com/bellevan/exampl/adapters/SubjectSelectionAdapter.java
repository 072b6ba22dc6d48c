/*
 * Lists topics with a summary of their picked sub-topics for one question type, fixed at
 * construction. Each bound row asks its Topic for the checked state under that type. Views are
 * recycled through a holder kept in the row's tag.
 */
package com.bellevan.exampl.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bellevan.exampl.R;
import com.bellevan.exampl.model.Topic;

import java.util.List;

/**
 * One row per topic: its name, and which of its sub-topics are picked for the question type
 * (0 checked, 1 not answered, 2 no accepted answer): "All", "None" or their names.
 */
public class SubjectSelectionAdapter extends BaseAdapter {

    private Context mContext;
    private List<Topic> mItems;
    private int type;

    public SubjectSelectionAdapter(Context context, List<Topic> items, int type) {
        mContext = context;
        mItems = items;
        this.type = type;
    }

    public List<Topic> getItems() {
        return mItems;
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
        // Row ids are the topic ids, not positions.
        return mItems.get(i).getId();
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        // The holder on the recycled view's tag keeps both TextViews, so findViewById runs only
        // when a row is first inflated.
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.adapter_item_subjects_selector, viewGroup, false);
            holder = new ViewHolder();
            // Both texts are looked up inside the item container of the row layout.
            holder.topic = (TextView) view.findViewById(R.id.item).findViewById(R.id.title);
            holder.picks = (TextView) view.findViewById(R.id.item).findViewById(R.id.text);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        Topic topic = mItems.get(i);
        holder.topic.setText(topic.getName());
        // The colour is set on every bind, so a recycled row always has it.
        holder.picks.setTextColor(mContext.getResources().getColor(R.color.button_bg_green));
        // All is tested first, so a topic whose every sub-topic is checked shows All, not its
        // names. Zero checked shows None. Otherwise it shows the text getCheckedSubTopics returns.
        if (topic.areAllSubTopicsChecked(type)) {
            holder.picks.setText("All");
        } else if (topic.getNoOfCheckedSubTopics(type) == 0) {
            holder.picks.setText("None");
        } else {
            holder.picks.setText(topic.getCheckedSubTopics(type));
        }
        return view;
    }

    private class ViewHolder {
        TextView topic;
        TextView picks;
    }
}
