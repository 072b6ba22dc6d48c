/*
 * Models one live chat request as Gson maps it from JSON, with timing, billing, rating and
 * read-state fields bound by @SerializedName to snake_case keys. The getters and setters only copy
 * values in and out, with no checks or conversion. A class with the same simple name in the
 * responses package maps the same keys, so the import decides which one a caller gets.
 */
package com.bellevan.exampl.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class LiveChatRequest {


    private Question question;
    @SerializedName("id")
    @Expose
    private int id;
    @SerializedName("paid")
    @Expose
    private boolean paid;
    /**
     * Declared as Object, so under Gson's default handling the runtime type follows the JSON
     * value: null stays null, a string is a String, a number a Double. The same holds for every
     * Object field below, including the price and amount fields, so numeric use needs a type check
     * and a cast.
     */
    @SerializedName("session_starts_at")
    @Expose
    private Object sessionStartsAt;
    @SerializedName("session_ends_at")
    @Expose
    private Object sessionEndsAt;
    @SerializedName("layer_conversation_id")
    @Expose
    private Object layerConversationId;
    @SerializedName("tutor_assigned_at")
    @Expose
    private Object tutorAssignedAt;
    @SerializedName("rating")
    @Expose
    private Object rating;
    @SerializedName("total_duration")
    @Expose
    private Object totalDuration;
    @SerializedName("amount_charged")
    @Expose
    private Object amountCharged;
    /**
     * Gson binds by field, so the getter name isIsRead does not affect the is_read mapping; an
     * absent key leaves the value false.
     */
    @SerializedName("is_read")
    @Expose
    private boolean isRead;
    @SerializedName("tutor_response_time")
    @Expose
    private Object tutorResponseTime;
    @SerializedName("flags_count")
    @Expose
    private int flagsCount;
    @SerializedName("status")
    @Expose
    private String status;
    @SerializedName("created_at")
    @Expose
    private String createdAt;
    @SerializedName("updated_at")
    @Expose
    private String updatedAt;
    @SerializedName("price_per_minute")
    @Expose
    private Object pricePerMinute;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean isPaid() {
        return paid;
    }

    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    public Object getSessionStartsAt() {
        return sessionStartsAt;
    }

    public void setSessionStartsAt(Object sessionStartsAt) {
        this.sessionStartsAt = sessionStartsAt;
    }

    public Object getSessionEndsAt() {
        return sessionEndsAt;
    }

    public void setSessionEndsAt(Object sessionEndsAt) {
        this.sessionEndsAt = sessionEndsAt;
    }

    public Object getLayerConversationId() {
        return layerConversationId;
    }

    public void setLayerConversationId(Object layerConversationId) {
        this.layerConversationId = layerConversationId;
    }

    public Object getTutorAssignedAt() {
        return tutorAssignedAt;
    }

    public void setTutorAssignedAt(Object tutorAssignedAt) {
        this.tutorAssignedAt = tutorAssignedAt;
    }

    public Object getRating() {
        return rating;
    }

    public void setRating(Object rating) {
        this.rating = rating;
    }

    public Object getTotalDuration() {
        return totalDuration;
    }

    public void setTotalDuration(Object totalDuration) {
        this.totalDuration = totalDuration;
    }

    public Object getAmountCharged() {
        return amountCharged;
    }

    public void setAmountCharged(Object amountCharged) {
        this.amountCharged = amountCharged;
    }

    public boolean isIsRead() {
        return isRead;
    }

    public void setIsRead(boolean isRead) {
        this.isRead = isRead;
    }

    public Object getTutorResponseTime() {
        return tutorResponseTime;
    }

    public void setTutorResponseTime(Object tutorResponseTime) {
        this.tutorResponseTime = tutorResponseTime;
    }

    public int getFlagsCount() {
        return flagsCount;
    }

    public void setFlagsCount(int flagsCount) {
        this.flagsCount = flagsCount;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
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

    public Object getPricePerMinute() {
        return pricePerMinute;
    }

    public void setPricePerMinute(Object pricePerMinute) {
        this.pricePerMinute = pricePerMinute;
    }

    /**
     * Until this setter or Gson sets the field, getQuestion returns null.
     */
    public void setQuestion(Question question) {
        this.question = question;
    }

    public Question getQuestion() {
        return question;
    }
}
