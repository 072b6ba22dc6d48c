/*
 * Declares the Retrofit endpoints that send a verification email and update the user's email
 * address. Each method binds both its authorization key and its installation key to the
 * Authorization header name, and updateEmail passes the new address as the email query parameter.
 */
package com.bellevan.exampl.api;

import com.bellevan.exampl.responses.EmailUpdatingMOdel;
import com.bellevan.exampl.responses.EmailVerificationMOdel;

import retrofit2.Call;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Query;

public interface EmailVerificationService {

    /**
     * These fixed Accept and User-Agent headers attach only to verifyEmail, the next declaration;
     * updateEmail carries none.
     */
    @Headers({
            "Accept: application/vnd.github.v3.full+json",
            "User-Agent: Retrofit-Sample-App"
    })

    // api endpoint for sending verification mail
    @POST("v1/users/send_email_verification/")
    public Call<EmailVerificationMOdel> verifyEmail(
            @Header("Authorization") String authorizationKey,
            @Header("Authorization") String installationKey
    );


    // api endpoint for updating the email
    @PUT("v1/users/update_email_address")
    public Call<EmailUpdatingMOdel> updateEmail(@Header("Authorization") String authorizationKey,
                                                @Header("Authorization") String installationKey,
                                                @Query("email") String email
                                                );

}
