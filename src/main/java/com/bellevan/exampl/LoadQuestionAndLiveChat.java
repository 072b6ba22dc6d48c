/*
 * The three remote lookups end the same way. The JSON reply's "question" object is parsed, and its
 * live chat request is linked back to that question. Both the request and its Layer conversation
 * id are then stored in the DataHolder singleton before ChatActivity starts. The lookups differ
 * only in their source: a numeric id, a conversation identifier such as the one LayerPushReceiver
 * puts in its notification intent, or digits taken from a deep link path. Each success starts
 * ChatActivity and then finishes, so back from the chat skips this loading screen.
 */
package com.bellevan.exampl;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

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
 * extra, the intent's data URI, then the request already selected. A failed lookup shows a
 * message and finishes.
 */
public class LoadQuestionAndLiveChat extends BaseActivity {
    private LiveChatRequest mLiveRequest;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading);

        Bundle extras = getIntent().getExtras();

        // When present, question_id wins over every other source, even if conversation_identifier
        // is also given.
        if (extras != null && extras.containsKey("question_id")) {
            // getInt gives 0 when the extra was stored as another type, and that 0 is then
            // requested.
            int questionId = extras.getInt("question_id");
            QuestionApi api = new QuestionApi(this);
            api.setCallback(new RestCallback() {
                @Override
                public void success(Object obj) {
                    Question mQuestion = Question.parseJson(((JSONObject)obj).optJSONObject("question"));
                    mLiveRequest = mQuestion.getLiveRequest();
                    // setQuestion links the request back to the question it came from.
                    mLiveRequest.setQuestion(mQuestion);
                    DataHolder.getInstance().setSelectedLiveChatRequest(mLiveRequest);
                    // The conversation id is stored on its own as well as inside the selected
                    // request.
                    DataHolder.getInstance().setLayerConversationId(mLiveRequest.getLayerConversationId());

                    startActivity(new Intent(LoadQuestionAndLiveChat.this, ChatActivity.class));
                    finish();
                }
            });
            api.setErrorCallback(new RestErrorCallback() {
                @Override
                public void error(String response) {
                    cannotOpen();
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
                    DataHolder.getInstance().setLayerConversationId(mLiveRequest.getLayerConversationId());

                    startActivity(new Intent(LoadQuestionAndLiveChat.this, ChatActivity.class));
                    finish();
                }
            });
            api.setErrorCallback(new RestErrorCallback() {
                @Override
                public void error(String response) {
                    cannotOpen();
                }
            });
            api.getQuestionBasesOnConversationID(extras.getString("conversation_identifier"));
        } else if (getIntent().getData() != null) {
            Uri deepLink = getIntent().getData();
            // A path with no digits names no question, and is told as a failed lookup.
            if (deepLink.getPath().matches(".*[0-9].*")) {
                Log.d(".Exampl", "deeplink uri = " + deepLink.toString() );
                // Strips every non-digit from the path and joins what remains: "/question/42"
                // gives 42, and "/q/4/x2" also gives 42.
                int questID = Integer.parseInt(deepLink.getPath().replaceAll("[^0-9]",""));
                QuestionApi api = new QuestionApi(this);
                api.setCallback(new RestCallback() {
                    @Override
                    public void success(Object obj) {
                        Question mQuestion = Question.parseJson(((JSONObject)obj).optJSONObject("question"));
                        mLiveRequest = mQuestion.getLiveRequest();
                        mLiveRequest.setQuestion(mQuestion);
                        DataHolder.getInstance().setSelectedLiveChatRequest(mLiveRequest);
                        DataHolder.getInstance().setLayerConversationId(mLiveRequest.getLayerConversationId());

                        startActivity(new Intent(LoadQuestionAndLiveChat.this, ChatActivity.class));
                        finish();
                    }
                });
                api.setErrorCallback(new RestErrorCallback() {
                    @Override
                    public void error(String response) {
                        cannotOpen();
                    }
                });
                api.getQuestion(questID);
            } else {
                cannotOpen();
            }

        } else {
            // Reuses whatever request is already selected in DataHolder; with none there is no
            // chat to open.
            mLiveRequest = DataHolder.getInstance().getSelectedLiveChatRequest();
            DataHolder.getInstance().setSelectedLiveChatRequest(mLiveRequest);

            if (mLiveRequest != null) {
                startActivity(new Intent(LoadQuestionAndLiveChat.this, ChatActivity.class));
            }
            // The screen finishes whether or not a chat was started.
            finish();
        }
        // badger, when set, is hidden on this screen.
        if(badger!=null){
            badger.setVisibility(View.GONE);
        }
    }

    /** Tells that the chat could not be opened and leaves the loading screen. */
    private void cannotOpen() {
        Toast.makeText(this, "Could not open the chat.", Toast.LENGTH_LONG).show();
        finish();
    }
}
