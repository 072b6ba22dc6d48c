/*
 * Shows a list of friends to invite, each row giving a name, an email and a toggle that marks the
 * friend as chosen. mItems is the list on screen, while mItemsCopy is a snapshot of the full list
 * taken at construction. The filter always searches the snapshot, so a wider query brings rows
 * back. Both lists hold the same Friend objects, so a choice made while filtered persists.
 * Toggling a row updates its Friend and redraws, and checked names turn green.
 */
package com.bellevan.exampl.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.bellevan.exampl.InviteFriendsActivity;
import com.bellevan.exampl.InviteFriendsActivity.Friend;
import com.bellevan.exampl.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class UserListAdapter extends BaseAdapter implements OnCheckedChangeListener, Filterable {

    List<Friend> mItems, mItemsCopy;
    /**
     * Holds the friend most recently bound in getView.
     */
    InviteFriendsActivity.Friend currentItem;

    private Context mContext;
    private Filter mFilter;

    public UserListAdapter(Context context, List<Friend> items) {
        this.mContext = context;
        // setItems runs first so a null list becomes empty before the snapshot is copied.
        setItems(items);

        mItemsCopy = new ArrayList<Friend>();
        mItemsCopy.addAll(mItems);
    }

    @Override
    public int getCount() {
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
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.adapter_item_userlist, null);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.email = (TextView) convertView.findViewById(R.id.email);
            holder.icon = (ToggleButton) convertView.findViewById(R.id.add);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        currentItem =  mItems.get(position);

        holder.name.setText(currentItem.getName());
        holder.name.setTextColor(mContext.getResources().getColor(currentItem.isChecked() ? R.color.button_bg_green : android.R.color.black));
        holder.email.setText(currentItem.getEmail());
        // The tag and listener are set before setChecked, so if the recycled toggle does change
        // state, the listener updates the friend now in this row.
        holder.icon.setTag(currentItem);
        holder.icon.setOnCheckedChangeListener(this);
        holder.icon.setChecked(currentItem.isChecked());

        return convertView;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // During binding setChecked copies the friend's own state, so this guard finds no change
        // and skips notifyDataSetChanged, which would otherwise rebind the rows again.
        if (((InviteFriendsActivity.Friend) buttonView.getTag()).isChecked() != isChecked) {
            ((InviteFriendsActivity.Friend) buttonView.getTag()).setChecked(isChecked);
            notifyDataSetChanged();
        }
    }

    @Override
    public Filter getFilter() {

        if (mFilter == null) {
            mFilter = new Filter() {

                @Override
                protected FilterResults performFiltering(CharSequence constraint) {

                    // Lowercasing with the default locale on both sides makes the match
                    // case-insensitive.
                    String search_str = constraint == null ? "" : constraint.toString().toLowerCase(Locale.getDefault());

                    FilterResults results = new FilterResults();

                    if (constraint == null || constraint.length() == 0) {
                        // An empty or null query returns the snapshot list itself, so mItems then
                        // refers to the same list as mItemsCopy.
                        results.count = mItemsCopy.size();
                        results.values = mItemsCopy;
                    } else {
                        ArrayList<Friend> filtered = new ArrayList<Friend>();

                        // Case-insensitive match on name or email
                        for (Friend f : mItemsCopy) {
                            if (f.getName().toLowerCase(Locale.getDefault()).contains(search_str) ||
                                    f.getEmail().toLowerCase(Locale.getDefault()).contains(search_str)) {
                                filtered.add(f);
                            }

                            results.count = filtered.size();
                            results.values = filtered;
                        }
                    }

                    return results;
                }

                @SuppressWarnings("unchecked")
                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {

                    // Android runs performFiltering off the main thread and this method on it, so
                    // the shown list is swapped and redrawn only here.
                    if (results != null) {
                        mItems = (List<Friend>) results.values;
                        // When nothing matches, results.values stays unset, and setItems turns
                        // that null into an empty list.
                        setItems(mItems);
                        notifyDataSetChanged();
                    }

                }

            };
        }

        return mFilter;
    }


    public void setItems(List<Friend> items) {
        mItems = items;
        if (mItems == null) {
            mItems = new ArrayList<InviteFriendsActivity.Friend>();
        }
    }

    private class ViewHolder {
        TextView name, email;
        ToggleButton icon;

    }

}
