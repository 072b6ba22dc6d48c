/*
 * Puts one of two fragments into R.id.container, chosen by the launching intent's "flag" extra.
 */
package com.bellevan.exampl;

import android.os.Bundle;

import com.bellevan.exampl.fragments.InstitutonAddFragment;
import com.bellevan.exampl.fragments.SignUpFragment;

public class SignupActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mView = getLayoutInflater().inflate(R.layout.activity_signup, null);
        setContentView(mView);

        Bundle bundle = getIntent().getExtras();
        // Only the exact value "showInstituteFragment" picks the institution fragment. No extras,
        // no "flag" key or any other value falls through to sign-up. The null check comes first
        // because getExtras returns null when the intent carries no extras.
        if (bundle != null && bundle.containsKey("flag")
                && bundle.getString("flag").equals("showInstituteFragment")) {
            getSupportFragmentManager().beginTransaction().add(R.id.container, new InstitutonAddFragment(), "InstituteFragment").commit();
        } else {
            SignUpFragment signUpFragment = new SignUpFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.container, signUpFragment, "SignUp").commit();
        }
    }
}
