/*
 * Models one live chat request read from JSON, with or without a "live_chat_request" wrapper, and
 * always written back wrapped by toString, which is the form DataHolder saves. The status checks
 * compare the status string case-insensitively. Several getters replace empty values with defaults
 * such as "", "0", 0.0 or "0.49". parseJson reads the nested question twice: once as a Question
 * and once to take its "user" into the user field. toString does not write that user separately,
 * so only the question carries it back.
 */
package com.bellevan.exampl.model;

import android.text.TextUtils;
import android.util.Log;

import com.bellevan.exampl.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LiveChatRequest {
    private int id;
    /**
     * Most values stay as the raw JSON strings; the charged amount is turned into a number only
     * when read.
     */
    private String status, sessionStartTime, sessionEndTime,
            createdAt, updatedAt, layerConversationId,
            tutor_assigned_at, rating, totalChatDuration,
            totalAmountCharged, tutor_response_time, price_per_minute;
    private User tutor;
    private User user;
    private Question question;
    private boolean isPaid, isRead;

    public LiveChatRequest() {
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public int getId() {
        return id;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public boolean isPaid() {
        return isPaid;
    }

    /**
     * Needs a non-null status, unlike the checks below that test for emptiness first; parseJson
     * guarantees one because optString gives "" for a missing key.
     */
    public boolean isPendingOrInProgress() {
        return status.equalsIgnoreCase("in_progress") || status.equalsIgnoreCase("pending");
    }

    public boolean isOnlyPending() {
        return status.equalsIgnoreCase("pending");
    }

    /**
     * TextUtils.isEmpty also covers null, so a request from the no-arg constructor just returns
     * false.
     */
    public boolean isAccepted() {
        return !TextUtils.isEmpty(status) && status.equalsIgnoreCase("accepted");
    }

    public boolean isLiveAnswered() {
        return !TextUtils.isEmpty(status) && status.equalsIgnoreCase("answered");
    }

    public boolean isClosed() {
        return !TextUtils.isEmpty(status) && status.equalsIgnoreCase("closed");
    }

    public boolean isInProgress() {
        return !TextUtils.isEmpty(status) && status.equalsIgnoreCase("in_progress");
    }

    public String getSessionStartTime() {
        Log.d(".Exampl", "getSessionStartTime() = " + sessionStartTime);
        // A null or empty start time is returned as "", so callers never get null.
        return Util.isEmpty(sessionStartTime) ? "" : sessionStartTime;
    }

    public void setSessionStartTime(String sessionStartTime) {
        Log.d(".Exampl", "setSessionStartTime() = " + sessionStartTime);
        this.sessionStartTime = sessionStartTime;
    }

    public String getSessionEndTime() {
        Log.d(".Exampl", "getSessionEndTime() = " + sessionEndTime);
        return Util.isEmpty(sessionEndTime) ? "" : sessionEndTime;
    }

    public void setSessionEndTime(String sessionEndTime) {
        this.sessionEndTime = sessionEndTime;
    }

    public String getLayerConversationId() {
        Log.d(".Exampl", "getLayerConversationId() = " + layerConversationId);
        return Util.isEmpty(layerConversationId) ? "" : layerConversationId;
    }

    public void setLayerConversationId(String layerConversationId) {
        Log.d(".Exampl", "setLayerConversationId() = " + layerConversationId);
        this.layerConversationId = layerConversationId;
    }

    /**
     * A missing rating reads as "0".
     */
    public String getRating() {
        return Util.isEmpty(rating) ? "0" : rating;
    }

    public void setRating(String rating) {
        this.rating = rating;
    }

    public String getTotalChatDuration() {
        return totalChatDuration;
    }

    public void setTotalChatDuration(String totalChatDuration) {
        this.totalChatDuration = totalChatDuration;
    }

    /**
     * "12.50" gives 12.5 and an empty value gives 0.0; non-numeric text makes Double.parseDouble
     * throw NumberFormatException.
     */
    public double getTotalAmountCharged() {
        return Util.isEmpty(totalAmountCharged) ? 0.0 : Double.parseDouble(totalAmountCharged);
    }

    public void setTotalAmountCharged(String totalAmountCharged) {
        this.totalAmountCharged = totalAmountCharged;
    }

    public boolean isRead() {
        return isRead;
    }

    public void setIsRead(boolean isRead) {
        this.isRead = isRead;
    }

    public void setQuestion(Question q) {
        this.question = q;
    }

    public Question getQuestion() {
        return question;
    }

    /**
     * optJSONObject gives null for a non-object element, parseJson maps that to null, and so the
     * list can hold nulls.
     */
    public static List<LiveChatRequest> parseJsonList(JSONArray array) {
        List<LiveChatRequest> qList = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            qList.add(parseJson(array.optJSONObject(i)));
        }
        return qList;
    }

    public static LiveChatRequest parseJson(JSONObject obj) {
        if (obj == null) return null;

        // Accepts both the wrapped shape that toString writes and a bare object.
        if (obj.has("live_chat_request")) {
            obj = obj.optJSONObject("live_chat_request");
        }

        LiveChatRequest lr = new LiveChatRequest();

        Log.d("Exampl", "Live Chat: " + obj.toString());

        lr.id = obj.optInt("id");
        // optString fills a missing key with "", so these fields are never null after parsing.
        lr.status = obj.optString("status");
        lr.isPaid = obj.optBoolean("paid");
        lr.sessionStartTime = obj.optString("session_starts_at");
        lr.sessionEndTime = obj.optString("session_ends_at");
        lr.layerConversationId = obj.optString("layer_conversation_id");
        lr.tutor_assigned_at = obj.optString("tutor_assigned_at");
        lr.rating = obj.optString("rating");
        lr.totalChatDuration = obj.optString("total_duration");
        lr.totalAmountCharged = obj.optString("amount_charged");
        lr.isRead = obj.optBoolean("is_read");
        lr.price_per_minute = obj.optString("price_per_minute");

        // The timestamps are set only when present, so missing ones stay null and toString later
        // omits them.
        if (obj.has("created_at"))
            lr.createdAt = obj.optString("created_at");

        if (obj.has("updated_at"))
            lr.updatedAt = obj.optString("updated_at");

        if (obj.has("tutor")) {
            lr.tutor = User.parseJson(obj.optJSONObject("tutor"));
        }

        // The question object is handled twice: Question.parseJson builds the question, and the
        // object's string form is parsed again to pull out its "user". A JSONException there is
        // caught and leaves user null.
        if (obj.has("question")) {
            lr.question = Question.parseJson(obj.optJSONObject("question"));

            try {
                lr.user = User.parseJson(new JSONObject(obj.optString("question")).optJSONObject("user"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if(obj.has("tutor_response_time")) {
            lr.tutor_response_time = obj.optString("tutor_response_time");
        }

        return lr;
    }

    public void setTutorResponseTime(String time){
        this.tutor_response_time = time;
    }

    /**
     * Drops a leading "00:" only when there are at least three colon fields: "00:05:30" gives
     * "05:30", while "01:05:30" and "00:30" come back unchanged. Null or "" is returned as is.
     */
    public String getTutorResponseTime(){
        if(tutor_response_time!=null && !tutor_response_time.isEmpty()){
            //split on colon; drop the leading hours field when it is "00"
            String[] parts = tutor_response_time.split(":");
            if(parts.length > 2) {
                if (tutor_response_time.startsWith("00:"))
                    return tutor_response_time.substring(3);
                else
                    return tutor_response_time;
            } else
                return tutor_response_time;
        } else
            return tutor_response_time;
    }

    public String getPricePerMinute(){
        // An empty price falls back to "0.49".
        return Util.isEmpty(price_per_minute)? "0.49":price_per_minute;
    }

    public User getTutor() {
        return tutor;
    }

    /**
     * Always wraps the fields under "live_chat_request", and parseJson strips that wrapper when
     * reading.
     */
    @Override
    public String toString() {
        JSONObject parent = new JSONObject();
        JSONObject live_chat_request = new JSONObject();

        try {
            live_chat_request.put("id", this.id);
            live_chat_request.put("status", this.status);
            live_chat_request.put("paid", this.isPaid);
            // Null string fields are dropped by put, and optString reads them back as "", which
            // the getters that check emptiness treat the same way.
            live_chat_request.put("session_starts_at", this.sessionStartTime);
            live_chat_request.put("session_ends_at", this.sessionEndTime);
            live_chat_request.put("created_at", this.createdAt);
            live_chat_request.put("updated_at", this.updatedAt);
            live_chat_request.put("layer_conversation_id", this.layerConversationId);
            live_chat_request.put("tutor_assigned_at", this.tutor_assigned_at);
            live_chat_request.put("rating", this.rating);
            live_chat_request.put("total_duration", this.totalChatDuration);
            live_chat_request.put("amount_charged", this.totalAmountCharged);
            live_chat_request.put("is_read", this.isRead);
            live_chat_request.put("price_per_minute", this.price_per_minute);

            // The tutor and the question are stored as the nested values their getObj methods
            // return.
            if (this.tutor != null)
                live_chat_request.put("tutor", this.tutor.getObj());

            if (this.question != null)
                live_chat_request.put("question", this.question.getObj());

            if (this.tutor_response_time != null)
                live_chat_request.put("tutor_response_time", this.tutor_response_time);

            // This put comes last, so if an earlier put throws, the method returns "{}".
            parent.put("live_chat_request", live_chat_request);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return parent.toString();
    }

    /**
     * Set by parseJson from the question's "user" key or through setUser; null when there was no
     * question.
     */
    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }
}
