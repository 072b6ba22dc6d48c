/*
 * Binds live chat requests to tutoring panel rows showing price, subject, question image, header,
 * age, unread dot and the asker's avatar. Views are cached in a ViewHolder set as each row's tag.
 * The price is scaled by a currency multiplier that can be replaced later through
 * setCurrencyConvMultiplier, which redraws the rows. Status strings, compared without regard to
 * case, choose the header, the time shown and whether the unread dot appears. Tapping the avatar
 * opens TutorProfileActivity for the question's author.
 */
package com.bellevan.exampl.adapters;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bellevan.exampl.AskOrAnswerActivity;
import com.bellevan.exampl.R;
import com.bellevan.exampl.TutorProfileActivity;
import com.bellevan.exampl.model.LiveChatRequest;
import com.bellevan.exampl.util.ImageLoaderUtil;
import com.bellevan.exampl.util.Util;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class TutoringPanelListAdapter extends BaseAdapter {

    private ViewHolder holder;
    private List<LiveChatRequest> mItems;
    private Activity mActivity;
    /**
     * Multiplies every price before display; prices are shown as the request gives them times this
     * value.
     */
    private double mCurrencyConvMultiplier;
    public TutoringPanelListAdapter(Activity activity,
                                    List<LiveChatRequest> items, double currencyConvMult) {
        mActivity = activity;
        mItems = items;
        mCurrencyConvMultiplier = currencyConvMult;
    }

    /** A rate that comes after the adapter was built; the rows are drawn again with it. */
    public void setCurrencyConvMultiplier(double currencyConvMult) {
        mCurrencyConvMultiplier = currencyConvMult;
        notifyDataSetChanged();
    }

    /**
     * A null list becomes an empty one, so getCount never meets null; the rows are not redrawn
     * here.
     */
    public void setItems(List<LiveChatRequest> items) {
        mItems = items;
        if (mItems == null) {
            mItems = new ArrayList<LiveChatRequest>();
        }
    }

    /**
     * Empties the list in place, so the caller's list is emptied too, and the rows are not redrawn
     * here.
     */
    public void clear() {
        if (mItems != null && mItems.size() > 0) {
            mItems.clear();
        }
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
        // Ids are positions, so they change when the list changes.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        if (view == null) {
            holder = new ViewHolder();
            view = LayoutInflater.from(mActivity).inflate(R.layout.adapter_item_tutoring_panel_list, viewGroup, false);
            holder.subject = (TextView) view.findViewById(R.id.subject);
            holder.price = (TextView) view.findViewById(R.id.price);
            holder.time = (TextView) view.findViewById(R.id.time);
            holder.q_image = (ImageView) view.findViewById(R.id.image);
            holder.unread_indicator = (ImageView) view.findViewById(R.id.unread_indicator);

            holder.header = (TextView) view.findViewById(R.id.header);
            holder.progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
            holder.profilePic = (CircleImageView) view.findViewById(R.id.profilePic);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        final LiveChatRequest lr = mItems.get(i);

        // Prices are shown only when AskOrAnswerActivity allows payment; otherwise the field is
        // blanked, so a recycled row shows no old price.
        if(AskOrAnswerActivity.isPaymentAllow) {
           if(lr.getStatus().equalsIgnoreCase("answered")) {
               // Answered requests show the total charged; example: multiplier 1.5 and total 4.00
               // give the currency symbol followed by 6.00.
               holder.price.setText(Util.getCurrentDeviceCurrencySymbol() + (String.format("%.2f",
                       mCurrencyConvMultiplier * lr.getTotalAmountCharged())));
           } else {
               // Other statuses show the per-minute rate, parsed from text, so it must be numeric;
               // example: multiplier 1.5 and rate 0.40 give the symbol followed by 0.60 min. The
               // format uses the default locale, so the decimal mark may be a comma.
               holder.price.setText(Util.getCurrentDeviceCurrencySymbol() + String.format("%.2f",
                       (mCurrencyConvMultiplier *Double.parseDouble(lr.getPricePerMinute()))) + " min");
           }
        }else{
            holder.price.setText("");
        }

        // The placeholder shows while loading and the same drawable shows on failure, or alone
        // for a question without an image (Picasso refuses an empty path).
        Picasso.with(mActivity).load(Util.isEmpty(lr.getQuestion().getImageUrl()) ? null : lr.getQuestion().getImageUrl()).placeholder(R.drawable.bg_mark)
                .error(R.drawable.bg_mark).into(holder.q_image);

        holder.subject.setText(lr.getQuestion().getSubject().getName());

        // Only pending or in-progress requests show the dot according to their read flag;
        // accepted, answered and closed requests hide it below.
        if (lr.getStatus().equalsIgnoreCase("pending") || lr.getStatus().equalsIgnoreCase("in_progress"))
            holder.unread_indicator.setVisibility(lr.isRead() ? View.INVISIBLE : View.VISIBLE);

        if (lr.getStatus().equalsIgnoreCase("pending") || lr.getStatus().equalsIgnoreCase("in_progress")) {
            holder.header.setText("Live Chat Request");
        } else {
            holder.header.setText("Live Chat Question");
        }

        if (lr.getStatus().equalsIgnoreCase("accepted"))
            holder.unread_indicator.setVisibility(View.INVISIBLE);

        // Finished sessions date from when the session ended; all others date from when the
        // request was created.
        if (lr.getStatus().equalsIgnoreCase("answered") || lr.getStatus().equalsIgnoreCase("closed")) {
            holder.time.setText("Posted " + Util.getTimeDiff(lr.getSessionEndTime().toString()));
            holder.unread_indicator.setVisibility(View.INVISIBLE);
        } else {
            holder.time.setText("Posted " + Util.getTimeDiff(lr.getCreatedAt()));
        }

        String mAvatar = lr.getQuestion().getUser().getAvatar();
        // With no avatar, only the spinner is hidden and the picture view is left as it was.
        if (!Util.isEmpty(mAvatar)) {
            ImageLoaderUtil.displayImage(holder.profilePic, holder.progressBar, mAvatar);
        }else{
            holder.progressBar.setVisibility(View.GONE);
        }

        holder.profilePic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mActivity, TutorProfileActivity.class);
                lr.getQuestion().getUser().getId();
                // The asker's id goes under the userID extra, which the profile screen reads.
                intent.putExtra("userID", lr.getQuestion().getUser().getId());
                mActivity.startActivity(intent);
            }
        });
        return view;
    }

    private class ViewHolder {
        TextView subject, price, time, header;
        ImageView q_image, unread_indicator;
        ProgressBar progressBar;
        CircleImageView profilePic;

    }

}
