/*
 * Shows the signed-in user's profile screen, with three lists that take turns in one ListView:
 * notification events, open questions and completed questions. Each list is loaded from the server
 * page by page. onCreate requests page 1 of all three at once. Each success handler stores its
 * page counters and, for page 1, sets its completion flag and calls showTabContent, which draws
 * the selected tab; the notifications tab waits until all three flags are true. Tapping a row
 * marks it read and opens a question detail, chat or transcript screen, and onActivityResult then
 * patches the list or reloads it. The screen also prompts to verify or change an unverified email,
 * and handles a camera-or-gallery profile picture that is cropped square and uploaded.
 */
package com.bellevan.exampl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import com.bellevan.exampl.adapters.NotificationsAdapter;
import com.bellevan.exampl.adapters.QuestionsAdapter;
import com.bellevan.exampl.api.EmailVerificationApi;
import com.bellevan.exampl.api.EmailVerificationService;
import com.bellevan.exampl.api.EventService;
import com.bellevan.exampl.api.QuestionApi;
import com.bellevan.exampl.api.QuestionService;
import com.bellevan.exampl.api.UserApi;
import com.bellevan.exampl.chat.ChatActivity;
import com.bellevan.exampl.controls.InfiniteScrollListener;
import com.bellevan.exampl.fragments.QPageFragment;
import com.bellevan.exampl.model.Answer;
import com.bellevan.exampl.model.DataHolder;
import com.bellevan.exampl.model.Event;
import com.bellevan.exampl.model.EventResopnse;
import com.bellevan.exampl.model.EventResponsePUT;
import com.bellevan.exampl.model.LiveChatRequest;
import com.bellevan.exampl.model.Question;
import com.bellevan.exampl.model.User;
import com.bellevan.exampl.response.QuestionResponse;
import com.bellevan.exampl.responses.EmailUpdatingMOdel;
import com.bellevan.exampl.responses.EmailVerificationMOdel;
import com.bellevan.exampl.rest.RestCallback;
import com.bellevan.exampl.rest.RestErrorCallback;
import com.bellevan.exampl.util.AnnotationUtils;
import com.bellevan.exampl.util.ExamplConstants;
import com.bellevan.exampl.util.ImageLoaderUtil;
import com.bellevan.exampl.util.Util;
import com.bellevan.exampl.video.VideoPlayerActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ProfileActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Request code for ChatActivity, started from showQDetailedView; a result code of -7 from it
     * closes this screen too.
     */
    private static final int REQUEST_CODE_LAYER = 219;
    /**
     * Request code for QDetailActivity; an OK result may carry an accepted answer to merge into
     * the selected question.
     */
    private static final int REQUEST_CODE_QDETAIL = 211;
    /**
     * Request code for the camera-or-gallery chooser built in showChooser.
     */
    private static final int REQUEST_CODE_PROFILE_PIC = 250;

    private boolean mIsRefreshRequired;

    private QuestionsAdapter mQuestionsAdapter;
    private QuestionsAdapter mCompletedQuestionsAdapter;
    /**
     * Rebuilt each time the notifications tab is drawn, and taken back from the ListView when a
     * later events page arrives.
     */
    private NotificationsAdapter mNotificationsAdapter;
    private SwipeRefreshLayout mSwipeRefreshContainer;
    private ListView mListView;
    private TextView mListEmpty;

    /**
     * Backing lists given to the adapters by the show methods; each stays null until its page 1
     * arrives or its tab is first drawn.
     */
    private List<Question> mQuestionsList;
    private List<Question> mCompletedQuestionsList;
    private List<Event> mEventsList;

    /**
     * File Uri the camera writes to, set by showChooser; onActivityResult decodes camera shots
     * from it, and getImageFile writes the processed picture to its path for gallery picks as
     * well.
     */
    private Uri mCameraStore;
    /**
     * Question last opened through showQDetailedView; onActivityResult finds it in mQuestionsList
     * with indexOf to apply an accepted answer.
     */
    private Question mSelQuestion;

    /**
     * Set true when page 1 of each list succeeds; showUserNotifications draws only when all three
     * are true, and getNotificationsAndQList clears all three.
     */
    private boolean mNotificationsComplete;
    private boolean mQuestionsComplete;
    private boolean mCompletedQuestionsComplete;

    /**
     * Page counters from the last response of each list. All start at 0, so the scroll listeners'
     * current-below-total check blocks any load before page 1 arrives, because 0 < 0 is false.
     */
    private int mQuestionsCurrentPage;
    private int mQuestionsTotalPages;
    private int mCompletedQuestionsCurrentPage;
    private int mCompletedQuestionsTotalPages;
    private int mEventsCurrentPage;
    private int mEventsTotalPages;

    // One scroll listener per tab, made once and set again whenever its tab is shown, so it knows
    // its page request is still out. Each loads more only while its own tab is selected and while
    // the current page is below the total. For example, on page 2 of 5 it requests page 3.
    private final InfiniteScrollListener mEventsScrollListener = new InfiniteScrollListener() {
        public void loadMore(int page, int totalItemsCount) {
            if (mTab == TAB.NOTIFICATIONS && mEventsCurrentPage < mEventsTotalPages) {
                getNotificationsList(mEventsCurrentPage + 1);
            }
        }
    };
    private final InfiniteScrollListener mQuestionsScrollListener = new InfiniteScrollListener() {
        public void loadMore(int page, int totalItemsCount) {
            if (mTab == TAB.QUESTIONS && mQuestionsCurrentPage < mQuestionsTotalPages) {
                getQuestionsList(mQuestionsCurrentPage + 1);
            }
        }
    };
    private final InfiniteScrollListener mCompletedQuestionsScrollListener = new InfiniteScrollListener() {
        public void loadMore(int page, int totalItemsCount) {
            if (mTab == TAB.COMPLETED && mCompletedQuestionsCurrentPage < mCompletedQuestionsTotalPages) {
                getCompletedQuestionsList(mCompletedQuestionsCurrentPage + 1);
            }
        }
    };

    /**
     * Selected tab; it decides what showTabContent draws, which scroll listener may load, and how
     * onItemClick casts the adapter.
     */
    private TAB mTab;

    private enum TAB {
        NOTIFICATIONS, QUESTIONS, COMPLETED
    }
    /**
     * Verify-email dialog, shown from onCreate only when the stored user's email is unverified,
     * and null otherwise.
     */
    private AlertDialog dlg =null;
    /**
     * Change-email dialog, made when Change is tapped; updateEmail's error paths show it again
     * with an error message.
     */
    AlertDialog emailChangeDlg=null;

    /**
     * The tab picked from the intent extras at the end only sets mTab; nothing is drawn until page
     * 1 responses reach showTabContent.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // mView is filled before super.onCreate runs and is used again by
        // showLiveRequestConfirmation to post its dialog.
        mView = getLayoutInflater().inflate(R.layout.activity_profile, null);
        super.onCreate(savedInstanceState);
        setContentView(mView);

        // On a fresh instance these lists and adapters are still null, so the clears and notifies
        // below do nothing then.
        if (mEventsList != null) {
            mEventsList.clear();
        }
        if (mQuestionsList != null) {
            mQuestionsList.clear();
        }
        if (mCompletedQuestionsList != null) {
            mCompletedQuestionsList.clear();
        }

        if (mNotificationsAdapter != null) {
            mNotificationsAdapter.notifyDataSetChanged();
        }
        if (mQuestionsAdapter != null) {
            mQuestionsAdapter.notifyDataSetChanged();
        }
        if (mCompletedQuestionsAdapter != null) {
            mCompletedQuestionsAdapter.notifyDataSetChanged();
        }

        // Pull-to-refresh calls onRefresh, which reloads only the selected tab; showTabContent
        // stops the spinner when a page 1 arrives.
        mSwipeRefreshContainer = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_container);
        mSwipeRefreshContainer.setOnRefreshListener(this);
        mSwipeRefreshContainer.setColorSchemeResources(R.color.button_bg_green,
                R.color.button_bg_green);
        findViewById(R.id.tab_notifications).setOnClickListener(this);
        findViewById(R.id.tab_questions).setOnClickListener(this);
        findViewById(R.id.tab_completed).setOnClickListener(this);

        findViewById(R.id.button_about).setOnClickListener(this);

        mListView = (ListView) findViewById(R.id.listview);
        mListEmpty = (TextView) findViewById(R.id.list_empty);

        // Notifications is the default tab and stays blank until all three page 1 requests have
        // succeeded.
        mTab = TAB.NOTIFICATIONS;
        setProfileHeader();

        // The three completion flags are cleared before the requests go out, so responses may come
        // back in any order; the last page 1 to succeed draws the notifications tab.
        getNotificationsAndQList(1);
        getQuestionsList(1);
        getCompletedQuestionsList(1);
        User  u = new User();
        u.getFullName();
        new User();
        // Captured for the Resend handler below.
        final User current = User.getCurrent(this);


        // The verify dialog uses a custom view with Resend and Change buttons and is shown only
        // for an unverified email.
        AlertDialog.Builder customDialog = new AlertDialog.Builder(ProfileActivity.this);
        customDialog.setTitle("Verify your e-mail address");
        customDialog.setMessage("Please verify your e-mail address.\nWe can send you a verification e-mail or you can change your email address.");
        LayoutInflater layoutInflater = (LayoutInflater) getApplicationContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        final ViewGroup popUpView = (ViewGroup) layoutInflater.inflate(R.layout.activity_popup_layout, null);
        customDialog.setView(popUpView);

        if(!User.getCurrent(getApplicationContext()).isEmailVerified()) {
            dlg = customDialog.show();
        }
        // finalDlg is an effectively final copy of dlg for the listener; it is null when the
        // dialog was never shown, which the Resend handler checks.
        final AlertDialog finalDlg = dlg;
        // Resend asks the server to send a verification email and closes the dialog without
        // waiting for the reply.
        popUpView.findViewById(R.id.resend).setOnClickListener(new View.OnClickListener() {//resend
            public void onClick(View v) {
                verifyEmail(current.getEmail());
                popUpView.removeView(popUpView);
                if (finalDlg != null && finalDlg.isShowing()) {
                    finalDlg.dismiss();
                }
            }
        });

        // Change replaces the verify dialog with a dialog holding an email field. dlg is non-null
        // here because the button only exists inside the shown dialog. editText and errorText go
        // into fields so that isEmailValid, showErr and updateEmail's callbacks can reach them.
        popUpView.findViewById(R.id.change).setOnClickListener(new View.OnClickListener() { //change
            public void onClick(View v) {


                popUpView.removeView(popUpView);
                dlg.dismiss();
                AlertDialog.Builder changeMailDialog = new AlertDialog.Builder(ProfileActivity.this);
                changeMailDialog.setTitle("Verify your e-mail address");
                changeMailDialog.setMessage("Please enter your email address.");
                LayoutInflater layoutInflater = (LayoutInflater) getApplicationContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                final ViewGroup view = (ViewGroup) layoutInflater.inflate(R.layout.activity_changeemail_layout, null);
                editText = (EditText) view.findViewById(R.id.updateEmail);
                errorText = (TextView) view.findViewById(R.id.errorText);

                changeMailDialog.setView(view);
                emailChangeDlg = changeMailDialog.show();

                // Save checks the input against EMAIL_PATTERN before any request. An invalid
                // address keeps the dialog up with the format error. A valid one is sent, and the
                // dialog closes before the reply arrives; updateEmail reopens it if the server
                // refuses.
                view.findViewById(R.id.Save).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        updateEmailInput = editText.getText().toString();
                        if (!isEmailValid()) {
                            emailChangeDlg.show();
                            showErr();
                        } else {

                            updateEmail(updateEmailInput);
                            // updateEmailInput keeps the typed value after the field is cleared,
                            // so showErr can still check it later.
                            editText.getText().clear();
                            emailChangeDlg.dismiss();
                        }

                    }
                });

                view.findViewById(R.id.Cancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        emailChangeDlg.dismiss();
                    }
                });
            }
        });
        // Only mTab changes here, and the completed tab wins when both extras are true; the tab
        // colours and list follow once page 1 data calls showTabContent.
        if (getIntent() != null && getIntent().getBooleanExtra("show_completed_tab",
                false)) {
            mTab = TAB.COMPLETED;
        } else if (getIntent() != null && getIntent().getBooleanExtra("show_questions_tab",
                false)) {
            mTab = TAB.QUESTIONS;
        }

    }
    /**
     * Back always finishes this screen and opens AskOrAnswerActivity rather than returning to
     * whatever started this one.
     */
    @Override
    public void onBackPressed() {
        finish();
        startActivity( new Intent(this, AskOrAnswerActivity.class));
    }
    /**
     * Requests a verification email. The request carries only the user token and the installation
     * identifier, and both the success and failure paths simply dismiss the progress indicator.
     */
    public void verifyEmail(String email){
        User.getCurrent(this);
        EmailVerificationApi  emailVerificationApi=new EmailVerificationApi(this);
        emailVerificationApi.setCallback(new RestCallback() {
            @Override
            public void success(final Object obj) {

            }
        });
        // A new Retrofit client with a Gson converter is built for each request, here and in the
        // other request methods.
        Retrofit retrofit = new Retrofit.Builder().baseUrl(ExamplConstants.BASE_URL)
                .addConverterFactory(GsonConverterFactory.create()).build();
        EmailVerificationService service = retrofit.create(EmailVerificationService.class);

        // The token and installation identifier are passed as literal strings prefixed with "Token
        // token=" and "installation_identifier=".
        Call<EmailVerificationMOdel> call = service.verifyEmail("Token token=" + User.getCurrent(getApplicationContext()).getUserToken(),
                "installation_identifier="+Util.getInstallationIdentifier(getApplicationContext()));



        showProgress("Sending verification email");
        call.enqueue(new retrofit2.Callback<EmailVerificationMOdel>() {
            @Override
            public void onResponse(final Call<EmailVerificationMOdel> call, Response<EmailVerificationMOdel> response) {
                EmailVerificationMOdel verification = response.body();
                if (verification != null) {
                    verification.getMessage();
                }

                dismissProgress();
            }
            @Override
            public void onFailure(Call<EmailVerificationMOdel> call, Throwable t) {
                dismissProgress();
            }

        });

    }

    User updatingEmail ;
    /**
     * Sends the new address to the server. Only a valid address reaches here, so when the server
     * sends an error body or the call fails, showErr takes its already-taken branch and the change
     * dialog is shown again.
     */
    public void updateEmail(String email){
        User.getCurrent(this);
        new EmailVerificationApi(this );

         Retrofit retrofit = new Retrofit.Builder().baseUrl(ExamplConstants.BASE_URL)
                .addConverterFactory(GsonConverterFactory.create()).build();
        EmailVerificationService service = retrofit.create(EmailVerificationService.class);

        Call<EmailUpdatingMOdel> call =
                service.updateEmail("Token token=" + User.getCurrent(getApplicationContext()).getUserToken(),
                "installation_identifier="+Util.getInstallationIdentifier(getApplicationContext()), email);

        showProgress("Updating email");

        call.enqueue(new retrofit2.Callback<EmailUpdatingMOdel>() {

            @Override
            public void onResponse(final Call<EmailUpdatingMOdel> call, final Response<EmailUpdatingMOdel> response) {
                try {

                    // Retrofit sets errorBody only for non-2xx statuses, so a successful update
                    // skips this block and just dismisses the progress indicator.
                    if (response.errorBody() != null && !TextUtils.isEmpty(response.errorBody().toString())) {
                        BufferedReader reader = null;
                        StringBuilder sb = new StringBuilder();
                        if (response.body() != null) {
                            reader = new BufferedReader(new InputStreamReader(response.errorBody().byteStream()));

                        } else if (response.errorBody() != null) {
                            reader = new BufferedReader(new InputStreamReader(response.errorBody().byteStream()));
                        }
                        String line;
                        // The lines are joined without separators and used only for the debug log.
                        try {
                            while ((line = reader.readLine()) != null) {
                                sb.append(line);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        Log.d("response", sb.toString());
                        emailChangeDlg.show();

                        showErr();


                    }
                } catch (Exception e) {

                    e.printStackTrace();

                }
                dismissProgress();


            }

            @Override
            public void onFailure(final Call<EmailUpdatingMOdel> call, final Throwable t) {
                dismissProgress();
                emailChangeDlg.show();
                showErr();

            }

        });


    }

    EditText editText;
    private TextView mEmailErr;
    String updateEmailInput;
    TextView errorText;
    private Pattern mPattern;
    private static final String EMAIL_PATTERN =
            "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@"
                    + "[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
    private Matcher matcher;
    /**
     * Matches the whole of updateEmailInput, which must be set before this is called, and
     * recompiles the pattern on each call.
     */
    private boolean isEmailValid() {
        mPattern = Pattern.compile(EMAIL_PATTERN);
        matcher = mPattern.matcher(updateEmailInput);
        return matcher.matches();

    }

    /**
     * Chooses the error by checking the input again: the format message when updateEmailInput
     * fails the pattern, otherwise the taken-address text, which is the case reached from
     * updateEmail.
     */
    private void showErr()  {

        if (!isEmailValid()) {
            errorText.setText(R.string.text_validation_error_email);
            errorText.setTextColor(Color.RED);
            editText.setBackgroundResource(R.drawable.bg_editbox_err);
        }
        else{
            errorText.setTextColor(Color.RED);
            editText.setBackgroundResource(R.drawable.bg_editbox_err);
            errorText.setText("Email already Taken");

        }


    }


    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * Called from onActivityResult: true reloads the selected tab through refresh, false only
     * records the flag.
     */
    private void setIsRefreshRequired(boolean refresh) {
        mIsRefreshRequired = refresh;
        if (mIsRefreshRequired) {
            refresh();
        }
    }

    /**
     * Fills the header from the stored user: the avatar is loaded only when set, the rating bar
     * shows for tutors only, and the header and the hidden username both open the profile editor
     * through onClick. uploadToServer calls this again to show a new avatar.
     */
    private void setProfileHeader() {
        final User current = User.getCurrent(this);
        View header = findViewById(R.id.tutor_profile_header);
        TextView username = (TextView) findViewById(R.id.username);
        header.setVisibility(View.VISIBLE);
        username.setVisibility(View.GONE);
        ImageView profileImageview = (ImageView) findViewById(R.id.profile_tutor_image);
        header.setOnClickListener(this);
        username.setOnClickListener(this);
        if (!Util.isEmpty(current.getAvatar())) {
            ImageLoaderUtil.displayImage(profileImageview, (ProgressBar) findViewById(R.id.progressBar),
                    current.getAvatar());
        }
        ((TextView) findViewById(R.id.profile_tutor_username)).setText(current.getUsername());

        if (current.isTutor()) {
            ((RatingBar) findViewById(R.id.profile_tutor_rating)).setRating(current.getRating());
            findViewById(R.id.profile_tutor_rating).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.profile_tutor_rating).setVisibility(View.GONE);
        }

    }

    /**
     * Called by pull-to-refresh, by setIsRefreshRequired(true) and after a question row is tapped.
     */
    public void refresh() {
        // Only the selected tab is reset. Its own scroll listener is set again when page 1
        // re-renders it, as whenever a tab is shown. The completed flags are not reset, so
        // notifications re-render as soon as their page 1 returns.
        switch (mTab) {
            case NOTIFICATIONS:
                if (mEventsList != null) {
                    mEventsList.clear();
                }
                if (mNotificationsAdapter != null) {
                    mNotificationsAdapter.notifyDataSetChanged();
                }
                getNotificationsList(1);
                // The notifications wait for both question lists, so a first page that failed is
                // asked for again.
                if (!mQuestionsComplete) {
                    getQuestionsList(1);
                }
                if (!mCompletedQuestionsComplete) {
                    getCompletedQuestionsList(1);
                }
                break;
            case QUESTIONS:
                // The clear is needed because the question success handlers always append, page 1
                // included.
                if (mQuestionsList != null) {
                    mQuestionsList.clear();
                }
                if (mQuestionsAdapter != null) {
                    mQuestionsAdapter.notifyDataSetChanged();
                }
                getQuestionsList(1);
                break;
            case COMPLETED:
                if (mCompletedQuestionsList != null) {
                    mCompletedQuestionsList.clear();
                }
                if (mCompletedQuestionsAdapter != null) {
                    mCompletedQuestionsAdapter.notifyDataSetChanged();
                }
                getCompletedQuestionsList(1);
                break;
        }
    }

    /**
     * Clears all three completion flags, then requests only the notifications page; onCreate
     * requests the two question lists itself.
     */
    private void getNotificationsAndQList(int page) {
        Log.d(".Exampl", "getNotificationsAndQList() page = " + page);
        mCompletedQuestionsComplete = false;
        mQuestionsComplete = false;
        mNotificationsComplete = false;

        getNotificationsList(page);

    }

    /**
     * Requests one page of ten events. The callback uses the captured page to tell page 1, which
     * replaces the list and marks notifications complete, from a later page, which appends. A
     * later page is redrawn only when the notifications adapter is on screen; otherwise it waits
     * in mEventsList until the tab is drawn again.
     */
    private void getNotificationsList(int page) {
        Log.d(".Exampl", "getNotificationsList() page = " + page);
        Retrofit retrofit = new Retrofit.Builder().baseUrl(ExamplConstants.BASE_URL)
                .addConverterFactory(GsonConverterFactory.create()).build();
        EventService service = retrofit.create(EventService.class);


        // The error, failure and later-page paths dismiss this indicator; for page 1 it is
        // dismissed only if the drawn tab does so.
        showProgress("Gathering notifications...");
        Call<EventResopnse> call = service.getNotifications("Token token=" + User.getCurrent(getApplicationContext()).getUserToken(),
                "installation_identifier="+Util.getInstallationIdentifier(getApplicationContext()),page, 10);

        call.enqueue(new retrofit2.Callback<EventResopnse>() {
            @Override
            public void onResponse(Call<EventResopnse> call, Response<EventResopnse> response) {
                EventResopnse eventList = response.body();
                // An error status carries no body; its page stays unloaded, and a refresh asks again.
                if (eventList == null) {
                    dismissProgress();
                    return;
                }
                // Page 1 replaces mEventsList. A later page is added to it whichever tab shows;
                // the notifications adapter, when shown, holds that same list.
                if (page == 1) {
                    mEventsList = eventList.getEvents();
                } else {
                    mEventsList.addAll(eventList.getEvents());
                }
                mEventsCurrentPage = eventList.getCurrentPage();
                mEventsTotalPages = eventList.getTotalPages();

                if (page == 1) {
                    mNotificationsComplete = true;
                    showTabContent();
                } else if (!eventList.getEvents().isEmpty() && mListView.getAdapter() instanceof NotificationsAdapter) {
                    dismissProgress();
                    mNotificationsAdapter = (NotificationsAdapter) mListView.getAdapter();
                    mNotificationsAdapter.sort();
                    mNotificationsAdapter.notifyDataSetChanged();

                    updateBadge();

                } else {
                    dismissProgress();
                }
            }

            @Override
            public void onFailure(Call<EventResopnse> call, Throwable t) {
                dismissProgress();
                Log.e("ProfileActivity", String.valueOf(t.getLocalizedMessage()));
            }

        });
    }

    /**
     * Loads one page of the user's open questions through QuestionApi. Every page is appended,
     * page 1 included, so callers clear mQuestionsList before asking for page 1 again.
     */
    private void getQuestionsList(int page) {
        Log.d(".Exampl", "getQuestionsList() page = " + page);
        QuestionApi api = new QuestionApi(this);
        api.setCallback(new RestCallback() {
            @Override
            public void success(final Object obj) {
                JSONObject data = (JSONObject) obj;
                if (mQuestionsList == null) {
                    mQuestionsList = new ArrayList<>();
                }
                List<Question> questionsPerPage = Question.parseJsonList(data.optJSONArray("questions"));
                mQuestionsList.addAll(questionsPerPage);
                // optInt gives 0 for a missing key; with both keys missing, current and total are
                // 0 and the scroll listener stops loading.
                mQuestionsCurrentPage = data.optInt("current_page");
                mQuestionsTotalPages = data.optInt("total_pages");
                if (page == 1) {
                    mQuestionsComplete = true;
                    showTabContent();
                } else if (mQuestionsList.size() == 0 && mQuestionsCurrentPage !=
                        mQuestionsTotalPages) {
                    getQuestionsList(mQuestionsCurrentPage + 1);
                } else if (mQuestionsAdapter != null) {
                    mQuestionsAdapter.notifyDataSetChanged();
                }
            }
        });

        // On error only the progress indicator is dismissed. mQuestionsComplete stays false, so
        // the notifications tab keeps waiting until a refresh asks for page 1 again.
        api.setErrorCallback(new RestErrorCallback() {
            @Override
            public void error(final String message) {
                dismissProgress();
            }
        });
        api.getQuestionsListForUser(User.getCurrent(this), page);
    }

    /**
     * Same flow as getQuestionsList for completed questions, except that every success, page 1
     * included, dismisses the progress indicator.
     */
    private void getCompletedQuestionsList(int page) {
        Log.d(".Exampl", "getCompletedQuestionsList() page = " + page);
        QuestionApi api = new QuestionApi(this);
        api.setCallback(new RestCallback() {
            @Override
            public void success(final Object obj) {
                JSONObject data = (JSONObject) obj;
                if (mCompletedQuestionsList == null) {
                    mCompletedQuestionsList = new ArrayList<>();
                }
                List<Question> questionsPerPage = Question.parseJsonList(data.optJSONArray("questions"));
                mCompletedQuestionsList.addAll(questionsPerPage);
                mCompletedQuestionsCurrentPage = data.optInt("current_page");
                mCompletedQuestionsTotalPages = data.optInt("total_pages");
                if (page == 1) {
                    mCompletedQuestionsComplete = true;
                    showTabContent();
                } else if (mCompletedQuestionsList.size() == 0 && mCompletedQuestionsCurrentPage !=
                        mCompletedQuestionsTotalPages) {
                    getCompletedQuestionsList(mCompletedQuestionsCurrentPage + 1);
                } else if (mCompletedQuestionsAdapter != null) {
                    mCompletedQuestionsAdapter.notifyDataSetChanged();
                }
                dismissProgress();
            }
        });

        api.setErrorCallback(new RestErrorCallback() {
            @Override
            public void error(String message) {
                dismissProgress();
            }
        });
        api.getCompletedQuestionsListForUser(User.getCurrent(this), page);
    }

    /**
     * Every page 1 success ends here. The selected tab is drawn and any pull-to-refresh spinner
     * stops; the spinner stops even when the notifications tab is still waiting for its flags.
     */
    private void showTabContent() {
        if (mTab == TAB.NOTIFICATIONS) {
            showUserNotifications();
        } else if (mTab == TAB.QUESTIONS) {
            showUserQList();
        } else if (mTab == TAB.COMPLETED) {
            showCompletedQList();
        }
        if (mSwipeRefreshContainer.isRefreshing()) {
            mSwipeRefreshContainer.setRefreshing(false);
        }
    }

    /**
     * Tab taps switch lists at once. The notifications tap changes nothing until all three first
     * pages have arrived, because showUserNotifications checks the flags first.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tab_notifications:
                Log.d(".Exampl", "onClick tab notifications");
                showUserNotifications();
                break;
            case R.id.tab_questions:
                Log.d(".Exampl", "onClick tab questions");
                showUserQList();
                break;
            case R.id.username:
            case R.id.tutor_profile_header:
                showEditProfile();
                break;
            case R.id.tab_completed:
                showCompletedQList();
                break;

            case R.id.button_about:
                showAboutExampl();
                break;
            default:
                break;
        }
    }

    /**
     * Opens TutorProfileActivity for the stored user's own id, with the extra that marks it as
     * opened from this screen.
     */
    private void showEditProfile() {
        final User current = User.getCurrent(this);
        Intent intent = new Intent(this, TutorProfileActivity.class);
        int userID = current.getId();
        intent.putExtra("isfromprofileactivity",true);
        intent.putExtra("userID",userID);
        startActivity(intent);
    }

    /**
     * Builds a gallery picker and offers the camera activities found by the package manager as
     * initial intents. Any old file at the capture path is deleted first, so the path holds only
     * the new shot.
     */
    private void showChooser() {

        File f = new File(AnnotationUtils.IMAGE_CAPTURED_FILE_OUTPUT_PROFILE_PIC);
        if (f.exists()) {
            f.delete();
        }
        mCameraStore = Uri.fromFile(f);
        List<Intent> cameraIntents = new ArrayList<>();
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        List<ResolveInfo> listCam = getPackageManager().queryIntentActivities(captureIntent, 0);
        Intent intent = new Intent(captureIntent);
        for (ResolveInfo res : listCam) {
            intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo
                    .name));
            intent.setPackage(res.activityInfo.packageName);
            // "output" is the key MediaStore.EXTRA_OUTPUT uses; it asks the camera to write the
            // full image to mCameraStore.
            intent.putExtra("output", mCameraStore);
            cameraIntents.add(intent);
        }
        Intent galleryIntent = new Intent();
        galleryIntent.setType("image/*");
        galleryIntent.setAction(Intent.ACTION_GET_CONTENT);
        Intent chooserIntent = Intent.createChooser(galleryIntent, "Select Picture From");

        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new
                Parcelable[cameraIntents.size()]));
        startActivityForResult(chooserIntent, REQUEST_CODE_PROFILE_PIC);
    }

    /**
     * Draws the notifications tab only when notifications and both question lists have their page
     * 1; before that, any call, a tab tap included, changes nothing. Each time, a new adapter over
     * mEventsList is made and sorted. updateBadge runs first and relies on mEventsList having been
     * set by page 1.
     */
    private void showUserNotifications() {
        Log.d(".Exampl", "showUserNotifications() mNotificationsComplete = " + mNotificationsComplete +
                " mQuestionsComplete = " + mQuestionsComplete);
        if (mNotificationsComplete && mQuestionsComplete && mCompletedQuestionsComplete) {
            dismissProgress();
            mTab = TAB.NOTIFICATIONS;
            mListEmpty.setVisibility(View.GONE);
            //set tab colors

            findViewById(R.id.tab_completed).setBackgroundColor(getResources().getColor(R.color.bg_disabled));
            findViewById(R.id.tab_questions).setBackgroundColor(getResources().getColor(R.color.bg_disabled));
            findViewById(R.id.tab_notifications).setBackgroundColor(getResources().getColor(R.color.button_bg_green));
            updateBadge();
            mNotificationsAdapter = new NotificationsAdapter(ProfileActivity.this, mEventsList);
            mNotificationsAdapter.sort();
            mListView.setAdapter(mNotificationsAdapter);
            mListView.setOnItemClickListener(this);

            mListView.setOnScrollListener(mEventsScrollListener);
        }
    }

    /**
     * Switches to the completed tab without checking any flag. A list not yet loaded is created
     * empty for the adapter. The empty text is worked out again each time the tab is drawn,
     * including when page 1 arrives.
     */
    private void showCompletedQList() {
        Log.d(".Exampl", "showCompletedQList()");
        mTab = TAB.COMPLETED;
        mListEmpty.setVisibility(View.GONE);
        findViewById(R.id.tab_questions).setBackgroundColor(getResources().getColor(R.color.bg_disabled));
        findViewById(R.id.tab_notifications).setBackgroundColor(getResources().getColor(R.color.bg_disabled));
        findViewById(R.id.tab_completed).setBackgroundColor(getResources().getColor(R.color.button_bg_green));
        if (mCompletedQuestionsList == null) {
            mCompletedQuestionsList = new ArrayList<>();
        }
        mCompletedQuestionsAdapter = new QuestionsAdapter(ProfileActivity.this,
                mCompletedQuestionsList);
        mListView.setAdapter(mCompletedQuestionsAdapter);
        mListView.setOnItemClickListener(this);

        mListView.setOnScrollListener(mCompletedQuestionsScrollListener);

        if (mCompletedQuestionsList.size() == 0) {
            showEmptyText("No Completed Questions Yet!");
        }
    }

    /**
     * Same steps as showCompletedQList, applied to the open questions.
     */
    private void showUserQList() {
        Log.d(".Exampl", "showUserQList()");
        mTab = TAB.QUESTIONS;
        mListEmpty.setVisibility(View.GONE);
        findViewById(R.id.tab_questions).setBackgroundColor(getResources().getColor(R.color.button_bg_green));
        findViewById(R.id.tab_notifications).setBackgroundColor(getResources().getColor(R.color.bg_disabled));
        findViewById(R.id.tab_completed).setBackgroundColor(getResources().getColor(R.color.bg_disabled));


        if (mQuestionsList == null) {
            mQuestionsList = new ArrayList<>();
        }
        mQuestionsAdapter = new QuestionsAdapter(ProfileActivity.this,
                mQuestionsList);
        mListView.setAdapter(mQuestionsAdapter);
        mListView.setOnItemClickListener(this);

        mListView.setOnScrollListener(mQuestionsScrollListener);
        if (mQuestionsList.size() == 0) {
            showEmptyText("No Questions to Display!");
        }
    }

    /**
     * Moves q from the open list to the completed list, closes its live request and shows the
     * completed tab. Both lists must already exist, and q must have a live request.
     */
    public void updateListOncancelLiveRequest(Question q) {
        mQuestionsList.remove(q);
        q.getLiveRequest().setStatus("closed");
        mCompletedQuestionsList.add(q);
        showCompletedQList();
    }

    /**
     * Puts the stored unread count on the badge, hidden at zero, and on badger when that view is
     * set. It also shows the no-notifications text when mEventsList is empty, so it must not run
     * before notifications page 1 has set that list.
     */
    private void updateBadge() {
        int count = User.getCurrent(this).getUnreadCount();
        TextView badge = (TextView) findViewById(R.id.notifications_badge);
        badge.setText("" + count);
        badge.setVisibility(count == 0 ? View.GONE : View.VISIBLE);
        if (mEventsList.size() == 0) {
            showEmptyText("No Notifications Yet!");
        }
        if (badger != null) {
            badger.setText("" + count);
            if (count > 0) {
                badger.setVisibility(View.VISIBLE);
            } else {
                badger.setVisibility(View.GONE);
            }
        }
    }
    private void showEmptyText(String text) {
        mListEmpty.setText(text);
        mListEmpty.setVisibility(View.VISIBLE);
    }

    @Override
    public void onRefresh() {
        refresh();
    }

    /**
     * On notifications, the event is marked read and its question is then fetched and opened. On
     * the question tabs, the question is opened, marked read, then the tab is reloaded. refresh
     * must come last, because it empties the backing list that markQuestionAsRead reads by
     * position.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch (mTab) {
            case NOTIFICATIONS:
                // The cast relies on mTab matching the adapter on screen; each show method sets
                // both together.
                final NotificationsAdapter adapter = (NotificationsAdapter) mListView.getAdapter();
                markAsRead(position);

                getQuestion((Event) adapter.getItem(position));

                break;

            case QUESTIONS:
            case COMPLETED:

                final QuestionsAdapter questionsAdapter = (QuestionsAdapter) mListView.getAdapter();
                showQDetailedView((Question) questionsAdapter.getItem(position));

                markQuestionAsRead(position);

                refresh();

                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        boolean isCamera;
        switch (requestCode) {
            // An OK result patches the selected question with the accepted answer from the extra,
            // or reloads the tab when that question is no longer in the list. An edited result
            // also reloads, and any other result leaves the list alone.
            case REQUEST_CODE_QDETAIL:
                if (resultCode == Activity.RESULT_OK && mSelQuestion != null && mQuestionsList != null) {
                    int index = mQuestionsList.indexOf(mSelQuestion);
                    if (index != -1) {
                        JSONObject obj = null;
                        if (data != null) {
                            try {
                                // A parse failure is printed and leaves obj null, so nothing is
                                // patched, but the list is still redrawn below.
                                obj = new JSONObject(data.getStringExtra("accepted_answer"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        if (obj != null) {
                            mSelQuestion.updateAnswersList(Answer.parseJson(obj.optJSONObject("answer")));
                            mQuestionsList.set(index, mSelQuestion);
                        }

                        if (mTab == TAB.QUESTIONS && mListView.getAdapter() != null && mListView.getAdapter() instanceof
                                QuestionsAdapter) {
                            ((QuestionsAdapter) mListView.getAdapter()).notifyDataSetChanged();
                        }
                    } else {
                        setIsRefreshRequired(true);
                    }
                } else if (resultCode == QPageFragment.RESULT_CODE_EDITED) {
                    setIsRefreshRequired(true);
                } else {
                    setIsRefreshRequired(false);
                }
                break;
            // -7 from the chat screen closes this activity as well; any other result keeps the
            // list as it is.
            case REQUEST_CODE_LAYER:
                if (resultCode == -7) {
                    finish();//close the Profile activity
                } else {
                    setIsRefreshRequired(false);
                }
                break;
            // The source is decided like this: an action equal to the capture action, a result
            // with no data Uri, or no result intent at all counts as a camera shot in
            // mCameraStore; otherwise the returned Uri is the gallery pick.
            case REQUEST_CODE_PROFILE_PIC:
                if (resultCode == Activity.RESULT_OK) {


                    if (data != null) {
                        if (data.getAction() != null) {
                            isCamera = data.getAction().equals(MediaStore.ACTION_IMAGE_CAPTURE);
                        } else {
                            isCamera = data.getData() == null;
                        }
                    } else {
                        isCamera = true;
                    }
                    Uri selectedImageUri = null;
                    if (isCamera) {
                        selectedImageUri = mCameraStore;
                    } else if (data != null) {
                        selectedImageUri = data.getData();
                    }

                    // In both cases the square picture is written to mCameraStore's path and
                    // uploaded; a camera shot is decoded from that path before getImageFile
                    // overwrites it.
                    uploadToServer(User.getCurrent(this), getImageFile(mCameraStore.getPath(),
                            (isCamera) ? BitmapFactory.decodeFile(mCameraStore.getPath()) : getBitmapFromUri(selectedImageUri), isCamera));

                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Decodes a content Uri through a read-only file descriptor. A FileNotFoundException leaves
     * the result null; both it and an IOException are printed and not thrown.
     */
    private Bitmap getBitmapFromUri(Uri uri) {
        Bitmap image = null;
        try {
            ParcelFileDescriptor parcelFileDescriptor =
                    getContentResolver().openFileDescriptor(uri, "r");
            FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
            image = BitmapFactory.decodeFileDescriptor(fileDescriptor);
            parcelFileDescriptor.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return image;

    }

    /**
     * Crops src to a square and turns camera shots a quarter turn when getOrientationMatrix asks
     * for it. The result replaces any old file at path, and every bitmap is then recycled, so
     * callers must not use src afterwards.
     */
    private File getImageFile(String path, Bitmap src, boolean isCamera) {
        Bitmap cropped = Util.cropToSquare(src);
        Bitmap b;
        if (isCamera) {
            // orientation is judged from the uncropped bitmap
            Matrix matrix = getOrientationMatrix(src);
            b = (matrix != null) ? Bitmap.createBitmap(cropped, 0, 0, cropped.getWidth(),
                    cropped.getHeight(), matrix, true) : cropped;
        } else {
            b = cropped;
        }
        File o = new File(path);
        if (o.exists()) {
            o.delete();
        }
        Util.saveBitmapToFile(b, o, false);
        // Each recycle is guarded by isRecycled, so no bitmap is recycled twice when two of these
        // references are the same object.
        if (!src.isRecycled()) {
            src.recycle();
        }
        if (!cropped.isRecycled()) {
            cropped.recycle();
        }
        if (b != null && !b.isRecycled()) {
            b.recycle();
        }
        return o;
    }

    /**
     * Returns a 90-degree rotation for a bitmap wider than it is tall, and null for a portrait,
     * square or null bitmap; callers take null to mean no rotation. For example, 4000 wide by 3000
     * high gets the rotation, and 3000 by 4000 gets none.
     */
    private Matrix getOrientationMatrix(Bitmap b) {
        Matrix matrix = null;
        if (b != null) {
            Log.d(".Exampl", "Bitmap w = " + b.getWidth());
            Log.d(".Exampl", "Bitmap h = " + b.getHeight());
            if (b.getWidth() > b.getHeight()) {
                matrix = new Matrix();
                matrix.postRotate(90);
            }
        }
        return matrix;
    }


    /**
     * Uploads the avatar through UserApi. On success the returned user JSON is saved into current,
     * and the header and drawer list are redrawn from it.
     */
    private void uploadToServer(final User current, File file) {
        UserApi api = new UserApi(this);
        api.setCallback(new RestCallback() {
            @Override
            public void success(final Object obj) {
                JSONObject data = ((JSONObject) obj);
                current.saveDetails(data.optJSONObject("user"));
                setProfileHeader();
                refreshDrawerList(current);
            }
        });
        api.updateAvatar(current, file);
    }

    /**
     * Fetches the question behind a tapped event. question_answered and answer_accepted events
     * open QDetailActivity directly, live chat or not; any other kind goes through
     * showQDetailedView, which chooses between chat, transcript and detail.
     */
    private void getQuestion(final Event e) {
        QuestionApi api = new QuestionApi(this);
        api.setCallback(new RestCallback() {
            @Override
            public void success(final Object obj) {
                JSONObject data = (JSONObject) obj;
                if (!e.getKind().equals("question_answered")&&!e.getKind().equals("answer_accepted")){
                    showQDetailedView(Question.parseJson(data.optJSONObject("question")));
                }
                else {
                    Intent i = new Intent(ProfileActivity.this, QDetailActivity.class);
                    i.putExtra("question", Question.parseJson(data.optJSONObject("question")).toString());
                    i.putExtra("from", "tutoringPannel");
                    startActivityForResult(i, REQUEST_CODE_QDETAIL);
                }

            }
        });
        api.getQuestion(e.getqId());

    }

    /**
     * Live-chat questions are routed by the state of their request: accepted or in progress opens
     * the chat, isPendingOrInProgress shows a confirmation dialog, and anything else opens the
     * transcript. Other questions open QDetailActivity. mSelQuestion is set first so
     * onActivityResult can find it.
     */
    private void showQDetailedView(Question q) {
        mSelQuestion = q;
        if (q.isLiveChat()) {
            final LiveChatRequest lr = q.getLiveRequest();
            if (lr != null) {
                // The back-reference is filled in when missing, because the mark-read call below
                // and the confirmation dialog both read lr.getQuestion().
                if (lr.getQuestion() == null) {
                    lr.setQuestion(q);
                }
                if (lr.isAccepted() || lr.isInProgress()) {
                    // Before the chat opens, the request and its conversation id are stored in
                    // DataHolder's shared instance, and the question is marked read on the server
                    // without waiting for the reply or checking it.
                    cancelNotification();
                    DataHolder.getInstance().setSelectedLiveChatRequest(lr);
                    DataHolder.getInstance().setLayerConversationId(lr.getLayerConversationId());

                    Retrofit retrofit = new Retrofit.Builder().baseUrl(ExamplConstants.BASE_URL)
                            .addConverterFactory(GsonConverterFactory.create()).build();
                    QuestionService service = retrofit.create(QuestionService.class);

                    Call<QuestionResponse> call = service.markAsRead("Token token=" + User.getCurrent(getApplicationContext()).getUserToken(),
                            "installation_identifier=" + Util.getInstallationIdentifier(getApplicationContext()), lr.getQuestion().getId());

                    call.enqueue(new retrofit2.Callback<QuestionResponse>() {
                        @Override
                        public void onResponse(Call<QuestionResponse> call, Response<QuestionResponse> response) {

                        }

                        @Override
                        public void onFailure(Call<QuestionResponse> call, Throwable t) {

                        }
                    });

                    startActivityForResult(new Intent(this, ChatActivity.class)
                                    .putExtra("question_id", q.getId()),
                            REQUEST_CODE_LAYER);
                } else if (lr.isPendingOrInProgress()) {
                    showLiveRequestConfirmation(lr);
                } else {
                    startActivity(new Intent(this, ChatTranscriptActivity.class)
                            .putExtra("live_chat_request", lr.toString()));
                }
            }
        } else {
            Intent i = new Intent(this, QDetailActivity.class);
            i.putExtra("question", q.toString());
            Log.i("thequestion", q.toString());

            startActivityForResult(i, REQUEST_CODE_QDETAIL);

        }
    }

    /**
     * Builds a full-screen translucent dialog that describes the request's question. OK stores the
     * request in DataHolder as both the pending and the current live request. The video button is
     * wired only when there is a video URL, and the video area is hidden otherwise. The topic line
     * turns comma-joined names into slashes, for example Math, Algebra becomes Math / Algebra, and
     * the question text shows only when there is no image.
     */
    private void showLiveRequestConfirmation(final LiveChatRequest lr) {
        final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
        View v = getLayoutInflater().inflate(R.layout.info_live_request_confirmation, null);
        v.findViewById(R.id.button_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (lr != null) {
                    DataHolder.getInstance().setPendingLiveRequest(lr);
                    DataHolder.getInstance().setCurrentLiveChatRequest(lr);
                }
                dialog.dismiss();
            }
        });
        if (!com.bellevan.exampl.chat.Util.isEmpty(lr.getQuestion().getVideoUrl())) {
            v.findViewById(R.id.button_play_video).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(ProfileActivity.this, VideoPlayerActivity.class);
                    intent.putExtra("videoUrl", lr.getQuestion().getVideoUrl());
                    startActivity(intent);
                }
            });
        } else {
            v.findViewById(R.id.video_annotation_question).setVisibility(View.GONE);
        }
        ((TextView) v.findViewById(R.id.topic_subtopic)).setText(lr.getQuestion()
                .getTopicSubTopicName().replace(", ", " / "));
        ((TextView) v.findViewById(R.id.question_text)).setText(lr.getQuestion().getBody());
        ImageLoaderUtil.displayImage((ImageView) v.findViewById(R.id.question_image),
                (ProgressBar) v.findViewById(R.id.progressbar), lr.getQuestion().getImageUrl());
        v.findViewById(R.id.question_text).setVisibility(Util.isEmpty(lr.getQuestion().getImageUrl()) ? View.VISIBLE : View.GONE);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(v);
        // Showing is posted to mView's queue and skipped when the activity is finishing by the
        // time it runs.
        mView.post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    dialog.show();
                }
            }
        });
    }

    /**
     * For an unread event, tells the server it is read. On a non-null reply the server's event
     * replaces the row at pos, the list is sorted again, and the stored unread count drops by one
     * before the badge redraws. A read event sends nothing.
     */
    private void markAsRead(final int pos) {
        final NotificationsAdapter adapter = (NotificationsAdapter) mListView.getAdapter();
        e = (Event) adapter.getItem(pos);
        if (!e.isRead()) {

            Retrofit retrofit = new Retrofit.Builder().baseUrl(ExamplConstants.BASE_URL)
                    .addConverterFactory(GsonConverterFactory.create()).build();
            EventService service = retrofit.create(EventService.class);

            Call<EventResponsePUT> call = service.markAsRead("Token token=" + User.getCurrent(getApplicationContext()).getUserToken(),
                    "installation_identifier="+Util.getInstallationIdentifier(getApplicationContext()), e.getId());

            call.enqueue(new retrofit2.Callback<EventResponsePUT>() {
                @Override
                public void onResponse(Call<EventResponsePUT> call, Response<EventResponsePUT> response) {

                    EventResponsePUT eventRes = response.body();
                    if (eventRes == null) {
                        return;
                    }
                    e = eventRes.getEvent();
                    adapter.getItems().set(pos, e);
                    adapter.sort();
                    adapter.notifyDataSetChanged();
                    User current = User.getCurrent(ProfileActivity.this);
                    // The count is kept locally rather than fetched again; for example, 3 unread
                    // becomes 2 after one confirmed mark.
                    current.saveUnreadCount(current.getUnreadCount() - 1);
                    updateBadge();
                }

                @Override
                public void onFailure(Call<EventResponsePUT> call, Throwable t) {
                    Log.e("ProfileActivity", String.valueOf(t.getLocalizedMessage()));
                }

            });

        }

    }

    /**
     * Same pattern for questions: an unread question is marked read, and on a non-null reply both
     * question adapters redraw and the stored unread count drops by one. The adapter captured here
     * is the one on screen when the row was tapped.
     */
    private void markQuestionAsRead(final int pos) {
        final QuestionsAdapter questionsAdapter = (QuestionsAdapter) mListView.getAdapter();
         Question q = (Question) questionsAdapter.getItem(pos);
        if (!q.isRead()) {

            Retrofit retrofit = new Retrofit.Builder().baseUrl(ExamplConstants.BASE_URL)
                    .addConverterFactory(GsonConverterFactory.create()).build();
            QuestionService service = retrofit.create(QuestionService.class);

            Call<QuestionResponse> call = service.markAsRead("Token token=" + User.getCurrent(getApplicationContext()).getUserToken(),
                    "installation_identifier="+Util.getInstallationIdentifier(getApplicationContext()), q.getId());

            call.enqueue(new retrofit2.Callback<QuestionResponse>() {
                @Override
                public void onResponse(Call<QuestionResponse> call, Response<QuestionResponse> response) {

                    QuestionResponse questionResponse= response.body();
                    if (questionResponse == null) {
                        return;
                    }
                    Question.parseJson(questionResponse.getQuestion());
                    questionsAdapter.sort();
                    questionsAdapter.notifyDataSetChanged();
                    if (mCompletedQuestionsAdapter != null) {
                        mCompletedQuestionsAdapter.notifyDataSetChanged();
                    }
                    User current = User.getCurrent(ProfileActivity.this);
                    current.saveUnreadCount(current.getUnreadCount() - 1);
                    updateBadge();
                }

                @Override
                public void onFailure(Call<QuestionResponse> call, Throwable t) {

                }


            });
        }
    }
    /**
     * Event last handled by markAsRead; the server's copy replaces it when the mark-read reply
     * arrives.
     */
    private Event e;
}
