/*
 * Runs a live one-to-one chat about a question. onCreate fills the header from the live chat
 * request held by DataHolder, then GetMessagesTask loads earlier messages over HTTP, draws them,
 * and only then opens the WebSocket through connectWebSocketAsync. The socket's onOpen subscribes
 * to the conversation channel. Incoming frames either update the online status and typing
 * indicator, or are appended to messagesData, after which every message view is redrawn. Outgoing
 * text, typing notices, picture messages (uploaded to S3 first) and the session-ended marker all
 * use one JSON envelope of command, identifier and data. Ending the chat calls the end-live-chat
 * API and broadcasts the marker, then exitScreen finishes the screen, showing a receipt on the
 * student's side.
 */
package com.bellevan.exampl.chat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.amazonaws.AmazonClientException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.Protocol;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.mobileconnectors.s3.transfermanager.TransferManager;
import com.amazonaws.mobileconnectors.s3.transfermanager.Upload;
import com.amazonaws.mobileconnectors.s3.transfermanager.model.UploadResult;
import com.amazonaws.services.s3.AmazonS3Client;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.bellevan.exampl.AskQuestionsActivity;
import com.bellevan.exampl.BaseActivity;
import com.bellevan.exampl.R;
import com.bellevan.exampl.ReceiptActivity;
import com.bellevan.exampl.TutorProfileActivity;
import com.bellevan.exampl.api.QuestionApi;
import com.bellevan.exampl.api.QuestionService;
import com.bellevan.exampl.api.TutorApi;
import com.bellevan.exampl.model.DataHolder;
import com.bellevan.exampl.model.LiveChatRequest;
import com.bellevan.exampl.model.Question;
import com.bellevan.exampl.model.Store;
import com.bellevan.exampl.model.User;
import com.bellevan.exampl.response.QuestionResponse;
import com.bellevan.exampl.rest.RestCallback;
import com.bellevan.exampl.rest.RestErrorCallback;
import com.bellevan.exampl.util.AnnotationUtils;
import com.bellevan.exampl.util.ExamplConstants;
import com.bellevan.exampl.util.ImageLoaderUtil;
import com.bellevan.exampl.video.VideoPlayerActivity;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.java_websocket.client.DefaultSSLWebSocketClientFactory;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The activity is its own click, touch and text-change listener, so sendButton, several header
 * views, the picture and end-chat buttons and the input field all route into the methods below.
 */
public class ChatActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener, TextWatcher {

    /**
     * Request code for the picture screen started from button_take_picture; onActivityResult acts
     * only on results carrying this code.
     */
    public static final int REQUEST_CODE_LAYER = 218;
    public static final int RESULT_START_SESSION = -7;


    private Activity mActivity;
    /**
     * Stays null until connectWebSocket runs on a background thread after the history has loaded,
     * so the send paths check both null and an open connection before sending.
     */
    private WebSocketClient mWebSocketClient;
    private EditText userInput;
    private ImageButton sendButton;
    /**
     * Media type of the last outgoing speak frame, "text" from sendButtonClicked or "image" from
     * the upload task.
     */
    private String TYPE;

    /**
     * Shows the other participant's typing text; each notice is cleared by a timer task 3000 ms
     * later.
     */
    private TextView typingIndicator;
    /**
     * userName is the current user's name and is sent as the identity in every frame;
     * conversationID comes from DataHolder and selects the chat channel and the history url.
     */
    private String userName, conversationID;
    private ScrollView conversationScroll;
    private LinearLayout conversationView;
    private LinearLayout topBar;

    /**
     * Null until GetMessagesTask fills it; after that it holds the drawn messages in arrival order
     * and is only changed on the UI thread.
     */
    private ArrayList<MessagesData> messagesData;

    /**
     * One Timer shared by all typing notices; its tasks run on the timer's own thread.
     */
    private Timer timer;
    public static String currentChatLayerConversationID;
    public static boolean isChatAlive = false;

    /**
     * Holds the "Chat Ended" dialog opened when the other side's session-ended marker arrives.
     */
    private AlertDialog mDialog;
    private LiveChatRequest mLiveRequest;
    /**
     * Set in onDestroy and checked before every reconnect, so a late close callback or a finishing
     * history load opens no new socket for a dead screen.
     */
    private boolean mDestroyed;

    private User user;
    private Store mStore;


    /**
     * Tutor of the current request, read in onCreate and used for the name in the chat-ended
     * dialog on the student's side.
     */
    private static User mTutor;

    /**
     * Compares the request's tutor id with the signed-in user's id; needs mLiveRequest to be set,
     * as it is once onCreate has run.
     */
    protected boolean isTutorSide() {
        return mLiveRequest.getTutor().getId() == User.getCurrent(mActivity).getId();
    }

    /**
     * Id of the other participant, chosen in onCreate and passed to TutorProfileActivity; it stays
     * 0 when there is no request.
     */
    private int userID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        timer = new Timer();
        mActivity = this;
        // The conversation id and request are read from the DataHolder singleton, so the caller
        // must store them there before starting this screen.
        conversationID = DataHolder.getInstance().getLayerConversationId();
        mLiveRequest = DataHolder.getInstance().getSelectedLiveChatRequest();

        // Read before the null check below, so this line relies on a request already being
        // selected.
        mTutor = mLiveRequest.getTutor();
        user = User.getCurrent(mActivity);
        userName = User.getCurrent(mActivity).getUsername();
        mStore = new Store(mActivity);
        // Clears the stored last-message image url for the new chat; button_take_picture forwards
        // a stored url only when it contains the S3 base url.
        mStore.deleteLastMsgImageUrl();

        // Stays empty when there is no request, and then both avatar views hide their spinners
        // instead of loading.
        String avatar = "";

        mLiveRequest = DataHolder.getInstance().getSelectedLiveChatRequest();
        if (mLiveRequest != null) {
            String userName;
            // Roles are decided by username: the tutor sees the student who asked, and anyone else
            // sees the tutor.
            if (User.getCurrent(this).getUsername().equals(mLiveRequest.getTutor().getUsername())) {
                userName = mLiveRequest.getQuestion().getUser().getUsername();
                userID = mLiveRequest.getQuestion().getUser().getId();
                avatar = mLiveRequest.getQuestion().getUser().getAvatar();
            } else {
                userName = mLiveRequest.getTutor().getUsername();
                userID = mLiveRequest.getTutor().getId();
                avatar = mLiveRequest.getTutor().getAvatar();

            }
            ((TextView)findViewById(R.id.userName)).setText(userName);
            // photoTop and image_question both go through onClick, where their ids pick the
            // profile screen or the full image.
            findViewById(R.id.photoTop).setOnClickListener(this);
            // Loading avatar image in additional view at the top of conversation screen
            ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
            // An empty avatar url hides the spinner instead of starting a load.
            if (!com.bellevan.exampl.util.Util.isEmpty(avatar)) {
                ImageLoaderUtil.displayImage((ImageView) findViewById(R.id.photoTop), progressBar, avatar);
            } else {
                progressBar.setVisibility(View.GONE);
            }

            View imageQuestionLayout = findViewById(R.id.image_question_layout);
            // The question image uses the spinner found inside image_question_layout, so it does
            // not touch the header's progressBar.
            if (!Util.isEmpty(mLiveRequest.getQuestion().getImageUrl())) {
                findViewById(R.id.image_question_layout).setVisibility(View.VISIBLE);
                final ImageView iQ = (ImageView) findViewById(R.id.image_question);
                iQ.setOnClickListener(this);
                ImageLoaderUtil.displayImage(iQ, (ProgressBar) imageQuestionLayout.findViewById(R.id.progressBar), mLiveRequest.getQuestion().getImageUrl());

            }else{
                // Without an image the layout still shows: the spinner is hidden and a square
                // placeholder, one screen width on each side, takes its place.
                findViewById(R.id.image_question_layout).setVisibility(View.VISIBLE);
                ((ProgressBar)imageQuestionLayout.findViewById(R.id.progressBar)).setVisibility(View.GONE);
                // Showing placeholder image.
                final ImageView iQ = (ImageView) findViewById(R.id.image_question);
                iQ.setOnClickListener(this);
                iQ.setLayoutParams(new RelativeLayout.LayoutParams(Util.getScreenWidth(mActivity),Util.getScreenWidth(mActivity)));
                // Posting defers the drawable until the view's queue runs, after the new layout
                // params set just above have been applied.
                iQ.post(new Runnable() {
                    @Override
                    public void run() {
                        iQ.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(),R.drawable.ic_placeholder));
                    }
                });

            }

            View mvideo_annotation_question = findViewById(R.id.video_annotation_question);
            // The play button is wired only when the question has a video url; otherwise the whole
            // video block is hidden.
            if (!Util.isEmpty(mLiveRequest.getQuestion().getVideoUrl())) {
                findViewById(R.id.button_play_video).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(ChatActivity.this, VideoPlayerActivity.class);
                        intent.putExtra("videoUrl", mLiveRequest.getQuestion().getVideoUrl());
                        startActivity(intent);
                    }
                });
            }else{
                mvideo_annotation_question.setVisibility(View.GONE);
            }

            ((TextView) findViewById(R.id.topic)).setText(mLiveRequest.getQuestion().getTopicSubTopicName());

            // The header reads "<name> asks:"; the underline stops 6 characters before the end,
            // which is the length of " asks:". For "amy asks:", length 9, the span covers 0 to 3,
            // which is just "amy".
            SpannableString content = new SpannableString(mLiveRequest.getQuestion().getUser().getUsername() + " asks:");
            content.setSpan(new UnderlineSpan(), 0, content.length() - 6, 0);

            ((TextView) findViewById(R.id.student_name)).setText(content);

            // An empty question body hides the body view instead of showing blank text.
            if (Util.isEmpty(mLiveRequest.getQuestion().getBody())) {
                findViewById(R.id.body).setVisibility(View.GONE);
            } else {
                ((TextView) findViewById(R.id.body)).setText(mLiveRequest.getQuestion().getBody());
            }
        }

        // Loading avatar image
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
        // The same avatar also loads into the photo view of the profile row.
        if (!com.bellevan.exampl.util.Util.isEmpty(avatar)) {
            ImageLoaderUtil.displayImage((ImageView) findViewById(R.id.photo), progressBar, avatar);
        } else {
            progressBar.setVisibility(View.GONE);
        }
        // The profile row opens the other participant's profile using userID, as chosen in the
        // role check above.
        findViewById(R.id.profileDetailLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mActivity, TutorProfileActivity.class);
                intent.putExtra("userID", userID);
                mActivity.startActivity(intent);
            }
        });

        // UI References
        sendButton = (ImageButton) findViewById(R.id.send);
        // The views below are looked up once here and reused by the socket callbacks and by
        // drawConversation.
        topBar = (LinearLayout) findViewById(R.id.topbar);
        userInput = (EditText) findViewById(R.id.input);
        conversationScroll = (ScrollView) findViewById(R.id.scrollView);
        conversationView = (LinearLayout) findViewById(R.id.conversation);
        typingIndicator = (TextView) findViewById(R.id.typingIndicator);

        // Click Events
        sendButton.setOnClickListener(this);
        topBar.setOnClickListener(this);

        // Listeners
        userInput.addTextChangedListener(this);
        // The touch listener scrolls the conversation down once the keyboard has had time to open.
        userInput.setOnTouchListener(this);

        // Listing on pictures button
        findViewById(R.id.button_take_picture).setOnClickListener(this);
        // Listing on End chat button
        findViewById(R.id.button_end_chat).setOnClickListener(this);
        findViewById(R.id.up).setOnClickListener(this);

        // Loads the history first; the socket is opened only from GetMessagesTask.onPostExecute,
        // so live frames are added after messagesData exists.
        getExistingMessages();

    }

    /**
     * Runs on an AsyncTask worker thread. It builds a client for the user's chat url, sends an
     * Origin header set to the chat server url, and starts the connection. An invalid url returns
     * early without creating a client.
     */
    public void connectWebSocket() {
        URI uri;
        try {
            uri = new URI(user.getChat_websocket_url());
        } catch (URISyntaxException e) {
            e.printStackTrace();
            return;
        }
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Origin", user.getChat_sever_url());

        // Draft_17 is the RFC 6455 handshake of the Java-WebSocket library; the callbacks below
        // run on the library's threads, not on the UI thread.
        mWebSocketClient = new WebSocketClient(uri, new Draft_17(), headers, 0) {
            @Override
            public void onOpen(ServerHandshake serverHandshake) {
                Log.i("Websocket", "Opened");
                subscribeToWebSocket();
                dismissProgress();
            }

            @Override
            public void onMessage(final String s) {
                Log.i("Websocket", "onMessage" + s);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only frames containing both "identifier" and "message" are parsed; every
                        // other frame is only logged.
                        if (s.contains("identifier") && s.contains("message")) {
                            try {
                                JSONObject jsonObject = new JSONObject(s);
                                MessagesData mMessageData = new MessagesData();
                                // The frame's message field is itself a JSON string, so it is
                                // parsed a second time into an object.
                                JSONObject message = new JSONObject(jsonObject.getString("message"));

                                mMessageData.setUsername(message.getString("user"));
                                // Presence updates set the status label. When the frame names the
                                // current user, the label is cleared; another user shows "Online"
                                // when online and blank otherwise.
                                if (message.has("user_online")) {
                                    mMessageData.setOnline(message.getBoolean("user_online"));
                                    if (TextUtils.equals(User.getCurrent(getApplicationContext()).getUsername(), mMessageData.getUsername())) {
                                        ((TextView) findViewById(R.id.status)).setText("");
                                    } else if (mMessageData.isOnline()) {
                                        ((TextView) findViewById(R.id.status)).setText("Online");
                                    } else {
                                        ((TextView) findViewById(R.id.status)).setText("");
                                    }
                                }

                                // Frames with action_type are typing notices. They are shown only
                                // when they come from the other user and are never added to
                                // messagesData.
                                if (message.has("action_type")) {
                                    mMessageData.setAction_type(message.getString("action_type"));
                                    if (!mMessageData.getUsername().equals(userName)) {
                                        typingIndicator.setText(mMessageData.getAction_type());
                                        // TimerTask runs on the timer thread, so the reset is
                                        // posted back to the UI thread.
                                        timer.schedule(new TimerTask() {
                                            @Override
                                            public void run() {

                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        typingIndicator.setText("");
                                                    }
                                                });
                                            }
                                        }, 3000);
                                    }
                                } else {
                                    // A missing field throws here and leaves the later fields
                                    // null, yet the message is still added. For example, when
                                    // media_url is absent, created_at is never set and
                                    // addMessageToView skips the message.
                                    try {
                                        mMessageData.setText_content(message.getString("text_content"));
                                        mMessageData.setMedia_type(message.getString("media_type"));
                                        mMessageData.setMedia_url(message.getString("media_url"));
                                        mMessageData.setCreated_at(message.getString("created_at"));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }


                                    messagesData.add(mMessageData);
                                }
                                // Typing frames have no text_content, so they cause no redraw. The
                                // session-ended marker, the same text endChat sends, opens a
                                // dialog whose button ends the chat here too; any other text
                                // redraws the whole conversation.
                                if (mMessageData.getText_content() != null) {
                                    if (mMessageData.getText_content().equals("$\u00a3$$ion_\u00a3nd\u00a3d")) {
                                        // The dialog names the other side: the student's username
                                        // for the tutor, and the tutor's username otherwise.
                                        mDialog = Util.showInfoDialog(ChatActivity.this, "Chat Ended", (isTutorSide() ? mLiveRequest.getQuestion().getUser().getUsername() : mTutor.getUsername()) + " has closed the chat.", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                endChat();
                                            }
                                        });

                                    } else {
                                        drawConversation();
                                    }

                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
                if (user.getChat_websocket_url().startsWith("wss")) {
                    try {
                        SSLContext sslContext = SSLContext.getDefault();
                        mWebSocketClient.setWebSocketFactory(new DefaultSSLWebSocketClientFactory(sslContext));
                    } catch (NoSuchAlgorithmException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onClose(int code, String s, boolean b) {
                Log.i("Websocket", code + ": Closed " + s);
                dismissProgress();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // b (remote): the server dropped it, or answered onDestroy's close, so the
                        // screen must still be there too.
                        if (b && !isFinishing() && !mDestroyed) connectWebSocketAsync();
                    }
                });
            }

            @Override
            public void onError(Exception e) {
                Log.i("Websocket", "Error " + e.getMessage());
                dismissProgress();
            }

        };
        // For wss urls an SSL socket factory from the default SSLContext is set before connecting;
        // if NoSuchAlgorithmException is thrown, no factory is set.
        if (user.getChat_websocket_url().startsWith("wss")) {
            try {
                SSLContext sslContext = SSLContext.getDefault();
                mWebSocketClient.setWebSocketFactory(new DefaultSSLWebSocketClientFactory(sslContext));
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        }
        try {
            // connect returns once the attempt has started; its outcome arrives later through
            // onOpen, onError or onClose.
            mWebSocketClient.connect();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows "Connecting..." on the UI thread and calls connectWebSocket on a worker thread. The
     * progress is dismissed by onOpen, onClose or onError, not by onPostExecute, because connect
     * returns before the handshake ends.
     */
    private void connectWebSocketAsync() {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showProgress("Connecting...");
            }

            @Override
            protected Void doInBackground(Void... voids) {
                connectWebSocket();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
            }
        }.execute();
    }

    /**
     * Sends the subscribe command for this conversation, with app id and token. The identifier
     * object is turned into a string before nesting, as in every frame this class builds. It is
     * called from onOpen and from onResume.
     */
    private void subscribeToWebSocket() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("command", "subscribe");

            JSONObject identifier = new JSONObject();
            identifier.put("channel", "MessagesChannel");
            identifier.put("conversation_id", conversationID);
            identifier.put("username", userName);
            identifier.put("app_id", user.getChat_app_id());
            identifier.put("app_token", user.getChat_app_token());

            jsonObject.put("identifier", identifier.toString());

            mWebSocketClient.send(jsonObject.toString());


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirrors subscribeToWebSocket with the same identifier fields and the "unsubscribe" command;
     * it is called from onPause.
     */
    private void unSubscribeToWebSocket() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("command", "unsubscribe");

            JSONObject identifier = new JSONObject();
            identifier.put("channel", "MessagesChannel");
            identifier.put("conversation_id", conversationID);
            identifier.put("username", userName);
            identifier.put("app_id", user.getChat_app_id());
            identifier.put("app_token", user.getChat_app_token());

            jsonObject.put("identifier", identifier.toString());

            mWebSocketClient.send(jsonObject.toString());


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {


        // sendButton is matched by reference before the switch; every other view is dispatched by
        // its id.
        if (v == sendButton) {
            sendButtonClicked();
        }

        switch (v.getId()) {
            case R.id.up:
                // The up button finishes the screen without calling endChat.
                mActivity.finish();
                break;
            case R.id.button_end_chat:
                // Asks for confirmation first; only "Yes" calls endChat, and cancel just closes
                // the dialog.
                new AlertDialog.Builder(mActivity).setTitle("End Chat Session").setMessage("Are you sure you want to end the chat session?").setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        endChat();
                    }
                }).setNegativeButton(android.R.string.cancel, null).show();

                break;
            case R.id.button_take_picture:
                // Opens the picture screen with is_layer set; its result returns to
                // onActivityResult under REQUEST_CODE_LAYER.
                Intent i = new Intent(mActivity, AskQuestionsActivity.class);
                i.putExtra("is_layer", true);
                // Passing the question's image urls on to the picture screen.
                Question q = null;
                if (mLiveRequest != null) {
                    q = mLiveRequest.getQuestion();
                }
                if (q != null && !Util.isEmpty(q.getImageUrl())) {
                    i.putExtra("image_url_display", q.getImageUrl());
                }
                // The last message's image url is forwarded only when it contains the S3 base url
                // from getAwsFileUrl.
                if (mStore.getLastMsgImageUrl().contains(getAwsFileUrl(mActivity))) {
                    i.putExtra("image_url_layer",mStore.getLastMsgImageUrl());
                }

                // The question id and its toString form are added only when a question exists.
                if (q != null) {
                    i.putExtra("id", q.getId());
                    i.putExtra("question", q.toString());
                }
                mActivity.startActivityForResult(i, ChatActivity.REQUEST_CODE_LAYER);
                break;
            case R.id.photoTop:
                Intent intent1 = new Intent(this, TutorProfileActivity.class);
                intent1.putExtra("userID", userID);
                startActivity(intent1);
                break;
            case R.id.image_question:
                // Taps on the question image open the full view only when an image url exists, so
                // taps on the placeholder do nothing.
                if(!Util.isEmpty(mLiveRequest.getQuestion().getImageUrl()))
                Util.showImage(mActivity,mLiveRequest.getQuestion().getImageUrl());
                break;
        }
    }

    /**
     * Returns the constant S3 base url whatever context is passed; the upload task appends an
     * object key to it to form a message's media url.
     */
    private String getAwsFileUrl(Context mContext) {
        return ExamplConstants.AWS;
    }


    /**
     * Stamps the end time with the given pattern and clears the current user's live-chat flags
     * before calling the end-live-chat API. Both the success and the error callback then leave
     * through exitScreen.
     */
    private void endChat() {
        Log.d("Exampl", "LayerChatActivity endChat()");
        mLiveRequest.setSessionEndTime(Util.getDate(System.currentTimeMillis(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
        User current = User.getCurrent(mActivity);
        current.setLiveChatInProgress(false);
        current.setLiveChatAccepted(false, mLiveRequest.getQuestion().getId());

        QuestionApi api = new QuestionApi(mActivity);
        api.setCallback(new RestCallback() {
            @Override
            public void success(Object result) {
                JSONObject obj = (JSONObject) result;
                Log.d(".Exampl", "End Live Request = " + obj.toString());
                // The request parsed from the API response replaces mLiveRequest, so exitScreen
                // works on the server's copy.
                mLiveRequest = LiveChatRequest.parseJson(obj);

                if (conversationView != null) {
                    Log.d(".Exampl", "endChat()");
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("command", "message");

                        JSONObject identifier = new JSONObject();
                        identifier.put("channel", "MessagesChannel");
                        identifier.put("conversation_id", conversationID);
                        identifier.put("username", userName);
                        identifier.put("app_id", user.getChat_app_id());
                        identifier.put("app_token", user.getChat_app_token());

                        jsonObject.put("identifier", identifier.toString());

                        JSONObject message = new JSONObject();
                        // The marker text goes out inside a "session_ended" action; receivers
                        // match it in onMessage, and GetMessagesTask drops it from the history.
                        message.put("text_content", "$\u00a3$$ion_\u00a3nd\u00a3d");
                        message.put("conversation_id", conversationID);
                        message.put("username", userName);

                        JSONObject mdata = new JSONObject();
                        mdata.put("action", "session_ended");
                        mdata.put("message", message);
                        mdata.put("app_id", user.getChat_app_id());
                        mdata.put("app_token", user.getChat_app_token());

                        jsonObject.put("data", mdata.toString());
                        // The marker is broadcast only while the socket is open; otherwise the
                        // other side is not told over the socket.
                        if (mWebSocketClient != null && mWebSocketClient.getConnection().isOpen()) mWebSocketClient.send(jsonObject.toString());
                        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(ChatActivity.this);
                        firebaseAnalytics.logEvent("Live_Chat_Request_Ended", null);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // The screen exits only after the send attempt, so the marker is handed to the
                // socket before finish.
                exitScreen();
            }
        });
        api.setErrorCallback(new RestErrorCallback() {
            @Override
            public void error(String err) {
                Log.d(".Exampl", "EndChat API err = " + err);
                // On an API error the screen still exits, with the local live-chat flags already
                // cleared.
                exitScreen();
            }
        });
        api.endLiveChat(mLiveRequest, "");
    }

    /**
     * For the tutor, marks the request answered, returns RESULT_OK and shows a toast; for the
     * student, opens ReceiptActivity. In both cases the selected request is stored as the current
     * one and the screen finishes.
     */
    private void exitScreen() {
        if (isTutorSide()) {
            mLiveRequest.setStatus("answered");
            mActivity.setResult(RESULT_OK);
            Toast.makeText(mActivity, "Chat Closed.", Toast.LENGTH_LONG).show();
        }
        DataHolder.getInstance().setCurrentLiveChatRequest(DataHolder.getInstance().getSelectedLiveChatRequest());
        if (!isTutorSide()) {
            showReceiptActivity();
        }
        mActivity.finish();
    }

    private void showReceiptActivity() {
        Intent i = new Intent(mActivity, ReceiptActivity.class);
        mActivity.startActivity(i);
    }


    /**
     * Sends only non-blank input, checked after trim, yet the untrimmed text is sent, so "  hi "
     * goes out as "  hi ". Nothing is added to messagesData here; the message is drawn when it
     * arrives through onMessage.
     */
    private void sendButtonClicked() {

        // Before the socket is open the text stays in the input.
        if (!TextUtils.isEmpty(userInput.getText().toString().trim()) && mWebSocketClient != null && mWebSocketClient.getConnection().isOpen()) {
            TYPE = "text";
            String result = webSocketStructureForSpeak(userInput.getText().toString(), TYPE, "");
            mWebSocketClient.send(result);
            userInput.setText("");
            userInput.setText("");
            Util.hideKeyboard(userInput);
        }
    }

    /**
     * Builds the "speak" frame carrying text, media type and media url. As a side effect, each
     * call also reports the question to the server: the tutor marks it read through Retrofit, and
     * the student marks it unread through TutorApi. This runs for text as well as picture
     * messages.
     */
    private String webSocketStructureForSpeak(String textContent, String mediaType, String mediaURL) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("command", "message");

            JSONObject identifier = new JSONObject();
            identifier.put("channel", "MessagesChannel");
            identifier.put("conversation_id", conversationID);
            identifier.put("username", userName);
            identifier.put("app_id", user.getChat_app_id());
            identifier.put("app_token", user.getChat_app_token());

            jsonObject.put("identifier", identifier.toString());

            JSONObject message = new JSONObject();
            message.put("conversation_id", conversationID);
            message.put("media_type", mediaType);
            message.put("media_url", mediaURL);
            message.put("text_content", textContent);

            JSONObject data = new JSONObject();
            data.put("action", "speak");
            data.put("message", message);
            data.put("username", userName);
            data.put("app_id", user.getChat_app_id());
            data.put("app_token", user.getChat_app_token());

            jsonObject.put("data", data.toString());
            // Replaces the client's SSL factory for wss urls each time a frame is built.
            if (user.getChat_websocket_url().startsWith("wss")) {
                try {
                    SSLContext sslContext = SSLContext.getDefault();
                    mWebSocketClient.setWebSocketFactory(new DefaultSSLWebSocketClientFactory(sslContext));
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                }
            }

            if (isTutorSide()) {
                // A Retrofit client with a Gson converter is built for each message. The call
                // sends a "Token token=" auth value and the installation identifier, and both
                // callbacks ignore the outcome.
                Retrofit retrofit = new Retrofit.Builder().baseUrl(ExamplConstants.BASE_URL).addConverterFactory(GsonConverterFactory.create()).build();
                QuestionService service = retrofit.create(QuestionService.class);
                Call<QuestionResponse> call = service.markAsRead("Token token=" + User.getCurrent(getApplicationContext()).getUserToken(), "installation_identifier=" + com.bellevan.exampl.util.Util.getInstallationIdentifier(getApplicationContext()), mLiveRequest.getQuestion().getId());
                call.enqueue(new retrofit2.Callback<QuestionResponse>() {
                    @Override
                    public void onResponse(Call<QuestionResponse> call, Response<QuestionResponse> response) {

                    }

                    @Override
                    public void onFailure(Call<QuestionResponse> call, Throwable t) {

                    }
                });
            } else {
                TutorApi tutorApi = new TutorApi(mActivity);
                // On the student's side, the request is marked unread.
                tutorApi.markAsUnread(mLiveRequest);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * Each text change sends a "typing" frame whose action_type reads "<name> is typing...", which
     * receivers show for 3 seconds. Clearing the input after a send also passes through here and
     * sends one more notice.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // No typing notice before the socket is open.
        if (mWebSocketClient == null || !mWebSocketClient.getConnection().isOpen()) return;
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("command", "message");

            JSONObject identifier = new JSONObject();
            identifier.put("channel", "MessagesChannel");
            identifier.put("conversation_id", conversationID);
            identifier.put("username", userName);
            identifier.put("app_id", user.getChat_app_id());
            identifier.put("app_token", user.getChat_app_token());

            jsonObject.put("identifier", identifier.toString());

            JSONObject message = new JSONObject();
            message.put("conversation_id", conversationID);
            message.put("action_type", userName + " is typing...");

            JSONObject data = new JSONObject();
            data.put("action", "typing");
            data.put("message", message);
            data.put("username", userName);
            data.put("app_id", user.getChat_app_id());
            data.put("app_token", user.getChat_app_token());

            jsonObject.put("data", data.toString());

            if (user.getChat_websocket_url().startsWith("wss")) {
                try {
                    SSLContext sslContext = SSLContext.getDefault();
                    mWebSocketClient.setWebSocketFactory(new DefaultSSLWebSocketClientFactory(sslContext));
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                }
            }
            mWebSocketClient.send(jsonObject.toString());


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public boolean onTouch(View v, MotionEvent motionEvent) {
        // On finger up, waits 500 ms so the keyboard can open, then scrolls to the newest message.
        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            Log.d(".Exampl", "Touch on edit text chat.");
            Handler h = new Handler();
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            scrollToBottom();
                        }
                    });
                }
            }, 500);
        }
        // Returns false so the EditText still handles the touch itself, such as focus and cursor
        // placement.
        return false;
    }

    private void getExistingMessages() {
        // The string argument is not read by doInBackground.
        new GetMessagesTask().execute("");
    }

    /**
     * Removes every view and recreates one for each message, so each new message costs a full
     * rebuild of the list.
     */
    private void drawConversation() {
        conversationView.removeAllViews();
        for (int i = 0; i < messagesData.size(); i++)
            addMessageToView(messagesData.get(i), (i == messagesData.size() - 1));
        scrollToBottom();
    }

    public void addMessageToView(MessagesData msg, boolean tryEndChat) {
        // Messages without a username or created_at are skipped, including live frames whose
        // fields failed to parse.
        if (msg != null && msg.getUsername() != null && msg.getCreated_at() != null) {
            new MessageView(this, conversationView, msg);

        }
    }

    public void scrollToBottom() {
        // Posting lets the new children be laid out before the scroll to the bottom.
        conversationScroll.post(new Runnable() {
            @Override
            public void run() {
                conversationScroll.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only OK results from the picture screen that carry data are handled; the text extra may
        // be absent and is then passed on as null.
        if (requestCode == REQUEST_CODE_LAYER && resultCode == RESULT_OK) {
            if (data != null) {
                Log.d(".Exampl", "onActivityResult()");
                if (conversationView != null) {
                    sendPicAndText(data.getStringExtra("user_text_msg"));
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void sendPicAndText(String text) {
        Log.d(".Exampl", "sendPic()");
        // Sends the annotated capture when one is available, otherwise the raw captured file.
        uploadToS3AndSend(new File((AnnotationUtils.isAnnotationFileAvailable() ? AnnotationUtils.IMAGE_CAPTURED_FILE_OUTPUT_ANNOTATED : AnnotationUtils.IMAGE_CAPTURED_FILE_OUTPUT)), text);
    }


    private void uploadToS3AndSend(File f, final String text) {
        Log.d(".Exampl", "uploadToS3()");
        AWSCredentials credential = new BasicAWSCredentials(user.getAwsAccessKeyId(), user.getAwsSecretAccessKey());
        ClientConfiguration s3ClientConfig = new ClientConfiguration();
        s3ClientConfig.setProtocol(Protocol.HTTPS);
        s3ClientConfig.setConnectionTimeout(60000);
        s3ClientConfig.setSocketTimeout(80000);
        AmazonS3Client s3Client = new AmazonS3Client(credential, s3ClientConfig);
        if (!Util.isEmpty(ExamplConstants.S3_ENDPOINT)) s3Client.setEndpoint(ExamplConstants.S3_ENDPOINT);
        TransferManager manager = new TransferManager(s3Client);
        // The transfer starts here; the AsyncTask below only waits for it to finish.
        Upload upload = manager.upload(user.getAwsS3BucketName(), (Util.getInstallationIdentifier(mActivity) + "-" + System.currentTimeMillis() + "-" + f.getName()), f);
        AsyncTask<Upload, Void, UploadResult> asyncTask = new AsyncTask<Upload, Void, UploadResult>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                ((BaseActivity) mActivity).showProgress("Uploading...");
            }

            @Override
            protected UploadResult doInBackground(Upload... params) {
                try {
                    // Blocks the worker thread until the upload ends; an interrupt or a client
                    // error yields null instead of a result.
                    return params[0].waitForUploadResult();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (AmazonClientException ce) {
                    ce.printStackTrace();
                    Log.e(".Exampl", "Upload error while answering = " + ce.toString());
                }
                return null;
            }

            @Override
            protected void onPostExecute(UploadResult uploadResult) {
                TYPE = "image";
                // The image frame is sent only with a result and an open socket, using the base
                // url plus the uploaded key as media url; otherwise a toast reports the failure.
                if (uploadResult != null && mWebSocketClient != null && mWebSocketClient.getConnection().isOpen()) {
                    // Getting the file url
                    String url = getAwsFileUrl(mActivity) + uploadResult.getKey();
                    mWebSocketClient.send(webSocketStructureForSpeak(text, TYPE, url));

                } else {
                    Toast.makeText(mActivity, "The picture could not be sent.", Toast.LENGTH_LONG).show();
                }

                // The annotation cache is cleared on success and on failure alike, so a failed
                // picture has to be taken again.
                AnnotationUtils.clearAnnotationsCache();
                ((BaseActivity) mActivity).dismissProgress();

            }
        };
        asyncTask.execute(upload);
        Log.d(".Exampl", "Async upload started.");
    }

    /**
     * Holds one participant's username and online flag from the history response; only
     * GetMessagesTask uses it.
     */
    class Partcipants {
        private String username;
        private boolean isOnline;

        public String getUsername() {
            return username;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public boolean isOnline() {
            return isOnline;
        }

        public void setOnline(boolean online) {
            isOnline = online;
        }
    }


    /**
     * Fetches the history with GET "<chat server>/messages/<conversation>/list.json" plus
     * url-encoded app_id and app_token. doInBackground fills messagesData and the participants,
     * and onPostExecute draws them, sets the status and then opens the socket.
     */
    private class GetMessagesTask extends AsyncTask<String, String, String> {
        List<Partcipants> partcipantses = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress("Getting messages");
        }

        @Override
        protected String doInBackground(String... data) {
            HttpClient httpclient = new DefaultHttpClient();

            List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();
            params.add(new BasicNameValuePair("app_id", Integer.toString(user.getChat_app_id())));
            params.add(new BasicNameValuePair("app_token", user.getChat_app_token()));

            String paramString = URLEncodedUtils.format(params, "utf-8");

            HttpGet httpGet = new HttpGet(user.getChat_sever_url() + "/messages/" + conversationID + "/list.json?" + paramString);
            JSONObject mJsonObject;
            try {
                HttpResponse response = httpclient.execute(httpGet);
                String result = EntityUtils.toString(response.getEntity());
                Log.d("Existing messages", result);
                // The list is replaced only after the response body has been read, so an HTTP
                // failure leaves the previous value, which is null on the first load.
                messagesData = new ArrayList<>();
                mJsonObject = new JSONObject(result);
                Log.d("d", "d");
                JSONArray jsonArray = new JSONArray(mJsonObject.getString("messages"));
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = (JSONObject) jsonArray.get(i);
                    MessagesData messagesModel = new MessagesData();
                    messagesModel.setId(jsonObject.getInt("id"));
                    messagesModel.setMedia_type(jsonObject.getString("media_type"));
                    messagesModel.setMedia_url(jsonObject.getString("media_url"));
                    messagesModel.setText_content(jsonObject.getString("text_content"));
                    messagesModel.setCreated_at(jsonObject.getString("created_at"));
                    messagesModel.setUsername(jsonObject.getString("username"));
                    // Session-ended markers are kept out of the list, so a reopened chat never
                    // draws them.
                    if (!jsonObject.getString("text_content").equals("$\u00a3$$ion_\u00a3nd\u00a3d")) {
                        messagesData.add(messagesModel);

                    }
                }

                // Participants are parsed after the messages, so a JSON error in the messages also
                // skips them.
                JSONArray participants = new JSONArray(mJsonObject.getString("participants"));

                for (int i = 0; i < participants.length(); i++) {
                    JSONObject jsonObject = (JSONObject) participants.get(i);
                    Partcipants partcipant = new Partcipants();
                    partcipant.setUsername(jsonObject.getString("username"));
                    partcipant.setOnline(jsonObject.getBoolean("online"));
                    partcipantses.add(partcipant);

                }

            } catch (ClientProtocolException e) {
            } catch (IOException e) {
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Log.d("Sample", messagesData + "");
            return "";
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // A failed call left no list: the conversation starts empty.
            if (messagesData == null) {
                Toast.makeText(mActivity, "Could not load the earlier messages.", Toast.LENGTH_LONG).show();
                messagesData = new ArrayList<>();
            }
            drawConversation();
            // The current user's entry is ignored; every other participant overwrites the label,
            // so the last one listed decides it.
            for (int i = 0; i < partcipantses.size(); i++) {
                if (TextUtils.equals(User.getCurrent(getApplicationContext()).getUsername(), partcipantses.get(i).getUsername())) {
                    // Nothing happens
                } else if (partcipantses.get(i).isOnline()) {
                    ((TextView) findViewById(R.id.status)).setText("Online");
                } else {
                    ((TextView) findViewById(R.id.status)).setText("");

                }
            }
            dismissProgress();
            // The socket is opened only after the history is drawn, and not at all once the screen
            // is finishing or destroyed.
            if (!isFinishing() && !mDestroyed) connectWebSocketAsync();
        }


    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaves the channel but keeps the socket open; a null or unopened client throws here and
        // the exception is caught.
        try {
            unSubscribeToWebSocket();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Set before closing, so the close callbacks find the flag and do not reconnect.
        mDestroyed = true;
        if (mWebSocketClient != null) mWebSocketClient.close();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rejoins the channel after a pause. On the first resume the client does not exist yet and
        // the exception is caught; that first subscription comes from onOpen instead.
        try {
            subscribeToWebSocket();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
