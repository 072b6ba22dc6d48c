// Stand-in for Facebook's sign-in, which can't be had here: signIn hands back an access token made on
// this machine and kept in the app's preferences, so the same install signs in as the same Facebook user.
package com.facebook;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class FacebookSignIn {

    private static final String PREFS = "facebook_stand_in";
    private static final String KEY_TOKEN = "access_token";

    public static synchronized String signIn(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String token = prefs.getString(KEY_TOKEN, null);
        if (token == null) {
            token = "local-fb-" + UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(KEY_TOKEN, token).apply();
        }
        return token;
    }
}
