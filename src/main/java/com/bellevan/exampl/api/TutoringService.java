/*
 * Retrofit declarations for the tutor's live chat request endpoints under v1/tutor, plus the
 * tutor's skill list. The list calls page their results through the page and per_page query
 * parameters. The single-request actions put the request id into the path and are all GETs. Every
 * method takes two strings bound to the Authorization header, so the authorization key and the
 * installation key are both sent under that header name.
 */
package com.bellevan.exampl.api;

import com.bellevan.exampl.responses.AcceptRequestModel;
import com.bellevan.exampl.responses.MarkAsRead;
import com.bellevan.exampl.responses.MarkAsUnRead;
import com.bellevan.exampl.responses.PendingLiveChatRequests;
import com.bellevan.exampl.responses.RejectRequest;
import com.bellevan.exampl.responses.TutoSkills;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface TutoringService {

    /**
     * Only this method adds the fixed Accept and User-Agent headers listed below. The other list
     * calls send none.
     */
    @GET("v1/tutor/live_chat_requests/pending")
    @Headers({
            "Accept: application/vnd.github.v3.full+json",
            "User-Agent: Retrofit-Sample-App"
    })
    Call<PendingLiveChatRequests>
    getPendingRequests(@Header("Authorization") String authorizationKey,
                       @Header("Authorization") String installationKey,
                       @Query("page") int page,
                       @Query("per_page") int per_page
    );

    /**
     * Active and answered requests are parsed into the same PendingLiveChatRequests type as
     * pending ones.
     */
    @GET("v1/tutor/live_chat_requests/active")
    Call<PendingLiveChatRequests>
    getActiveRequests(@Header("Authorization") String authorizationKey,
                      @Header("Authorization") String installationKey,
                      @Query("page") int page,
                      @Query("per_page") int per_page
    );

    @GET("v1/tutor/live_chat_requests/answered")
    Call<PendingLiveChatRequests>
    getAnsweredRequests(@Header("Authorization") String authorizationKey,
                        @Header("Authorization") String installationKey,
                        @Query("page") int page,
                        @Query("per_page") int per_page
    );

    /**
     * With an id of 42 this requests v1/tutor/live_chat_requests/42/accept; the reject and
     * mark-as-read/unread calls below follow the same path pattern.
     */
    @GET("v1/tutor/live_chat_requests/{id}/accept")
    Call<AcceptRequestModel>
    acceptRequest(@Header("Authorization") String authorizationKey,
                  @Header("Authorization") String installationKey,
                  @Path("id") int id);

    @GET("v1/tutor/live_chat_requests/{id}/reject")
    Call<RejectRequest>
    rejectRequest(@Header("Authorization") String authorizationKey,
                  @Header("Authorization") String installationKey,
                  @Path("id") int id);

    @GET("v1/tutor/live_chat_requests/{id}/mark_as_read")
    Call<MarkAsRead>
    markAsRead(@Header("Authorization") String authorizationKey,
               @Header("Authorization") String installationKey,
               @Path("id") int id);

    /**
     * The response type is MarkAsUnRead, distinct from the MarkAsRead type returned by markAsRead.
     */
    @GET("v1/tutor/live_chat_requests/{id}/mark_as_unread")
    Call<MarkAsUnRead>
    markAsUnread(@Header("Authorization") String authorizationKey,
                 @Header("Authorization") String installationKey,
                 @Path("id") int id);

    /**
     * Takes no path or query values, only the two Authorization headers.
     */
    @GET("v1/tutor/skills")
    Call<TutoSkills>
    getTutorSkills(@Header("Authorization") String authorizationKey,
                   @Header("Authorization") String installationKey);

}
