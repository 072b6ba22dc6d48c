/*
 * Thanks the user after a post. Done, skip and back lead to the question detail screen for the
 * post. The launching intent may carry "question_obj" (forwarded to QDetailActivity), "id" (used
 * for sharing) and "is_answer", which hides Share and changes the title. OK turns on push
 * notifications and swaps which confirmation panel is visible.
 */
package com.bellevan.exampl;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.bellevan.exampl.model.Store;
import com.bellevan.exampl.model.User;

public class ThankyouActivity extends BaseActivity implements View.OnClickListener {

    private User mUser;
    FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mView = getLayoutInflater().inflate(R.layout.activity_thankyou, null);
        setContentView(mView);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        findViewById(R.id.button_done).setOnClickListener(this);
        findViewById(R.id.button_share).setOnClickListener(this);
        findViewById(R.id.button_ok).setOnClickListener(this);

        // Only the extra's presence is checked, so any value of "is_answer" selects the answer
        // wording.
        if (getIntent().hasExtra("is_answer")) {
            findViewById(R.id.button_share).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.title)).setText("You just saved someone's life!\n\nThank you so much!");
        }

        mUser = User.getCurrent(this);
    }

    private void updateView() {
        // The two panels are exclusive: the push flag makes exactly one of them visible.
        findViewById(R.id.ask_confirmation).setVisibility(mUser.isPushNotificationsEnabled() ? View.VISIBLE : View.GONE);
        findViewById(R.id.post_question_success).setVisibility(mUser.isPushNotificationsEnabled() ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_done:
                showPostedQuestion();
                finish();
                break;
            case R.id.button_skip:
                showPostedQuestion();
                finish();
                break;
            case R.id.button_ok:
                mUser.setPushNotificationsEnabled(true);
                updateView();
                break;
            case R.id.button_share:
                // -1 is passed when the intent has no "id" extra.
                shareQuestion(getIntent().getIntExtra("id", -1));
                break;
            case R.id.button_find_friends:
                startActivity(new Intent(this, InviteFriendsActivity.class));
                break;
        }
    }

    private void showPostedQuestion() {
        Store local_store = new Store(this);
        local_store.setNotified(false);
        local_store.isAppRunningFirstTimeAfterInstall();
        // Without "question_obj", no detail screen opens and no event is logged, but the Store
        // flags are still reset above.
        if (getIntent() != null && getIntent().hasExtra("question_obj")) {
            Intent i = new Intent(this, QDetailActivity.class);
            i.putExtra("question", getIntent().getStringExtra("question_obj"));
            i.putExtra("just_posted_community", true);
            startActivity(i);
            mFirebaseAnalytics.logEvent("Post_Question_Done", null);
        }
    }

    @Override
    public void onBackPressed() {
        // The detail screen is started after the default back handling has run.
        super.onBackPressed();
        showPostedQuestion();
        finish();
    }
}
