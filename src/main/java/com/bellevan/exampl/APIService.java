/*
 * Declares the Retrofit endpoints for tutor applications: a POST that submits a new application
 * and a PUT that updates an existing tutor's skills. Both take two strings sent as Authorization
 * headers and a TutorApplicationModel as the request body. Both return Call<Void>, so callers
 * learn only whether the request succeeded.
 */
package com.bellevan.exampl;

import com.bellevan.exampl.model.TutorApplicationModel;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.PUT;

public interface APIService {
    
    /** 
     * Submit an application to become a tutor  
     * */
    @Headers({
        "Accept: application/vnd.github.v3.full+json",
        "User-Agent: Retrofit-Sample-App"
    })
    @POST("v1/tutor_applications")
    Call<Void> submitTutorApplication (@Header("Authorization") String authorizationKey, @Header("Authorization") String installationKey, @Body TutorApplicationModel tutorApplicationModel);
    
    /** 
     * Update the skills of an existing tutor  
     * */
    @PUT("v1/tutor/skills_update")
    Call<Void> updateTutorApplication (@Header("Authorization") String authorizationKey, @Header("Authorization") String installationKey, @Body TutorApplicationModel tutorApplicationModel);

}
