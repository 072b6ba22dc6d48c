/*
 * Shows questions one per page in a swipeable pager, loading them from the server page by page,
 * either unfiltered or filtered by subject ids and a question type. getQList and getFilteredQList
 * each request one page. On success, page 1 rebuilds the adapter and installs an infinite-scroll
 * listener that asks for mLastPage + 1, while later pages are appended. Both then call
 * findAndNavigateToPage, which after a refresh walks forward page by page until the question that
 * was showing is found, and otherwise just ends the refresh. The refresh button, the filter
 * screen's result and replies or answers posted from a question page all act on the same pager and
 * adapter.
 */
package com.bellevan.exampl;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;

import com.bellevan.exampl.adapters.QPageAdapter;
import com.bellevan.exampl.api.QuestionApi;
import com.bellevan.exampl.controls.InfiniteScrollListener;
import com.bellevan.exampl.controls.OnSwipeTouchListener;
import com.bellevan.exampl.fragments.QPageFragment;
import com.bellevan.exampl.model.Answer;
import com.bellevan.exampl.model.DataHolder;
import com.bellevan.exampl.model.Question;
import com.bellevan.exampl.model.Reply;
import com.bellevan.exampl.model.User;
import com.bellevan.exampl.rest.RestCallback;
import com.bellevan.exampl.rest.RestErrorCallback;
import com.bellevan.exampl.util.ImageLoaderUtil;
import com.bellevan.exampl.util.Network;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AnswerQuestionsPagerActivity extends BaseActivity implements View.OnClickListener {

    private ViewPager mPager;
    private QPageAdapter mPageAdapter;
    private ImageButton mRefreshButton;
    /**
     * Request code that onActivityResult matches to recognise FilterActivity's result.
     */
    private static final int FILTER_ACTIVITY_REQUEST_CODE = 208;
    /**
     * Subject ids of the last filtered load. When null or empty, isFilterApplied is false, so
     * refresh, paging and the refresh search use the unfiltered list.
     */
    private List<Integer> mFilteredSubjectIds;
    /**
     * Set by refresh and cleared by findAndNavigateToPage or by an error callback. While it is
     * true, further taps on the refresh button are ignored.
     */
    private boolean isRefreshInProgress;
    /**
     * Id of the question showing when refresh was tapped. A value of 0 means none was remembered
     * and no search is made.
     */
    private int mCurrentPageQuestionId;
    /**
     * Item count of page 1, used as the size of every page when a page number and an index are
     * turned into a pager position.
     */
    private int mPageSize;
    private int mLastPage; // the last page loaded, counted here: a refresh loads several before the listener sees them

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // mView is assigned before super.onCreate, so it is already set while the base class's
        // onCreate runs.
        mView = getLayoutInflater().inflate(R.layout.activity_qpager, null);
        super.onCreate(savedInstanceState);
        setContentView(mView);
        mPager = (ViewPager) findViewById(R.id.view_pager);
        mRefreshButton = (ImageButton) findViewById(R.id.button_refresh);
        mRefreshButton.setOnClickListener(this);
        findViewById(R.id.button_filter).setOnClickListener(this);

        Bundle extras = getIntent().getExtras();
        if (extras.containsKey("from")) {
            String from = extras.getString("from");
        }

        // Start-up always loads page 1 unfiltered, because mFilteredSubjectIds is still null at
        // this point.
        getQList(1);
        storeEventCount(false);

        User current = User.getCurrent(this);
        // The swipe hint appears only while the user's flag is unset. The flag is set just below,
        // right after inflating, so the hint shows once even if it is never swiped.
        if (!current.isSwipeLeftInfoShown()) {
            final View info = ((ViewStub) findViewById(R.id.stub_swipe_info)).inflate();

            // Both swipe directions slide the hint off screen, one each way, and set it GONE when
            // the animation ends so it stops covering the pager.
            info.setOnTouchListener(new OnSwipeTouchListener(this) {
                public void onSwipeLeft() {
                    super.onSwipeLeft();
                    Log.d(".Exampl", "Swipe left");
                    Animation anim1 = AnimationUtils.loadAnimation(AnswerQuestionsPagerActivity.this, R.anim.slide_rtol);
                    anim1.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {}

                        @Override
                        public void onAnimationEnd(Animation animation) {info.setVisibility(View.GONE);}

                        @Override
                        public void onAnimationRepeat(Animation animation) {}
                    });
                    info.setAnimation(anim1);
                    info.startAnimation(anim1);
                }

                public void onSwipeRight() {
                    super.onSwipeRight();
                    Log.d(".Exampl", "Swipe right");
                    Animation anim2 = AnimationUtils.loadAnimation(AnswerQuestionsPagerActivity.this, R.anim.slide_ltor);
                    anim2.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {}

                        @Override
                        public void onAnimationEnd(Animation animation) {info.setVisibility(View.GONE);}
                        @Override
                        public void onAnimationRepeat(Animation animation) {}
                    });
                    info.setAnimation(anim2);
                    info.startAnimation(anim2);
                }
            });

            current.setSwipeLeftInfoShown(true);
        }
    }
    @Override
    public void onBackPressed() {
        // Back closes this screen and opens AskOrAnswerActivity rather than returning to whatever
        // was below it.
        finish();
        startActivity(new Intent(this, AskOrAnswerActivity.class));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The image cache is cleared only when the activity is finishing, not on pauses such as
        // opening the filter or answer screens.
        if (this.isFinishing()) {
            ImageLoaderUtil.clearAllCache();
        }
    }

    /**
     * Fragments keep the order of the "questions" array, one QPageFragment per parsed question.
     */
    private List<Fragment> getQFragments(JSONObject data) {
        ArrayList<Fragment> frags = new ArrayList<Fragment>();
        List<Question> qs = Question.parseJsonList(data.optJSONArray("questions"));
        for (Question q : qs) {
            frags.add(QPageFragment.newInstance(q));
        }
        return frags;
    }

    /**
     * Each call uses a new QuestionApi with its own callbacks, and the captured page decides
     * whether success rebuilds the adapter or appends to it.
     */
    private void getQList(final int page) {
        final QuestionApi questionApi = new QuestionApi(this);
        questionApi.setCallback(new RestCallback() {
            @Override
            public void success(Object obj) {
                JSONObject data = (JSONObject) obj;
                List<Fragment> items = getQFragments(data);

                // The empty view shows only when page 1 has no questions. Any later page hides it,
                // even an empty one.
                findViewById(R.id.list_empty).setVisibility(items.isEmpty() && page == 1 ? View.VISIBLE : View.GONE);
                if (page == 1) {
                    // The old adapter is detached before the new one is set, so the pager drops
                    // every fragment from the previous list.
                    clearQAdapter();
                    mPageAdapter = new QPageAdapter(getSupportFragmentManager(), items);
                    mPager.setAdapter(mPageAdapter);
                    // The next page follows the last one loaded, not the listener's count of growths.
                    mPager.setOnPageChangeListener(new InfiniteScrollListener() {
                        @Override
                        public void loadMore(int page, int totalItemsCount) {
                            // data is the page-1 response captured here, so total_pages always
                            // comes from the first page. With total_pages 3 and mLastPage 3,
                            // nothing more is requested.
                            if (mLastPage < data.optInt("total_pages")) {
                                getQList(mLastPage + 1);
                            }
                        }
                    });

                    // Only page 1 sets mPageSize, and later pages are assumed to have the same
                    // size when positions are computed.
                    mPageSize = items.size();
                }
                else if (!items.isEmpty()) {
                    // Later pages are appended to the end, and an empty page adds nothing.
                    mPageAdapter.addAll(items);
                    mPageAdapter.notifyDataSetChanged();
                }

                // Runs for every page, including page 1 and empty pages, so a refresh either finds
                // its question, asks for the next page, or ends.
                findAndNavigateToPage(items, page, data.optInt("total_pages"));
            }
        });
        questionApi.setErrorCallback(new RestErrorCallback() {
            @Override
            public void error(String errorMessage) {
                // A failed request stops the refresh icon spinning and ends the refresh, so it can
                // be tapped again.
                isRefreshInProgress = false;
                mRefreshButton.clearAnimation();
            }
        });
        // The request is asynchronous. Results arrive only through the two callbacks set above.
        questionApi.getQuestionsList(page);
    }

    /**
     * After a refresh, this looks for the question that was showing before. If this batch lacks
     * it, the next page is requested, and this runs again when that page arrives. An empty batch
     * or the last page ends the search.
     */
    private void findAndNavigateToPage(List<Fragment> items, int page, int totalPages) {
        // mLastPage is updated before anything else, so the scroll listener's next request is
        // always for the page after this one.
        mLastPage = page;
        if(isRefreshInProgress && mCurrentPageQuestionId != 0) {
            QPageFragment qPageFragment = null;
            for (Fragment q : items) {
                qPageFragment = ((QPageFragment) q);
                if (qPageFragment.getQuestion().getId() == mCurrentPageQuestionId) {
                    break;
                }
                qPageFragment = null;
            }
            if (qPageFragment != null) {
                //TO NAVIGATE TO THE CURRENT QUESTION
                mPager.setCurrentItem(mPageSize * (page - 1) + items.indexOf(qPageFragment));
                isRefreshInProgress = false;
            }
            else if (items.isEmpty() || page >= totalPages) {
                // Not found by the last page: the refresh ends, as when no id was remembered.
                isRefreshInProgress = false;
            }
            else {
                // The search continues in the same mode as the list being shown, so the next page
                // comes from the same filtered or unfiltered query.
                if(isFilterApplied()) {
                    getFilteredQList(mFilteredSubjectIds, (page + 1));
                }
                else {
                    getQList(page + 1);
                }
            }
            // The icon stops after every page, even while the search goes on to the next page.
            // isRefreshInProgress stays true until the search ends, so taps are still ignored.
            mRefreshButton.clearAnimation();
        }
        else {
            // No refresh was running, or no question id was remembered, so there is nothing to
            // look for.
            isRefreshInProgress = false;
            mRefreshButton.clearAnimation();
        }
    }

    private void getFilteredQList(final List<Integer> filtered_subject_ids, final int page) {
        // Stored so that later pages, the scroll listener and refresh reuse the same subject ids.
        mFilteredSubjectIds = filtered_subject_ids;
        final QuestionApi questionApi = new QuestionApi(this);
        questionApi.setCallback(new RestCallback() {
            @Override
            public void success(Object obj) {
                JSONObject data = (JSONObject) obj;
                List<Fragment> items = getQFragments(data);

                findViewById(R.id.list_empty).setVisibility(items.isEmpty() && page == 1 ? View.VISIBLE : View.GONE);
                if (page == 1) {
                    clearQAdapter();
                    // Unlike the unfiltered load, a filtered page 1 also clears the image cache.
                    ImageLoaderUtil.clearAllCache();
                    mPageAdapter = new QPageAdapter(getSupportFragmentManager(), items);
                    mPager.setAdapter(mPageAdapter);
                    mPager.setOnPageChangeListener(new InfiniteScrollListener() {
                        @Override
                        public void loadMore(int page, int totalItemsCount) {
                            if (mLastPage < data.optInt("total_pages")) {
                                getFilteredQList(mFilteredSubjectIds, (mLastPage + 1));
                            }
                        }
                    });

                    mPageSize = items.size();
                }
                else if (!items.isEmpty()) {
                    mPageAdapter.addAll(items);
                }
                // Here the adapter is notified for every page, page 1 included.
                mPageAdapter.notifyDataSetChanged();
                findAndNavigateToPage(items, page, data.optInt("total_pages"));
            }
        });
        questionApi.setErrorCallback(new RestErrorCallback() {
            @Override
            public void error(String errorMessage) {
                isRefreshInProgress = false;
                mRefreshButton.clearAnimation();
            }
        });
        // The question type comes from DataHolder, which onActivityResult sets before calling
        // this.
        questionApi.getFilteredQuestionsList(filtered_subject_ids, DataHolder.getInstance().getFilterQType(), page);
    }

    public void removeCurrentFromList() {
        // Removes whichever item the pager currently shows.
        mPageAdapter.removeItem(mPager.getCurrentItem());
    }

    private boolean isFilterApplied() {
        return (mFilteredSubjectIds != null && mFilteredSubjectIds.size() > 0);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_refresh:
                // A non-null result from Network.isConnected leads to the offline screen, and only
                // a null result refreshes.
                if (Network.isConnected(this) != null) {
                    showOfflineScreen();
                }
                else {
                    refresh();
                }
                break;
            case R.id.button_filter:
                showFilter();
                break;
        }
    }

    private void refresh() {
        // Taps during a running refresh do nothing, so a second page-1 load cannot start on top of
        // the first.
        if(!isRefreshInProgress) {
            Animation rotateAnim = AnimationUtils.loadAnimation(this, R.anim.rotate);
            mRefreshButton.startAnimation(rotateAnim);
            isRefreshInProgress = true;

            //REMEMBER THE CURRENT QUESTION TO NAVIGATE BACK TO IT AFTER RELOAD
            mCurrentPageQuestionId = 0;
            if (mPageAdapter != null && mPageAdapter.getCount() > 0 && mPager != null) {
                // The id is kept only when something is showing. Otherwise none is remembered.
                mCurrentPageQuestionId = ((QPageFragment) mPageAdapter.getItem(mPager.getCurrentItem())).getQuestion().getId();
            }
            // The pager is emptied before the request, so it stays blank until page 1 arrives.
            clearQAdapter();

            // Refresh keeps the current mode: a filtered list reloads with the same subject ids
            // from page 1.
            if (isFilterApplied()) {
                getFilteredQList(mFilteredSubjectIds, 1);
            }
            else {
                getQList(1);
            }
        }
    }

    private void clearQAdapter() {
        if (mPager != null) {
            // Views are removed as well as the adapter being set to null, leaving no pages in the
            // pager.
            mPager.removeAllViews();
            mPager.setAdapter(null);
        }
    }

    private void showFilter() {
        Intent i = new Intent(this, FilterActivity.class);
        startActivityForResult(i, FILTER_ACTIVITY_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case FILTER_ACTIVITY_REQUEST_CODE:
                if (resultCode == RESULT_OK && data != null) {
                    // A filter result always restarts the list at page 1, in the mode the filter showed.
                    DataHolder.getInstance().setFilterQType(data.getIntExtra("q_type", FilterActivity.ALL));
                    // An empty id list from the result makes isFilterApplied false afterwards, so
                    // later refreshes and pages use the unfiltered list.
                    getFilteredQList(data.getIntegerArrayListExtra("filtered_subject_ids"), 1);
                }
                break;
            // A reply goes to the current fragment's selected answer. An answer goes to the
            // current question.
            case QPageFragment.REPLY_REQUEST_CODE:
            case QPageFragment.ANSWER_REQUEST_CODE:
                if (resultCode == RESULT_OK && data != null) {
                    JSONObject jsonData = null;
                    try {
                        jsonData = new JSONObject(data.getStringExtra("data"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    //update current Q fragment.
                    if (mPageAdapter != null && mPager != null) {
                        // The fragment at the current position is updated in place, without
                        // reloading the list.
                        QPageFragment f = ((QPageFragment) mPageAdapter.getItem(mPager.getCurrentItem()));
                        if (requestCode == QPageFragment.REPLY_REQUEST_CODE) {
                            Answer selectedAnswer = f.getSelectedAnswer();
                            Reply r = Reply.parseJson(jsonData);
                            selectedAnswer.updateRepliesList(r);
                        }
                        else if (requestCode == QPageFragment.ANSWER_REQUEST_CODE) {
                            Answer a = Answer.parseJson(jsonData);
                            f.getQuestion().putToAnswersList(a);
                        }
                        // The fragment redraws its answers after either kind of update.
                        f.updateAnswers();
                    }

                }
                break;
        }
        // super is called for every request code, handled or not.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
