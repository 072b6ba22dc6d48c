/*
 * Gives an activity the shared ExamplApi helpers and adds no requests.
 */
package com.bellevan.exampl.api;

import android.app.Activity;

public class SubjectApi extends ExamplApi{
    public SubjectApi(Activity activity) {
        super(activity);
    }
}
