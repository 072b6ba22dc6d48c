package com.bellevan.exampl.api;

import com.bellevan.exampl.model.EventResopnse;
import com.bellevan.exampl.model.EventResponsePUT;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface EventService {

    /**
     * api endpoint for getting event notifications
     *
     * @param authorizationKey
     * @param installationKey
     * @param page
     * @param per_page
     * @return
     */
    @Headers({
            "Accept: application/vnd.github.v3.full+json",
            "User-Agent: Retrofit-Sample-App"
    })
    @GET("v1/events")
    public Call<EventResopnse> getNotifications(
            @Header("Authorization") String authorizationKey,
            @Header("Authorization") String installationKey,
            @Query("page") int page, @Query("per_page") int per_page
    );

    /**
     * api endpoint for getting event notifications for silent mode
     *
     * @param authorizationKey
     * @param installationKey
     * @param page
     * @param per_page
     * @return
     */
    @GET("v1/events")
    public Call<EventResopnse> getNotificationsSilent(
            @Header("Authorization") String authorizationKey,
            @Header("Authorization") String installationKey,
            @Query("page") int page, @Query("per_page") int per_page
    );

    /**
     * api endpoint for updating the event as marked read
     *
     * @param authorizationKey
     * @param installationKey
     * @param event_id
     * @return
     */
    @PUT("v1/events/{event_id}/read")
    public Call<EventResponsePUT> markAsRead(
            @Header("Authorization") String authorizationKey,
            @Header("Authorization") String installationKey,
            @Path("event_id") int event_id
    );
}
