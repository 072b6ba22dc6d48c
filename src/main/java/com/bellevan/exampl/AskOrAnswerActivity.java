/*
 * Landing screen that shows the user's institution name, description and button text over a camera
 * preview, with a button that opens the question-asking screen. A user with no institution name is
 * sent to signup instead, and this activity finishes. When the stored chat websocket URL is empty,
 * it fetches configuration and user details in the background and refreshes the labels and drawer
 * when the details arrive. On each resume it loads the subject list into DataHolder if none is
 * held yet.
 */
package com.bellevan.exampl;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.bellevan.exampl.adapters.NavigationDrawerAdapter;
import com.bellevan.exampl.api.ConfigurationService;
import com.bellevan.exampl.api.SubjectService;
import com.bellevan.exampl.api.UserApi;
import com.bellevan.exampl.model.DataHolder;
import com.bellevan.exampl.model.Store;
import com.bellevan.exampl.model.Subject;
import com.bellevan.exampl.model.User;
import com.bellevan.exampl.response.ConfigurationResponse;
import com.bellevan.exampl.rest.RestCallback;
import com.bellevan.exampl.subjectmodel.SubjectsResponse;
import com.bellevan.exampl.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class AskOrAnswerActivity extends CameraPreviewActivity implements View.OnClickListener,NavigationDrawerAdapter.OnItemClickListener {
private static final String TAG = "AskOrAnswerActivity";
    /**
     * Static, so it keeps its value across instances and is overwritten only when the store holds
     * a "payment" key.
     */
    public static boolean isPaymentAllow = false;
    /**
     * Dismissed by onUserAuthenticated when it is showing.
     */
    ProgressDialog progressDialog;
    FirebaseAnalytics mFirebaseAnalytics;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // mView is assigned before super.onCreate, so the base class already has it while its
        // onCreate runs.
        mView = getLayoutInflater().inflate(R.layout.activity_landing, null);
        super.onCreate(savedInstanceState);
        final User user = User.getCurrent(this);
        // With no institution name, signup opens with a flag asking for the institute step.
        // finish() closes this screen, and none of the setup below runs.
        if (Util.isEmpty(user.getInstitutionName())) {
            Intent intent = new Intent(this, SignupActivity.class);
            intent.putExtra("flag", "showInstituteFragment");
            startActivity(intent);
            finish();
        } else {
            setContentView(mView);
            FrameLayout previewLayout = (FrameLayout) findViewById(R.id.camera_preview);
            // The camera preview is placed inside this frame through the parent class's
            // setPreview.
            setPreview(previewLayout);
            findViewById(R.id.get_started).setOnClickListener(this);
            storeEventCount(false);

            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);

            if (getSupportActionBar() != null) {
                // The title is cleared so the toolbar shows no text.
                getSupportActionBar().setTitle(null);
            }


            //===========payment======
            Store store = new Store(getApplicationContext());
            // The contains check keeps the current value when the key was never stored, instead of
            // resetting it to false.
            if (store.getStore().contains("payment")) {
                isPaymentAllow = store.getStore().getBoolean("payment", false);
            }

            ((TextView) findViewById(R.id.institution_name)).setText(user.getInstitutionName());
            ((TextView) findViewById(R.id.description)).setText(user.getDescription());
            ((Button) findViewById(R.id.get_started)).setText(user.getButton_text());

            // Both background requests run only when the stored chat websocket URL is empty.
            if(com.bellevan.exampl.chat.Util.isEmpty(user.getChat_websocket_url())) {
                ConfigurationService configurationService = Util.createRetrofit().create(ConfigurationService.class);
                // Requests carry the user token and the installation identifier as header-style
                // strings.
                Call<ConfigurationResponse> call = configurationService.getConfig("Token token=" + User.getCurrent(getApplicationContext()).getUserToken(),"installation_identifier=" + Util.getInstallationIdentifier(getApplicationContext()));
                call.enqueue(new retrofit2.Callback<ConfigurationResponse>() {
                    @Override
                    public void onResponse(Call<ConfigurationResponse> call, Response<ConfigurationResponse> response) {
                        try {
                            // The body is turned into JSON text with Gson and parsed back, so
                            // saveConfig receives a JSONObject. A null body becomes the text null,
                            // which JSONObject rejects, so nothing is saved.
                            JSONObject obj = new JSONObject(new Gson().toJson(response.body()));
                            user.saveConfig(obj);
                        } catch (JSONException e) { e.printStackTrace(); }
                    }
                    @Override
                    public void onFailure(Call<ConfigurationResponse> call, Throwable t) {}
                });

                UserApi userApi = new UserApi(this);
                userApi.setCallback(new RestCallback() {
                    @Override
                    public void success(Object obj) {
                        JSONObject data = (JSONObject) obj;
                        Log.d(".Exampl", "refreshTutorOption() data = "+data.toString());
                        // The details are saved first, then the user is read again so the drawer
                        // shows the new values.
                        User u = User.getCurrent(AskOrAnswerActivity.this);
                        u.saveDetails(data.optJSONObject("user"));
                        refreshDrawerList(u);

                        // Read once more after refreshDrawerList so the labels match the saved
                        // details.
                        User u1 = User.getCurrent(AskOrAnswerActivity.this);
                        ((TextView) findViewById(R.id.institution_name)).setText(u1.getInstitutionName());
                        ((TextView) findViewById(R.id.description)).setText(u1.getDescription());
                        ((Button) findViewById(R.id.get_started)).setText(u1.getButton_text());

                    }
                });
                userApi.getDetails(user.getId());
            }
        }
    }

    public void onUserAuthenticated() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // DataHolder keeps the list between resumes, so it is fetched only while none is held.
        if(DataHolder.getInstance().getSubjectsList() == null) {
            getSubjectsListSilent();
        }
    }


    @Override
    public void onClick(View v) {
        // The analytics instance is fetched on each click before the event is logged.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        switch (v.getId()) {
            case R.id.get_started:
                showAskQuestions();
                mFirebaseAnalytics.logEvent("Post_Question_Start", null);
                break;
        }
    }

    private void getSubjectsListSilent() {
        SubjectService subjectService = Util.createRetrofit().create(SubjectService.class);
        // Uses the same token and installation identifier strings as the configuration request.
        Call<SubjectsResponse> call = subjectService.getSubjectsSilent("Token token=" + User.getCurrent(getApplicationContext()).getUserToken(),"installation_identifier=" + Util.getInstallationIdentifier(getApplicationContext()));
        call.enqueue(new retrofit2.Callback<SubjectsResponse>() {
            @Override
            public void onResponse(Call<SubjectsResponse> call, Response<SubjectsResponse> response) {
                try {
                    JSONObject data = new JSONObject(new Gson().toJson(response.body()));
                    // A body without a subjects array throws JSONException and nothing is kept.
                    DataHolder.getInstance().setSubjectsList(Subject.parseList(data.getJSONArray("subjects")));
                    // The same array is also stored on the user as JSON text, alongside the parsed
                    // list in DataHolder.
                    User.getCurrent(AskOrAnswerActivity.this).setSubjectsList(data.getJSONArray("subjects").toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onFailure(Call<SubjectsResponse> call, Throwable t) {}
        });
    }

    private void showAskQuestions() {
        startActivity(new Intent(this, AskQuestionsActivity.class));
    }
}
