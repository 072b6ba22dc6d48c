/*
 * Builds the views for one chat message and adds them to a LinearLayout supplied by the caller.
 * The message constructor turns MessagesData into a body and a sender line (the name or "You",
 * plus a timestamp). It then adds either an image thumbnail with an optional caption or a plain
 * text bubble, and updateMessage styles them. craftSenderText must run before any view is built,
 * because it sets isOwn, imageUrl and imageMsg, which the layout and click handling read. Taps on
 * a thumbnail or its holder reach onClick, which opens imageUrl.
 */
package com.bellevan.exampl.chat;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bellevan.exampl.R;
import com.bellevan.exampl.model.Store;
import com.bellevan.exampl.model.User;
import com.bellevan.exampl.util.ExamplConstants;
import com.bellevan.exampl.util.ImageLoaderUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One instance per displayed message; it keeps the views it created so updateMessage can restyle
 * them later.
 */
public class MessageView implements View.OnClickListener {

    /**
     * isJoinedChat looks for this marker anywhere in the trimmed text, so surrounding text still
     * counts as a joined-chat message.
     */
    public static final String   JOINED_CHAT_TEXT                = "<start>BOF</start>";
    /**
     * isEndChat matches only when the whole trimmed text equals this marker, ignoring case.
     */
    public static final String   END_CHAT_TEXT                   = "<end>EOF</end>";
    /**
     * Fixed IDs let onClick tell the thumbnail and its holder apart from other views; every
     * instance reuses the same two values.
     */
    private static final int     ID_IMAGE_THUMBNAIL_HOLDER       = 311;
    private static final int     ID_IMAGE_THUMBNAIL              = 312;
    private TextView             senderTV;
    private Activity             mActivity;
    private String               msgText;
    private TextView             messageTV;
    private LinearLayout         messageDetails;
    private LinearLayout         myParent;
    private String               senderTxt;
    private String               imageUrl;
    /**
     * Untrimmed text content; when it is non-null, updateMessage shows it instead of msgText.
     */
    private String               imageMsg;
    /**
     * Set to true only by craftSenderText when the sender is the current user; it stays false in
     * the image-name constructor.
     */
    private boolean              isOwn;

    public MessageView(Activity activity,
                       LinearLayout msgContainerLL, MessagesData msg) {
        super();
        this.myParent = msgContainerLL;
        this.mActivity = activity;
        // Only craftSenderText fills isOwn, imageUrl and imageMsg, and every later step reads
        // them, so both calls must stay ahead of the view building.
        this.msgText = craftMsgText(msg).trim();
        this.senderTxt = craftSenderText(msg).trim();

        messageDetails = new LinearLayout(msgContainerLL.getContext());
        messageDetails.setOrientation(LinearLayout.HORIZONTAL);

        // A message carrying the joined-chat marker keeps its sender row detached, so only its
        // text or image reaches the parent.
        if (!isJoinedChat()) {
            myParent.addView(messageDetails);
        }

        addSenderTV();

        // The stored last-image URL is cleared for every message and set again only for an image
        // message, so it always reflects the most recently built message.
        Store mStore = new Store(mActivity);
        mStore.deleteLastMsgImageUrl();

        if (msg.getMedia_type().equals("image")) {
            addRichContent();
            mStore.setLastMsgImageUrl(getMsgImgUrl());
        }
        else {
            addMessageTV();
        }

        updateMessage();
    }

    public MessageView(Activity activity,
                       LinearLayout msgContainerLL, String imgName) {
        super();
        this.myParent = msgContainerLL;
        this.mActivity = activity;
        this.msgText = imgName;
        this.senderTxt = "";

        // Here messageDetails is never attached and no text or image view is made, so
        // updateMessage only sets an empty sender label.
        messageDetails = new LinearLayout(msgContainerLL.getContext());
        messageDetails.setOrientation(LinearLayout.HORIZONTAL);

        addSenderTV();
        updateMessage();
    }


    private void addSenderTV() {
        senderTV = new TextView(myParent.getContext());
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT,
                                           LayoutParams.WRAP_CONTENT);
        senderTV.setLayoutParams(lp);
        senderTV.setTypeface(null, Typeface.BOLD);
        senderTV.setTextColor(myParent.getContext().getResources()
                                      .getColor(R.color.text_ash_black));
        messageDetails.addView(senderTV);
    }

    private void addMessageTV() {
        messageTV = new TextView(myParent.getContext());
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
                                           LayoutParams.WRAP_CONTENT);
        messageTV.setLayoutParams(lp);
        messageTV.setPadding(
                (int) myParent.getContext().getResources()
                              .getDimension(R.dimen.margin_10dp),
                (int) myParent.getContext().getResources()
                              .getDimension(R.dimen.margin_5dp),
                (int) myParent.getContext().getResources()
                              .getDimension(R.dimen.margin_10dp),
                (int) myParent.getContext().getResources()
                              .getDimension(R.dimen.margin_5dp));
        messageTV.setTextColor(Color.BLACK);
        myParent.addView(messageTV);
    }

    boolean isEndChat() {
        return msgText.equalsIgnoreCase(END_CHAT_TEXT);
    }

    boolean isJoinedChat() {
        return msgText.contains(JOINED_CHAT_TEXT);
    }

    public void updateMessage() {

        senderTV.setText(senderTxt);

        if (messageTV != null) {
            // In the message constructor imageMsg holds the same content as msgText but untrimmed,
            // so that is the text shown.
            messageTV.setText(imageMsg != null ? imageMsg : msgText);
            // The cast holds because addMessageTV gave messageTV LinearLayout params and added it
            // to a LinearLayout.
            LayoutParams lp = (LayoutParams)
                    messageTV.getLayoutParams();
            if (isOwn) {
                senderTV.setGravity(Gravity.RIGHT);
                lp.gravity = Gravity.RIGHT;
                // Own bubbles get a left margin of 26% of the screen width, pushing them right;
                // for a width of 1080 px this is (int) 280.8 = 280. Others get the same margin on
                // the right. The bottom gap is 5 raw pixels, not dp.
                lp.setMargins((int) (Util.getScreenWidth(mActivity) * 0.26), 0,
                              0, 5);
                messageTV.setTextColor(Color.WHITE);
                messageTV.setBackgroundResource(R.drawable.bg_corners_rounded_green);
            }
            else {
                lp.setMargins(0, 0,
                              (int) (Util.getScreenWidth(mActivity) * 0.26), 5);
                messageTV.setTextColor(Color.BLACK);
                messageTV.setBackgroundResource(R.drawable.bg_corners_rounded_disabled);
            }

            // Setting the params again makes the view apply the changed margins and gravity.
            messageTV.setLayoutParams(lp);
        }
        else {
            // Reached for an image without a caption and for the image-name constructor; only the
            // sender label needs aligning.
            if (isOwn) {
                senderTV.setGravity(Gravity.RIGHT);
            }
        }
    }

    private String craftSenderText(MessagesData msg) {
        String senderTxt = msg.getUsername();
        // The match ignores case. isOwn is what updateMessage and createThumbnail test to align to
        // the right.
        if (senderTxt.equalsIgnoreCase(User.getCurrent(mActivity).getUsername())) {
            senderTxt = "You";
            isOwn = true;
        }
        imageMsg = msg.getText_content();
        imageUrl = msg.getMedia_url();
        // A null created_at falls back to the current time. A string that does not fit dd-MM-yy
        // HH:mm throws ParseException, which is printed and leaves the sender text without a
        // timestamp.
        try {
            Date createdAtDate
                    = (msg.getCreated_at() != null
                    ? new SimpleDateFormat("dd-MM-yy HH:mm").parse(msg.getCreated_at())
                    : new Date(System.currentTimeMillis()));
            // Reformatting with the same pattern appends " @" and the date, giving, for the
            // current user, "You @" followed by dd-MM-yy HH:mm.
            String dateStr =
                    new SimpleDateFormat("dd-MM-yy HH:mm")
                            .format(createdAtDate);
            senderTxt += " @" + dateStr;
        }
        catch (ParseException e) {
            e.printStackTrace();
        }
        return senderTxt;
    }

    private String craftMsgText(MessagesData msg) {
        return msg.getText_content();
    }

    public String getMsgImgUrl() {
        return imageUrl;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case ID_IMAGE_THUMBNAIL_HOLDER:
            case ID_IMAGE_THUMBNAIL:
                // Both IDs lead here; nothing opens when the message had no media URL.
                if (imageUrl != null) {
                    Util.showImage(mActivity, imageUrl);
                }
                break;
            default:
                break;
        }

    }

    private void addRichContent() {
        myParent.addView(createThumbnail());
    }

    boolean isImage() {
        // Treats the message as an image when its text contains the ExamplConstants.AWS value that
        // getAwsFileUrl returns.
        return msgText.contains(getAwsFileUrl(mActivity));
    }

    private String getAwsFileUrl(Context mContext) {
        return ExamplConstants.AWS;
    }

    private View
    createThumbnail() {
        ImageView thumbnail = new ImageView(myParent.getContext());
        thumbnail.setId(ID_IMAGE_THUMBNAIL);
        // The square side is two thirds of the screen width, multiplied before dividing so integer
        // truncation happens once: 1080 px gives 2160 / 3 = 720 px.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                com.bellevan.exampl.util.Util.getScreenWidth(myParent.getContext()) * 2 / 3,
                com.bellevan.exampl.util.Util.getScreenWidth(myParent.getContext()) * 2 / 3);
        // The current user's images align right and others align left.
        lp.addRule(isOwn ? RelativeLayout.ALIGN_PARENT_RIGHT :
                           RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        lp.setMargins(0, 0, 0, (int)
                mActivity.getResources().getDimension(R.dimen.margin_20dp));
        thumbnail.setLayoutParams(lp);
        thumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Util.showImage(mActivity, (String) thumbnail.getTag());
            }
        });

        // The spinner is centred in the holder over the thumbnail and handed to ImageLoaderUtil
        // together with it.
        ProgressBar progressBar = new ProgressBar(myParent.getContext());
        RelativeLayout.LayoutParams lp1 =
                new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp1.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        progressBar.setLayoutParams(lp1);
        progressBar.setIndeterminate(true);
        RelativeLayout thumbnailHolder = new RelativeLayout(myParent.getContext());
        thumbnailHolder.setId(ID_IMAGE_THUMBNAIL_HOLDER);
        thumbnailHolder.addView(thumbnail);
        thumbnailHolder.addView(progressBar);

        // Both the image and its holder send taps to onClick, which opens imageUrl.
        thumbnail.setOnClickListener(this);
        thumbnailHolder.setOnClickListener(this);
        Log.d(".Exampl", "imageUrl = " + imageUrl);
        Log.d(".Exampl", "imageMsg = " + imageMsg);

        ImageLoaderUtil
                .displayImage(thumbnail, progressBar, imageUrl);

        // A non-blank caption adds messageTV to the parent now, before addRichContent adds the
        // returned holder, so the caption sits above the image; a blank or whitespace-only caption
        // adds nothing.
        if (imageMsg != null && !TextUtils.isEmpty(imageMsg.trim())) {
            addMessageTV();
        }
        return (thumbnailHolder);
    }
}
