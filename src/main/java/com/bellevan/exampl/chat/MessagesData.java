/*
 * A Gson model for a chat message. Each field is mapped to its JSON key with @SerializedName and
 * @Expose, so a Gson that requires @Expose still reads it. The setters let the app fill in a
 * message it builds itself.
 */
package com.bellevan.exampl.chat;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One chat message: from the history (GET messages/{conversation}/list.json, whose entries carry
 * id, username, text_content, media_type, media_url and created_at) or from a WebSocket frame,
 * which may also carry a typing notice (action_type) and the sender's online state.
 */
public class MessagesData {

    @SerializedName("id")
    @Expose
    private int id;
    @SerializedName("username")
    @Expose
    private String username;
    /**
     * The snake-case key name is kept in the getter and setter too.
     */
    @SerializedName("text_content")
    @Expose
    private String text_content;
    /**
     * "text" or "image".
     */
    @SerializedName("media_type")
    @Expose
    private String media_type;
    /**
     * Where the media is loaded from, read together with media_type.
     */
    @SerializedName("media_url")
    @Expose
    private String media_url;
    /**
     * Kept as the string received; it is not parsed into a date here.
     */
    @SerializedName("created_at")
    @Expose
    private String created_at;
    /**
     * Set on typing notices from a WebSocket frame, and null when the JSON lacks the key.
     */
    @SerializedName("action_type")
    @Expose
    private String action_type;
    /**
     * A primitive, so a frame without this key leaves it false.
     */
    @SerializedName("online")
    @Expose
    private boolean online;

    public void setId(int id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getText_content() {
        return text_content;
    }

    public void setText_content(String text_content) {
        this.text_content = text_content;
    }

    public String getMedia_type() {
        return media_type;
    }

    public void setMedia_type(String media_type) {
        this.media_type = media_type;
    }

    public String getMedia_url() {
        return media_url;
    }

    public void setMedia_url(String media_url) {
        this.media_url = media_url;
    }

    public String getCreated_at() {
        return created_at;
    }

    public void setCreated_at(String created_at) {
        this.created_at = created_at;
    }

    public String getAction_type() {
        return action_type;
    }

    public void setAction_type(String action_type) {
        this.action_type = action_type;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }
}
