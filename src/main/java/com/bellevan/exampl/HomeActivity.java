package com.bellevan.exampl;

import android.os.Bundle;
import android.view.View;

import com.bellevan.exampl.model.User;

/**
 * The launcher, and the screen every way out of a session leads to (logout, session expiry, up and
 * back from log in and sign up). A logged-in user goes straight on to the onboard screen; anyone
 * else gets the Log in and Sign up buttons.
 */
public class HomeActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (User.getCurrent(this) != null) {
            showOnboardScreen();
            finish();
        } else {
            mView = getLayoutInflater().inflate(R.layout.activity_home, null);
            setContentView(mView);
            findViewById(R.id.button_home_login).setOnClickListener(this);
            findViewById(R.id.button_home_signup).setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_home_login:
                showLoginScreen();
                break;
            case R.id.button_home_signup:
                showSignupScreen();
                break;
        }
    }
}
