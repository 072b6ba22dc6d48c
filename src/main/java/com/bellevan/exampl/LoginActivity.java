/*
 * Signs a user in with email and password or with a Facebook token, then carries the session
 * through to the onboarding screen. The chain runs validate, the UserApi sign-in, an optional
 * username step through FbUsernameActivity, loggedIn, the Retrofit configuration fetch in
 * getConfig, registerToGCM when the user has no push token, and finally updateToken. validate
 * saves the user as the current one before getConfig reads its token through User.getCurrent, so
 * that order must hold. mSubmit stays disabled from validate onward and is turned back on where a
 * step fails or is backed out of. mFbUser carries the Facebook user across the username activity.
 */
package com.bellevan.exampl;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.FacebookSignIn;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.bellevan.exampl.api.ConfigurationService;
import com.bellevan.exampl.api.UserApi;
import com.bellevan.exampl.model.User;
import com.bellevan.exampl.response.ConfigurationResponse;
import com.bellevan.exampl.rest.RestCallback;
import com.bellevan.exampl.rest.RestErrorCallback;
import com.bellevan.exampl.util.ExamplConstants;
import com.bellevan.exampl.util.Util;

import java.io.IOException;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class LoginActivity extends BaseActivity implements View.OnClickListener{

    private EditText mPassword, mEmail;
    private TextView mEmailErr, mPasswordErr;
    private Button mSubmit;
    /**
     * Set by registerToGCM. getConfig reads it to tell missing Play services apart from an
     * existing push token, since both make registerToGCM return false.
     */
    private boolean mIsPlayServicesAvailable;
    /** A Facebook user signed in without a username, waiting for FbUsernameActivity's answer. */
    private User mFbUser;
    private static final int REQUEST_USERNAME = 1;

    private Pattern mPattern;
    private Matcher matcher;

    private static final String EMAIL_PATTERN = "^[_A-Za-z0-9-\\+]+"
            + "(\\.[_A-Za-z0-9-]+)*@"
            + "[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*"
            + "(\\.[A-Za-z]{2,})$";

    FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mView = getLayoutInflater().inflate(R.layout.activity_login, null);
        setContentView(mView);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // The email and password fields each use a shared layout: the editbox child takes input,
        // and the title child serves as both label and error line.
        mEmail = (EditText)findViewById(R.id.email).findViewById(R.id.editbox);
        mPassword = (EditText)findViewById(R.id.password).findViewById(R.id.editbox);
        mEmailErr = (TextView)findViewById(R.id.email).findViewById(R.id.title);
        mPasswordErr = (TextView)findViewById(R.id.password).findViewById(R.id.title);

        mSubmit = (Button)findViewById(R.id.button_submit);

        setDefault();

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);

        TextView forgotPassword = (TextView)findViewById(R.id.forgot_password);
        forgotPassword.setPaintFlags(forgotPassword.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        forgotPassword.setOnClickListener(this);

        mSubmit.setOnClickListener(this);
        findViewById(R.id.button_facebook).setOnClickListener(this);
        toolbar.findViewById(R.id.up).setOnClickListener(this);

        // When tapping 'Enter' in password
        mPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Acts only when the action comes with a key event, and then only on Enter or
                // Done. It calls login directly, without the format checks that the submit button
                // applies.
                if (event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE)) {
                    login();
                    return true;
                }
                return false;
            }
        });

        mEmail.addTextChangedListener(mTextEditListener);
        mPassword.addTextChangedListener(mTextEditListener);

    }

    TextWatcher mTextEditListener = new TextWatcher() {

        @Override
        public void afterTextChanged(Editable s) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {
            // Emptying either field resets both labels and backgrounds, clearing any error marks
            // shown.
            if(s != null && s.toString().isEmpty()){
                setDefault();
            }
        }
    };

    /**
     * Restores the neutral labels, backgrounds, hints and input types. It is called at start and
     * whenever a field is emptied.
     */
    private void setDefault() {
        mEmailErr.setText("Email Address");
        mEmailErr.setTextColor(Color.BLACK);
        mPasswordErr.setText("Password");
        mPasswordErr.setTextColor(Color.BLACK);
        mPassword.setBackgroundResource(R.drawable.bg_editbox);
        mPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
        mPassword.setHint("Password");
        mPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        mEmail.setBackgroundResource(R.drawable.bg_editbox);
        mEmail.setHint("Email Address");
        mEmail.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.up:
                showHomeScreen();
                finish();
                break;
            case R.id.forgot_password:
                Intent intent = new Intent(this, PasswordResetActivity.class);
                startActivity(intent);
                break;
            case R.id.button_submit:
                // Both checks run, and showErr then marks each field that failed, so both can turn
                // red at once.
                if (!isEmailValid() || !isPasswordValid()) {
                    showErr();
                } else {
                    Util.hideKeyboard(getCurrentFocus());
                    login();
                }
                break;
            case R.id.button_facebook:
                // The only thing set on this user is the Facebook token from
                // FacebookSignIn.signIn. validate chooses facebookLogin when that token is
                // non-null and the plain login otherwise.
                User fbUser = new User(this);
                fbUser.setFacebookAuthToken(FacebookSignIn.signIn(this));
                validate(fbUser);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // While the offline screen shows, back does nothing here. Otherwise showHomeScreen runs
        // before the default back handling closes this screen.
        if (!isShowingOffline()) {
            showHomeScreen();
            super.onBackPressed();
        }
    }

    private void showErr() {
        if (!isEmailValid()) {
            mEmailErr.setText("Please use a valid email.");
            mEmailErr.setTextColor(Color.RED);
            mEmail.setBackgroundResource(R.drawable.bg_editbox_err);
        }
        if (!isPasswordValid()) {
            mPasswordErr.setText(R.string.text_error_password);
            mPasswordErr.setTextColor(Color.RED);
            mPassword.setBackgroundResource(R.drawable.bg_editbox_err);
        }
    }

    private boolean isEmailValid() {
        mPattern = Pattern.compile(EMAIL_PATTERN);
        matcher = mPattern.matcher(mEmail.getText().toString());
        return matcher.matches();
    }

    private boolean isPasswordValid() {
        // Only the length is checked: 8 characters pass, 7 fail.
        return mPassword.getText().toString().length()>=8;
    }

    private void login() {
        final User user = new User(this, mEmail.getText().toString(), mPassword.getText().toString());
        validate(user);
    }

    /**
     * Sends either set of credentials through UserApi and routes the reply. Success stores the
     * user and marks them current. An error re-enables the button and shows either the offline
     * screen or per-field errors.
     */
    private void validate(final User user) {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // Re-enabled in the error callbacks, when the configuration fails and when the username step
        // is backed out of. On success the button stays disabled while the flow moves on.
        mSubmit.setEnabled(false);
        UserApi api = new UserApi(this);
        api.setCallback(new RestCallback() {
            @Override
            public void success(Object obj) {
                JSONObject data = (JSONObject) obj;
                Log.d(".Exampl", "Sign in response received");
                user.save(data);
                user.saveCurrentLoggedInUser(user.getId());
                // A Facebook user with no username chooses one first; onActivityResult goes on.
                if (Util.isEmpty(user.getUsername())) {
                    mFbUser = user;
                    startActivityForResult(new Intent(LoginActivity.this, FbUsernameActivity.class), REQUEST_USERNAME);
                } else {
                    loggedIn(user);
                }
            }
        });
        api.setErrorCallback(new RestErrorCallback() {
            @Override
            public void error(String response) {
                mSubmit.setEnabled(true);
                // A refused connection or an unresolved host is recognised by these substrings of
                // the error text and shown as offline instead of as field errors.
                if (response.contains("ECONNREFUSED") || response.contains("No address")) {
                    showOfflineScreen();
                } else {
                    handleError(Util.parseError(response));
                }
            }
        });
        if (user.getFacebookAuthToken() == null) {
            api.login(user);
        } else {
            api.facebookLogin(user);
        }
    }

    /**
     * Starts the config fetch and records the login in Firebase Analytics; the institution
     * property is set only when the user has one.
     */
    private void loggedIn(User user) {
        showProgress("Getting Config...");
        getConfig(user);

        if(!Util.isEmpty(user.getInstitutionID())){
            mFirebaseAnalytics.setUserProperty("Instutition", user.getInstitutionID());
        }
        mFirebaseAnalytics.logEvent("Login_Done", null);
    }

    /**
     * Sends the username FbUsernameActivity returned and goes on with the login after the reply.
     * Backing out of it sends nothing. Backing out or a refused name removes the local user, so the
     * next Facebook sign-in asks again; a refused name is shown and the buttons can start again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other request code, or a result other than RESULT_OK, ends here with submit enabled.
        // Only a backed-out username step also deletes the held user.
        if (requestCode != REQUEST_USERNAME || resultCode != RESULT_OK) {
            mSubmit.setEnabled(true);
            if (requestCode == REQUEST_USERNAME) {
                mFbUser.delete();
            }
            return;
        }
        // The chosen name arrives in the username extra and is set on the held user before
        // updateUsername sends it.
        mFbUser.setUsername(data.getStringExtra("username"));
        UserApi api = new UserApi(this);
        api.setCallback(new RestCallback() {
            @Override
            public void success(Object obj) {
                // The reply's user object refreshes the stored details before the chain continues
                // through loggedIn.
                mFbUser.saveDetails(((JSONObject) obj).optJSONObject("user"));
                loggedIn(mFbUser);
            }
        });
        api.setErrorCallback(new RestErrorCallback() {
            @Override
            public void error(String response) {
                mSubmit.setEnabled(true);
                mFbUser.delete();
                HashMap<String, String> err = Util.parseError(response);
                // Shows the server's username error as "Username <reason>" when one is present,
                // and the raw response otherwise.
                Util.showInfoDialog(LoginActivity.this, "Username", err.containsKey("username") ? "Username " + err.get("username") : response, null);
            }
        });
        api.updateUsername(mFbUser);
    }

    /**
     * Returns true only when a token registration has started; its completion then leads to
     * updateToken. It returns false in two cases. If Play services are missing, it also dismisses
     * the progress and records their absence. If the user already has a push token, the caller
     * continues by itself.
     */
    private boolean registerToGCM(final User user) {
        if (!Util.CheckPlayServices(LoginActivity.this)) {
            mIsPlayServicesAvailable = false;
            dismissProgress();
            return false;
        }
        mIsPlayServicesAvailable = true;
        if (!user.hasPushToken()) {
            new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    String token = null;
                    try {
                        // Registration blocks, so it runs in doInBackground. On IOException the
                        // token stays null, and that null is still saved and sent.
                        token = GoogleCloudMessaging.getInstance(getApplicationContext()).register(ExamplConstants.GCM_CLIENT_SENDER_ID);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    return token;
                }

                @Override
                protected void onPostExecute(String token) {
                    Log.d(".Exampl", "Push token received");
                    user.savePushToken(token);
                    updateToken(user);
                }
            }.execute();
            return true;
        }
        return false;
    }

    private void updateToken(User user) {
        UserApi api = new UserApi(this);
        api.setCallback(new RestCallback() {
            @Override
            public void success(Object obj) {
                Log.d(".Exampl", "Push token updated to server.");
                dismissProgress();
                showOnboardScreen();
            }
        }) ;
        // A push token the server did not take is registered and sent again at the next sign-in; the
        // user goes on.
        api.setErrorCallback(new RestErrorCallback() {
            @Override
            public void error(String response) {
                dismissProgress();
                showOnboardScreen();
            }
        });
        api.updatePushToken(user);
    }

    private void getConfig(final User user) {
        ConfigurationService service = Util.createRetrofit().create(ConfigurationService.class);
        // The headers carry the current user's token, as saved by validate, and this
        // installation's identifier, each prefixed with its own name.
        Call<ConfigurationResponse> call =
                service.getConfig("Token token="+(User.getCurrent(getApplicationContext()).getUserToken()), "installation_identifier="+Util.getInstallationIdentifier(getApplicationContext()));
        showProgress("Getting Config...");
        call.enqueue(new retrofit2.Callback<ConfigurationResponse>() {
            @Override
            public void onResponse(Call<ConfigurationResponse> call, Response<ConfigurationResponse> response) {
                try {
                    // A null body serialises through Gson as "null", which JSONObject rejects. The
                    // catch block then runs, and the user can sign in again.
                    JSONObject obj = new JSONObject(new Gson().toJson(response.body()));
                    user.saveConfig(obj);
                    // There are three outcomes. If a registration started, the flow continues
                    // through updateToken. If no registration started and Play services are
                    // present, the token already exists, so onboarding opens here. If Play
                    // services are missing, registerToGCM has already dismissed the progress and
                    // nothing more happens.
                    if (!registerToGCM(user) && mIsPlayServicesAvailable) {
                        dismissProgress();
                        showOnboardScreen();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    dismissProgress();
                    mSubmit.setEnabled(true);
                }
            }

            @Override
            public void onFailure(Call<ConfigurationResponse> call, Throwable t) {
                dismissProgress();
                mSubmit.setEnabled(true);
            }
        });
    }

    /**
     * Each field turns red exactly when the parsed error has its key, and is reset otherwise. For
     * example, an error with only a password key gives a red password line and a plain "Email"
     * label.
     */
    private void handleError(HashMap<String, String> err) {
        if (err != null) {
            mEmailErr.setText(err.containsKey("email") ? "Email Not Found!" : "Email");
            mEmailErr.setTextColor(err.containsKey("email") ? Color.RED : Color.BLACK);
            mPasswordErr.setText(err.containsKey("password")?"Password is invalid!":"Password");
            mPasswordErr.setTextColor(err.containsKey("password")?Color.RED:Color.BLACK);
            mEmail.setBackgroundResource(err.containsKey("email") ? R.drawable.bg_editbox_err : R.drawable.bg_editbox);
            mPassword.setBackgroundResource(err.containsKey("password") ? R.drawable.bg_editbox_err : R.drawable.bg_editbox);
            // A user error of "is locked", in any letter case, overrides whatever the email line
            // showed.
            if (err.containsKey("user") && err.get("user").equalsIgnoreCase("is locked")) {
                mEmailErr.setText("Email Not Found! User Blocked.");
                mEmailErr.setTextColor(Color.RED);
                mEmail.setBackgroundResource(R.drawable.bg_editbox_err);
            }
        }
    }
}
