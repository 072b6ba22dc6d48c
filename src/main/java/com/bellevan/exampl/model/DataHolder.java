/*
 * Keeps app-wide session state in a lazily built singleton that wraps the application context. The
 * current, selected and pending live chat requests, the question being created and a conversation
 * id are each held in a field and also saved as strings in the Store's key-value storage, so they
 * outlive the process. Each setter updates the field and commits the value. Each getter returns
 * the field when it is set and otherwise re-parses the stored string without caching it. Subjects,
 * cities and the filter type live only in memory. The class also runs a CountDownTimer, a one-shot
 * five-minute callback and a restartable ten-minute idle timer.
 */
package com.bellevan.exampl.model;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.bellevan.exampl.ExamplApplication;
import com.bellevan.exampl.util.CountDownTimer;
import com.bellevan.exampl.util.FiveMinTimerCallback;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DataHolder extends Store {
    /**
     * These keys are shared by the setters, the getters and delete; renaming one leaves values
     * saved under the old key unread.
     */
    private static final String KEY_DATA_HOLDER_CURRENT_LIVE_REQUEST = "current_live_request";
    private static final String KEY_DATA_HOLDER_SELECTED_LIVE_REQUEST = "selected_live_request";
    private static final String KEY_DATA_HOLDER_PENDING_LIVE_REQUEST_STUDENT = "pending_live_request_student";
    private static final String KEY_DATA_HOLDER_CREATING_QUESTION_STUDENT = "creating_question_student";
    private static final String KEY_DATA_HOLDER_LAYER_CONV_ID = "layer_conversation_id";

    /**
     * Null means nothing was set in this process, not that storage is empty; the getters then fall
     * back to storage.
     */
    private LiveChatRequest mCurrentLiveChatRequest, mSelectedLiveChatRequest, mPendingLiveRequest;
    private Question mQ;
    private String layerConversationId;

    private List<Subject> subjectsList;

    private Handler handler;
    private CountDownTimer countDownTimer;

    private List<String> citiesList;

    /**
     * Stays -1 until setFilterQType is called and is never persisted.
     */
    private int qType = -1;

    /**
     * Kept until reset clears it; the next getInstance then builds a fresh instance with empty
     * fields.
     */
    private static DataHolder mInstance = null;

    /**
     * The no-argument Handler binds to the Looper of the thread that builds the singleton, and the
     * idle runnables run on that thread.
     */
    private Handler _idle_Handler = new Handler();

    private DataHolder(Context c) {
        super(c);
    }

    /**
     * Private, so callers always reach it through the no-argument overload, which supplies the
     * application context.
     */
    private static DataHolder getInstance(Context c) {
        if (mInstance == null) {
            mInstance = new DataHolder(c);
        }

        return mInstance;
    }

    public static DataHolder getInstance() {
        return getInstance(ExamplApplication.getAppContext());
    }

    /**
     * Clears storage first and then drops the instance. Posted timer runnables are not removed, so
     * cancel them separately if they must not fire.
     */
    public void reset() {
        delete();
        mInstance = null;
    }

    /**
     * Removes only these five keys in a single commit; other keys in the Store are untouched.
     */
    private void delete() {
        getStoreEditor().remove(KEY_DATA_HOLDER_CURRENT_LIVE_REQUEST)
                .remove(KEY_DATA_HOLDER_SELECTED_LIVE_REQUEST)
                .remove(KEY_DATA_HOLDER_PENDING_LIVE_REQUEST_STUDENT)
                .remove(KEY_DATA_HOLDER_CREATING_QUESTION_STUDENT)
                .remove(KEY_DATA_HOLDER_LAYER_CONV_ID)
                .commit();
    }

    /**
     * The empty branch means a set field is returned as is. Otherwise each call parses the stored
     * JSON into a new object that is not kept, so edits to it are lost unless passed back to the
     * setter. A parse error or a missing key yields the null field.
     */
    public LiveChatRequest getCurrentLiveChatRequest() {
        if (mCurrentLiveChatRequest != null) {
        } else if (getStore().contains(KEY_DATA_HOLDER_CURRENT_LIVE_REQUEST)) {
            try {
                // The stored text is LiveChatRequest.toString output, whose "live_chat_request"
                // wrapper parseJson unwraps.
                return LiveChatRequest.parseJson(
                        new JSONObject(getStore().getString(KEY_DATA_HOLDER_CURRENT_LIVE_REQUEST, new JSONObject().toString())));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return mCurrentLiveChatRequest;
    }

    /**
     * Passing null clears the stored copy too, so the getter returns null; this holds for every
     * setter below too.
     */
    public void setCurrentLiveChatRequest(LiveChatRequest lr) {
        mCurrentLiveChatRequest = lr;
        if (mCurrentLiveChatRequest != null) {
            // The stored form is the object's toString, which the getter parses back.
            getStoreEditor().putString(KEY_DATA_HOLDER_CURRENT_LIVE_REQUEST, mCurrentLiveChatRequest.toString()).commit();
        } else {
            getStoreEditor().remove(KEY_DATA_HOLDER_CURRENT_LIVE_REQUEST).commit();
        }
    }

    /**
     * Loads from the same field-then-storage fallback as getCurrentLiveChatRequest, under its own
     * key.
     */
    public LiveChatRequest getSelectedLiveChatRequest() {
        if (mSelectedLiveChatRequest != null) {
        } else if (getStore().contains(KEY_DATA_HOLDER_SELECTED_LIVE_REQUEST)) {
            try {
                return LiveChatRequest.parseJson(
                        new JSONObject(getStore().getString(KEY_DATA_HOLDER_SELECTED_LIVE_REQUEST, new JSONObject().toString())));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return mSelectedLiveChatRequest;
    }

    public void setSelectedLiveChatRequest(LiveChatRequest lr) {
        mSelectedLiveChatRequest = lr;
        if (mSelectedLiveChatRequest != null) {
            getStoreEditor().putString(KEY_DATA_HOLDER_SELECTED_LIVE_REQUEST, mSelectedLiveChatRequest.toString()).commit();
        } else {
            getStoreEditor().remove(KEY_DATA_HOLDER_SELECTED_LIVE_REQUEST).commit();
        }
    }


    /**
     * Uses the same fallback as the other request getters; a stored copy is re-parsed on every
     * call while the field is null.
     */
    public LiveChatRequest getPendingLiveRequest() {
        if (mPendingLiveRequest != null) {
        } else if (getStore().contains(KEY_DATA_HOLDER_PENDING_LIVE_REQUEST_STUDENT)) {
            try {
                return LiveChatRequest.parseJson(
                        new JSONObject(getStore().getString(KEY_DATA_HOLDER_PENDING_LIVE_REQUEST_STUDENT, new JSONObject().toString())));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return mPendingLiveRequest;
    }

    public void setPendingLiveRequest(LiveChatRequest pendingLiveRequest) {
        mPendingLiveRequest = pendingLiveRequest;
        if (mPendingLiveRequest != null) {
            getStoreEditor().putString(KEY_DATA_HOLDER_PENDING_LIVE_REQUEST_STUDENT, mPendingLiveRequest.toString()).commit();
        } else {
            getStoreEditor().remove(KEY_DATA_HOLDER_PENDING_LIVE_REQUEST_STUDENT).commit();
        }
    }

    /**
     * Rebuilds from the text setQuestion saved with Question.toString, so that form must stay
     * readable by Question.parseJson.
     */
    public Question getQuestion() {
        if (mQ != null) {

        } else if (getStore().contains(KEY_DATA_HOLDER_CREATING_QUESTION_STUDENT)) {
            try {
                return Question.parseJson(
                        new JSONObject(getStore().getString(KEY_DATA_HOLDER_CREATING_QUESTION_STUDENT, new JSONObject().toString())));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return mQ;
    }

    public void setQuestion(Question q) {
        mQ = q;
        if (mQ != null) {
            getStoreEditor().putString(KEY_DATA_HOLDER_CREATING_QUESTION_STUDENT, mQ.toString()).commit();
        } else {
            getStoreEditor().remove(KEY_DATA_HOLDER_CREATING_QUESTION_STUDENT).commit();
        }
    }

    /**
     * The stored string is returned without being cached; the "" default is never used because
     * contains was checked first.
     */
    public String getLayerConversationId() {
        if (layerConversationId != null) {
        } else if (getStore().contains(KEY_DATA_HOLDER_LAYER_CONV_ID)) {
            return getStore().getString(KEY_DATA_HOLDER_LAYER_CONV_ID, "");
        }

        return layerConversationId;
    }

    public void setLayerConversationId(String lid) {
        layerConversationId = lid;
        if (layerConversationId != null) {
            Log.d(".Exampl", "setLayerConversationId() = " + layerConversationId);
            getStoreEditor().putString(KEY_DATA_HOLDER_LAYER_CONV_ID, lid).commit();
        } else {
            getStoreEditor().remove(KEY_DATA_HOLDER_LAYER_CONV_ID).commit();
        }
    }

    public List<Subject> getSubjectsList() {
        return subjectsList;
    }

    /**
     * An empty list is turned into null, so callers only need a null check: setSubjectsList(new
     * ArrayList<>()) makes getSubjectsList return null.
     */
    public void setSubjectsList(List<Subject> list) {
        if (list != null && list.isEmpty())
            list = null;

        subjectsList = list;
    }

    public int getFilterQType() {
        return qType;
    }

    public void setFilterQType(int qType) {
        this.qType = qType;
    }

    /**
     * The list reference is stored as passed and lives only in memory.
     */
    public void setCitiesList(List<String> list) {
        this.citiesList = list;
    }

    public List<String> getCitiesList() {
        return citiesList;
    }

    /**
     * Only the first call starts the timer, with arguments (2, 0, 0); later calls do nothing until
     * cancelCountDownTimer clears it.
     */
    public void startCountDownTimer() {
        if (countDownTimer == null) {
            countDownTimer = new CountDownTimer();
            countDownTimer.startTimer(2, 0, 0);
            Log.d(".Exampl", "startCountDownTimer()");
        }
    }

    /**
     * Listeners added before startCountDownTimer, or after a cancel, are dropped without notice.
     */
    public void addOnTimeListener(CountDownTimer.OnTimeListener listener) {
        if (countDownTimer != null)
            countDownTimer.addOnTimeListener(listener);
    }

    /**
     * Clearing the field lets the next startCountDownTimer create a new timer.
     */
    public void cancelCountDownTimer() {
        if (countDownTimer != null) {
            countDownTimer.cancelTimer();
            countDownTimer = null;
        }
    }

    /**
     * Only the first registration schedules anything: handler is never set back to null, so later
     * callbacks are ignored for this instance. The delay is 5 * 60 * 1000 = 300000 ms.
     */
    public void registerFor5mTimer(final FiveMinTimerCallback callback) {
        if (handler == null) {
            handler = new Handler();

            Runnable r = new Runnable() {
                @Override
                public void run() {
                    callback.On5m();
                }
            };

            handler.postDelayed(r, 5 * 60 * 1000);
        }
    }

    /**
     * Cancelling first makes a repeat call restart the full 600000 ms delay instead of queuing a
     * second run.
     */
    public void startIdleTimer(Runnable _idle_Runnable) {
        cancelIdleTimer(_idle_Runnable);
        _idle_Handler.postDelayed(_idle_Runnable, 10 * 60 * 1000L);
    }

    /**
     * removeCallbacks matches by identity, so the same Runnable instance that was started must be
     * passed here.
     */
    public void cancelIdleTimer(Runnable _idle_Runnable) {
        _idle_Handler.removeCallbacks(_idle_Runnable);
    }

}
