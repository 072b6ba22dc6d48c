/*
 * Lets the user pick a sub-topic of a topic that arrives as JSON, then builds a Community question
 * from the intent extras and posts it. The topic's sub-topics are sorted into a picker, and a tap
 * records the selection and recolours Continue. Continue builds mQuestion from the extras and the
 * chosen sub-topic's id, then sends it through QuestionApi. On success it opens ThankyouActivity
 * with the returned question JSON and finishes with RESULT_OK.
 */
package com.bellevan.exampl;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.bellevan.exampl.adapters.TopicSubTopicPickerAdapter;
import com.bellevan.exampl.api.QuestionApi;
import com.bellevan.exampl.model.Question;
import com.bellevan.exampl.model.Store;
import com.bellevan.exampl.model.Topic;
import com.bellevan.exampl.rest.RestCallback;
import com.bellevan.exampl.rest.RestErrorCallback;
import com.bellevan.exampl.util.AnnotationUtils;
import com.bellevan.exampl.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class SubTopicsActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * A result is forwarded to the caller only when it carries this code together with RESULT_OK.
     */
    private static final int REQUEST_CODE_CHOOSE_HELP = 200;
    private ListView mTopicsListview;
    private Button mButtonContinue;
    private Topic mSelectedTopic;
    /**
     * Set by onItemClick and null until a row is tapped; onClick checks it before building and
     * posting anything.
     */
    private Topic mSelectedSubTopic;
    /**
     * Built by setQuestion before posting. On success it is replaced by the server's parsed copy,
     * so showThankyouScreen reads the id the server returned.
     */
    private Question mQuestion;
    private String mSelectedSubTopicName;
    /**
     * Assigned in onClick when Continue is pressed.
     */
    FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mView = getLayoutInflater().inflate(R.layout.activity_topic_sub, null);
        setContentView(mView);

        mTopicsListview = (ListView) findViewById(R.id.listview);
        mButtonContinue = (Button) findViewById(R.id.button_continue);
        mButtonContinue.setOnClickListener(this);
        findViewById(R.id.up).setOnClickListener(this);
        ((TextView) findViewById(R.id.title)).setText("Seriously...what's your question really about? \n" +
                "\n" +
                "Choose from the options below!");
        // The extra holds a Topic that TopicsActivity serialized with Gson, so the same Gson
        // mapping reads it back, including its sub-topics.
        String jTopic = getIntent().getStringExtra("selected_topic_index");
        final Gson gson = new Gson();
        mSelectedTopic = gson.fromJson(jTopic, Topic.class);

        populateList();
    }

    private void populateList() {
        // The sub-topics are copied into a new list, so sorting does not reorder the list held by
        // mSelectedTopic. The sort uses Topic's own natural ordering.
        List<Topic> topicList = new ArrayList<>();
        topicList.addAll(mSelectedTopic.getSubTopics());
        Collections.sort(topicList);

        TopicSubTopicPickerAdapter adapter = new TopicSubTopicPickerAdapter(this, topicList);
        mTopicsListview.setAdapter(adapter);
        mTopicsListview.setOnItemClickListener(this);
    }

    private void enableContinue(boolean enable) {

        // Only the colour changes; the button stays clickable. The null check on mSelectedSubTopic
        // in onClick is what blocks posting before a selection.
        mButtonContinue.setBackgroundColor(enable ? getResources().getColor(R.color.button_bg_indigo) : getResources().getColor(R.color.bg_disabled));
        mButtonContinue.refreshDrawableState();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // TopicsActivity finishes when it gets RESULT_OK from this screen, so forwarding it here
        // unwinds the whole chain.
        if (requestCode == REQUEST_CODE_CHOOSE_HELP && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    public void firebase(String name, String val) {
        Bundle params = new Bundle();
        // The name argument becomes the event name and val is stored under the key "name";
        // firebase("A", "B") logs event A with name=B.
        params.putString("name", val);
        mFirebaseAnalytics.logEvent(name, params);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.up:
                finish();
                break;
            case R.id.button_continue:

                mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
                if (mSelectedSubTopic != null) {
                    Intent i = getIntent();
                    mSelectedSubTopicName = mSelectedSubTopic.getName();
                    // Order matters: postCommunityQuestion sends whatever mQuestion holds, so
                    // setQuestion must fill it first.
                    setQuestion();
                    postCommunityQuestion();
                } else {
                    Toast.makeText(this, "Select Sub-Topic", Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        TopicSubTopicPickerAdapter adapter = ((TopicSubTopicPickerAdapter) mTopicsListview.getAdapter());
        // The adapter marks the tapped row, and notifyDataSetChanged redraws the list so the
        // highlight moves.
        adapter.selectPosition(i);
        adapter.notifyDataSetChanged();
        enableContinue(true);

        // The item comes from the adapter's sorted list, so position i matches the row the user
        // sees.
        mSelectedSubTopic = (Topic) adapter.getItem(i);
    }

    private void setQuestion() {
        Intent data = getIntent();
        if (data != null) {
            mQuestion = new Question();
            mQuestion.setBody(data.getStringExtra("body"));
            // Each media extra is kept only when Util.isValidFile accepts it. Otherwise the field
            // is set to an empty string rather than left null.
            mQuestion.setAudioUrl(Util.isValidFile(data.getStringExtra("audio_url")) ? data.getStringExtra("audio_url") : "");
            mQuestion.setVideoUrl(Util.isValidFile(data.getStringExtra("video_url")) ? data.getStringExtra("video_url") : "");
            mQuestion.setVideoThumbnail(Util.isValidFile(data.getStringExtra("video_thumbnail")) ? data.getStringExtra("video_thumbnail") : "");
            mQuestion.setPhotoImageUrl(Util.isValidFile(data.getStringExtra("photo_image")) ? data.getStringExtra("photo_image") : "");
            mQuestion.setDrawnImageUrl(Util.isValidFile(data.getStringExtra("drawn_image")) ? data.getStringExtra("drawn_image") : "");
            mQuestion.setCompositeImageUrl(Util.isValidFile(data.getStringExtra("composite_image")) ? data.getStringExtra("composite_image") : "");
            // mSelectedSubTopic is non-null here because onClick checks it before calling this
            // method.
            mQuestion.setSubjectId(mSelectedSubTopic.getId());

            mQuestion.setType("Community");

            // The id is copied only when the extra exists, so the default of 0 never reaches the
            // question.
            if (data.hasExtra("id"))
                mQuestion.setId(data.getIntExtra("id", 0));
        }
    }

    private void postCommunityQuestion() {
        Log.i(".Exampl", "Posting question...");
        QuestionApi api = new QuestionApi(this);
        api.setCallback(new RestCallback() {
            @Override
            public void success(Object obj) {
                Log.i(".Exampl", "Community Question created = " + obj);
                AnnotationUtils.clearAnnotationsCache();
                // The callback treats obj as a JSONObject. optJSONObject returns null when the
                // "question" key is missing.
                JSONObject data = (JSONObject) obj;
                mQuestion = Question.parseJson(data.optJSONObject("question"));
                // Setting RESULT_OK before showThankyouScreen finishes this screen lets
                // TopicsActivity close as well.
                setResult(RESULT_OK);

                showThankyouScreen(data.optJSONObject("question"));

                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(SubTopicsActivity.this);
                mFirebaseAnalytics.logEvent("Select_Sub_Topic", null);
            }

        });
        api.setErrorCallback(new RestErrorCallback() {
            @Override
            public void error(String message) {
                // Errors are only logged. The screen stays open and mQuestion keeps the locally
                // built question, so pressing Continue posts again.
                Log.i(".Exampl", "Community Question error = " + message);
            }
        });
        api.postQuestion(mQuestion);
    }

    private void showThankyouScreen(JSONObject question) {
        Intent i = new Intent(SubTopicsActivity.this, ThankyouActivity.class);
        i.putExtra("question_obj", question.toString());
        i.putExtra("id", mQuestion.getId());
        startActivity(i);
        finish();
    }

    private void showPostedQuestion(JSONObject question){
        Store local_store = new Store(this);
        local_store.setNotified(false);
        local_store.isAppRunningFirstTimeAfterInstall();
        Intent i = new Intent(SubTopicsActivity.this, QDetailActivity.class);
        i.putExtra("question", question.toString());
        i.putExtra("just_posted_community", true);
        startActivity(i);
    }
}
