package com.bellevan.exampl;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.bellevan.exampl.api.QuestionApi;
import com.bellevan.exampl.chat.ChatActivity;
import com.bellevan.exampl.model.DataHolder;
import com.bellevan.exampl.model.LiveChatRequest;
import com.bellevan.exampl.model.Question;
import com.bellevan.exampl.rest.RestCallback;
import com.bellevan.exampl.rest.RestErrorCallback;

import org.json.JSONObject;

/**
 * Loading screen that resolves a live chat request, stores it in DataHolder, starts ChatActivity
 * and finishes. Sources are tried in order: the question_id extra, the conversation_identifier
 * extra, then the intent's data URI.
 */
public class LoadQuestionAndLiveChat extends BaseActivity {
    private LiveChatRequest mLiveRequest;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading);

        Bundle extras = getIntent().getExtras();

        if (extras != null && extras.containsKey("question_id")) {
            int questionId = extras.getInt("question_id");
            QuestionApi api = new QuestionApi(this);
            api.setCallback(new RestCallback() {
                @Override
                public void success(Object obj) {
                    // Every success handler follows the same sequence. It parses "question", takes
                    // its live request and links the request back to the question. The request is
                    // stored as selected before ChatActivity starts.
                    Question mQuestion = Question.parseJson(((JSONObject)obj).optJSONObject("question"));
                    mLiveRequest = mQuestion.getLiveRequest();
                    mLiveRequest.setQuestion(mQuestion);
                    DataHolder.getInstance().setSelectedLiveChatRequest(mLiveRequest);

                    startActivity(new Intent(LoadQuestionAndLiveChat.this, ChatActivity.class));
                    finish();
                }
            });
            api.getQuestion(questionId);
        } else if (extras != null && extras.containsKey("conversation_identifier")) {
            QuestionApi api = new QuestionApi(this);
            api.setCallback(new RestCallback() {
                @Override
                public void success(Object obj) {
                    Question mQuestion = Question.parseJson(((JSONObject)obj).optJSONObject("question"));

                    mLiveRequest = mQuestion.getLiveRequest();
                    mLiveRequest.setQuestion(mQuestion);
                    DataHolder.getInstance().setSelectedLiveChatRequest(mLiveRequest);

                    startActivity(new Intent(LoadQuestionAndLiveChat.this, ChatActivity.class));
                    finish();
                }
            });
            // Errors are ignored, so the screen stays on the loading layout.
            api.setErrorCallback(new RestErrorCallback() {
                @Override
                public void error(String response) {

                }
            });
            api.getQuestionBasesOnConversationID(extras.getString("conversation_identifier"));
        } else if (getIntent() != null) {
            Uri deepLink = getIntent().getData();
            // Without data no request is made, and the screen stays on the loading layout.
            if (deepLink != null) {
                Log.d(".Exampl", "deeplink uri = " + deepLink.toString() );
                // Strips every non-digit from the path and joins what remains: "/question/42"
                // gives 42, and "/q/4/x2" also gives 42. A path with no digits makes parseInt("")
                // throw NumberFormatException.
                int questID = Integer.parseInt(deepLink.getPath().replaceAll("[^0-9]",""));
                QuestionApi api = new QuestionApi(this);
                api.setCallback(new RestCallback() {
                    @Override
                    public void success(Object obj) {
                        Question mQuestion = Question.parseJson(((JSONObject)obj).optJSONObject("question"));
                        mLiveRequest = mQuestion.getLiveRequest();
                        mLiveRequest.setQuestion(mQuestion);
                        DataHolder.getInstance().setSelectedLiveChatRequest(mLiveRequest);

                        startActivity(new Intent(LoadQuestionAndLiveChat.this, ChatActivity.class));
                        finish();
                    }
                });
                api.setErrorCallback(new RestErrorCallback() {
                    @Override
                    public void error(String response) {

                    }
                });
                api.getQuestion(questID);
            }

        } else {
            // Reuses whatever request is already selected in DataHolder.
            mLiveRequest = DataHolder.getInstance().getSelectedLiveChatRequest();
            DataHolder.getInstance().setSelectedLiveChatRequest(mLiveRequest);

            startActivity(new Intent(LoadQuestionAndLiveChat.this, ChatActivity.class));
            finish();
        }
        if(badger!=null){
            badger.setVisibility(View.GONE);
        }
    }
}
