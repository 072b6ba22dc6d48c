/*
 * Binds a list of questions to list rows, showing each one's kind, topic, age, status, thumbnail,
 * accepted-answer mark and unread dot, and offers a cancel button on pending live chat requests.
 * Each row keeps its child views in a ViewHolder stored as the row's tag, so a recycled row skips
 * the lookups but must have every shown property set again. The cancel button carries its Question
 * as a tag. A click opens a confirmation dialog, whose positive button sends the cancellation
 * through QuestionApi, and on success the hosting ProfileActivity updates its list. sort puts
 * unread questions first.
 */
package com.bellevan.exampl.adapters;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bellevan.exampl.ProfileActivity;
import com.bellevan.exampl.R;
import com.bellevan.exampl.api.QuestionApi;
import com.bellevan.exampl.model.LiveChatRequest;
import com.bellevan.exampl.model.Question;
import com.bellevan.exampl.rest.RestCallback;
import com.bellevan.exampl.util.ImageLoaderUtil;
import com.bellevan.exampl.util.Util;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;

public class QuestionsAdapter extends BaseAdapter implements View.OnClickListener {

    private Activity mActivity;
    private List<Question> mItems;

    public QuestionsAdapter(Activity activity, List<Question> items) {
        this.mItems = items;
        this.mActivity = activity;
    }

    /**
     * A null list is ignored and the current one kept; the rows are not redrawn here, so the
     * caller must call notifyDataSetChanged.
     */
    public void setItems(List<Question> items) {
        if (items != null) {
            mItems = items;
        }
    }

    public List<Question> getItems() {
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
        // Row ids come from the question's own id, not its position.
        return mItems.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        if (convertView == null) {

            LayoutInflater mInflater = (LayoutInflater)mActivity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(R.layout.adapter_item_question, null);

            holder = new ViewHolder();
            holder.type = (TextView) convertView.findViewById(R.id.type);
            holder.topic = (TextView) convertView.findViewById(R.id.subject);
            holder.time = (TextView) convertView.findViewById(R.id.time);
            holder.status = (TextView) convertView.findViewById(R.id.status);

            holder.image = (ImageView) convertView.findViewById(R.id.image);
            holder.cancel = (ImageButton) convertView.findViewById(R.id.cancel);
            holder.checked = (ImageView) convertView.findViewById(R.id.checkbox);
            holder.unread_indicator = (ImageView) convertView.findViewById(R.id.unread_indicator);
            holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);

            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final Question q = mItems.get(position);
        final LiveChatRequest lr = q.getLiveRequest();

        holder.type.setText(q.isLiveChat() ? "Live Help Chat Request" : "Community Question");
        holder.topic.setText(q.getTopicSubTopicName());
        holder.time.setText("Posted " + Util.getTimeDiff(q.getCreatedAt()));

        // Recycled rows still show the previous row's spinner and picture, so both are reset
        // before the branches below choose what to show.
        holder.progressBar.setVisibility(View.GONE);
        holder.image.setImageResource(R.drawable.bg_mark);

        // The status label is shown only for a live request that is closed, live-answered or
        // accepted, and it shows that request's own status text.
        if (lr != null) {
            if (lr.isClosed() || lr.isLiveAnswered() || lr.isAccepted()) {
                holder.status.setText(lr.getStatus());
                holder.status.setVisibility(View.VISIBLE);
            } else {
                holder.status.setVisibility(View.GONE);
            }
        } else {
            holder.status.setVisibility(View.GONE);
        }

        // If question has an answer and the answer has been accepted, then set a check mark.
        // Else make the check mark invisible.
        holder.checked.setVisibility(q.hasAnswer() && q.hasAcceptedAnswer() ? View.VISIBLE : View.INVISIBLE);

        // An accepted answer overrides the status chosen above, even for a question with no live
        // request.
        if (holder.checked.getVisibility() == View.VISIBLE) {
            holder.status.setVisibility(View.VISIBLE);
            holder.status.setText("Accepted");
        }

        // If question has an image, display it
        // Else check if question has audio, and set appropriate image
        // Else display default image
        if (!Util.isEmpty(q.getImageUrl())) {
            ImageLoaderUtil.displayImage(holder.image, holder.progressBar, q.getImageUrl());
        } else if (q.hasAudio()) {
            holder.image.setImageResource(R.drawable.sound_only_question);
        } else {
            holder.image.setImageResource(R.drawable.bg_mark);
        }

        // Cancel button is only shown for a live chat request that is not in progress
        holder.cancel.setVisibility((!q.isLiveChat() ||  lr == null || lr.isInProgress()) ? View.INVISIBLE : View.VISIBLE);

        // No need to display cancel button if live request is already closed
        if ((lr != null) && (lr.isClosed() || lr.isLiveAnswered())) {
            holder.cancel.setVisibility(View.INVISIBLE);
        }

        // The tag is replaced on every bind, so a recycled button always cancels the question now
        // shown in its row.
        holder.cancel.setOnClickListener(this);
        holder.cancel.setTag(q);

        holder.unread_indicator.setVisibility(q.isRead() ? View.INVISIBLE : View.VISIBLE);

        return convertView;
    }

    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.cancel:

                new AlertDialog.Builder(mActivity)
                        .setTitle("Cancel Request")
                        .setMessage("Are you sure you want to cancel the request?")
                        .setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // The button's tag is read only after the user confirms, and it is
                                // still the question that was bound to the row.
                                cancelLiveChatRequest((Question) view.getTag());
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null).show();

                break;
        }
    }

    /**
     * Callers must only pass a question with a live request, since its request is used without a
     * null check; the cancel button is shown only in that case.
     */
    private void cancelLiveChatRequest(Question q) {
        final Question origQ = q;
        final LiveChatRequest lr = q.getLiveRequest();
        // The request is given its question when it lacks one, so it carries that question to the
        // API call.
        if (lr.getQuestion() == null) lr.setQuestion(q);
        QuestionApi api = new QuestionApi(mActivity);
        api.setCallback(new RestCallback() {
            @Override
            public void success(Object obj) {
                JSONObject data = (JSONObject) obj;
                Log.d(".Exampl", "Cancelled live request = " + data.toString());
                ((ProfileActivity) mActivity).updateListOncancelLiveRequest(origQ);
            }
        });
        api.cancelLiveRequest(lr);
    }

    public void sort() {
        if (mItems != null) {
            // Boolean.compare orders false before true, so unread questions come first;
            // Collections.sort is stable, so [read A, unread B, read C] becomes [B, A, C] and each
            // group keeps its order. The list is sorted in place and nothing is redrawn here.
            Collections.sort(mItems, new Comparator<Question>() {
                @TargetApi(Build.VERSION_CODES.KITKAT)
                @Override
                public int compare(Question lhs, Question rhs) {
                    return Boolean.compare(lhs.isRead(), rhs.isRead());
                }
            });
        }
    }


    private class ViewHolder {
        TextView type, topic, time, status;
        ImageButton cancel;
        ImageView checked, image, unread_indicator;
        ProgressBar progressBar;
    }


}
