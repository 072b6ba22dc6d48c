/*
 * Shows one row per topic, pairing each topic with the entry at the same index of a second list
 * and printing that entry's result name in green beside the topic's name. getView reads both lists
 * by the same index, so the second must be at least as long as the first or binding throws
 * IndexOutOfBoundsException.
 */
package com.bellevan.exampl.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bellevan.exampl.R;
import com.bellevan.exampl.model.AllOrNone;
import com.bellevan.exampl.model.Topic;

import java.util.List;

public class NotAnswerdAdapter extends BaseAdapter
{
    private Context mContext;
    private List<Topic> mItems;
    /**
     * Parallel to mItems: entry i describes topic i.
     */
    private List<AllOrNone> mallornonelist;
    private int type;


    public NotAnswerdAdapter(Context context, List<Topic> items,List<AllOrNone> mallornonelist, int type)
    {
        mContext = context;
        mItems = items;
        this.mallornonelist = mallornonelist;
        this.type = type;

    }

    public List<Topic> getItems()
    {
        return mItems;
    }

    @Override
    public int getCount()
    {
        return mItems.size();
    }

    @Override
    public Object getItem(int i)
    {
        return  mItems.get(i);
    }

    @Override
    public long getItemId(int i)
    {
        return mItems.get(i).getId();
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup)
    {
        ViewHolder holder;

        // Inflation and lookups happen only for a new row; recycled rows reuse the holder stored
        // as the tag.
        if(view == null)
        {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.adapter_item_subjects_selector,null);
            holder = new ViewHolder();
            // Both text views sit inside the child with id item, so they are looked up within that
            // child.
            holder.topic = (TextView) view.findViewById(R.id.item).findViewById(R.id.title);
            holder.picks = (TextView) view.findViewById(R.id.item).findViewById(R.id.text);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        //get the topic and its result for the current position
        final Topic topic = mItems.get(i);
        final AllOrNone allOrNone = mallornonelist.get(i);

        holder.topic.setText(topic.getName());
        holder.picks.setTextColor(mContext.getResources().getColor(R.color.button_bg_green));
        holder.picks.setText(allOrNone.getResultname());
        Log.d("holdertext1", (String) holder.picks.getText());




        return view;
    }

    class ViewHolder {
        TextView topic;
        TextView picks;
        }
}
