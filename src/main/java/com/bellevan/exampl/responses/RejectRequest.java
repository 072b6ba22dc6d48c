/*
 * Gson reads the live_chat_request key into this package's LiveChatRequest, the same shape that
 * AcceptRequestModel, MarkAsRead and MarkAsUnRead use; an absent key yields null.
 */
package com.bellevan.exampl.responses;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Single live_chat_request wrapper.
 */
public class RejectRequest {


    @SerializedName("live_chat_request")
    @Expose
    private LiveChatRequest liveChatRequest;

    public LiveChatRequest getLiveChatRequest() {
        return liveChatRequest;
    }

    public void setLiveChatRequest(LiveChatRequest liveChatRequest) {
        this.liveChatRequest = liveChatRequest;
    }

}
