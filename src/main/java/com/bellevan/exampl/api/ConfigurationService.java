package com.bellevan.exampl.api;

import com.bellevan.exampl.response.ConfigurationResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;

public interface ConfigurationService {

    /**
     * api endpoint for getting the application configurations
     * @param authorizationKey
     * @param installationKey
     * @return
     */
    @GET("v1/configuration")
    public Call<ConfigurationResponse> getConfig(
            @Header("Authorization") String authorizationKey,
            @Header("Authorization") String installationKey
    );
}
