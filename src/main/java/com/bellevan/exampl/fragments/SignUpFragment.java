/*
 * Runs the sign-up screen: it checks the email and password on the device, sends the new account
 * to the server, and then walks a chain of callbacks. That chain saves the returned user, fetches
 * configuration, gets and uploads a push token when needed, and swaps this fragment for the
 * institute screen. Three flags, set by touch listeners, decide which rows lose their error look
 * when text changes. The Play-services flag set during token registration is read back by the
 * configuration callback. Each callback re-checks getActivity because the fragment may have been
 * detached while a request ran.
 */
package com.bellevan.exampl.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.bellevan.exampl.BaseActivity;
import com.bellevan.exampl.R;
import com.bellevan.exampl.TutorApplicationActivity;
import com.bellevan.exampl.WebviewActivity;
import com.bellevan.exampl.api.ConfigurationApi;
import com.bellevan.exampl.api.UserApi;
import com.bellevan.exampl.model.Store;
import com.bellevan.exampl.model.User;
import com.bellevan.exampl.rest.RestCallback;
import com.bellevan.exampl.rest.RestErrorCallback;
import com.bellevan.exampl.util.ExamplConstants;
import com.bellevan.exampl.util.Util;

import java.io.IOException;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class SignUpFragment extends Fragment implements View.OnClickListener {
    private EditText mName;
    private EditText mUsername;
    private EditText mEmail;
    private EditText mPassword;
    private TextView mUsernameErr;
    private TextView mPasswordErr;
    /**
     * Written by registerToGCM and read right after it in the configuration callback; when false,
     * the sign-up chain stops with the progress dismissed and no next screen.
     */
    private boolean mIsPlayServicesAvailable;
    private TextView mEmailErr;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Kept in the view field because the text watcher passes it to setDefault.
        view = inflater.inflate(R.layout.fragment_signup, container, false);

        // Each row is the same included layout, so the outer id picks the row and the inner
        // editbox and title ids pick the parts inside it.
        mName = (EditText) view.findViewById(R.id.name).findViewById(R.id.editbox);
        mUsername = (EditText) view.findViewById(R.id.username).findViewById(R.id.editbox);
        mEmail = (EditText) view.findViewById(R.id.email).findViewById(R.id.editbox);
        mPassword = (EditText) view.findViewById(R.id.password).findViewById(R.id.editbox);

        // A row's title label also shows its error: showErr and handleError turn it red with error
        // text, and setDefault puts back the title in black.
        mUsernameErr = (TextView) view.findViewById(R.id.username).findViewById(R.id.title);
        mEmailErr = (TextView) view.findViewById(R.id.email).findViewById(R.id.title);
        mPasswordErr = (TextView) view.findViewById(R.id.password).findViewById(R.id.title);

        // All three flags start true so the first setDefault resets every row; after that the
        // touch listeners narrow them to a single field.
        isUsername = true;
        isEmail = true;
        isPassword =true;

        setDefault(view);

        ((Toolbar) view.findViewById(R.id.toolbar)).findViewById(R.id.up).setOnClickListener(this);
        view.findViewById(R.id.button_submit).setOnClickListener(this);


        // The name field gets no watcher, but setDefault resets its title on every call anyway.
        mUsername.addTextChangedListener(mTextEditListener);
        mEmail.addTextChangedListener(mTextEditListener);
        mPassword.addTextChangedListener(mTextEditListener);
        // Returning false lets the touch still reach the EditText, so focus and cursor work as
        // usual. The flags record the last touched field, and only that row is cleared as text
        // changes. For example, after a failed submit with both email and password red, touching
        // email and typing clears only email. A field reached without a touch, such as by the
        // keyboard's next key, leaves the flags as they were.
        mUsername.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                isUsername=true;
                isEmail = false;
                isPassword =false;
                return false;
            }
        });
        mEmail.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                isUsername=false;
                isEmail = true;
                isPassword =false;
                return false;
            }
        });
        mPassword.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                isUsername=false;
                isEmail = false;
                isPassword =true;
                return false;
            }
        });

        mTerms = (TextView) view.findViewById(R.id.terms);
        mTerms.setPaintFlags(mTerms.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        mTerms.setOnClickListener(this);

        mPrivacy = (TextView) view.findViewById(R.id.privacy);
        mPrivacy.setPaintFlags(mPrivacy.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        mPrivacy.setOnClickListener(this);

        return view;
    }

    TextWatcher mTextEditListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            Log.d(".Test","onTextChanged()");
            // Runs on every keystroke in the three watched fields, so an error look lasts only
            // until the flagged field is edited.
            setDefault(view);
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Undoes the red that onClick gives a tapped link, so the links look normal again after
        // the user comes back from the page they opened.
        mTerms.setTextColor(Color.BLACK);
        mPrivacy.setTextColor(Color.BLACK);
    }

    /**
     * Only the row named by the raised flags is reset. The name title, hints, password masking and
     * email input type are set on every call. The view parameter is used only to find the name
     * title.
     */
    private void setDefault(View view) {
        if(isUsername){
            mUsernameErr.setText(getText(R.string.text_signup_title_username));
            mUsernameErr.setTextColor(Color.BLACK);
            mUsername.setBackgroundResource(R.drawable.bg_editbox);
        }
        if(isEmail) {
            mEmailErr.setText(getText(R.string.text_signup_title_email));
            mEmailErr.setTextColor(Color.BLACK);
            mEmail.setBackgroundResource(R.drawable.bg_editbox);
        }
            if(isPassword){
                mPasswordErr.setText(getString(R.string.text_signup_title_password));
                mPasswordErr.setTextColor(Color.BLACK);
                mPassword.setBackgroundResource(R.drawable.bg_editbox);
            }
            ((TextView) view.findViewById(R.id.name).findViewById(R.id.title)).setText(R.string.text_signup_title_fullname);
        mPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
        mUsername.setHint(R.string.text_signup_hint_username);
        mPassword.setHint(R.string.text_signup_hint_password);
        mEmail.setHint(R.string.text_signup_hint_email);
        mName.setHint(R.string.text_signup_hint_fullname);
        mEmail.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.up:
                ((BaseActivity) getActivity()).showHomeScreen();
                getActivity().finish();
                break;

            case R.id.button_submit:
                // Only email and password are checked here; name and username go to the server
                // unchecked, and its objections come back through handleError. Because of
                // short-circuiting, password is not checked when email fails, but showErr checks
                // both again.
                if (isEmailValid() && isPasswordValid()) {
                    Util.hideKeyboard(getActivity().getCurrentFocus());
                    submit();
                } else
                    showErr();
                break;

            case R.id.terms:
                mTerms.setTextColor(Color.RED);
                showTermsAndConditions();
                break;

            case R.id.privacy:
                mPrivacy.setTextColor(Color.RED);
                ((BaseActivity) getActivity()).showPrivacyPolicy(true);
                break;
        }
    }

    /**
     * Marks each invalid field on its own and leaves valid fields untouched, so a valid field
     * keeps whatever look it had before.
     */
    private void showErr() {
            if (!isEmailValid()) {
                mEmailErr.setText(R.string.text_validation_error_email);
                mEmailErr.setTextColor(Color.RED);
                mEmail.setBackgroundResource(R.drawable.bg_editbox_err);
            }

            if (!isPasswordValid()) {
                mPasswordErr.setText(R.string.text_validation_error_password);
                mPasswordErr.setTextColor(Color.RED);
                mPassword.setBackgroundResource(R.drawable.bg_editbox_err);
            }
    }

    View view;
    private Pattern mPattern;
    private Matcher matcher;
    private boolean isUsername;
    private boolean isEmail;
    private boolean isPassword;

    private static final String EMAIL_PATTERN = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";

    private boolean isEmailValid() {
        // The pattern is compiled again on every call, and matches() needs the whole text to fit,
        // not just a part of it.
        mPattern = Pattern.compile(EMAIL_PATTERN);
        matcher = mPattern.matcher(mEmail.getText().toString());
        return matcher.matches();
    }

    private boolean isPasswordValid() {
        // Length is the only rule: 1234567 fails and 12345678 passes, whatever the characters are.
        if (mPassword.getText().toString().length() >= 8) {
            return true;
        } else {
            return false;
        }
    }

    private TextView mTerms;
    private TextView mPrivacy;

    private void showTermsAndConditions() {
        Intent intent = new Intent(getActivity(), WebviewActivity.class);
        intent.putExtra("web_url", "http://app.example/terms");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getActivity().startActivity(intent);
    }

    private void submit() {
        // The User is filled from all four fields and handed to validate, which is where the
        // sign-up request is actually sent.
        final User user = new User(getActivity(), mEmail.getText().toString(), mPassword.getText().toString());
        user.setFullName(mName.getText().toString());
        user.setUsername(mUsername.getText().toString());
        validate(user);
    }

    private void validate(final User user) {
        UserApi api = new UserApi(getActivity());
        api.setCallback(new RestCallback() {
            @Override
            public void success(Object response) {
                JSONObject data = (JSONObject) response;

                // The user is saved and marked as logged in before the activity check, so a
                // detached fragment still records the account.
                user.save(data);
                user.saveCurrentLoggedInUser(user.getId());
                // A screen left or turned while the request ran has no activity to go on with.
                if (getActivity() == null)
                    return;

                Store local_store = new Store(getActivity());
                local_store.setNotified(false);
                local_store.isAppRunningFirstTimeAfterInstall();
                ((BaseActivity) getActivity()).showProgress("Getting Config...");
                getConfig(user);

                FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
                Bundle params = null;
                // The event is logged with no parameter bundle.
                firebaseAnalytics.logEvent("Signup_Done", params);
            }
        });

        api.setErrorCallback(new RestErrorCallback() {
            @Override
            public void error(String err) {
                if (getActivity() == null)
                    return;
                // Errors containing these connection texts open the offline screen; any other
                // error is parsed into a field-to-message map for handleError.
                if (err.contains("ECONNREFUSED") || err.contains("No address")) {
                    ((BaseActivity) getActivity()).showOfflineScreen();
                    return;
                }

                HashMap<String, String> validationErr = Util.parseError(err);
                handleError(validationErr, user);
            }
        });

        api.signup(user);
    }

    private void getConfig(final User user) {
        ConfigurationApi api = new ConfigurationApi(getActivity());
        api.setCallback(new RestCallback() {
            @Override
            public void success(Object data) {
                // The configuration is stored before the activity check, so it is kept even when
                // the screen is gone.
                user.saveConfig((JSONObject) data);
                if (getActivity() == null)
                    return;

                // There are three outcomes. If a token request started, this returns and
                // updateToken moves on later. If Play services are missing, registerToGCM has
                // already dismissed the progress and the flow stops. If a token is already stored,
                // the progress is dismissed here and the institute screen shown.
                boolean result = registerToGCM(user);
                if (result)
                    return;

                if (!mIsPlayServicesAvailable)
                    return;

                ((BaseActivity) getActivity()).dismissProgress();
                showAddInstituteScreen();
            }
        });

        api.getConfig();
    }

    // Returns true when a token request was started; the next screen is then shown after the token upload.
    private boolean registerToGCM(final User user) {
        if (!Util.CheckPlayServices(getActivity())) {
            mIsPlayServicesAvailable = false;
            ((BaseActivity) getActivity()).dismissProgress();
            return false;
        }

        mIsPlayServicesAvailable = true;

        // A stored token skips registration; returning false lets getConfig move on at once.
        if (user.hasPushToken()) {
            return false;
        }

        // The register call runs off the main thread in doInBackground. On IOException the token
        // stays null, and onPostExecute still passes that null to savePushToken and goes on to
        // updateToken.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String token = null;

                try {
                    token = GoogleCloudMessaging.getInstance(getActivity()).register(ExamplConstants.GCM_CLIENT_SENDER_ID);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                return token;
            }

            @Override
            protected void onPostExecute(String token) {
                Log.d(".Exampl", "Push token received");

                user.savePushToken(token);
                if (getActivity() == null)
                    return;
                // Both outcomes of the upload lead to the institute screen, so the token step
                // never blocks sign-up.
                updateToken(user);
            }
        }.execute();

        return true;
    }

    private void updateToken(User user) {
        UserApi api = new UserApi(getActivity());
        api.setCallback(new RestCallback() {
            @Override
            public void success(Object data) {
                if (getActivity() == null)
                    return;
                ((BaseActivity) getActivity()).dismissProgress();
                showAddInstituteScreen();
            }
        });
        // A push token the server did not take is sent again at the next sign-in; sign-up goes on.
        api.setErrorCallback(new RestErrorCallback() {
            @Override
            public void error(String err) {
                if (getActivity() == null)
                    return;
                ((BaseActivity) getActivity()).dismissProgress();
                showAddInstituteScreen();
            }
        });

        api.updatePushToken(user);
    }

    /**
     * A null map changes nothing. Otherwise each of the username, email and password keys turns
     * its row red with an error message, and a missing key resets that row to normal. For example,
     * a map holding only email marks email red and resets username and password. The username
     * message is formatted with the submitted username, and other keys are ignored.
     */
    private void handleError(HashMap<String, String> validationErr, User user) {
        if (validationErr != null) {
            mUsernameErr.setText(validationErr.containsKey("username") ? String.format(getString(R.string.text_error_username), user.getUsername()) : getString(R.string.text_signup_title_username));
            mUsernameErr.setTextColor(validationErr.containsKey("username") ? Color.RED : Color.BLACK);
            mEmailErr.setText(validationErr.containsKey("email") ? getString(R.string.text_error_email) : getString(R.string.text_signup_title_email));
            mEmailErr.setTextColor(validationErr.containsKey("email") ? Color.RED : Color.BLACK);
            mPasswordErr.setText(validationErr.containsKey("password") ? getString(R.string.text_error_password) : getString(R.string.text_signup_title_password));
            mPasswordErr.setTextColor(validationErr.containsKey("password") ? Color.RED : Color.BLACK);
            mUsername.setBackgroundResource(validationErr.containsKey("username") ? R.drawable.bg_editbox_err : R.drawable.bg_editbox);
            mEmail.setBackgroundResource(validationErr.containsKey("email") ? R.drawable.bg_editbox_err : R.drawable.bg_editbox);
            mPassword.setBackgroundResource(validationErr.containsKey("password") ? R.drawable.bg_editbox_err  : R.drawable.bg_editbox);

        }
    }

    private void showAccountCreated() {
        // Hides the form and shows the account-created panel in its place.
        view.findViewById(R.id.signup_parent).setVisibility(View.GONE);
        Util.setStatusBarColor(getActivity(), getResources().getColor(R.color.gradient_bg));

        // Setting a ViewStub visible inflates it and replaces the stub, so a later lookup by this
        // id returns null; the check guards that case.
        ViewStub info_account_created = (ViewStub) view.findViewById(R.id.info_account_created);
        if (info_account_created != null)
            info_account_created.setVisibility(View.VISIBLE);

        // The Handler posts to the thread that calls this method, and the activity is opened 1500
        // ms later. Checking getActivity first skips the switch if the fragment was detached
        // during the delay.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                if (getActivity() == null)
                    return;
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        getActivity().finish();
                        Intent intent = new Intent(getActivity(), TutorApplicationActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                });
            }
        }, 1500);
    }

    /**
     * Replaces whatever is in the container with the institute fragment under the tag
     * InstituteFragment. The commit is applied later by the fragment manager, and the callers
     * check getActivity before calling this.
     */
    private void showAddInstituteScreen() {
        getActivity().getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container, new InstitutonAddFragment(), "InstituteFragment")
                .commit();
    }
}
