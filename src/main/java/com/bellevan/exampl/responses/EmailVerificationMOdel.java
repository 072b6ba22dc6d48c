/*
 * Gson fills the message from the reply; getMessage returns it, null when the key is absent or
 * JSON null.
 */
package com.bellevan.exampl.responses;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Reply to POST v1/users/send_email_verification: {"message":"..."}.
 */
public class EmailVerificationMOdel {

    @SerializedName("message")
    @Expose
    private String message;

    public String getMessage() {
        return message;
    }

}
