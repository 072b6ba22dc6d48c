/*
 * Maps one live chat request from JSON for the responses package, binding each field to its
 * snake_case key and holding the nested question as a Question from the response package. The
 * wrapper classes in this package each hold one instance of this class under the live_chat_request
 * key. The accessors just store and return values, except getAmountCharged, which casts its field
 * to String.
 */
package com.bellevan.exampl.responses;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.bellevan.exampl.response.Question;

public class LiveChatRequest {

    @SerializedName("id")
    @Expose
    private int id;
    @SerializedName("paid")
    @Expose
    private boolean paid;
    /**
     * Object fields take whatever type Gson's default handling picks from the JSON value: null
     * stays null, a string becomes String, a number Double, an object a LinkedTreeMap.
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
    @SerializedName("question")
    @Expose
    private Question question;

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

    /**
     * The cast holds only for a JSON string or null. If the value arrives as a number, Gson stores
     * a Double and this getter throws ClassCastException: 12.5 fails, while "12.5" returns the
     * string.
     */
    public String getAmountCharged() {
        return (String) amountCharged;
    }

    /**
     * Accepts any Object, so a caller that stores a non-String here makes getAmountCharged throw.
     */
    public void setAmountCharged(Object amountCharged) {
        this.amountCharged = amountCharged;
    }

    /**
     * The getter name does not affect mapping, since Gson binds the isRead field to is_read.
     */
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

    public Question getQuestion() {
        return question;
    }

    public void setQuestion(Question question) {
        this.question = question;
    }
}
