/*
 * Reads and writes small app settings in a private SharedPreferences file named "LOCAL_STORE",
 * which is opened on the first call to getStore and cached. Each setter takes a new editor and
 * commits at once, so the value is saved before the call returns. Getters supply defaults when a
 * key was never written, and some of these defaults depend on the current time.
 */
package com.bellevan.exampl.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Handle the simple data kept in shared preferences
 */
public class Store {

    /**
     * Left null by the package-private no-argument constructor; getStore needs it on its first
     * call.
     */
    Context mContext;
    private SharedPreferences mPrefs;

    /**
     * The stored key strings do not always match the constant names; changing a value orphans data
     * already saved under the old key.
     */
    protected static final String KEY_SUBJECTS_LIST = "subjects_list";
    protected static final String KEY_FILTER_NOT_ANSWERED = "filter_not_answered";
    protected static final String KEY_FILTER_NO_ACCEPTED_ANSWERED = "filter_no_accepted_answer";
    protected static final String KEY_USER_LAST_NOTIFIED = "user_last_notified_at";
    protected static final String KEY_ALREADY_LAUNCHED = "layer_view_launched";
    protected static final String KEY_LAYER_LAST_MSG_AT = "layer_last_msg_at";
    protected static final String KEY_SESSION_LAST_IMAGE_URL = "layer_last_image_url";
    protected static final String KEY_SESSION_START_TIME = "session_start_time";
    protected static final String KEY_IS_APP_BACKGROUNDED = "is_app_backgrounded";
    protected static final String KEY_IS_USER_NOTIFIED = "user_notified";
    protected static final String KEY_ENVIRONMENT = "environment";
    protected static final String KEY_GCM_REGISTRATION_REQUIRED = "registration_required";
    protected static final String KEY_STUDENT_TIME_BEFORE_BACKGROUND = "time_before_background";
    protected static final String KEY_STUDENT_TIMER_BEFORE_BACKGROUND = "timer_before_background";


    Store() {
    }

    public Store(Context context) {
        this.mContext = context;
    }

    /**
     * Opens the file once and reuses it on later calls.
     */
    public SharedPreferences getStore() {
        if (mPrefs == null)
            mPrefs = mContext.getSharedPreferences("LOCAL_STORE", Context.MODE_PRIVATE);

        return mPrefs;
    }

    /**
     * Each call returns a new editor, which does nothing until the caller commits it.
     */
    SharedPreferences.Editor getStoreEditor() {
        return getStore().edit();
    }

    public String getLayerLastMsgAt() {
        Log.d(".Exampl", "getLayerLastMsgAt() = " + getStore().getString(KEY_LAYER_LAST_MSG_AT, ""));
        return getStore().getString(KEY_LAYER_LAST_MSG_AT, "");
    }

    public String getLastMsgImageUrl() {
        return getStore().getString(KEY_SESSION_LAST_IMAGE_URL, "");
    }

    public long getLastNotifiedAt() {
        // When never set, returns a time three seconds before now, taken afresh on each call.
        return getStore().getLong(KEY_USER_LAST_NOTIFIED,
                System.currentTimeMillis() - 3000);
    }

    public String getTimerBeforeBackground() {
        return getStore().getString(KEY_STUDENT_TIMER_BEFORE_BACKGROUND, "0:0:0");
    }

    public long getTimeBeforeBackground() {
        return getStore().getLong(KEY_STUDENT_TIME_BEFORE_BACKGROUND, System.currentTimeMillis());
    }

    public boolean isLayerLaunched() {
        return getStore().getBoolean(KEY_ALREADY_LAUNCHED, false);
    }

    public boolean isNotified() {
        return getStore().getBoolean(KEY_IS_USER_NOTIFIED, false);
    }

    /**
     * Defaults to true when the key was never written.
     */
    public boolean isAppBackgrounded() {
        return getStore().getBoolean(KEY_IS_APP_BACKGROUNDED, true);
    }

    /**
     * Absence of the backgrounded key marks a first run; setAppBackgrounded writes it, and
     * clearAll removes it again.
     */
    public boolean isAppRunningFirstTimeAfterInstall() {
        return !getStore().contains(KEY_IS_APP_BACKGROUNDED);
    }

    public boolean isGCMRegistrationRequired() {
        return getStore().getBoolean(KEY_GCM_REGISTRATION_REQUIRED, false);
    }

    public long getSessionStart() {
        return getStore().getLong(KEY_SESSION_START_TIME,
                System.currentTimeMillis());
    }

    /**
     * With no saved value, an empty JSON array "[]" is parsed; saved text that is not a JSON array
     * throws JSONException.
     */
    public List<Subject> getStoredSubjectsList() throws JSONException {
        return Subject.parseList(
                new JSONArray(
                        getStore().getString(KEY_SUBJECTS_LIST, new JSONArray().toString()))
        );
    }

    /**
     * Stored as given, so callers must pass JSON array text for getStoredSubjectsList to read
     * back.
     */
    public void setSubjectsList(String subjects) {
        getStoreEditor().putString(KEY_SUBJECTS_LIST, subjects).commit();
    }

    public void setAppBackgrounded(boolean toBackground){
        getStoreEditor().putBoolean(KEY_IS_APP_BACKGROUNDED, toBackground).commit();
    }
    public void setSessionStart(long millis) {
        getStoreEditor().putLong(KEY_SESSION_START_TIME, millis).commit();
    }

    public void setNotified(boolean notified){
        getStoreEditor().putBoolean(KEY_IS_USER_NOTIFIED, notified).commit();
    }

    public void setLastNotifiedAt(long millis) {
        getStoreEditor().putLong(KEY_USER_LAST_NOTIFIED, millis).commit();
    }

    public void setGCMRegistrationRequired(boolean required){
        getStoreEditor().putBoolean(KEY_GCM_REGISTRATION_REQUIRED, required).commit();
    }

    /**
     * Saves the timer text and the current time in a single commit, so getTimeBeforeBackground
     * tells when this timer value was written.
     */
    public void setTimerBeforeBackground(String hhmmss) {
        getStoreEditor().putString(KEY_STUDENT_TIMER_BEFORE_BACKGROUND, hhmmss)
                .putLong(KEY_STUDENT_TIME_BEFORE_BACKGROUND, System.currentTimeMillis())
                .commit();
    }

    public void setFilterNotAnswered(String filterNotAnswered) {
        getStoreEditor().putString(KEY_FILTER_NOT_ANSWERED, filterNotAnswered).commit();
    }

    public String getKeyFilterNotAnswered() {
        return getStore().getString(KEY_FILTER_NOT_ANSWERED, "");
    }

    public void setFilterNoAcceptedAnswer(String filterNotAnswered) {
        getStoreEditor().putString(KEY_FILTER_NO_ACCEPTED_ANSWERED, filterNotAnswered).commit();
    }

    public String getKeyFilterNoAcceptedAnswered() {
        return getStore().getString(KEY_FILTER_NO_ACCEPTED_ANSWERED, "");
    }

    public void setLastMsgImageUrl(String url) {
        getStoreEditor().putString(KEY_SESSION_LAST_IMAGE_URL, url).commit();
    }

    public void deleteLastMsgImageUrl() {
        getStoreEditor().remove(KEY_SESSION_LAST_IMAGE_URL).commit();
    }

    public void setLayerViewAlreadyLaunched(boolean isLaunched) {
        getStoreEditor().putBoolean(KEY_ALREADY_LAUNCHED, isLaunched).commit();
    }

    public void setLayerLastMsgAt(String msgAt) {
        getStoreEditor().putString(KEY_LAYER_LAST_MSG_AT, msgAt).commit();
    }

    public void setEnvironment(int env) {
        getStoreEditor().putInt(KEY_ENVIRONMENT, env).commit();
    }

    public int getEnvironment() {
        // Returns 0 when no environment was saved.
        return getStore().getInt(KEY_ENVIRONMENT, 0);
    }

    /**
     * Removes every key, including the environment and the first-run marker.
     */
    public void clearAll() {
        getStoreEditor().clear().commit();
    }

}
