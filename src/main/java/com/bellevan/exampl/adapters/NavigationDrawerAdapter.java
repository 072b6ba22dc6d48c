/*
 * Feeds a RecyclerView drawer whose adapter position 0 is a profile header and whose later
 * positions show the menu strings, so item row n reads index n-1 of the list and of the icon
 * array. The menu and icons come from tutor or student resource arrays chosen at construction.
 * setItems swaps in another list and can switch to settings mode, which hides icons, badges and
 * the profile part of the header and shows a back control. Clicks become one integer code per row
 * for the registered listener, and the counts held here drive both the per-row badges and a badge
 * view found in the hosting activity.
 */
package com.bellevan.exampl.adapters;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bellevan.exampl.R;
import com.bellevan.exampl.TutorProfileActivity;
import com.bellevan.exampl.model.User;
import com.bellevan.exampl.util.ImageLoaderUtil;
import com.bellevan.exampl.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NavigationDrawerAdapter extends RecyclerView.Adapter<NavigationDrawerAdapter.ViewHolder> {

    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;

    OnItemClickListener mItemClickListener;

    private Activity mActivity;
    List<String> mItems;
    TypedArray mNavIcons;
    String mName;
    String mUsername;
    String mAvatar;
    /**
     * Only set by setUserProperties, so it stays 0 after the constructor alone; the header's
     * profile-picture click sends it as the "userID" extra.
     */
    int mUserID;
    int mEventsCountProfile;
    int mEventsCountTutor;
    /**
     * True after setItems passed settings; it shifts click codes by 10 and switches the header and
     * rows to their settings look.
     */
    boolean mIsSettings;
    boolean mIsTutor;

    public NavigationDrawerAdapter(Activity activity, User current) {
        this.mActivity = activity;
        this.mItems = new ArrayList<>(Arrays.asList(mActivity.getResources().getStringArray(current.isTutor() ? R.array.navigation_drawer_items_tutor : R.array.navigation_drawer_items_student)));
        this.mNavIcons = mActivity.getResources().obtainTypedArray(current.isTutor() ? R.array.icons_navigation_drawer_tutor : R.array.icons_navigation_drawer);
        this.mEventsCountProfile = current.getUnreadCount();
        this.mEventsCountTutor = current.getTutotPendingCount();
        this.mName = current.getFullName();
        this.mUsername = current.getUsername();
        this.mAvatar = current.getAvatar();
        this.mIsTutor = current.isTutor();
    }

    /**
     * Recycles the icon TypedArray that onBindViewHolder reads with getResourceId, so call it only
     * once no more rows will be bound.
     */
    public void tearDown() {
        if (mNavIcons != null) {
            mNavIcons.recycle();
        }
    }

    /**
     * Does not notify the RecyclerView; the caller has to request a redraw for the new list and
     * mode to show.
     */
    public void setItems(List<String> items, boolean isSettings) {
        this.mItems = items;
        this.mIsSettings = isSettings;
    }

    public void setUserProperties(User current) {
        this.mEventsCountProfile = current.getUnreadCount();
        this.mEventsCountTutor = current.getTutotPendingCount();
        this.mName = current.getFullName();
        this.mUsername = current.getUsername();
        this.mAvatar = current.getAvatar();
        this.mIsTutor = current.isTutor();
        this.mUserID = current.getId();
    }


    public void setEventsCount(int eventsCount) {
        this.mEventsCountProfile = eventsCount;
    }

    public void setTutoringEventsCount(int eventsCount) {
        this.mEventsCountTutor = eventsCount;
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView item;
        ImageView icon;
        ImageView arrow;
        ImageView image;
        TextView badge;
        TextView username;
        TextView name;
        TextView settings;
        ImageView back;
        ProgressBar progressBar;
        RelativeLayout heading;
        RelativeLayout profilepiclayout;
        int type;

        /**
         * Looks up only the views of its own layout, so header fields stay null in item holders
         * and item fields stay null in header holders; onBindViewHolder branches on type to keep
         * to the right ones.
         */
        public ViewHolder(View itemView, int viewType) {
            super(itemView);

            if (viewType == TYPE_ITEM) {
                badge = (TextView) itemView.findViewById(R.id.notifications_badge);
                item = (TextView) itemView.findViewById(R.id.menu_item);
                icon = (ImageView) itemView.findViewById(R.id.icon);
                arrow = (ImageView) itemView.findViewById(R.id.arrow);
                itemView.setOnClickListener(this);
            } else {
                username = (TextView) itemView.findViewById(R.id.username);
                name = (TextView) itemView.findViewById(R.id.name);
                settings = (TextView) itemView.findViewById(R.id.settings);
                image = (ImageView) itemView.findViewById(R.id.image);
                back = (ImageView) itemView.findViewById(R.id.back);
                progressBar = (ProgressBar) itemView.findViewById(R.id.progressBar);
                heading = (RelativeLayout) itemView.findViewById(R.id.header);
                profilepiclayout = (RelativeLayout) itemView.findViewById(R.id.profile_pic_layout_navdrawer);
                back.setOnClickListener(this);
            }
            type = viewType;
        }

        @Override
        public void onClick(View v) {
            // Turns the row into a code: in normal mode position 3 gives 2, the menu index; in
            // settings mode the 10 offset makes it 12; the header's back control forces 100,
            // delivered as 99. The listener has to tell these ranges apart.
            int pos = getPosition();

            if (mIsSettings) {
                pos += 10;
            }

            if (v.getId() == R.id.back) {
                pos = 100;
            }

            if (mItemClickListener != null) {
                mItemClickListener.onItemClick(v, pos-1);
            }
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Picks the row or header layout by view type; inflating with the parent and false gives
        // correct layout params without attaching the view.
        View v = LayoutInflater.from(parent.getContext()).inflate(viewType == TYPE_ITEM ? R.layout.adapter_item_navigation_drawer : R.layout.adapter_item_navigation_drawer_header, parent, false);
        return new ViewHolder(v, viewType);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        try {
            if (holder.type == TYPE_ITEM) {
                // Shift past the header so the row indexes the menu list and the icon array.
                int pos = position - 1;
                holder.item.setText(mItems.get(pos));
                // In settings mode the last entry is drawn in red; every other entry uses the
                // green button colour.
                holder.item.setTextColor(mActivity.getResources().getColor(mIsSettings && ((pos == mItems.size() - 1)) ? android.R.color.holo_red_dark : R.color.button_bg_green));
                holder.icon.setImageResource(mNavIcons.getResourceId(pos, -1));
                holder.icon.setVisibility(mIsSettings ? View.INVISIBLE : View.VISIBLE);
                int count = 0;
                // Badge slots differ by role: a tutor's first entry shows pending tutoring events
                // and the third shows unread events; a student's second entry shows unread events.
                // Other rows get 0, which hides the badge.
                if (mIsTutor && pos == 0) {
                    count = mEventsCountTutor;
                } else if (mIsTutor && pos == 2) {
                    count = mEventsCountProfile;
                } else if (!mIsTutor && pos == 1) {
                    count = mEventsCountProfile;
                }
                holder.badge.setText("" + count);
                holder.badge.setVisibility(count == 0 || mIsSettings ? View.INVISIBLE : View.VISIBLE);

                if (mIsTutor) {
                    // Badge outside the list, found in the activity's layout: for a tutor it shows
                    // unread plus pending, e.g. 2 + 3 = 5, and is removed from layout when the sum
                    // is 0.
                    TextView badger = (TextView) mActivity.findViewById(R.id.badger);
                    int total = mEventsCountProfile + mEventsCountTutor;
                    badger.setText("" + total);
                    if (total > 0) {
                        badger.setVisibility(View.VISIBLE);
                    } else {
                        badger.setVisibility(View.GONE);
                    }
                } else {
                    // A student's outside badge counts only unread events.
                    TextView badger = (TextView) mActivity.findViewById(R.id.badger);
                    badger.setText("" + mEventsCountProfile);
                    if (mEventsCountProfile  > 0) {
                        badger.setVisibility(View.VISIBLE);
                    } else {
                        badger.setVisibility(View.GONE);
                    }
                }
                // The arrow marks one entry per role, the fifth for a tutor and the fourth for a
                // student, and never appears in settings mode.
                holder.arrow.setVisibility((!mIsSettings && ((mIsTutor && pos == 4) || (!mIsTutor && pos == 3))) ? View.VISIBLE : View.GONE);
            } else {
                holder.username.setText(mUsername);
                holder.name.setText(mName);
                // With an empty avatar the image view keeps whatever it last showed.
                if (!Util.isEmpty(mAvatar)) {
                    ImageLoaderUtil.displayImage(holder.image, holder.progressBar, mAvatar);
                }
                if (!mIsTutor) {
                    // For students each space becomes a line break, so a first and last name show
                    // on separate lines; tutors keep the name on one line.
                    holder.name.setText(mName.replaceAll(" ", "\n"));
                }
                holder.image.setVisibility(mIsSettings ? View.GONE : View.VISIBLE);
                holder.username.setVisibility(mIsSettings ? View.GONE : View.VISIBLE);
                holder.name.setVisibility(mIsSettings ? View.GONE : View.VISIBLE);
                holder.settings.setVisibility(mIsSettings ? View.VISIBLE : View.GONE);
                holder.back.setVisibility(mIsSettings ? View.VISIBLE : View.GONE);
                // Header height switches between the min and max dimension resources, with the
                // shorter one in settings mode.
                holder.heading.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mIsSettings ? (int) mActivity.getResources().getDimension(R.dimen.nav_drawer_height_min) : (int) mActivity.getResources().getDimension(R.dimen.nav_drawer_height_max)));
                if (mIsSettings) {
                    holder.progressBar.setVisibility(View.GONE);
                }
            }
            // Rows after position 5 never show a badge. Header holders have no badge view, and
            // item holders no profile picture layout, hence the null checks.
            if (position > 5 && holder.badge != null) {
                holder.badge.setVisibility(View.GONE);
            }
            if (holder.profilepiclayout != null) {
                // Opens the profile screen with mUserID as it is when tapped, not as it was when
                // the row was bound.
                holder.profilepiclayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(mActivity, TutorProfileActivity.class);
                        i.putExtra("userID", mUserID);
                        mActivity.startActivity(i);
                    }
                });
            }
        } catch (Exception e) {
            // Any exception while binding is printed, and the row keeps whatever was set before it
            // was thrown.
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return mItems.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return (position == 0) ? TYPE_HEADER : TYPE_ITEM;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mItemClickListener = listener;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }
}
