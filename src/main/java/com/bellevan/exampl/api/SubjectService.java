/*
 * Retrofit declarations for the subject endpoints: listing subjects, registering or withdrawing a
 * user's interest in one subject by id, and fetching one sub-topic. Every method takes two strings
 * that are both bound to the Authorization header, so callers supply the authorization key and the
 * installation key separately and both travel as Authorization headers.
 */
package com.bellevan.exampl.api;

import com.bellevan.exampl.subjectmodel.SubTopic;
import com.bellevan.exampl.subjectmodel.SubjectsResponse;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * getSubjects and getSubjectsSilent declare the same GET with the same headers and response type,
 * so the only difference is the method name.
 */
public interface SubjectService {

    // Get All Subjects for a User
    @GET("v1/subjects")
    Call<SubjectsResponse>
    getSubjects(@Header("Authorization") String authorizationKey,
                @Header("Authorization") String installationKey);

    // Get All Subjects for a User
    @GET("v1/subjects")
    Call<SubjectsResponse>
    getSubjectsSilent(@Header("Authorization") String authorizationKey,
                @Header("Authorization") String installationKey);

    // Register User's interest for a subject
    @POST("v1/subjects/{id}/register")
    Call<Void>
    register(@Header("Authorization") String authorizationKey,
             @Header("Authorization") String installationKey,
             @Path("id") int id);

    // Unregister User's interest from a subject
    @POST("v1/subjects/{id}/deregister")
    Call<Void>
    deregister(@Header("Authorization") String authorizationKey,
               @Header("Authorization") String installationKey,
               @Path("id") int id);

    /**
     * Fetches one sub-topic; the id fills the {id} path segment and the JSON body is read as a
     * SubTopic.
     */
    @GET("v1/sub_topics/{id}")
    Call<SubTopic>
    getSubTopicDetails(@Header("Authorization") String authorizationKey,
                       @Header("Authorization") String installationKey,
                       @Path("id") int id);
}
