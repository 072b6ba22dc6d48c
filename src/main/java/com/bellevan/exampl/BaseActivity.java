/*
 * Base activity that the app's screens extend; it tracks app foreground and background state,
 * keeps the navigation drawer and its unread counts up to date, and queues requests made while
 * offline. onCreate registers a receiver for an app-internal broadcast action and builds the
 * drawer, but only for four activity types. onResume and onPause set the static Util.mForeground
 * flag, onStop reads it to mark the app backgrounded in Store, and the next onStart reads that
 * mark to begin a new session and re-register the GCM push token. Requests stored while offline
 * stay in a list until the retry link on the offline popup sends them again; the remaining methods
 * are navigation and sharing helpers.
 */
package com.bellevan.exampl;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.bellevan.exampl.adapters.NavigationDrawerAdapter;
import com.bellevan.exampl.api.EventService;
import com.bellevan.exampl.api.UserApi;
import com.bellevan.exampl.chat.ChatActivity;
import com.bellevan.exampl.model.DataHolder;
import com.bellevan.exampl.model.Event;
import com.bellevan.exampl.model.EventResopnse;
import com.bellevan.exampl.model.Store;
import com.bellevan.exampl.model.User;
import com.bellevan.exampl.rest.RestApi;
import com.bellevan.exampl.rest.RestCallback;
import com.bellevan.exampl.util.ExamplConstants;
import com.bellevan.exampl.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Common methods for All Activity
 */
public class BaseActivity extends AppCompatActivity implements NavigationDrawerAdapter.OnItemClickListener {

    private static final String TAG = "BaseActivity";
    private static final String LOGGED_IN_USER = "CURRENT_LOGGED_IN_USER_ID";


    private PopupWindow offlineScreen; // shown when no internet
    private PopupWindow banner;
    /**
     * Requests captured while offline. The list is created on first use in storeRequest and
     * emptied by retryOfflineRequests.
     */
    private List<RestApi> mOfflineRequestList;
    private GcmInternalBroadcastReceiver mInternalReceiver;
    private DrawerLayout mDrawerLayout;
    private RecyclerView mRecyclerView;
    private ActionBarDrawerToggle mDrawerToggle;
    private boolean mIsNavigationDrawer;
    private ProgressDialog mProgress;
    /**
     * Root view of the subclass layout. The drawer views are looked up through it, and it anchors
     * the offline popup, so it must hold the inflated layout before those code paths run.
     */
    View mView;
    /**
     * Static counter shared by every instance; clearUserTokens resets it to 0.
     */
    static int mQNo;
    /**
     * Static reference that onCreate overwrites with the most recently created instance.
     */
    private static Context context;
    private Store local_store = new Store(this);
    /**
     * Static badge view shared across instances, taken from the drawer layout of the last drawer
     * activity built. The broadcast receiver makes it visible when a request is accepted.
     */
    public static TextView badger;
    private User user = new User(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        // On each broadcast the receiver reloads the unread event count (the true flag also
        // schedules the notified flag reset) and refreshes the profile when this is a
        // ProfileActivity. Only then does it inspect the payload.
        mInternalReceiver = new GcmInternalBroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // refresh navigation drawer
                storeEventCount(true);
                refreshProfile();
                if(intent!=null) {
                    Bundle data = intent.getBundleExtra("gcm_bundle_extras");
                    if(data != null) {
                        String category = data.getString("category");
                        User cur = User.getCurrent(BaseActivity.this);
                        // The category match ignores case, and it needs a logged-in user, because
                        // the acceptance is recorded on that user.
                        if(category!=null && category.equalsIgnoreCase("request_accepted") && cur!=null) {
                            int questionId;
                            // A missing or non-numeric question_id makes Integer.parseInt throw
                            // NumberFormatException. The receiver then logs and returns before
                            // marking anything, so the badge stays hidden; "42" parses to 42.
                            try {
                                questionId = Integer.parseInt(data.getString("question_id"));
                            } catch (NumberFormatException e) {
                                Log.e(TAG, "Invalid question_id in broadcast");
                                return;
                            }
                            // Records the live chat acceptance for that question. The badge only
                            // changes if a drawer activity has already set badger.
                            cur.setLiveChatAccepted(true, questionId);
                            if(badger!=null)
                                badger.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        };
        // The action is the package name plus ".BaseActivity", so for a package name p the
        // receiver listens for p.BaseActivity.
        IntentFilter internalFilter = new IntentFilter(getPackageName() + "." + "BaseActivity");
        // From API 33 the flag overload exists, and RECEIVER_NOT_EXPORTED limits delivery to
        // broadcasts from this app. Older versions only have the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mInternalReceiver, internalFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mInternalReceiver, internalFilter);
        }
        // initializeNavigationDrawer dereferences mView for drawer activities, so the subclass
        // must have set mView by the time this runs.
        initializeNavigationDrawer(); // initialize only if Activity has the required Views to show the same
        loadEnvironment();
    }

    private void loadEnvironment() {
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate; each instance registers and unregisters its own
        // receiver.
        unregisterReceiver(mInternalReceiver); // unregister receiver
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        // Always dismiss the top banner that is displayed if any
        super.onResume();
        dismissBanner();
        // Only drawer activities fetch user details from the server, so the tutor or student
        // drawer items match the latest profile.
        if(mIsNavigationDrawer) {
            refreshTutorOption();
        }
        // When one activity opens another, the new activity's onResume runs before the old one's
        // onStop. The flag is therefore still true during that onStop, and switching screens is
        // not counted as going to the background.
        Util.mForeground = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        Util.mForeground = false;
    }

    @Override
    protected void onStart() {
        super.onStart(); // called everytime an activity is launched
        // This local Store shadows the local_store field and is a fresh instance.
        Store local_store = new Store(this);
        // The notified flag is cleared on every start.
        local_store.setNotified(false);
        // Track when app is launched for the first time after installation
        local_store.isAppRunningFirstTimeAfterInstall();
        // The flag is set only by onStop when no activity resumed. The first start after that
        // clears it and records the new session start in epoch milliseconds.
        if (local_store.isAppBackgrounded()) {
            local_store.setAppBackgrounded(false); // app is brought to foreground
            Log.d(".Exampl", "App Foreground.");
            local_store.setSessionStart(System.currentTimeMillis());
        }
        // active initialization of GCM
        if (local_store.isGCMRegistrationRequired() && User.getCurrent(this) != null) {
            reRegisterToGCM(User.getCurrent(this));
        }else{
            Log.d("Exampl", "GCM registration not required!");
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Store local_store = new Store(this);
        // Back ground is set based on status of isForeground
        if (!Util.mForeground) {
            local_store.setAppBackgrounded(true); // app is sent to background
            Log.d(".Exampl", "App Backgrounded.");
        }
    }

    @Override
    public void onBackPressed() {
        // While the offline popup is showing, back presses are ignored entirely. Otherwise an open
        // drawer is closed first, and only a closed drawer lets the default back handling run.
        if (!isShowingOffline()) {
            if (mDrawerLayout != null && mDrawerLayout.isDrawerVisible(mRecyclerView)) {
                mDrawerLayout.closeDrawer(mRecyclerView);
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onPostCreate(savedInstanceState, persistentState);
        // Only drawer activities create mDrawerToggle, so the guard keeps a null toggle from being
        // synced.
        if (mIsNavigationDrawer) {
            mDrawerToggle.syncState();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //Handling actions on the items selected in navigation bar icon.
        int id = item.getItemId();
        Log.d(".Exampl", "item id = " + id);
        // In drawer activities the home item toggles the drawer and any other item closes all
        // drawers. The item is still passed to the superclass in every case.
        if (mIsNavigationDrawer) {
            if (id == android.R.id.home) {
                if (mDrawerLayout.isDrawerVisible(mRecyclerView)) {
                    mDrawerLayout.closeDrawer(mRecyclerView);
                } else {
                    mDrawerLayout.openDrawer(mRecyclerView);
                }
            } else {
                mDrawerLayout.closeDrawers();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Removes the notification posted under GcmIntentService.NOTIFY_ID.
     */
    protected void cancelNotification() {
        NotificationManager manager;
        manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(GcmIntentService.NOTIFY_ID);
    }

    /**
     * True when this is an instance of one of the ten listed activity classes or a subclass of
     * one.
     */
    private boolean isLayerCompatible() {
        return (this instanceof AskOrAnswerActivity || this instanceof AnswerQuestionsPagerActivity
                || this instanceof ProfileActivity || this instanceof ChatTranscriptActivity
                || this instanceof AskQuestionsActivity || this instanceof QDetailActivity
                || this instanceof FilterActivity || this instanceof  AnnotationsActivity
                || this instanceof AboutExamplActivity || this instanceof ChatActivity
        );
    }

    /**
     * Fetches the current user's details, saves the nested user object, and rebuilds the drawer so
     * tutor or student items match. It dereferences the current user, so a user must be logged in.
     */
    private void refreshTutorOption() {
        //refresh the drawer list also
        UserApi api = new UserApi(this);
        api.setCallback(new RestCallback() {
            @Override
            public void success(Object response) {
                // optJSONObject gives null when the response has no "user" object, and that null
                // is what saveDetails receives.
                JSONObject data = (JSONObject) response;
                Log.d(".Exampl", "refreshTutorOption() data = " + data.toString());
                User u = User.getCurrent(BaseActivity.this);
                u.saveDetails(data.optJSONObject("user"));
                refreshDrawerList(u);
            }
        });
        api.getDetails(User.getCurrent(this).getId());
    }

    /**
     * One non-cancelable dialog is created lazily and reused. The message is updated even while it
     * shows, and it is only shown when not already visible and when the activity is not finishing.
     */
    public void showProgress(String message) {
        if (mProgress == null) {
            mProgress = new ProgressDialog(this);
            mProgress.setCancelable(false);
        }
        mProgress.setMessage(message);
        if (mProgress != null && !mProgress.isShowing() && !isFinishing()) {
            mProgress.show();
        }
    }

    /**
     * Dismisses only a dialog that is showing, and only while the activity is not finishing.
     */
    public void dismissProgress() {
        if (mProgress != null && mProgress.isShowing() && !isFinishing()) {
            mProgress.dismiss();
        }
    }

    /**
     * Only the four listed activity types get a drawer. Their layout under mView must contain
     * toolbar, drawerLayout and recyclerView, with badger inside the drawer layout.
     */
    private void initializeNavigationDrawer() {
        // Use the view to find the toolbar, hence reduce redundancy
        // Make sure your activity_layout has Toolbar with required ID
        if (this instanceof AskOrAnswerActivity || this instanceof ProfileActivity
                || this instanceof AnswerQuestionsPagerActivity || this instanceof TutoringPanelActivity) {
            mIsNavigationDrawer = true; // those having DrawerLayout should be added here
        } else {
            mIsNavigationDrawer = false;
        }
        if (mIsNavigationDrawer) {
            Toolbar toolbar = (Toolbar) mView.findViewById(R.id.toolbar);
            mDrawerLayout = (DrawerLayout) mView.findViewById(R.id.drawerLayout);
            badger = (TextView) mDrawerLayout.findViewById(R.id.badger);
            // The two string arguments are the accessibility descriptions for opening and closing
            // the drawer; both use the app name here.
            mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar, R.string.app_name, R.string.app_name) {
                @Override
                public void onDrawerOpened(View drawerView) {
                    super.onDrawerOpened(drawerView);
                    Log.d(".Exampl", "onDrawerOpened()");
                    mDrawerToggle.syncState(); // render hamburger and back arrow
                }

                @Override
                public void onDrawerClosed(View drawerView) {
                    super.onDrawerClosed(drawerView);
                    Log.d(".Exampl", "onDrawerClosed()");
                    mDrawerToggle.syncState(); // render hamburger and back arrow
                }

            };
            mDrawerToggle.setDrawerIndicatorEnabled(true);
            mDrawerLayout.setDrawerListener(mDrawerToggle);
            // Posting defers the first sync until the drawer layout has been laid out and its open
            // state is known.
            mDrawerLayout.post(new Runnable() {
                @Override
                public void run() {
                    mDrawerToggle.syncState(); // sync icon on first launch
                }
            });
            setSupportActionBar(toolbar);
            mRecyclerView = (RecyclerView) mView.findViewById(R.id.recyclerView);
            mRecyclerView.setHasFixedSize(true);
            LinearLayoutManager layoutManager = new LinearLayoutManager(this);
            mRecyclerView.setLayoutManager(layoutManager);
            mRecyclerView.setItemAnimator(new DefaultItemAnimator());
            // The current user is dereferenced, so a drawer activity must have a logged-in user
            // when it is created.
            User current = User.getCurrent(this);
            Log.d(".Exampl", "Name = " + current.getFullName() + "\nEmail = " + current.getEmail());
            NavigationDrawerAdapter adapter = new NavigationDrawerAdapter(this,current);

            // Item clicks from the adapter go to onItemClick in this class.
            adapter.setOnItemClickListener(this);
            mRecyclerView.setAdapter(adapter);
        }
    }

    private void refreshDrawerList() {
        refreshDrawerList(User.getCurrent(this));
    }

    /**
     * Picks the tutor or student string array and copies it into a mutable list before handing it
     * to the adapter. The second argument is false here and true in showSettings. Nothing happens
     * until the drawer list and adapter exist.
     */
    protected void refreshDrawerList(User user) {
        if (mRecyclerView != null && mRecyclerView.getAdapter() != null) {
            NavigationDrawerAdapter adapter = (NavigationDrawerAdapter) mRecyclerView.getAdapter();
            adapter.setItems(
                    new ArrayList<>(
                            Arrays.asList(
                                user.isTutor() ? getResources().getStringArray(R.array.navigation_drawer_items_tutor)
                                        : getResources().getStringArray(R.array.navigation_drawer_items_student)))
                    , false);
            adapter.setUserProperties(user);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Replaces the drawer items with the settings array. For tutors, List.remove(Object) drops the
     * first entry equal to "Become a Tutor", and if no entry matches the list is unchanged.
     */
    private void showSettings() {
        if (mRecyclerView != null && mRecyclerView.getAdapter() != null) {
            NavigationDrawerAdapter adapter = (NavigationDrawerAdapter) mRecyclerView.getAdapter();
            List<String> items = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.navigation_drawer_items_settings)));
            if(User.getCurrent(this).isTutor()) {
                items.remove("Become a Tutor");
            }
            adapter.setItems(items, true);
            adapter.notifyDataSetChanged();
        }
    }

    /*
    Re-registers with GCM for cases where the GCM state is lost,
    e.g. the user uninstalls the app and reinstalls it.
    Re-registration is triggered during onStart.
    * */
    private void reRegisterToGCM(final User user) {
        // When the Play Services check fails, only a log line is written and no registration is
        // attempted.
        if (Util.CheckPlayServices(this) == false) {
            Log.d(".Exampl", "Check Play Services Failed!");
        } else {
            // register performs blocking network I/O, so it runs on a background thread.
            // onPostExecute then saves the token and uploads it from the main thread.
            new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    // If register throws IOException, the token stays null, and nothing is saved or
                    // sent: the stored token stays and the next start tries again.
                    String token = null;
                    try {
                        token = GoogleCloudMessaging.getInstance(getApplicationContext())
                                .register(ExamplConstants.GCM_CLIENT_SENDER_ID);
                    } catch (IOException e) {
                        Log.d(".Exampl", "GCM Register Failed");
                        e.printStackTrace();
                    }
                    return token;
                }

                @Override
                protected void onPostExecute(String token) {
                    Log.d(".Exampl", "Push token received");
                    if (token == null) {
                        return;
                    }
                    // The token is saved locally before the upload, so the stored token changes
                    // even if the server update does not succeed.
                    user.savePushToken(token);
                    updateToken(user);
                }
            }.execute();
        }
    }

    /**
     * Sends the user's push token to the server; the success callback only logs.
     */
    private void updateToken(User user) {
        UserApi api = new UserApi(this);
        api.setCallback(new RestCallback() {
            @Override
            public void success(Object response) {
                Log.d(".Exampl", "Push token updated to server.");
            }
        });
        api.updatePushToken(user);
    }

    /**
     * Only ProfileActivity has a refresh here; other screens ignore profile refresh broadcasts.
     */
    private void refreshProfile() {
        if(this instanceof ProfileActivity) {
            ((ProfileActivity)this).refresh();
        }

    }

    /**
     * Updates the unread events count in the drawer, but only in drawer activities whose list has
     * been built.
     */
    private void refreshCount(int newCount) {
        if(mIsNavigationDrawer && mRecyclerView!=null) {
            NavigationDrawerAdapter adapter = (NavigationDrawerAdapter) mRecyclerView.getAdapter();
            if (adapter != null) {
                adapter.setEventsCount(newCount);
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Sets the tutoring count on the adapter first. refreshDrawerList then rebuilds the items and
     * notifies the adapter, so no separate notify is needed.
     */
    protected void refreshTutoringCount(int newCount) {
        if(mIsNavigationDrawer && mRecyclerView!=null) {
            NavigationDrawerAdapter adapter = (NavigationDrawerAdapter) mRecyclerView.getAdapter();
            if (adapter != null) {
                adapter.setTutoringEventsCount(newCount);
            }
            refreshDrawerList();
        }
    }

    /**
     * Builds a new Retrofit client on each call and asks for events with the arguments 1 and 10.
     * The authorization value is "Token token=" plus the user token, and the installation
     * identifier is sent alongside. A logged-in user is required.
     */
    protected void storeEventCount(boolean fromGcm) {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(ExamplConstants.BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        EventService service = retrofit.create(EventService.class);
        Call<EventResopnse> call = service.getNotificationsSilent("Token token=" + User.getCurrent(getApplicationContext()).getUserToken(),
                "installation_identifier=" + Util.getInstallationIdentifier(getApplicationContext())
                , 1, 10);
        call.enqueue(new retrofit2.Callback<EventResopnse>() {
            @Override
            public void onResponse(Call<EventResopnse> call, Response<EventResopnse> response) {
                EventResopnse eventList = response.body();
                // error responses carry no body
                if (eventList == null) {
                    return;
                }
                // Counts only the unread events in the returned list; for example, 10 events of
                // which 3 are read give 7.
                int count = 0;
                for (Event e : eventList.getEvents()) {
                    if (!e.isRead()) {
                        count++;
                    }
                }
                Log.d(".Exampl", "Updated count = " + count);
                // update counts in shared pref
                User.getCurrent(BaseActivity.this).saveUnreadCount(count); // Update initial data
                refreshCount(count); // references for views

                // Writes the whole response body to the log as JSON.
                Log.d("ddd", new Gson().toJson(response.body()));
            }

            @Override
            public void onFailure(Call<EventResopnse> call, Throwable t) {
                Log.e(TAG, String.valueOf(t.getLocalizedMessage()));
            }
        });
        // When triggered by a broadcast, the notified flag is cleared 2000 ms later on the thread
        // whose looper created the Handler.
        if(fromGcm) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Store s = new Store(BaseActivity.this);
                    s.setNotified(false);
                    Log.d(".Exampl", "mLocalStore reset local = " + s.isNotified());
                }
            }, 2000);
        }
    }

    /**
     * Queues the request and shows the offline popup straight away; the request stays queued until
     * the retry link is tapped.
     */
    public void storeRequest(RestApi apiRequest) {
        Log.d(".Exampl", "storeRequest()");
        if (mOfflineRequestList == null) {
            mOfflineRequestList = new ArrayList<>();
        }
        mOfflineRequestList.add(apiRequest); // store request
        showOfflineScreen(); // show offline without delay
    }

    /**
     * The queue is copied and cleared before retrying. A request that fails again and calls
     * storeRequest is then added to the empty list instead of the one being iterated, which would
     * throw ConcurrentModificationException.
     */
    private void retryOfflineRequests() {
        if (mOfflineRequestList != null) {
            ArrayList<RestApi> toRetry = new ArrayList<>();
            toRetry.addAll(mOfflineRequestList);
            mOfflineRequestList.clear();
            for (RestApi apiRequest : toRetry) {
                retry(apiRequest);
            }
        }
    }

    /**
     * Dispatches on the request type, ignoring case. A type other than the five handled here is
     * not sent, and it has already been removed from the queue.
     */
    private void retry(RestApi apiRequest) {
        if (apiRequest.getRequestType().equalsIgnoreCase("get")) {
            apiRequest.get(apiRequest.getRequestUrl()); // check get method on each inherited class
        } else if (apiRequest.getRequestType().equalsIgnoreCase("post")) {
            apiRequest.post(apiRequest.getRequestUrl()); // check post method on each inherited class

        } else if (apiRequest.getRequestType().equalsIgnoreCase("put")) {
            apiRequest.put(apiRequest.getRequestUrl()); // check put method on each inherited class

        } else if (apiRequest.getRequestType().equalsIgnoreCase("patch")) {
            apiRequest.patch(apiRequest.getRequestUrl());
        } else if (apiRequest.getRequestType().equalsIgnoreCase("delete")) {
            apiRequest.delete(apiRequest.getRequestUrl()); // check the delete method on each inherited class
        }
    }

    /**
     * The popup is inflated once and reused, with the retry link underlined. Showing is posted to
     * mView so it runs after the view is attached and has a window token.
     */
    public void showOfflineScreen() {
        Log.d(".Exampl", "showOfflineScreen()");
        if (offlineScreen == null) {
            // create instance
            View v = getLayoutInflater().inflate(R.layout.view_no_internet, null);
            TextView retry = (TextView) v.findViewById(R.id.retry);
            retry.setPaintFlags(retry.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            retry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    retryOfflineRequests();
                }
            });
            offlineScreen = new PopupWindow(v, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            offlineScreen.setContentView(v);
        }
        if (!offlineScreen.isShowing()) {
            mView.post(new Runnable() {
                @Override
                public void run() {
                    offlineScreen.showAtLocation(mView, Gravity.NO_GRAVITY, 0, 0);
                    Log.d(".Exampl", "showOfflineScreen() - shown");
                }
            });
        }
    }

    public void dismissOfflineScreen() {
        if (isShowingOffline()) {
            offlineScreen.dismiss();
        }
    }

    /**
     * False until the popup has been created at least once.
     */
    public boolean isShowingOffline() {
        return offlineScreen != null && offlineScreen.isShowing();
    }

    public void dismissBanner() {
        if (banner != null && banner.isShowing()) {
            banner.dismiss();
        }
    }

    /**
     * Deletes the logged-in user's data, or clears the whole Store when no user is found, and then
     * resets the shared question counter.
     */
    public void clearUserTokens() {
        // delete user preferences
        User current_user = User.getCurrent(this);
        if (current_user != null) {
            current_user.delete();
        }else{
            Store local_store = new Store(this);
            local_store.clearAll();
        }
        mQNo=0;
    }

    protected void sendFeedback() {
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        // The message/rfc822 type limits the chooser to apps that handle email, and the recipient
        // and subject are prefilled.
        intent.setType("message/rfc822").putExtra(Intent.EXTRA_EMAIL, new String[]{"support@company.example"})
                .putExtra(Intent.EXTRA_SUBJECT, "Feedback about Exampl");
        startActivity(intent);
    }

    protected void showLoginScreen() {
        startActivity(new Intent(this, LoginActivity.class));
    }

    protected void showSignupScreen() {
        startActivity(new Intent(this, SignupActivity.class));
    }

    public void showHomeScreen() {
        // The two flags clear the existing task, so Home becomes the only activity in a new task.
        startActivity(new Intent(this, HomeActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    protected void showOnboardScreen() {
        // Skipped when this already is the target screen; the same guard appears in the profile,
        // answer and invite helpers.
        if (!(this instanceof AskOrAnswerActivity)) {
            startActivity(new Intent(this, AskOrAnswerActivity.class));
        }
    }
    protected void showProfile() {
        if (!(this instanceof ProfileActivity)) {
            startActivity(new Intent(this, ProfileActivity.class));
        }
    }

    protected void showAnswerQuestions() {
        if (!(this instanceof AnswerQuestionsPagerActivity)) {
            Intent intent = new Intent(this, AnswerQuestionsPagerActivity.class);
            // Marks the answer screen as opened from this path through the "from" extra.
            intent.putExtra("from","fromCommunity");
            startActivity(intent);
        }
    }

    protected void showAboutExampl() {
        startActivity(new Intent(this, AboutExamplActivity.class));
    }

    protected void showAppInfo() {
        // Opens the system settings page for this app's package.
        Intent info = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        info.setData(Uri.parse("package:" + getPackageName()));
        startActivity(info);
    }

    protected void showAboutUs() {
        // Opens the web view screen with its address in the web_url extra.
        startActivity(new Intent(this, WebviewActivity.class)
                .putExtra("web_url", "http://www.company.example"));
    }

    /**
     * Adds is_signup so the web view can tell a signup flow apart from the menu.
     */
    public void showPrivacyPolicy(boolean fromSignup) {
        startActivity(new Intent(this, WebviewActivity.class)
                .putExtra("web_url", "http://www.company.example/privacy")
                .putExtra("is_signup",fromSignup));
    }

    protected void showInviteFriends() {
        if (!(this instanceof InviteFriendsActivity)) {
            startActivity(new Intent(this, InviteFriendsActivity.class).putExtra("show_back_arrow", true));
        }
    }
    
    protected void showFreeMinutesReceived() {
        startActivity(new Intent(this, FreeMinutesActivity.class));
    }

    protected void reviewPlaystoreApp() {
        // Opens the store listing for this package, then shows a toast asking the user to scroll
        // down and rate.
        Uri marketUri = Uri.parse("market://details?id=" + getPackageName());
        startActivity(new Intent(Intent.ACTION_VIEW).setData(marketUri));
        Toast.makeText(this, "Scroll down to rate this app..", Toast.LENGTH_LONG).show();
    }
    public void shareQuestion(int question_id) {
        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        // The shared text is the share_link string with the question id appended; id 42 gives that
        // string followed by "42".
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT,getString(R.string.share_link)+question_id);
        startActivity(Intent.createChooser(sharingIntent, "Share"));
    }
    protected void sharePlaystoreApp() {
        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        // Shares a web store link built from the package name through a chooser.
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, "http://play.google.com/store/apps/details?id=" + getPackageName());
        startActivity(Intent.createChooser(sharingIntent, "Choose to Share:"));
    }

    /**
     * Asks for confirmation, then calls the server logout. Local state is cleared only in the
     * success callback.
     */
    protected void logout() {
        new AlertDialog.Builder(this).setTitle("Log Out")
                .setMessage("Are you sure?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        UserApi api = new UserApi(BaseActivity.this);
                        api.setCallback(new RestCallback() {
                            @Override
                            public void success(Object data) {
                                // Order matters: tokens and the shared holder are cleared and the
                                // drawer torn down first. Every activity in the affinity is then
                                // finished, and Home is started in a fresh task.
                                clearUserTokens();
                                DataHolder.getInstance().reset();
                                if (mRecyclerView != null) {
                                    NavigationDrawerAdapter drawer = (NavigationDrawerAdapter) mRecyclerView.getAdapter();
                                    if (drawer != null) {
                                        drawer.tearDown();
                                    }
                                }
                                dialog.dismiss();
                                // finishAffinity exists from API 16; older versions use the compat
                                // helper.
                                if (Build.VERSION.SDK_INT >= 16) {
                                    finishAffinity();
                                } else {
                                    ActivityCompat.finishAffinity(BaseActivity.this);
                                }
                                showHomeScreen();
                                FirebaseAnalytics.getInstance(BaseActivity.this).logEvent("Logout", null);
                            }
                        });
                        // When the app is in the foreground, the backgrounded mark is cleared
                        // before logout, so the next onStart does not start a new session.
                        if (Util.mForeground) {
                            local_store.setAppBackgrounded(false);
                            Log.d(".Exampl", "App Foreground.");
                        }
                        api.logout();
                    }
                })
                .setNegativeButton("No", null)
                .show();
    }

    @Override
    public void onItemClick(View v, int position) {
        if (mIsNavigationDrawer) {
            // Adjusts rows so both roles share one switch; 99 is never shifted. For a student,
            // rows below 10 move up one, so row 0 reaches case 1 and the tutoring panel is
            // skipped. For a tutor, rows above 12 move up one, so row 13 reaches case 14, logout.
            if(position!=99 && ((position<10 && !User.getCurrent(this).isTutor())||(position>12 && User.getCurrent(this).isTutor()))) position++;
            switch (position) {
                case 0:
                    // The current screen is finished unless it already is the target, so the
                    // drawer swaps screens instead of stacking them.
                    if (!(this instanceof TutoringPanelActivity)) {
                        finish();
                    }
                    showTutoringPanel();
                    break;

                case 1:
                    if (!(this instanceof AskOrAnswerActivity)) {
                        finish();
                    }
                    showOnboardScreen();
                    break;
                case 2:
                    if (!(this instanceof ProfileActivity)) {
                        finish();
                    }
                    showProfile();
                    break;
                case 3:
                    if (!(this instanceof AnswerQuestionsPagerActivity)) {
                        finish();
                    }
                    showAnswerQuestions();
                    break;
                case 4:
                    // Swaps in the settings list while the drawer stays open, because closing is
                    // skipped for position 4.
                    showSettings();
                    break;
                case 10:
                    sendFeedback();
                    break;
                case 11:
                    showPrivacyPolicy(false);
                    break;
                case 12:
                    showAboutUs();
                    break;
                case 13:
                    showTutorApplication();
                    FirebaseAnalytics.getInstance(this).logEvent("Tutor_Application_Start", null);
                    break;
                case 14:
                    logout();
                    break;
                // Rebuilds the main list; position 99 also skips closing the drawer.
                case 99:
                    refreshDrawerList();
            }
            // Any settings action (10 and above, including 99) restores the main list, so 99
            // rebuilds it twice.
            if(position>=10) {
                refreshDrawerList();
            }
            if ( position != 4 && position != 99 && mDrawerLayout!=null) { // position 4 is for settings, which would prompt to load another drawer screen
                mDrawerLayout.closeDrawers();
            }
        }
    }

    private void showTutorApplication() {
        // The from_nav_menu extra tells the application screen it was opened from the drawer.
        startActivity(new Intent(this, TutorApplicationActivity.class)
                .putExtra("from_nav_menu", true));
    }

    private void showTutoringPanel() {
        // Starts the tutoring panel only when this is not already that screen.
        if (!(this instanceof TutoringPanelActivity)) {
            startActivity(new Intent(this, TutoringPanelActivity.class));
        }
    }
}
