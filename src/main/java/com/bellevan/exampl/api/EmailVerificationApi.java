/*
 * Holds no calls of its own and only inherits ExamplApi's host, authorization and callbacks.
 */
package com.bellevan.exampl.api;

import android.app.Activity;

public class EmailVerificationApi extends ExamplApi {

    public EmailVerificationApi(Activity activity) {
        super(activity);
    }

}
