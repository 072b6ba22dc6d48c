package com.bellevan.exampl.responses;

import com.amazonaws.com.google.gson.annotations.Expose;
import com.amazonaws.com.google.gson.annotations.SerializedName;

/**
 * Single live_chat_request wrapper. The annotations are the com.amazonaws copies, which a
 * com.google.gson Gson does not read.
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
