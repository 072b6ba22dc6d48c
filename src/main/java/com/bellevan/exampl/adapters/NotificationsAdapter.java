/*
 * Lists notification events, showing unread ones in bold with a marker, plus an event picture and
 * the sender's avatar, which opens a profile screen when tapped. addAll and sort change the shared
 * list in place and do not notify, so the hosting list needs notifyDataSetChanged afterwards.
 * getView resets each recycled row to the default picture and a hidden progress bar before
 * loading.
 */
package com.bellevan.exampl.adapters;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bellevan.exampl.R;
import com.bellevan.exampl.TutorProfileActivity;
import com.bellevan.exampl.model.Event;
import com.bellevan.exampl.util.ImageLoaderUtil;
import com.bellevan.exampl.util.Util;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class NotificationsAdapter extends BaseAdapter {

    Activity mActivity;
    List<Event> mItems;

    public NotificationsAdapter(Activity activity, List<Event> items) {
        this.mActivity = activity;
        this.mItems = items;
    }

    /**
     * Ignored when the adapter was built with a null list; otherwise the given events are appended
     * in their order.
     */
    public void addAll(List<Event> items) {
        if (mItems != null) {
            mItems.addAll(items);
        }
    }

    public void sort() {
        if (mItems != null) {
            // Boolean.compare orders false before true, so unread events come first;
            // Collections.sort is stable, so each group keeps its previous order. E.g. read A,
            // unread B, read C becomes B, A, C.
            Collections.sort(mItems, new Comparator<Event>() {
                @TargetApi(Build.VERSION_CODES.KITKAT)
                @Override
                public int compare(Event lhs, Event rhs) {
                    return Boolean.compare(lhs.isRead(), rhs.isRead());
                }
            });
        }
    }

    public List<Event> getItems() {
        return mItems;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return mItems.get(position).getId();
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        ViewHolder holder;
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) mActivity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.adapter_item_notification, null);
            holder = new ViewHolder();
            holder.event = (TextView) view.findViewById(R.id.event);
            holder.image = (ImageView) view.findViewById(R.id.image);
            holder.progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
            holder.unread_indicator = (ImageView) view.findViewById(R.id.unread_indicator);
            holder.profilePic = (CircleImageView) view.findViewById(R.id.profilePic);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        final Event event = mItems.get(position);

        holder.event.setText(event.getBody());
        holder.event.setTypeface(null, event.isRead()?Typeface.NORMAL:Typeface.BOLD);
        holder.unread_indicator.setVisibility(event.isRead()?View.INVISIBLE:View.VISIBLE);

        //Load event image
        holder.progressBar.setVisibility(View.GONE);
        // The row starts with the default mark before loading; the progress bar hidden above is
        // also passed to the avatar load below.
        holder.image.setImageResource(R.drawable.bg_mark);
        // Priority: an image URL wins, then an audio-only icon for events with audio, else the
        // default mark.
        if (!Util.isEmpty(event.getImageUrl())){
            ImageLoaderUtil.displayImage(holder.image, holder.progressBar, event.getImageUrl());
        } else if (event.hasAudio()) {
            holder.image.setImageResource(R.drawable.sound_only_question);
        } else {
            holder.image.setImageResource(R.drawable.bg_mark);
        }

        String avatar = event.getmAvatar();
        if (Util.isEmpty(avatar)) {
            holder.progressBar.setVisibility(View.GONE);
            // Clearing the drawable stops a recycled row from showing the previous event's avatar.
            holder.profilePic.setImageDrawable(null);
        } else {
            ImageLoaderUtil.displayImage(holder.profilePic, holder.progressBar, avatar);
        }

        // A new listener on each bind captures this row's event, so a recycled view opens the
        // profile of the event it now shows.
        holder.profilePic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(mActivity, TutorProfileActivity.class);
                i.putExtra("userID", event.getmUserID());
                mActivity.startActivity(i);
            }
        });



        return view;
    }

    private class ViewHolder {
        TextView event;
        ImageView image;
        ProgressBar progressBar;
        ImageView unread_indicator;
        CircleImageView profilePic;
    }

}
