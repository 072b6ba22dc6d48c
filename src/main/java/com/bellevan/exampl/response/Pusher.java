package com.bellevan.exampl.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * "pusher" section of the configuration. User.saveConfig reads "url" after the body is turned
 * back into JSON.
 */
public class Pusher {

    @SerializedName("url")
    @Expose
    private String url;

}
