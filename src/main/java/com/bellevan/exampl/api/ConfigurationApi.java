/*
 * Fetches the app configuration with cache policy 2, overriding the default policy 3 set by
 * ExamplApi.
 */
package com.bellevan.exampl.api;

import android.app.Activity;

public class ConfigurationApi extends ExamplApi {

    public ConfigurationApi(Activity activity) {
        super(activity);
    }

    /**
     * Get configuration from the API.
     */
    public void getConfig() {
        setLoadingMessage("Getting Config...");
        setCachePolicy(2);
        get("/configuration");

    }
}
