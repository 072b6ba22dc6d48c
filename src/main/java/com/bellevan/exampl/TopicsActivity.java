/*
 * First step in choosing a question's category. Subjects are fetched with Retrofit, their topics
 * are flattened into a sorted picker, and Continue passes the chosen topic plus the question's
 * content extras to SubTopicsActivity. The fetched subjects are also stored in DataHolder and on
 * the current User. A RESULT_OK from SubTopicsActivity is passed on and this screen finishes, so a
 * successful post closes both screens.
 */
package com.bellevan.exampl;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.bellevan.exampl.adapters.TopicSubTopicPickerAdapter;
import com.bellevan.exampl.api.SubjectApi;
import com.bellevan.exampl.api.SubjectService;
import com.bellevan.exampl.model.DataHolder;
import com.bellevan.exampl.model.Subject;
import com.bellevan.exampl.model.Topic;
import com.bellevan.exampl.model.User;
import com.bellevan.exampl.subjectmodel.SubjectsResponse;
import com.bellevan.exampl.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class TopicsActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    private static final int REQUEST_CODE_SUB_TOPICS = 200;
    private ListView mTopicsListview;
    private Button mButtonContinue;
    /**
     * Null until a row is tapped. While it is null, Continue shows a toast instead of navigating.
     */
    private Topic mSelectedTopic = null;
    private String mSelectedName;
    /**
     * Written by the network callback and read by populateList, which runs only after a parse
     * succeeds.
     */
    private List<Subject> mSubjects;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mView = getLayoutInflater().inflate(R.layout.activity_topic_sub, null);
        setContentView(mView);

        mTopicsListview = (ListView) findViewById(R.id.listview);
        mButtonContinue = (Button) findViewById(R.id.button_continue);
        mButtonContinue.setOnClickListener(this);
        findViewById(R.id.up).setOnClickListener(this);

        getSubjectsList();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.up:
                finish();
                break;
            case R.id.button_continue:
                if (mSelectedTopic != null) {
                    Gson gson = new Gson();
                    // The topic, with its sub-topics, travels as Gson JSON under
                    // "selected_topic_index", and SubTopicsActivity parses it back with Gson.
                    String jTopic = gson.toJson(mSelectedTopic);
                    mSelectedName = mSelectedTopic.getName().toString();
                    Intent i = getIntent();
                    Intent intent = new Intent(TopicsActivity.this, SubTopicsActivity.class);
                    // Each content extra is copied unchanged, so a missing one arrives as null.
                    // SubTopicsActivity then filters the media paths through Util.isValidFile.
                    intent.putExtra("audio_url", i.getStringExtra("audio_url"))
                            .putExtra("video_url", i.getStringExtra("video_url"))
                            .putExtra("video_thumbnail", i.getStringExtra("video_thumbnail"))
                            .putExtra("photo_image", i.getStringExtra("photo_image"))
                            .putExtra("drawn_image", i.getStringExtra("drawn_image"))
                            .putExtra("composite_image", i.getStringExtra("composite_image"))
                            .putExtra("body", i.getStringExtra("body"))
                            .putExtra("selected_topic_index", jTopic);
                    startActivityForResult(intent, REQUEST_CODE_SUB_TOPICS);
                    FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
                    mFirebaseAnalytics.logEvent("Select_Subject", null);

                } else {
                    Toast.makeText(this, "Select Topic", Toast.LENGTH_LONG).show();
                }
                break;

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Any other code, or a result that is not RESULT_OK, leaves this screen open for another
        // choice.
        if (requestCode == REQUEST_CODE_SUB_TOPICS && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void enableContinue(boolean enable) {

        mButtonContinue.setBackgroundColor(enable ? getResources().getColor(R.color.button_bg_indigo) : getResources().getColor(R.color.bg_disabled));
        mButtonContinue.refreshDrawableState();

    }

    private void getSubjectsList() {
        SubjectApi api = new SubjectApi(this);
        SubjectService topicsService = Util.createRetrofit().create(SubjectService.class);

        // Each argument carries its own prefix: the user's token as "Token token=" plus the token,
        // and the installation identifier after "installation_identifier=". SubjectService decides
        // where they go in the request.
        Call<SubjectsResponse> call = topicsService.getSubjects("Token token=" + User.getCurrent(getApplicationContext()).getUserToken(),"installation_identifier=" + Util.getInstallationIdentifier(getApplicationContext()));
        showProgress("Getting subjects...");
        // The request runs asynchronously, and Retrofit on Android delivers these callbacks on the
        // main thread, so populateList can touch views.
        call.enqueue(new retrofit2.Callback<SubjectsResponse>() {
            @Override
            public void onResponse(Call<SubjectsResponse> call, Response<SubjectsResponse> response) {
                try {
                    // Gson turns the Retrofit body back into text for the org.json parsers. A null
                    // body becomes "null", which JSONObject rejects with a JSONException that is
                    // caught below, as is a body without a subjects array.
                    String jRes = new Gson().toJson(response.body());
                    JSONObject json = new JSONObject(jRes);
                    mSubjects = Subject.parseList(json.getJSONArray("subjects"));
                    // A second parse of the same array gives the list stored in DataHolder;
                    // mSubjects is the list that populateList iterates.
                    List<Subject> subjects = Subject.parseList(json.getJSONArray("subjects"));
                    // A null list skips storing and showing. dismissProgress still runs after the
                    // if.
                    if (subjects != null){
                        DataHolder.getInstance().setSubjectsList(subjects);
                         // The raw subjects array is also saved on the user as a JSON string.
                         User.getCurrent(TopicsActivity.this).setSubjectsList(json.optJSONArray("subjects").toString());
                        populateList();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                dismissProgress();
            }

            @Override
            public void onFailure(Call<SubjectsResponse> call, Throwable t) {
                dismissProgress();
            }
        });
    }

    /**
     * A subject contributes only when it has topics and its first topic has sub-topics. All of
     * that subject's topics are then added, including ones without sub-topics.
     */
    private void populateList() {

        List<Topic> topics = new ArrayList<>();
        for (Subject subject : mSubjects){
            if (!subject.getTopics().isEmpty() && subject.getTopics().get(0).getSubTopics().size() > 0)
                topics.addAll(subject.getTopics());
        }
        // The sort runs over the merged list, so topics from different subjects are ordered
        // together by Topic's natural ordering.
        Collections.sort(topics);

        TopicSubTopicPickerAdapter adapter = new TopicSubTopicPickerAdapter(this, topics);
        mTopicsListview.setAdapter(adapter);
        mTopicsListview.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        TopicSubTopicPickerAdapter adapter = ((TopicSubTopicPickerAdapter) mTopicsListview.getAdapter());
        adapter.selectPosition(i);
        adapter.notifyDataSetChanged();
        enableContinue(true);
        // Taken from the adapter's sorted list, so position i matches the row on screen.
        mSelectedTopic = (Topic) adapter.getItem(i);
    }
}
