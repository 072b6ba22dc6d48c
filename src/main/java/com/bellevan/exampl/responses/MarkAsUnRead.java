/*
 * Same shape as MarkAsRead: one live_chat_request object parsed into this package's
 * LiveChatRequest, and null when the key is absent.
 */
package com.bellevan.exampl.responses;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class MarkAsUnRead {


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
