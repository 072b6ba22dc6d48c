package com.bellevan.exampl.model;

import com.bellevan.exampl.util.Util;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A notification event of the current user, as GET v1/events lists it: what happened (kind and
 * body text), the question it is about, the user who caused it and whether it has been read.
 */
public class Event {

    @SerializedName("id")
    @Expose
    private int id;
    /**
     * For example "question_answered" or "answer_accepted".
     */
    @SerializedName("kind")
    @Expose
    private String kind;
    @SerializedName("body")
    @Expose
    private String body;
    @SerializedName("is_read")
    @Expose
    private boolean isRead;
    @SerializedName("question_id")
    @Expose
    private int qId;
    /**
     * Full URL of the picture of the question, or null.
     */
    @SerializedName("image_url")
    @Expose
    private String imageUrl;
    /**
     * Audio clip of the question, or null.
     */
    @SerializedName("audio_clip")
    @Expose
    private String audioClip;
    @SerializedName("user_id")
    @Expose
    private int mUserID;
    /**
     * Avatar URL of the user who caused the event.
     */
    @SerializedName("avatar")
    @Expose
    private String mAvatar;

    public int getId() {
        return id;
    }

    public String getKind() {
        return kind;
    }

    public String getBody() {
        return body;
    }

    public boolean isRead() {
        return isRead;
    }

    public int getqId() {
        return qId;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public boolean hasAudio() {
        return !Util.isEmpty(audioClip);
    }

    public int getmUserID() {
        return mUserID;
    }

    public String getmAvatar() {
        return mAvatar;
    }
}
