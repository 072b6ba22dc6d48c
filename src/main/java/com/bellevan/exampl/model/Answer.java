/*
 * Models one answer built from a server JSON object: parseJson reads snake_case keys, passes every
 * media path through Util.getImageUrl, and fills the nested user, the reply list and the subject
 * id and name. toString writes most fields back under the same keys so the text can be parsed
 * again, but it leaves out the subject, so a round trip yields subjectId 0 and a null subject. The
 * body and media getters turn null or empty values into "". getImageUrl builds on those getters to
 * choose a single picture.
 */
package com.bellevan.exampl.model;

import android.text.TextUtils;

import com.bellevan.exampl.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Answer {

    /**
     * optInt falls back to 0, so a missing id, subject id or flag count reads as 0.
     */
    private int flagsCount, subjectId, id;
    /**
     * Media fields hold what Util.getImageUrl returned, not the raw JSON text; videoThumbnail is
     * neither parsed nor serialized and changes only through its setter.
     */
    private String body, photoImageUrl, drawnImageUrl, compositeImageUrl, audioUrl, videoUrl,
            subject, state, createdAt, updatedAt, videoThumbnail;
    private User user;
    /**
     * Read from and written to the literal key "reply?", question mark included.
     */
    private boolean replied;
    /**
     * Stays null until parseJson finds "replies" or updateRepliesList adds the first reply, so
     * getReplies can return null.
     */
    private List<Reply> replies;

    public Answer() {
    }

    public int getId() {
        return id;
    }

    public String getSubject() {
        return subject;
    }

    public String getState() {
        return state;
    }

    /**
     * Requires a non-null state; parseJson always sets one because optString gives "" for a
     * missing key.
     */
    public boolean isAccepted() {
        return state.equalsIgnoreCase("accepted");
    }

    public User getUser() {
        return user;
    }

    public int getFlagsCount() {
        return flagsCount;
    }

    /**
     * Any nonzero count, negative included, counts as flagged.
     */
    public boolean isFlagged() {
        return flagsCount != 0;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public String getBody() {
        return TextUtils.isEmpty(body) ? "" : body;
    }

    public String getAudioUrl() {
        return TextUtils.isEmpty(audioUrl) ? "" : audioUrl;
    }

    public int getSubjectId() {
        return subjectId;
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
     * Tries composite, then drawn, then photo. For example, composite "" and drawn "d.png" returns
     * "d.png". When all three are empty the result is "", because getPhotoImageUrl maps empty to
     * "".
     */
    public String getImageUrl() {
        String url = getCompositeImageUrl();

        if (Util.isEmpty(url))
            url = getDrawnImageUrl();

        if (Util.isEmpty(url))
            url = getPhotoImageUrl();

        return url;
    }

    /**
     * Checks only the composite field, so a drawn or photo image alone does not count as an
     * annotation.
     */
    public boolean hasAnnotation() {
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
     * The list is created on first use, so an answer parsed without "replies" can still take a
     * reply.
     */
    public void updateRepliesList(Reply r) {
        if (replies == null) {
            replies = new ArrayList<>();
        }
        replies.add(r);
    }

    /**
     * Keeps array order, one Answer per slot; every element must be a JSON object, since parseJson
     * calls methods on its argument.
     */
    public static List<Answer> parseJsonList(JSONArray array) {
        List<Answer> aList = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            aList.add(Answer.parseJson(array.optJSONObject(i)));
        }
        return aList;
    }

    public static Answer parseJson(JSONObject obj) {
        Answer a = new Answer();

        a.id = obj.optInt("id");

        // optJSONObject returns null when "user" is absent or not an object, and that null goes to
        // User.parseJson as is.
        a.user = User.parseJson(obj.optJSONObject("user"));

        a.body = obj.optString("body");
        a.photoImageUrl = Util.getImageUrl(obj.optString("photo_image"));
        a.drawnImageUrl = Util.getImageUrl(obj.optString("drawn_image"));
        a.compositeImageUrl = Util.getImageUrl(obj.optString("composite_image"));
        a.audioUrl = Util.getImageUrl(obj.optString("audio_clip"));
        a.videoUrl = Util.getImageUrl(obj.optString("video_url"));

        a.flagsCount = obj.optInt("flags_count");

        a.updatedAt = obj.optString("updated_at");
        a.createdAt = obj.optString("created_at");

        a.state = obj.optString("state");

        a.replied = obj.optBoolean("reply?");

        // The list is replaced only when the key is present; otherwise replies keeps its null
        // default.
        if (obj.has("replies")) {
            a.replies = Reply.parseJsonList(obj.optJSONArray("replies"));
        }

        // The subject arrives as a nested object; without it, subjectId stays 0 and subject stays
        // null.
        JSONObject object = obj.optJSONObject("subject");
        if (object != null) {
            a.subjectId = object.optInt("id");
            a.subject = object.optString("name");
        }

        return a;
    }

    public List<Reply> getReplies() {
        return replies;
    }

    /**
     * Produces JSON that parseJson can read back, with the nested user and replies stored as
     * objects rather than strings.
     */
    @Override
    public String toString() {
        JSONObject a = new JSONObject();
        try {
            // user must be non-null here, because the catch below handles only JSONException.
            JSONObject user = new JSONObject(this.user.toString());
            a.put("user", user);

            if (replies != null) {
                JSONArray replies = new JSONArray();
                for (Reply r : this.replies) {
                    // Each reply's string is re-parsed into an object; putting the string directly
                    // would nest it as escaped text.
                    JSONObject reply = new JSONObject(r.toString());
                    replies.put(reply);
                }
                a.put("replies", replies);
            }

            a.put("id", id);
            a.put("state", state);
            // JSONObject.put with a null value removes the key, so null text or URL fields are
            // left out rather than written as JSON null.
            a.put("body", body);
            a.put("photo_image", photoImageUrl);
            a.put("drawn_image", drawnImageUrl);
            a.put("composite_image", compositeImageUrl);
            a.put("audio_clip", audioUrl);
            a.put("video_url", videoUrl);
            a.put("flags_count", flagsCount);
            a.put("reply?", replied);
            a.put("updated_at", updatedAt);
            a.put("created_at", createdAt);

        } catch (JSONException e) {
            // On failure, the fields put so far are still returned as a string.
            e.printStackTrace();
        }
        return a.toString();
    }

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
