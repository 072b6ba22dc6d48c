/*
 * Backs a search list with plain string rows. The owner swaps in a whole new list through
 * setItems, which the constructor also uses, and getCount treats a null list as empty.
 */
package com.bellevan.exampl.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bellevan.exampl.R;

import java.util.List;

/**
 * Plain text rows for a search list. The caller filters and hands over the matches with setItems.
 */
public class SearchListAdapter extends BaseAdapter {

    private Context mContext;
    private List<String> mItems;

    public SearchListAdapter(Context context, List<String> items) {
        mContext = context;
        setItems(items);
    }

    public void setItems(List<String> items) {
        // Only the reference changes; the list view does not redraw until the adapter is notified,
        // for example by notifyDataSetChanged.
        mItems = items;
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows, so the list asks for no item or view in that case.
        return mItems == null ? 0 : mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.adapter_item_search_list, parent, false);
        }
        ((TextView) view.findViewById(R.id.search_item)).setText(mItems.get(position));
        return view;
    }
}
