/*
 * Gson fills liveChatRequest from that key. The unqualified type resolves to LiveChatRequest in
 * this responses package, not the one in response.
 */
package com.bellevan.exampl.responses;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Reply holding one live_chat_request object.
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
