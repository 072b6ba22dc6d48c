package com.bellevan.exampl.responses;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A page of the tutor's live chat requests (pending, active or answered):
 * {"live_chat_requests":[...], "page":n, "total_count":n}, the keys TutorApi's callers read.
 */
public class PendingLiveChatRequests {

    @SerializedName("live_chat_requests")
    @Expose
    private List<LiveChatRequest> liveChatRequests = null;
    @SerializedName("page")
    @Expose
    private int page;
    @SerializedName("total_count")
    @Expose
    private int totalCount;

}
