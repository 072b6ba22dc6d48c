package com.bellevan.exampl.response;

import com.google.gson.JsonElement;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A user inside an answer. The answer body is turned back into JSON and read by
 * model.User.parseJson, so the keys are the ones it reads. The nested objects are kept as JSON
 * trees so their numbers come back unchanged.
 */
public class User_ {

    @SerializedName("id")
    @Expose
    private int id;
    @SerializedName("username")
    @Expose
    private String username;
    @SerializedName("full_name")
    @Expose
    private String fullName;
    @SerializedName("email")
    @Expose
    private String email;
    @SerializedName("is_tutor")
    @Expose
    private boolean isTutor;
    @SerializedName("avatar")
    @Expose
    private String avatar;
    @SerializedName("rating")
    @Expose
    private String rating;
    @SerializedName("email_verified")
    @Expose
    private boolean emailVerified;
    @SerializedName("remaining_free_minutes")
    @Expose
    private String remainingFreeMinutes;
    @SerializedName("tutor_application")
    @Expose
    private JsonElement tutorApplication;
    @SerializedName("institution")
    @Expose
    private JsonElement institution;

}
