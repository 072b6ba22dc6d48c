/*
 * Builds the views for one chat message whose text holds an image URL, optionally followed by a
 * caption on a second line. The constructor makes a sender label, then createThumbnail splits the
 * text, starts loading the image behind a spinner, adds a caption view to the parent when the
 * caption is non-blank, and returns the image holder, which is added to the parent after it.
 * updateMessage styles the sender label and caption by whether senderTxt contains "You @". Taps on
 * the image or its holder open the full image through onClick.
 */
package com.bellevan.exampl.controls.layer;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bellevan.exampl.R;
import com.bellevan.exampl.util.ExamplConstants;
import com.bellevan.exampl.util.ImageLoaderUtil;
import com.bellevan.exampl.util.Util;

public class MessageView implements View.OnClickListener {
    /**
     * Marker texts checked against the message: the end marker must equal the whole text, ignoring
     * case, while the joined marker only needs to appear somewhere in it.
     */
    public static final String END_CHAT_TEXT = "<end>EOF</end>";
    public static final String JOINED_CHAT_TEXT = "<start>BOF</start>";
    /**
     * Fixed ids set on the image holder and the image so that onClick can tell which view was
     * tapped by switching on getId.
     */
    private static final int ID_IMAGE_THUMBNAIL_HOLDER = 311;
    private static final int ID_IMAGE_THUMBNAIL = 312;

    private LinearLayout myParent = null;
    private Activity mActivity;
    private String msgText = "";
    private String imageUrl = "";
    /**
     * Caption taken from the second line of the message; stays null when the text has no newline
     * or has nothing after it.
     */
    private String imageMsg;
    private String senderTxt = "";
    private TextView senderTV;
    private LinearLayout messageDetails;
    /**
     * Created only when there is a non-blank caption, so it can stay null; updateMessage checks
     * for this.
     */
    private TextView messageTV;

    /**
     * Order matters here: senderTV must exist before updateMessage runs, and createThumbnail must
     * run first so that imageMsg and messageTV are already set.
     */
    public MessageView(Activity activity, LinearLayout parent, String msg) {
        myParent = parent;
        mActivity = activity;
        msgText = msg;

        messageDetails = new LinearLayout(parent.getContext());
        messageDetails.setOrientation(LinearLayout.HORIZONTAL);

        addSenderTV();
        addRichContent();

        // Update with latest details
        updateMessage();
    }

    private void addSenderTV() {
        senderTV = new TextView(myParent.getContext());
        senderTV.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        senderTV.setTypeface(null, Typeface.BOLD);
        senderTV.setTextColor(myParent.getContext().getResources().getColor(R.color.text_ash_black));
        messageDetails.addView(senderTV);
    }

    private void addRichContent() {
        myParent.addView(createThumbnail());
    }

    private void addMessageTV() {
        messageTV = new TextView(myParent.getContext());
        messageTV.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        messageTV.setPadding((int) myParent.getContext().getResources().getDimension(R.dimen.margin_10dp),
                (int) myParent.getContext().getResources().getDimension(R.dimen.margin_5dp),
                (int) myParent.getContext().getResources().getDimension(R.dimen.margin_10dp),
                (int) myParent.getContext().getResources().getDimension(R.dimen.margin_5dp));

        messageTV.setTextColor(Color.BLACK);
        myParent.addView(messageTV);
    }

    boolean isEndChat() {
        return msgText.equalsIgnoreCase(END_CHAT_TEXT);
    }

    boolean isJoinedChat() {
        return msgText.contains(JOINED_CHAT_TEXT);
    }

    boolean isRichContent() {
        return msgText.contains(ExamplConstants.AWS);
    }

    private View createThumbnail() {
        ImageView thumbnailImage = new ImageView(myParent.getContext());
        thumbnailImage.setId(ID_IMAGE_THUMBNAIL);
        // The image is a square two thirds of the screen width, so on a 1080 px wide screen each
        // side is 720 px. It is aligned right when senderTxt contains "You @" at this moment, and
        // left otherwise.
        RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams((Util.getScreenWidth(myParent.getContext()) * 2) / 3, (Util.getScreenWidth(myParent.getContext()) * 2) / 3);
        imageParams.addRule(senderTxt.contains("You @") ? RelativeLayout.ALIGN_PARENT_RIGHT : RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        imageParams.setMargins(0, 0, 0, (int) mActivity.getResources().getDimension(R.dimen.margin_20dp));
        thumbnailImage.setLayoutParams(imageParams);

        ProgressBar loadingBar = new ProgressBar(myParent.getContext());
        RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        progressParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        loadingBar.setLayoutParams(progressParams);
        loadingBar.setIndeterminate(true);

        RelativeLayout imageHolder = new RelativeLayout(myParent.getContext());
        imageHolder.setId(ID_IMAGE_THUMBNAIL_HOLDER);

        imageHolder.addView(thumbnailImage);
        imageHolder.addView(loadingBar);

        thumbnailImage.setOnClickListener(this);
        imageHolder.setOnClickListener(this);

        imageUrl = msgText;
        if (msgText.contains("\n")) {
            final String[] splitted = msgText.split("\n");
            imageUrl = splitted[0];
            imageMsg = splitted.length > 1 ? splitted[1] : null;
        }
        Log.d(".Exampl", "imageUrl = " + imageUrl);
        Log.d(".Exampl", "imageMsg = " + imageMsg);
        ImageLoaderUtil.displayImage(thumbnailImage, loadingBar, imageUrl);

        // The caption view is added to the parent here, before addRichContent adds the returned
        // holder, so the caption comes before the image in the parent.
        if (!(imageMsg == null || TextUtils.isEmpty(imageMsg.trim()))) {
            addMessageTV();
        }
        return imageHolder;
    }

    public void updateMessage() {
        senderTV.setText(senderTxt);
        if (messageTV != null) {
            // Falls back to the whole message text when there is no caption.
            messageTV.setText(imageMsg != null ? imageMsg : msgText);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) messageTV.getLayoutParams();
            if (senderTxt.contains("You @")) {
                senderTV.setGravity(Gravity.RIGHT);
                lp.gravity = Gravity.RIGHT;
                // The caption leans right with a left margin of 26% of the screen width, for
                // example (int)(1080 * 0.26) = 280 px, plus a 5 px bottom margin.
                lp.setMargins((int)(Util.getScreenWidth(mActivity) * 0.26), 0, 0, 5);
                messageTV.setTextColor(Color.WHITE);
                messageTV.setBackgroundResource(R.drawable.bg_corners_rounded_green);
            } else {
                // Mirrors the case above, putting the same 26% margin on the right.
                lp.setMargins(0, 0, (int)(Util.getScreenWidth(mActivity) * 0.26), 5);
                messageTV.setTextColor(Color.BLACK);
                messageTV.setBackgroundResource(R.drawable.bg_corners_rounded_disabled);
            }
            messageTV.setLayoutParams(lp);
        } else {
            if (senderTxt.contains("You @")) {
                senderTV.setGravity(Gravity.RIGHT);
            }
        }

    }

    public String getMsgImgUrl() {
        return imageUrl;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case ID_IMAGE_THUMBNAIL_HOLDER:
            case ID_IMAGE_THUMBNAIL:
                if (imageUrl != null)
                    Util.showImage(mActivity, imageUrl);
                break;
            default:
                break;
        }
    }
}
