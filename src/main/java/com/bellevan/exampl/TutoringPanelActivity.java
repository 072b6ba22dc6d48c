/*
 * Shows a tutor's live chat requests in one ListView under three tabs: pending, active and
 * answered. Each tab has its own ArrayList and TutoringPanelListAdapter, filled page by page from
 * TutorApi. onCreate starts a currency quote, wires the tutor tabs in init, then
 * getAllLiveRequests loads page 1 of all three lists. Each page callback appends rows; then
 * filterQuestions reattaches the shown tab's adapter and showProgress updates the spinner and
 * empty view. Tapping a row opens a detail, chat or transcript screen, and onActivityResult
 * reloads the lists those screens change.
 */
package com.bellevan.exampl;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.bellevan.exampl.adapters.TutoringPanelListAdapter;
import com.bellevan.exampl.api.CurrencyApi;
import com.bellevan.exampl.api.TutorApi;
import com.bellevan.exampl.chat.ChatActivity;
import com.bellevan.exampl.controls.InfiniteScrollListener;
import com.bellevan.exampl.model.DataHolder;
import com.bellevan.exampl.model.LiveChatRequest;
import com.bellevan.exampl.model.User;
import com.bellevan.exampl.rest.RestCallback;
import com.bellevan.exampl.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own tab-click, row-click and swipe-refresh listener; mTab decides which list each of
 * those callbacks works on.
 */
public class TutoringPanelActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener,
        SwipeRefreshLayout.OnRefreshListener {
    private Button mustCheckinButton;
    /**
     * Created only by updateQuestionsList, with new entries at the front; until then
     * filterQuestions skips its recount and status filtering.
     */
    private List<LiveChatRequest> mLiveRequests, mPendingLiveRequests;
    private boolean mGetRequired = true;
    /**
     * Set by the three page callbacks; showProgress(false) reads the pending and answered flags,
     * together with isGetAllInitiated, to decide when the spinner may hide.
     */
    private boolean isGetActiveCompleted, isGetPendingCompleted, isGetAnsweredCompeted, isGetAllInitiated;
    private TextView mEmptyMsgView, mTabPending, mTabAnswered, mTabActive, mCountPending;
    private User mCurrent;
    private ProgressBar mListRefreshProgressbar;
    private SwipeRefreshLayout mSwipeRefreshContainer;
    private ListView mTutoringPanelListview;
    /**
     * Each adapter is rebuilt by its tab click and by its loader, so these fields name the latest
     * instance; the currency callback and clearListAdapter reach whichever instances exist at that
     * moment.
     */
    private TutoringPanelListAdapter adapter_answered, adapter_pending, adapter_active;
    /**
     * Per-list paging state, with mAnsweredPage and mTotalPages belonging to the answered tab.
     * Each callback replaces the current page with the server's page and derives the total from
     * total_count. For example, 25 gives 25/10+1 = 3, so scrolling asks for pages 2 and 3 and then
     * stops.
     */
    private int mTotalPages, mPendingTotalPages, mActiveTotalPages, mAnsweredPage, mPendingCurrentPage, mActiveCurrentPage;
    private boolean mPendingFirstTime = true, mActiveFirstTime = true, mAnsweredFirstTime = true;
    /**
     * Holds the view id of the selected tab; every scroll listener, page callback, row click and
     * refresh branches on it.
     */
    private int mTab;
    /**
     * Result codes a detail screen may return; onActivityResult treats either one as the request
     * leaving this tutor's pending list and reloads that list.
     */
    public static final int RESULT_PASSED = -9, RESULT_FAILED = -10;
    private static final int REQUEST_CODE_QDETAIL = 300, REQUEST_CODE_LAYER_CHAT = 299, REQUEST_CODE_PENDING = 301;
    /**
     * Replaced by the currency callback; adapters built after that receive the quoted value
     * through their constructor.
     */
    private double mCurrencyConvMultiplier = 1;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        mView     = getLayoutInflater().inflate(R.layout.activity_tutoring_panel, null);
        super.onCreate(savedInstanceState);
        setContentView(mView);
        Log.d(".Exampl", "onCreate()");
        mCurrent  = User.getCurrent(this);
        // Starting on pending means the first loads, empty message and scroll listener all target
        // the pending tab.
        mTab      = R.id.tab_pending;// For tutors
        mEmptyMsgView          = (TextView) findViewById(R.id.empty_textview);
        mListRefreshProgressbar= (ProgressBar) findViewById(R.id.refreshing_progressbar);
        mSwipeRefreshContainer = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_container);
        mSwipeRefreshContainer.setOnRefreshListener(this);
        mSwipeRefreshContainer.setColorSchemeResources(R.color.button_bg_green, R.color.button_bg_green);
        // This request is asynchronous. Adapters built before the quote arrives start with the
        // default multiplier of 1 and are given the quote when it comes.
        getCurrencyConversions();
        mAnsweredFirstTime= true;
        mActiveFirstTime  = true;
        mPendingFirstTime = true;
        mTutoringPanelListview = (ListView) findViewById(R.id.tutoring_panel_listview);
        // Pending is the first tab shown, so its adapter is attached now, before any data has
        // arrived.
        adapter_pending = new TutoringPanelListAdapter(this, pendingList, mCurrencyConvMultiplier);
        adapter_pending = new TutoringPanelListAdapter(this, pendingList, mCurrencyConvMultiplier);
        mTutoringPanelListview.setAdapter(adapter_pending);
        mTutoringPanelListview.setOnItemClickListener(this);
        // This pending-only listener is replaced in init for tutors, and again by each loader in
        // getAllLiveRequests. The page argument is ignored; the activity's own counters decide
        // what to fetch.
        mTutoringPanelListview.setOnScrollListener(new InfiniteScrollListener() {
            @Override
            public void loadMore(int page, int totalItemsCount) {
                Log.d("Exampl", "Load next page");
                if(mTab == R.id.tab_pending && mPendingCurrentPage < mPendingTotalPages) {
                    mPendingCurrentPage++;
                    getPendingQList(mPendingCurrentPage);
                }
            }
        });
        adapter_pending.notifyDataSetChanged();
        // init runs before getAllLiveRequests because it finds the count label and tab views that
        // the callbacks, selectTab and savePendingCount use.
        init();
        getAllLiveRequests();
    }

    @Override
    public void onBackPressed(){
        this.finish();
        startActivity(new Intent(this, AskOrAnswerActivity.class));
    }

    /**
     * On success, reads the rate stored under the key made of USD followed by the device currency
     * code. It falls back to 1.0 when that key is missing, and does nothing when the response or
     * its quotes object is null. The rate is then pushed into whichever of the three adapters
     * exist, since they may have been built with the older multiplier.
     */
    private void getCurrencyConversions() {
        CurrencyApi api = new CurrencyApi(this);
        api.setCallback(new RestCallback() {
            @Override
            public void success(Object obj) {
                JSONObject data = (JSONObject) obj;
                if (data != null) {
                    data = data.optJSONObject("quotes");
                    if (data != null) {
                        mCurrencyConvMultiplier = data.optDouble("USD" + Util.getCurrentDeviceCurrencyCode(), 1.0d);
                        for (TutoringPanelListAdapter adapter : new TutoringPanelListAdapter[]{adapter_pending, adapter_active, adapter_answered}) {
                            if (adapter != null) adapter.setCurrencyConvMultiplier(mCurrencyConvMultiplier);
                        }
                    }
                }
            }
        });
        api.getCurrencyConversions();
    }

    /**
     * Only tutors get tab listeners and the all-tabs scroll listener; for other users the tab
     * fields stay null, so selectTab does nothing.
     */
    private void init(){
        if(mCurrent.isTutor()) {
            mTabPending    = (TextView) findViewById(R.id.tab_pending);
            mCountPending  = (TextView) findViewById(R.id.pending_count);
            mTabAnswered   = (TextView) findViewById(R.id.tab_answered);
            mTabActive     = (TextView) findViewById(R.id.tab_active);
            //for tutor
            mTabPending.setOnClickListener(this);
            mTabAnswered.setOnClickListener(this);
            mTabActive.setOnClickListener(this);
            // Branches on mTab so one listener pages whichever tab is shown, each against its own
            // current and total counters.
            mTutoringPanelListview.setOnScrollListener(new InfiniteScrollListener() {
                        @Override
                        public void loadMore(int page, int totalItemsCount) {
                            Log.d("Exampl", "Load next page");
                            if(mTab == R.id.tab_answered && mAnsweredPage < mTotalPages) {
                                mAnsweredPage++;
                                getAnsweredQList(mAnsweredPage);
                            }
                            if(mTab == R.id.tab_pending && mPendingCurrentPage < mPendingTotalPages) {
                                mPendingCurrentPage++;
                                getPendingQList(mPendingCurrentPage);
                            }
                            if(mTab == R.id.tab_active && mActiveCurrentPage < mActiveTotalPages) {
                                mActiveCurrentPage++;
                                getActiveQList(mActiveCurrentPage);
                            }
                        }
                    });
        }
    }

    @Override protected void onResume () {       super.onResume();
    }

    private void setEmptyMessage(String msg ){
        mEmptyMsgView.setText(msg);
    }

    @Override
    public void onClick (View view) {
        switch(view.getId()){
            case R.id.tab_pending :
                mTab    = view.getId();
                adapter_pending = new TutoringPanelListAdapter(this, pendingList, mCurrencyConvMultiplier);
                mTutoringPanelListview.setAdapter(adapter_pending);
                mTutoringPanelListview.setOnItemClickListener(this);
                mTutoringPanelListview.setOnScrollListener(new InfiniteScrollListener() {
                    @Override
                    public void loadMore(int page, int totalItemsCount) {
                        Log.d("Exampl", "Load next page");
                        if (mTab == R.id.tab_pending && mPendingCurrentPage < mPendingTotalPages) {
                            mPendingCurrentPage++;
                            getPendingQList(mPendingCurrentPage);
                        }
                    }
                });
                adapter_pending.notifyDataSetChanged();
                selectTab(mTab);
                break;

            case R.id.tab_active  :
                mTab    = view.getId();
                adapter_active  = new TutoringPanelListAdapter(this, activeList, mCurrencyConvMultiplier);
                mTutoringPanelListview.setAdapter(adapter_active);
                mTutoringPanelListview.setOnItemClickListener(this);
                mTutoringPanelListview.setOnScrollListener(new InfiniteScrollListener() {
                    @Override
                    public void loadMore(int page, int totalItemsCount) {
                        Log.d("Exampl", "Load next page");
                        if (mTab == R.id.tab_active && mActiveCurrentPage < mActiveTotalPages) {
                            mActiveCurrentPage++;
                            getActiveQList(mActiveCurrentPage);
                        }
                    }
                });
                adapter_active.notifyDataSetChanged();
                selectTab(mTab);
                break;

            case R.id.tab_answered:
                mTab    = view.getId();
                adapter_answered = new TutoringPanelListAdapter(this, answeredList, mCurrencyConvMultiplier);
                mTutoringPanelListview.setAdapter(adapter_answered);
                mTutoringPanelListview.setOnItemClickListener(this);
                mTutoringPanelListview.setOnScrollListener(new InfiniteScrollListener() {
                    @Override
                    public void loadMore(int page, int totalItemsCount) {
                        Log.d("Exampl", "Load next page");
                        if (mTab == R.id.tab_answered && mAnsweredPage < mTotalPages) {
                            mAnsweredPage++;
                            getAnsweredQList(mAnsweredPage);
                        }
                    }
                });
                adapter_answered.notifyDataSetChanged();
                selectTab(mTab);
                break;

        }
    }

    /**
     * Does nothing unless all three adapters exist, which is not the case on the first call from
     * onCreate, where only the pending adapter has been built. Otherwise it calls clear on each
     * adapter, detaches the list view and hides the pending count.
     */
    private void clearListAdapter(){
        if(adapter_pending != null && adapter_active != null && adapter_answered != null){
            adapter_active.clear(); adapter_active.notifyDataSetChanged();
            adapter_answered.clear(); adapter_answered.notifyDataSetChanged();
            adapter_pending.clear();  adapter_pending.notifyDataSetChanged();
            mTutoringPanelListview.setAdapter(null);
            mCountPending.setVisibility(View.GONE);
        }
    }

    /**
     * This loads page 1 of all three lists. The pending loader runs last, so the scroll listener
     * left installed pages the pending tab shown first.
     */
    private void getAllLiveRequests(){
        Log.d(".Exampl", "getAllLiveRequests()");
        clearListAdapter();
        // Marks a full load, so showProgress waits for both the pending and answered callbacks
        // before hiding the spinner and recolouring tabs.
        isGetAllInitiated = true;
        // Counters start at 1 before the loaders run; each callback then replaces its counter with
        // the page the server reports.
        mAnsweredPage      = mPendingCurrentPage  = mActiveCurrentPage = 1;
        getActiveQList();
        getAnsweredQList();
        getPendingQList();
    }

    /**
     * This rebuilds the active adapter and installs an active-only scroll listener, then fetches
     * page 1. filterQuestions attaches the adapter while the active tab shows.
     */
    private void getActiveQList(){
        Log.d(".Exampl", "getPendingQList()");
        adapter_active  = new TutoringPanelListAdapter(this, activeList, mCurrencyConvMultiplier);
        mTutoringPanelListview.setOnItemClickListener(this);
        mTutoringPanelListview.setOnScrollListener(new InfiniteScrollListener() {
            @Override
            public void loadMore(int page, int totalItemsCount) {
                Log.d("Exampl", "Load next page");
                if (mTab == R.id.tab_active && mActiveCurrentPage < mActiveTotalPages) {
                    mActiveCurrentPage++;
                    getActiveQList(mActiveCurrentPage);
                }
            }
        });
        getActiveQList(1);
    }

    /**
     * Fetches one page of active requests. The callback appends to activeList, so a caller wanting
     * a fresh list clears it and resets mActiveCurrentPage first, as onActivityResult and
     * onRefresh do.
     */
    private void getActiveQList(int page){
        Log.d(".Exampl", "getActiveQList()");
        TutorApi api = new TutorApi(this);
        api.setCallback(new RestCallback(){
            @Override public void success(Object obj){
                TutoringPanelActivity.this.isGetActiveCompleted = true;
                JSONArray jsonArray;
                // The response may be an object carrying page and total_count, or a bare array.
                // Only the object form updates the paging counters, and a missing page reads as 0.
                if (obj instanceof JSONObject) {
                    JSONObject data = (JSONObject) obj;
                    jsonArray = data.optJSONArray("live_chat_requests");
                    mActiveCurrentPage = data.optInt("page");
                    mActiveTotalPages = (data.optInt("total_count") / 10) + 1;
                } else jsonArray = (JSONArray) obj;
                Log.d(".Exampl", "Tutor pending list = " + obj);
                List<LiveChatRequest> active_list = LiveChatRequest.parseJsonList(jsonArray);
                for (LiveChatRequest lr : active_list) {
                    activeList.add(lr);
                }
                // filterQuestions attaches adapter_active only when the active tab is shown and it
                // is not already attached; the notify call then redraws it.
                filterQuestions(mTab);
                TutoringPanelActivity.this.adapter_active.notifyDataSetChanged();
            }
        });
        api.getActiveRequests(page);
        // The spinner shows as soon as the request is sent; the showProgress(false) call inside
        // filterQuestions decides when it hides.
        showProgress(true);
        mActiveFirstTime = false;
    }

    /**
     * This loader also attaches its adapter to the list view itself.
     */
    private void getPendingQList(){
        Log.d(".Exampl", "getPendingQList()");
        adapter_pending = new TutoringPanelListAdapter(this, pendingList, mCurrencyConvMultiplier);
        mTutoringPanelListview.setAdapter(adapter_pending);
        mTutoringPanelListview.setOnItemClickListener(this);
        mTutoringPanelListview.setOnScrollListener(new InfiniteScrollListener() {
            @Override
            public void loadMore(int page, int totalItemsCount) {
                Log.d("Exampl", "Load next page");
                if (mTab == R.id.tab_pending && mPendingCurrentPage < mPendingTotalPages) {
                    mPendingCurrentPage++;
                    getPendingQList(mPendingCurrentPage);
                }
            }
        });
        getPendingQList(1);
    }

    /**
     * Fetches one page of pending requests, appending each row to pendingList and passing each
     * unread row to updateCount.
     */
    private void getPendingQList(int page){
        TutorApi api = new TutorApi(this);
        api.setCallback(new RestCallback(){
            @Override public void success (Object obj) {
                isGetPendingCompleted = true;
                JSONArray jsonArray;
                if (obj instanceof JSONObject) {
                    JSONObject data = (JSONObject) obj;
                    jsonArray = data.optJSONArray("live_chat_requests");
                    mPendingCurrentPage = data.optInt("page");
                    mPendingTotalPages = (data.optInt("total_count") / 10) + 1;
                } else jsonArray = (JSONArray) obj;
                Log.d(".Exampl", "Tutor pending list = " + obj);
                List<LiveChatRequest> pending_list = LiveChatRequest.parseJsonList(jsonArray);
                for (LiveChatRequest lr : pending_list) {
                    pendingList.add(lr);
                    // count keeps growing across pages, so it only matches the list when it was
                    // reset to 0 together with pendingList before page 1.
                    if(!lr.isRead()) updateCount(lr);
                }
                // The count found, 0 included, is saved and shown even when no row was unread.
                savePendingCount();
                filterQuestions(mTab);
            }
        });
        api.getPendingRequests(page);
        showProgress(true);
        mPendingFirstTime = false;
    }


    private void getAnsweredQList(){
        Log.d(".Exampl", "getAnsweredQList()");
        adapter_answered = new TutoringPanelListAdapter(this, answeredList, mCurrencyConvMultiplier);
        mTutoringPanelListview.setOnItemClickListener(this);
        mTutoringPanelListview.setOnScrollListener(new InfiniteScrollListener() {
            @Override
            public void loadMore(int page, int totalItemsCount) {
                Log.d("Exampl", "Load next page");
                if (mTab == R.id.tab_answered && mAnsweredPage < mTotalPages) {
                    mAnsweredPage++;
                    getAnsweredQList(mAnsweredPage);
                }
            }
        });
        getAnsweredQList(1);
    }

    /**
     * Fetches one page of answered requests into answeredList; mAnsweredPage and mTotalPages hold
     * its paging.
     */
    private void getAnsweredQList(int page){
        Log.d(".Exampl", "getAnsweredQList() page = "+mAnsweredPage+" of "+mTotalPages);
        TutorApi api = new TutorApi(this);
        api.setCallback(new RestCallback(){
            @Override public void success (Object obj) {
                isGetAnsweredCompeted = true;
                JSONArray jsonArray;
                if (obj instanceof JSONObject) {
                    JSONObject data = (JSONObject) obj;
                    jsonArray = data.optJSONArray("live_chat_requests");
                    mAnsweredPage = data.optInt("page");
                    mTotalPages = (data.optInt("total_count")/10)+1;
                } else jsonArray = (JSONArray) obj;
                Log.d(".Exampl", "Tutor answered list = " + obj);
                List<LiveChatRequest> answered_list = LiveChatRequest.parseJsonList(jsonArray);
                for (LiveChatRequest lr : answered_list) {
                    answeredList.add(lr);
                }
                filterQuestions(mTab);
                adapter_answered.notifyDataSetChanged();
            }
        });
        api.getAnsweredRequests(page);
        showProgress(true);
        mAnsweredFirstTime = false;
    }

    /**
     * With show set, it only reveals the spinner and hides the empty view. Hiding depends on the
     * load: once a full load has started, it waits until the pending and answered flags are both
     * set, and active completion is not checked. Until then neither branch runs and the spinner
     * stays.
     */
    private void showProgress (boolean show) {
        if(show){ mListRefreshProgressbar.setVisibility(View.VISIBLE);
                  mEmptyMsgView.setVisibility(View.GONE);
        } else{
            if(isGetAllInitiated && isGetPendingCompleted && isGetAnsweredCompeted){
                mListRefreshProgressbar.setVisibility(View.GONE);
                selectTab(mTab);
                pullRefreshComplete();
            }else if (!isGetAllInitiated){
                mListRefreshProgressbar.setVisibility(View.GONE);
                pullRefreshComplete();
            }
            // The empty view shows when any of the three adapters is missing or empty, whichever
            // tab is selected.
            mEmptyMsgView.setVisibility(adapter_active == null || adapter_active.isEmpty() ||
                                        adapter_answered == null || adapter_answered.isEmpty() ||
                                        adapter_pending  == null || adapter_pending.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Stops the swipe spinner only if a pull started it.
     */
    private void pullRefreshComplete(){
        if(mSwipeRefreshContainer.isRefreshing()) mSwipeRefreshContainer.setRefreshing(false);
    }

    /**
     * Each tab's rows accumulate here across pages and are cleared only before a reload from page
     * 1.
     */
    ArrayList<LiveChatRequest> filteredList = new ArrayList<>();
    ArrayList<LiveChatRequest> pendingList = new ArrayList<>();
    ArrayList<LiveChatRequest> activeList=new ArrayList<>();
    ArrayList<LiveChatRequest> answeredList=new ArrayList<>();

    /**
     * Once updateQuestionsList has created mLiveRequests, count is recomputed from pendingList as
     * rows that are both only-pending and unread. filteredList is refilled from mLiveRequests by
     * the status matching tab_id, and the count is saved. selectTab recolours for tab_id, which
     * updateQuestionsList may pass even while mTab names another tab.
     */
    private void filterQuestions(int tab_id){
        filteredList.clear();
        Log.d(".Exampl",  "filterQuestions() tab = " + (tab_id == R.id.tab_pending?"Pending":"Answered"));
        selectTab(tab_id);
        if(mLiveRequests != null){
            count=0;
            for (LiveChatRequest lr : pendingList) if (lr.isOnlyPending() && !lr.isRead()) count++;
            for (LiveChatRequest lr : mLiveRequests){
                switch (tab_id){
                    case R.id.tab_pending  : if (lr.isOnlyPending()){filteredList.add(lr);} break;
                    case R.id.tab_active   : if (lr.isInProgress() || lr.isAccepted())  {filteredList.add(lr);} break;
                    case R.id.tab_answered : if (lr.isLiveAnswered() || lr.isClosed()){filteredList.add(lr);} break;
                }
            }
            if(mTab==R.id.tab_pending)
                mTutoringPanelListview.setAdapter(adapter_pending);
            Log.d(".Exampl", "Refreshing list...");
            if(mTab == R.id.tab_active && adapter_active != null){
                adapter_active.notifyDataSetChanged();
            }
            if(mTab == R.id.tab_answered && adapter_answered != null){
                adapter_answered.notifyDataSetChanged();
            }
            if(mTab == R.id.tab_pending && adapter_pending != null){
                adapter_pending.notifyDataSetChanged();
            }
            savePendingCount();
        }
        // Runs on every call, so each page callback also updates the spinner and empty view.
        showProgress(false);
        // While a tab is showing, its adapter is attached after each callback, which redraws the
        // list; a later page of Active or Answered keeps its scroll position.
        if(mTab == R.id.tab_pending)
            mTutoringPanelListview.setAdapter(adapter_pending);
        if(mTab == R.id.tab_active && mTutoringPanelListview.getAdapter() != adapter_active)
            mTutoringPanelListview.setAdapter(adapter_active);
        if(mTab == R.id.tab_answered && mTutoringPanelListview.getAdapter() != adapter_answered)
            mTutoringPanelListview.setAdapter(adapter_answered);
    }

    /**
     * Highlights the chosen tab, dims the other two, and sets the empty message from that tab's
     * list size. An empty list shows that tab's text, and a non-empty one clears it.
     */
    private void selectTab(int tab_id){
        if(mTabPending != null && mTabAnswered != null){
            switch (tab_id){
                case R.id.tab_pending:
                    mTabPending.setBackgroundColor(ContextCompat.getColor(this, R.color.button_bg_green));
                    mTabAnswered.setBackgroundColor(ContextCompat.getColor(this, R.color.bg_disabled));
                    mTabActive.setBackgroundColor(ContextCompat.getColor(this, R.color.bg_disabled));
                    if(pendingList.size() > 0)
                        setEmptyMessage("");
                    else setEmptyMessage(TutoringPanelActivity.this.getString(R.string.no_incoming_requests));
                    break;

                case R.id.tab_active:
                    mTabActive.setBackgroundColor(ContextCompat.getColor(this, R.color.button_bg_green));
                    mTabPending.setBackgroundColor(ContextCompat.getColor(this, R.color.bg_disabled));
                    mTabAnswered.setBackgroundColor(ContextCompat.getColor(this, R.color.bg_disabled));
                    if(activeList.size() > 0)
                        setEmptyMessage("");
                    else setEmptyMessage("No Active Chats.");
                    break;

                case R.id.tab_answered:
                    mTabPending.setBackgroundColor(ContextCompat.getColor(this, R.color.bg_disabled));
                    mTabAnswered.setBackgroundColor(ContextCompat.getColor(this, R.color.button_bg_green));
                    mTabActive.setBackgroundColor(ContextCompat.getColor(this, R.color.bg_disabled));
                    if(answeredList.size() > 0)
                        setEmptyMessage("");
                    else setEmptyMessage("No Answered Requests.");
                    break;
            }
        }
    }

    /**
     * Unread pending total shared by the pending callback, updateCount, filterQuestions and
     * savePendingCount; each reload of pending must zero it first.
     */
    int count = 0;

    /** Saves the pending count and shows it on the label and, through the drawer, the badges. */
    private void savePendingCount(){
        mCurrent.saveTutorPendingCount(count);
        refreshTutoringCount(count);
        mCountPending.setText(""+count);
        mCountPending.setVisibility(count==0? View.GONE : View.VISIBLE);
    }

    /**
     * Adds one to count and does not read the given row. The badge, stored count and label text
     * change only when badger exists; otherwise only the label's visibility follows the new count.
     */
    public void updateCount(LiveChatRequest lr){
        count++;
        mCountPending.setVisibility(count==0? View.GONE : View.VISIBLE);
        if(badger != null){ badger.setText(""+count);
            if (count > 0) { badger.setVisibility(View.VISIBLE);
            }else badger.setVisibility(View.GONE);
            User.getCurrent(this).saveTutorPendingCount(count);
            refreshTutoringCount(count);
            mCountPending.setText(""+User.getCurrent(this).getTutotPendingCount());
        }
    }

    /**
     * Merges one request into mLiveRequests. A request with the same id replaces the first
     * matching entry in place, and a new one goes to the front. filterQuestions then runs for the
     * answered tab when the request is live-answered, otherwise for pending.
     */
    public void updateQuestionsList (LiveChatRequest lr) {
        Log.d(".Exampl", "Updating LR = "+lr.getId());
        if (mLiveRequests == null) mLiveRequests = new ArrayList<>();
        boolean contains = false;
        for (LiveChatRequest liveRequest : mLiveRequests) {
            if(lr.getId()  == liveRequest.getId()){
                mLiveRequests.set(mLiveRequests.indexOf(liveRequest), lr);
                contains = true;
                break;
            }
        }
        if(!contains) mLiveRequests.add(0, lr);
        filterQuestions (lr.isLiveAnswered() ? R.id.tab_answered : R.id.tab_pending);
    }

    /**
     * An existing chat opens with the does_chat_exist extra under REQUEST_CODE_LAYER_CHAT, whose
     * result reloads active. Otherwise it opens under REQUEST_CODE_PENDING, whose result reloads
     * both active and pending.
     */
    private void showLiveChatScreen(boolean chatExist){
        Intent intent = new Intent(this, ChatActivity.class);
        if(chatExist)
            intent.putExtra("does_chat_exist", chatExist);
        if(chatExist)
           startActivityForResult(intent, REQUEST_CODE_LAYER_CHAT);
        else
           startActivityForResult(intent, REQUEST_CODE_PENDING);
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        Log.d(".Exampl", "onActivityResult() requestCode = "+requestCode+" resultCode = "+resultCode);
        // After the detail screen, the request held in DataHolder is merged back on OK, PASSED and
        // CANCELED, but not on FAILED. OK also opens the chat screen as a new chat.
        if(requestCode == REQUEST_CODE_QDETAIL){
            if ( resultCode == BaseActivity.RESULT_OK || resultCode == RESULT_PASSED ) {
                updateQuestionsList(DataHolder.getInstance().getSelectedLiveChatRequest());
                if(resultCode == BaseActivity.RESULT_OK) {
                    showLiveChatScreen(false);
                }
            }else if (resultCode == BaseActivity.RESULT_CANCELED){
                updateQuestionsList(DataHolder.getInstance().getSelectedLiveChatRequest());
            }
            // A pass or a request lost to another tutor leaves this tutor's pending list.
            if(resultCode == RESULT_PASSED || resultCode == RESULT_FAILED){
                count = 0;
                pendingList.clear();
                mPendingCurrentPage = 1;
                getPendingQList();
            }
        }else if(requestCode == REQUEST_CODE_LAYER_CHAT){
            if(resultCode == BaseActivity.RESULT_OK || resultCode == BaseActivity.RESULT_CANCELED){
                activeList.clear();
                mActiveCurrentPage = 1;
                getActiveQList();
            }
        }else if(requestCode == REQUEST_CODE_PENDING){
            if(resultCode == BaseActivity.RESULT_OK || resultCode == BaseActivity.RESULT_CANCELED){
                // The accepted request is now active. The pending loader runs last, leaving its
                // scroll listener. count is reset before the reload, because the pending callback
                // increments it for each unread request.
                activeList.clear();
                mActiveCurrentPage = 1;
                getActiveQList();
                count = 0;
                pendingList.clear();
                mPendingCurrentPage = 1;
                count = 0;
                getPendingQList();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sends the read mark to the server and merges the returned request into mLiveRequests, which
     * reruns filterQuestions.
     */
    private void markAsRead(LiveChatRequest lr){
        TutorApi api = new TutorApi(this);
        api.setCallback(new RestCallback(){
            @Override public void success (Object obj) {
                JSONObject data = (JSONObject) obj;
                Log.d(".Exampl", "Mark as read = "+data.toString());
                updateQuestionsList(LiveChatRequest.parseJson(data));
            }
        });
        api.markAsRead(lr);
    }

    @Override
    public void onItemClick (AdapterView<?> adapterView, View view, int position, long id) {
        LiveChatRequest selected_lr = null;
        if(mTab==R.id.tab_answered) selected_lr = (LiveChatRequest) adapter_answered.getItem(position);
        else if(mTab==R.id.tab_active) selected_lr = (LiveChatRequest)adapter_active.getItem(position);
        else if(mTab==R.id.tab_pending) selected_lr = (LiveChatRequest)adapter_pending.getItem(position);
        selected_lr.setIsRead(true); // as the mark-as-read calls below make it on the server
        DataHolder.getInstance().setSelectedLiveChatRequest(selected_lr);
        DataHolder.getInstance().setLayerConversationId(selected_lr.getLayerConversationId());
        if(selected_lr.isOnlyPending()){
            markAsRead(selected_lr);
            Intent in = new Intent(this, QDetailActivity.class);
            in.putExtra("tutor_side_live_request", true);
            in.putExtra("from", "tutoringPannel");
            startActivityForResult(in, REQUEST_CODE_QDETAIL);
            FirebaseAnalytics.getInstance(this).logEvent("View_Live_Chat_Request", null);
        }else if(selected_lr.isAccepted() || selected_lr.isInProgress()){
            showLiveChatScreen(true);
        }else if(selected_lr.isLiveAnswered()){
            startActivity(new Intent(this, ChatTranscriptActivity.class).putExtra("live_chat_request", selected_lr.toString()));
        }
        // Every tapped row, whatever its status, is also sent to markAsRead here, with no callback
        // set.
        TutorApi tutorApi = new TutorApi(this);
        tutorApi.markAsRead(selected_lr);
    }

    /**
     * Reloads only the shown tab: its list is cleared, its page reset to 1 and its adapter
     * notified, then the loader rebuilds the adapter and fetches page 1.
     */
    @Override public void onRefresh () {
        if(mTab == R.id.tab_answered){
            answeredList.clear();
            mAnsweredPage = 1;
            adapter_answered.notifyDataSetChanged();
            getAnsweredQList();
        }
        if(mTab == R.id.tab_pending){// For tutors
            count = 0;
            pendingList.clear();
            mPendingCurrentPage = 1;
            adapter_pending.notifyDataSetChanged();
            getPendingQList();
        }
        if(mTab == R.id.tab_active){// For tutors
            activeList.clear();
            mActiveCurrentPage = 1;
            adapter_active.notifyDataSetChanged();
            getActiveQList();
        }
    }

}
