/*
 * Holds one reply with its author, state and media URLs, built from a JSON object by parseJson and
 * written back as JSON text by toString. The image getters return "" in place of null or empty
 * values, and getImageUrl picks the first image that is present.
 */
package com.bellevan.exampl.model;

import android.text.TextUtils;

import com.bellevan.exampl.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Reply {

    private int id;
    private String state;
    private String body;
    private String photoImageUrl;
    private String drawnImageUrl;
    private String compositeImageUrl;
    private String audioUrl;
    private User user;
    private String createdAt;
    private String updatedAt;
    private String videoThumbnail;
    private String videoUrl;

    public int getId() {
        return id;
    }

    public String getState() {
        return state;
    }

    public User getUser() {
        return user;
    }

    /**
     * A null or empty body becomes "", so callers can use the result without a null check.
     */
    public String getBody() {
        return TextUtils.isEmpty(body) ? "" : body;
    }

    public String getAudioUrl() {
        return TextUtils.isEmpty(audioUrl) ? "" : audioUrl;
    }

    public String getPhotoImageUrl() {
        return TextUtils.isEmpty(photoImageUrl) ? "" : photoImageUrl;
    }

    public String getDrawnImageUrl() {
        return TextUtils.isEmpty(drawnImageUrl) ? "" : drawnImageUrl;
    }

    public String getCompositeImageUrl() {
        return TextUtils.isEmpty(compositeImageUrl) ? "" : compositeImageUrl;
    }

    /**
     * Same order as in Question: composite, then drawn, then photo, giving "" when all three are
     * empty.
     */
    public String getImageUrl() {
        String imageUrl = getCompositeImageUrl();

        if (Util.isEmpty(imageUrl))
            imageUrl = getDrawnImageUrl();

        if (Util.isEmpty(imageUrl))
            imageUrl = getPhotoImageUrl();

        return imageUrl;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    /**
     * Checks the raw composite field only, not the drawn or photo image.
     */
    public boolean hasAnnotation(){
        return !Util.isEmpty(compositeImageUrl);
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setAudioUrl(String audioUrl) {
        this.audioUrl = audioUrl;
    }

    public void setPhotoImageUrl(String photoImageUrl) {
        this.photoImageUrl = photoImageUrl;
    }

    public void setDrawnImageUrl(String drawnImageUrl) {
        this.drawnImageUrl = drawnImageUrl;
    }

    public void setCompositeImageUrl(String compositeImageUrl) {
        this.compositeImageUrl = compositeImageUrl;
    }

    /**
     * A non-object entry gives null from optJSONObject, and parseJson does not accept null, so
     * every entry must be an object.
     */
    public static List<Reply> parseJsonList(JSONArray data) {
        ArrayList<Reply> aList = new ArrayList<>();

        for (int i = 0; i < data.length(); i++) {
            aList.add(parseJson(data.optJSONObject(i)));
        }

        return aList;
    }

    /**
     * There is no null check here, so data must be non-null.
     */
    public static Reply parseJson(JSONObject data) {
        Reply r = new Reply();
        r.id = data.optInt("id");
        r.user = User.parseJson(data.optJSONObject("user"));
        r.body = data.optString("body");
        r.photoImageUrl = Util.getImageUrl(data.optString("photo_image"));
        r.drawnImageUrl = Util.getImageUrl(data.optString("drawn_image"));
        r.compositeImageUrl = Util.getImageUrl(data.optString("composite_image"));
        r.audioUrl = Util.getImageUrl(data.optString("audio_clip"));
        r.videoUrl = Util.getImageUrl(data.optString("video_url"));
        r.videoThumbnail = Util.getImageUrl(data.optString("video_thumbnail"));
        // State is a plain string kept as sent; missing becomes "".
        r.state = data.optString("state");
        r.createdAt = data.optString("created_at");
        r.updatedAt = data.optString("updated_at");

        return r;
    }

    /**
     * The user must be non-null, because only JSONException is caught. User is written first, so
     * if its text is not JSON, the result is "{}".
     */
    @Override
    public String toString() {
        JSONObject r = new JSONObject();

        try {
            JSONObject uObj = new JSONObject(user.toString());
            r.put("user", uObj);
            r.put("id", id);
            r.put("state", state);
            r.put("body", body);
            r.put("photo_image", photoImageUrl);
            r.put("drawn_image", drawnImageUrl);
            r.put("composite_image", compositeImageUrl);
            r.put("audio_clip", audioUrl);
            r.put("video_url", videoUrl);
            r.put("video_thumbnail", videoThumbnail);
            r.put("created_at", createdAt);
            r.put("updated_at", updatedAt);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return r.toString();
    }

    /**
     * Raw field, which can be null, unlike the image getters.
     */
    public String getVideoThumbnail() {
        return videoThumbnail;
    }

    public void setVideoThumbnail(String videoThumbnail) {
        this.videoThumbnail = videoThumbnail;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }
}
