/*
 * Fragment screen where the current user either enters an institute code or skips that step; each
 * path registers the user through UserApi. On success, the returned user is saved as the logged-in
 * user, an analytics event and property are recorded, an account-created view is shown, and after
 * 1.5 seconds this activity closes and TutorApplicationActivity opens. An "Invalid institute code"
 * error shows the inline error label, which hides again on the next edit. A username error opens a
 * dialog to change the username, and pressing Update runs the same request again with the new
 * name.
 */
package com.bellevan.exampl.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.bellevan.exampl.R;
import com.bellevan.exampl.TutorApplicationActivity;
import com.bellevan.exampl.api.UserApi;
import com.bellevan.exampl.model.User;
import com.bellevan.exampl.rest.RestCallback;
import com.bellevan.exampl.rest.RestErrorCallback;
import com.bellevan.exampl.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class InstitutonAddFragment extends Fragment {
    private View view;

    private FirebaseAnalytics mFirebaseAnalytics;

    private EditText institureCode;

    /**
     * Loaded once in onCreateView and shared by both requests and the username dialogs, which
     * change its username before retrying.
     */
    private User user;

    private TextView errorText;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_add_institute, container, false);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());

        institureCode = (EditText) view.findViewById(R.id.institureCode);
        errorText = (TextView) view.findViewById(R.id.errorText);
        // INVISIBLE rather than GONE, so the label keeps its space and showing it later does not
        // shift the layout.
        errorText.setVisibility(View.INVISIBLE);

        institureCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit hides a shown error, so an old message does not stay next to new input.
                errorText.setVisibility(View.INVISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        Button skip = (Button) view.findViewById(R.id.skipBtn);
        user = User.getCurrent(getActivity());

        skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                skipInstitute();
            }
        });

        Button submit = (Button) view.findViewById(R.id.submitBtn);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitInstitute();
            }
        });

        return view;
    }

    private void submitInstitute() {
        // Only a non-blank code is sent; a blank or all-space code shows a prompt instead of
        // calling the server.
        if (!TextUtils.isEmpty(institureCode.getText().toString().trim())) {
            UserApi userApi = new UserApi(getActivity());
            userApi.setCallback(new RestCallback() {
                @Override
                public void success(Object response) {
                    JSONObject object = (JSONObject) response;
                    // The user is saved before the activity check, so the details are stored even
                    // if the screen was left during the request.
                    user.saveDetails(object.optJSONObject("user"));
                    user.saveCurrentLoggedInUser(user.getId());
                    // A screen left while the request ran has no activity to go on with.
                    if (getActivity() == null) {
                        return;
                    }
                    showAccountCreated(view);
                    FirebaseAnalytics.getInstance(getActivity()).logEvent("Institute_Join_Submit", null);

                    mFirebaseAnalytics.setUserProperty("Instutition", user.getInstitutionID());
                }
            });
            userApi.setErrorCallback(new RestErrorCallback() {
                @Override
                public void error(String error) {
                    if (getActivity() == null) {
                        return;
                    }
                    // Matched by substring on the raw error text. Errors that mention neither this
                    // text nor "username" change nothing on screen.
                    if (error.contains("Invalid institute code")) {
                        errorText.setText("Invalid institute code");
                        errorText.setVisibility(View.VISIBLE);
                    } else if (error.contains("username")) {
                        try {
                            JSONObject jsonObject = new JSONObject(error);
                            // The "errors" value is parsed again from its string form, and its
                            // "username" entry replaces the raw error. If parsing fails, the raw
                            // error text is kept and used below.
                            JSONObject errors = new JSONObject(jsonObject.opt("errors").toString());
                            error = errors.optString("username");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                        alertDialog.setTitle("Change username");
                        // Strips two characters from each end, which suits an array shown as a
                        // string: ["Name taken"] has 14 characters, and substring(2, 12) gives
                        // Name taken.
                        alertDialog.setMessage(error.substring(2, error.length() - 2));

                        final EditText userNameEdt = new EditText(getActivity());
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT
                        );
                        lp.setMargins(10, 0, 10, 0);
                        userNameEdt.setLayoutParams(lp);
                        userNameEdt.setText(user.getUsername());
                        alertDialog.setView(userNameEdt);
                        alertDialog.setPositiveButton("Update", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Saves the edited name on the user and sends the same request
                                // again, so each retry rereads the code field and can open another
                                // dialog.
                                user.setUsername(userNameEdt.getText().toString());
                                submitInstitute();
                            }
                        });
                        alertDialog.show();
                    }
                }
            });
            // Sends the trimmed code with the username. The result comes back only through the
            // callbacks set above, which are in place before this call.
            userApi.registerWithInstitute(institureCode.getText().toString().trim(), user.getUsername());
        } else {
            errorText.setText("Please enter institute code");
            errorText.setVisibility(View.VISIBLE);
        }

    }

    private void skipInstitute() {
        // Same flow as submitInstitute but without a code: it registers with only the username,
        // logs a separate skip event, and has no invalid-code branch.
        UserApi userApi = new UserApi(getActivity());
        userApi.setCallback(new RestCallback() {
            @Override
            public void success(Object response) {
                JSONObject object = (JSONObject) response;
                user.saveDetails(object.optJSONObject("user"));
                user.saveCurrentLoggedInUser(user.getId());
                if (getActivity() == null) {
                    return;
                }
                showAccountCreated(view);
                FirebaseAnalytics.getInstance(getActivity()).logEvent("Institute_Join_Skip", null);
                mFirebaseAnalytics.setUserProperty("Instutition", user.getInstitutionID());
            }
        });

        userApi.setErrorCallback(new RestErrorCallback() {
            @Override
            public void error(String error) {
                if (getActivity() == null) {
                    return;
                }
                // Only username errors are handled here; any other error leaves the screen as it
                // is.
                if (error.contains("username")) {
                    try {
                        JSONObject jsonObject = new JSONObject(error);
                        JSONObject errors = new JSONObject(jsonObject.opt("errors").toString());
                        error = errors.optString("username");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                    alertDialog.setTitle("Change username");
                    alertDialog.setMessage(error.substring(2, error.length() - 2));

                    final EditText userNameEdt = new EditText(getActivity());
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    );
                    lp.setMargins(10, 0, 10, 0);
                    userNameEdt.setLayoutParams(lp);
                    userNameEdt.setText(user.getUsername());
                    alertDialog.setView(userNameEdt);
                    alertDialog.setPositiveButton("Update", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            user.setUsername(userNameEdt.getText().toString());
                            // Retries the skip request with the new username.
                            skipInstitute();
                        }
                    });
                    alertDialog.show();

                }

            }
        });

        userApi.registerWithOutInstitute(user.getUsername());
    }

    /**
     * Switches the screen to its confirmation state and schedules the move to the next activity.
     */
    private void showAccountCreated(View view) {
        view.findViewById(R.id.signup_parent).setVisibility(View.GONE);
        view.findViewById(R.id.layout_bottom).setVisibility(View.GONE);
        Util.setStatusBarColor(getActivity(), getResources().getColor(R.color.gradient_bg));
        // Making a ViewStub visible inflates its layout and removes the stub from the hierarchy,
        // so a later lookup of this id can return null; the check covers that case.
        ViewStub v = (ViewStub) view.findViewById(R.id.info_account_created);
        if (v != null)
            v.setVisibility(View.VISIBLE);

        // The Handler posts to the looper of the thread that calls this method, and the
        // confirmation stays on screen for 1500 ms before the switch.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // A screen left meanwhile has no activity to finish or start from.
                if (getActivity() == null) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Finishes the current activity before starting TutorApplicationActivity,
                        // so this screen is not left on the back stack.
                        getActivity().finish();
                        startActivity(new Intent(getActivity(), TutorApplicationActivity.class));

                    }
                });
            }
        }, 1500);
    }


}
