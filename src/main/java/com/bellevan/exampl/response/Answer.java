/*
 * Holds one answer record as Gson reads it from JSON, each field bound to its snake_case key
 * through @SerializedName. Gson fills the private fields directly, so the getters and setters only
 * pass values to and from the rest of the program and add no checks or conversion. Keys absent
 * from the JSON leave int fields at 0, booleans at false and references at null.
 */
package com.bellevan.exampl.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Answer {


    @SerializedName("id")
    @Expose
    private int id;
    /**
     * Typed as Object, so Gson's default handling picks the Java type from the JSON value: a
     * string becomes String, a number Double, an object a LinkedTreeMap, an array an ArrayList,
     * and null stays null. Callers must check the type before casting, and the other Object fields
     * below follow the same rule.
     */
    @SerializedName("body")
    @Expose
    private Object body;
    @SerializedName("photo_image")
    @Expose
    private String photoImage;
    @SerializedName("drawn_image")
    @Expose
    private Object drawnImage;
    @SerializedName("composite_image")
    @Expose
    private String compositeImage;
    @SerializedName("audio_clip")
    @Expose
    private Object audioClip;
    @SerializedName("audio_graph")
    @Expose
    private Object audioGraph;
    @SerializedName("flags_count")
    @Expose
    private int flagsCount;
    @SerializedName("video_url")
    @Expose
    private Object videoUrl;
    @SerializedName("video_thumbnail")
    @Expose
    private Object videoThumbnail;
    @SerializedName("state")
    @Expose
    private String state;
    @SerializedName("created_at")
    @Expose
    private String createdAt;
    @SerializedName("updated_at")
    @Expose
    private String updatedAt;
    /**
     * The JSON key itself contains the question mark, so changing this name would stop the value
     * from binding and leave reply false.
     */
    @SerializedName("reply?")
    @Expose
    private boolean reply;
    @SerializedName("user")
    @Expose
    private User_ user;
    /**
     * The explicit null matches the default, so a missing key gives null rather than an empty
     * list. Each element is built by the Object rule above, so a nested reply object arrives as a
     * map, not as an Answer.
     */
    @SerializedName("replies")
    @Expose
    private List<Object> replies = null;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Object getBody() {
        return body;
    }

    public void setBody(Object body) {
        this.body = body;
    }

    public String getPhotoImage() {
        return photoImage;
    }

    public void setPhotoImage(String photoImage) {
        this.photoImage = photoImage;
    }

    public Object getDrawnImage() {
        return drawnImage;
    }

    public void setDrawnImage(Object drawnImage) {
        this.drawnImage = drawnImage;
    }

    public String getCompositeImage() {
        return compositeImage;
    }

    public void setCompositeImage(String compositeImage) {
        this.compositeImage = compositeImage;
    }

    public Object getAudioClip() {
        return audioClip;
    }

    public void setAudioClip(Object audioClip) {
        this.audioClip = audioClip;
    }

    public Object getAudioGraph() {
        return audioGraph;
    }

    public void setAudioGraph(Object audioGraph) {
        this.audioGraph = audioGraph;
    }

    public int getFlagsCount() {
        return flagsCount;
    }

    public void setFlagsCount(int flagsCount) {
        this.flagsCount = flagsCount;
    }

    public Object getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(Object videoUrl) {
        this.videoUrl = videoUrl;
    }

    public Object getVideoThumbnail() {
        return videoThumbnail;
    }

    public void setVideoThumbnail(Object videoThumbnail) {
        this.videoThumbnail = videoThumbnail;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public boolean isReply() {
        return reply;
    }

    public void setReply(boolean reply) {
        this.reply = reply;
    }

    public User_ getUser() {
        return user;
    }

    public void setUser(User_ user) {
        this.user = user;
    }

    public List<Object> getReplies() {
        return replies;
    }

    public void setReplies(List<Object> replies) {
        this.replies = replies;
    }
}
