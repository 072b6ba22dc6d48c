/*
 * Declares Retrofit calls for single-question endpoints under the v1 prefix. Each method sends an
 * auth token and an installation key, both as headers named Authorization, plus an id, and returns
 * a Call of QuestionResponse for the caller to run.
 */
package com.bellevan.exampl.api;

import com.bellevan.exampl.response.QuestionResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface QuestionService {

    /**
     * The request is identical to getQuestionSilent's, so any difference between the two lies in
     * how callers handle the result.
     */
    @GET("v1/questions/{id}")
    Call<QuestionResponse> getQuestion(@Header("Authorization") String authToken,
                                       @Header("Authorization") String installationKey,
                                       @Path("id") int id);

    @GET("v1/questions/{id}")
    Call<QuestionResponse> getQuestionSilent(@Header("Authorization") String authToken,
                                             @Header("Authorization") String installationKey,
                                             @Path("id") int id);

    /**
     * Marking read, and unread below, uses GET rather than a body-carrying verb.
     */
    @GET("v1/questions/{id}/mark_as_read")
    Call<QuestionResponse> markAsRead(@Header("Authorization") String authToken,
                                      @Header("Authorization") String installationKey,
                                      @Path("id") int id);

    @GET("v1/questions/{id}/mark_as_unread")
    Call<QuestionResponse> markAsUnread(@Header("Authorization") String authToken,
                                        @Header("Authorization") String installationKey,
                                        @Path("id") int id);

    /**
     * The int id goes into the conversation_id query parameter, not the path.
     */
    @GET("v1/questions/by_conversation_id")
    Call<QuestionResponse> getQuestionBasesOnConversationID(@Header("Authorization") String authToken,
                                                            @Header("Authorization") String installationKey,
                                                            @Query("conversation_id") int id);

    /**
     * The flag request is a PUT with no body, addressed only by the path id.
     */
    @PUT("v1/questions/{id}/flag")
    Call<QuestionResponse> markFlag(@Header("Authorization") String authToken,
                                    @Header("Authorization") String installationKey,
                                    @Path("id") int id);

}
