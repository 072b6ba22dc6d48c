/*
 * Shows the current user's remaining free live-tutoring minutes in the matching plural wording,
 * and closes when OK is tapped.
 */
package com.bellevan.exampl;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bellevan.exampl.model.User;

/**
 * Tells the user the free minutes of live tutoring they now have. OK closes it.
 */
public class FreeMinutesActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mView = getLayoutInflater().inflate(R.layout.activity_free_minutes, null);
        setContentView(mView);

        // minutes is passed twice: once to pick the plural form and once as the format argument.
        // So 1 gets the singular text and 5 the plural.
        int minutes = User.getCurrent(this).getRemainingFreeMinutes();
        ((TextView) findViewById(R.id.free_minutes_value)).setText(
                getResources().getQuantityString(R.plurals.text_free_minutes_remaining, minutes, minutes));
        findViewById(R.id.button_ok).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_ok:
                finish();
                break;
        }
    }
}
