/*
 * Binds a list of subtopics to rows that show each name and a check mark. The filter mode given at
 * construction picks which subtopic flag makes the mark visible. In the ALL mode each bind also
 * toggles the subtopic's id in an in-memory list of strings. The private save method writes that
 * list to the "App_settings" preferences, and it relies on getView having run first, since only
 * getView sets the preferences handle.
 */
package com.bellevan.exampl.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bellevan.exampl.FilterActivity;
import com.bellevan.exampl.R;
import com.bellevan.exampl.model.SubTopic;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FilterSubTopicsSelectionAdapter extends BaseAdapter {

    private Context mContext;
    private List<SubTopic> mItems;
    /**
     * Filter mode compared against the FilterActivity constants in getView; a value matching none
     * of them leaves the check mark's visibility as the recycled row had it.
     */
    private int type;

    SharedPreferences shared;
    /**
     * Ids as strings; a row bound twice in ALL mode adds then removes its id, so membership
     * depends on how many times each row has been bound.
     */
    List<String> globalTopicsList = new ArrayList<>();

    public FilterSubTopicsSelectionAdapter(Context context, List<SubTopic> items, int type) {
        mContext = context;
        mItems = items;
        this.type = type;
    }

    public List<SubTopic> getItems() {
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
        return mItems.get(i).getId();
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;

        // Inflation and view lookups happen only for a fresh row; a recycled row reuses the holder
        // stored as its tag.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.adapter_item_filter_subtopics, null);
            holder = new ViewHolder();
            holder.subtopic = (TextView) view.findViewById(R.id.subtopic);
            holder.checkbox = (ImageView) view.findViewById(R.id.checkbox);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        shared = mContext.getSharedPreferences("App_settings", Context.MODE_PRIVATE);

        //get the item at the current position from the SubTopics List
        final SubTopic subTopic = mItems.get(i);

        //bind the properties to the textview
        holder.subtopic.setText(subTopic.getName());

        if (type == FilterActivity.ALL) {
            if (globalTopicsList.contains(String.valueOf(subTopic.getId()))) {
                globalTopicsList.remove(String.valueOf(subTopic.getId()));
            } else {
                globalTopicsList.add(String.valueOf(subTopic.getId()));
            }

            holder.checkbox.setVisibility(subTopic.isChecked() ? View.VISIBLE : View.GONE);
        } else if (type == FilterActivity.UNANSWERED) {
            holder.checkbox.setVisibility(subTopic.isNotAnswered() ? View.VISIBLE : View.GONE);
        } else if (type == FilterActivity.NO_ACCEPTED_ANSWER) {
            holder.checkbox.setVisibility(subTopic.isNotAcceptedAnswers() ? View.VISIBLE : View.GONE);
        }


        return view;
    }

    private class ViewHolder {
        ImageView checkbox;
        TextView subtopic;
    }

    /**
     * Copies the list into a HashSet to drop duplicate ids, then stores the set's toString form,
     * such as "[3, 7]", as one string under "DATE_LIST"; apply writes it asynchronously.
     */
    private void packagesharedPreferences() {
        SharedPreferences.Editor editor = shared.edit();
        Set<String> set = new HashSet<String>();
        set.addAll(globalTopicsList);
        editor.putString("DATE_LIST", String.valueOf(set));
        editor.apply();
        Log.d("storesharedPreferences", "" + set);
    }

}
