package com.bellevan.exampl.responses;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Reply to PUT v1/users/update_email_address: {"message":"..."}. The caller only looks at the
 * status and the error body.
 */
public class EmailUpdatingMOdel {

    @SerializedName("message")
    @Expose
    private String message;

}
