package com.bellevan.exampl.api;

import com.bellevan.exampl.response.AnswerResponse;

import retrofit2.Call;
import retrofit2.http.Header;
import retrofit2.http.PUT;
import retrofit2.http.Path;

public interface AnswerService {
    /**
     * api endpoint for marking answer as accepted
     * @param authorizationKey
     * @param installationKey
     * @param id
     * @return
     */
    @PUT("v1/answers/{id}/accept")
    public Call<AnswerResponse> accept(
            @Header("Authorization") String authorizationKey,
            @Header("Authorization") String installationKey,
            @Path("id") int id
    );

    /**
     * api endpoint for marking answer as flagged
     * @param authorizationKey
     * @param installationKey
     * @param id
     * @return
     */
    @PUT("v1/answers/{id}/flag")
    public Call<AnswerResponse> markFlag(
            @Header("Authorization") String authorizationKey,
            @Header("Authorization") String installationKey,
            @Path("id") int id
    );
}
