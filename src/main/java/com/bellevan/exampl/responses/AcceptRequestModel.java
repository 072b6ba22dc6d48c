package com.bellevan.exampl.responses;

import com.amazonaws.com.google.gson.annotations.Expose;
import com.amazonaws.com.google.gson.annotations.SerializedName;

/**
 * Reply holding one live_chat_request object. These annotations come from the com.amazonaws Gson
 * copy, so a com.google.gson Gson does not read them.
 */
public class AcceptRequestModel {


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
