/*
 * Gson model of one question: Gson fills the fields from the reply by their serialized keys, and
 * since there are no getters they are only reached by turning the object back into JSON. Keys
 * missing from the reply leave numbers at 0, booleans false and objects null.
 */
package com.bellevan.exampl.response;

import com.google.gson.JsonElement;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson twin of the question JSON that model.Question.parseJson(JSONObject) reads, under the same
 * keys. The subject is kept as a JSON tree.
 */
public class Question {

    @SerializedName("id")
    @Expose
    private int id;
    @SerializedName("user")
    @Expose
    private User_ user;
    @SerializedName("type")
    @Expose
    private String type;
    @SerializedName("body")
    @Expose
    private String body;
    @SerializedName("photo_image")
    @Expose
    private String photoImage;
    @SerializedName("drawn_image")
    @Expose
    private String drawnImage;
    @SerializedName("composite_image")
    @Expose
    private String compositeImage;
    @SerializedName("audio_clip")
    @Expose
    private String audioClip;
    @SerializedName("video_url")
    @Expose
    private String videoUrl;
    @SerializedName("video_thumbnail")
    @Expose
    private String videoThumbnail;
    @SerializedName("flags_count")
    @Expose
    private int flagsCount;
    @SerializedName("created_at")
    @Expose
    private String createdAt;
    @SerializedName("updated_at")
    @Expose
    private String updatedAt;
    @SerializedName("is_read")
    @Expose
    private boolean isRead;
    /**
     * Stays null, not an empty list, when the reply has no "answers" key.
     */
    @SerializedName("answers")
    @Expose
    private List<Answer> answers = null;
    /**
     * Accepts an object, array, string or JSON null, and writes it back as it came.
     */
    @SerializedName("subject")
    @Expose
    private JsonElement subject;
    @SerializedName("live_chat_request")
    @Expose
    private LiveChatRequest liveChatRequest;

}
