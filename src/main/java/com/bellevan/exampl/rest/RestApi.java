/*
 * Wraps RestRequest for an Android Activity. A caller sets parameters, callbacks and cache policy,
 * then calls get, post, put, patch or delete. Each call builds the endpoint from BASE_URL and
 * urlSuffix, shows a progress dialog and hands the parameters to RestRequest. Replies arrive as a
 * Bundle at the Handler made in the constructor, which parses a JSON object, a JSON array or plain
 * text, may store GET replies in RestCache, routes the result to the success or error callback and
 * then calls reset, so per-request state lasts for one request only. When offline, the request
 * object is passed to the BaseActivity instead of being sent, and helpers turn JSON arrays into
 * MatrixCursors with optional filtering.
 */
package com.bellevan.exampl.rest;

import android.app.Activity;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import ch.boye.httpclientandroidlib.NameValuePair;
import ch.boye.httpclientandroidlib.message.BasicNameValuePair;

import com.bellevan.exampl.BaseActivity;
import com.bellevan.exampl.util.Network;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RestApi {
    protected Activity activity;
    protected RestRequest rest;
    protected String loadingMessage;
    protected String BASE_URL; /** YOUR ENDPOINT **/
    protected String urlSuffix = ""; /** POSSIBLE APPEND TO ALL URLS - I.E. ?access_token=1234 **/
    protected RestCallback callback;
    protected RestErrorCallback errorCallback;
    /**
     * Name and value pairs handed to RestRequest with each call; reset replaces them with an empty
     * list, so they must be added again for every request.
     */
    private List<NameValuePair> parameters;

    // 0: no cache, 1 and 3: answer from cache first (3 skips the network when cached), 4: only fill the cache
    protected int cachePolicy = 0;
    /**
     * Full URL of the current request (BASE_URL plus path plus urlSuffix), assigned only once the
     * device is found to be online.
     */
    public String endpoint = null;
    /**
     * Lower-case method name of the last call; the Handler checks it so that only GET replies are
     * written to the cache.
     */
    private String requestType = null;
    /**
     * Path exactly as passed to the last get, post, put, patch or delete, returned by
     * getRequestUrl.
     */
    private String urlCopy = null;

    public RestApi(Activity activity) {
        super();
        this.activity = activity;
        // reset runs before anything else so that parameters is already a list when addParameter
        // is first called.
        reset();
        this.rest = new RestRequest();

        // Handler() with no arguments binds to the Looper of the thread running this constructor,
        // so parsing and callbacks run on that thread.
        this.rest.setHandler(new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Bundle b = msg.getData();

                hideLoadingDialog();

                // Keys are checked in this order: a data string, then an error string, then a
                // status code together with its message; a Bundle with none of these is reported
                // as a setup error.
                if (b.containsKey("data")) {
                    String data = b.getString("data");
                    JSONObject returnObject;
                    JSONArray returnArray;
                    try {
                        // The first non-blank character picks the parse: " {"a":1}" becomes a
                        // JSONObject, "[1]" becomes a JSONArray, and anything else is passed on as
                        // a String.
                        if (data == null)
                            onSuccess(null);
                        else if (data.trim().substring(0, 1).equalsIgnoreCase("{")) {
                            // JSONObject
                            returnObject = new JSONObject(data);

                            // Parsing comes before saving, so text that fails to parse is never
                            // cached; the trimmed text is stored for GET only, under any non-zero
                            // policy.
                            if (requestType.equalsIgnoreCase("get") && cachePolicy != 0)
                                RestCache.save(RestApi.this, data.trim());

                            // Policy 4 fills the cache without calling the success callback.
                            if (cachePolicy != 4)
                                onSuccess(returnObject);
                        } else if (data.trim().substring(0, 1).equalsIgnoreCase("[")) {
                            // JSONArray
                            returnArray = new JSONArray(data);

                            if (requestType.equalsIgnoreCase("get") && cachePolicy != 0)
                                RestCache.save(RestApi.this, data.trim());

                            if (cachePolicy != 4)
                                onSuccess(returnArray);
                        } else {
                            Log.d("RestApi", data.toString());

                            if (requestType.equalsIgnoreCase("get") && cachePolicy != 0)
                                RestCache.save(RestApi.this, data.trim());

                            if (cachePolicy != 4)
                                onSuccess(data);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A malformed JSON body reaches the error callback with the parser's
                        // message.
                        onError(e.getMessage());
                    }
                } else if (b.containsKey("error"))
                    onError(b.getString("error"));
                else if (b.containsKey("statusCodeError") && b.containsKey("statusCodeErrorNumber"))
                    onStatusCodeError(b.getInt("statusCodeErrorNumber"), b.getString("statusCodeError"));
                else
                    onError("Misconfigured code");

                // Runs after every reply, success or failure, clearing callbacks, parameters and
                // cache policy so that the next request starts from the defaults.
                reset();
            }
        });
    }

    /** SETUP **/
    public void setCachePolicy(int cachePolicy) {
        this.cachePolicy = cachePolicy;
    }

    public void reset() {
        // The message also returns to its default here, so a custom message, or a null that hides
        // the dialog, must be set again for each request.
        this.loadingMessage = "Loading...";
        this.callback = null;
        this.errorCallback = null;
        this.endpoint = null;
        this.cachePolicy = 0;
        this.parameters = new ArrayList<NameValuePair>();
    }

    public void addParameter(String name, Object value) {
        // The value is stored as its toString text, so a null value throws; a repeated name is
        // kept as a separate pair.
        this.parameters.add(new BasicNameValuePair(name, value.toString()));
    }

    public String getRequestType() {
        return requestType;
    }

    public String getRequestUrl() {
        return urlCopy;
    }

    public void setLoadingMessage(String loadingMessage) {
        this.loadingMessage = loadingMessage;
    }

    public void setLoadingMessage(int resource) {
        this.loadingMessage = activity.getResources().getString(resource);
    }

    public List<NameValuePair> getParameters() {
        return parameters;
    }

    public void showLoadingDialog() {
        // A null message shows no dialog; otherwise the Activity must be a BaseActivity or the
        // cast fails.
        if (loadingMessage != null)
            ((BaseActivity)activity).showProgress(loadingMessage);
    }

    public void cancelRequest() {
        // reset is not called here, so callbacks and parameters stay set after a cancel.
        rest.cancelRequest();
        hideLoadingDialog();
    }

    public void hideLoadingDialog() {
        setProgressBarIndeterminateVisibility(false);
        if (loadingMessage != null)
            ((BaseActivity)activity).dismissProgress();
    }
    protected void setProgressBarIndeterminateVisibility(boolean bool) {
        activity.setProgressBarIndeterminateVisibility(false);
    }

    public void setUserAgent(String userAgent) {
        rest.setUserAgent(userAgent);
    }

    public void acceptAllSslCertificates() {
        rest.acceptAllSslCertificates();
    }

    /** CALLBACKS **/
    public RestApi setCallback(RestCallback callback) {
        // Both setters return this so that calls can be chained, as in
        // setCallback(a).setErrorCallback(b) before get.
        this.callback = callback;

        return this;
    }

    public RestApi setErrorCallback(RestErrorCallback callback) {
        this.errorCallback = callback;

        return this;
    }

    public void onSuccess(Object obj) {
        // Callbacks are optional; when none is set, the result is simply not delivered.
        if (callback != null)
            callback.success(obj);
    }

    public void onStatusCodeError(int statusCodeErrorNumber, String message) {
        if (errorCallback != null)
            errorCallback.error(message);
    }

    public void onError(String error) {
        if (errorCallback != null)
            errorCallback.error(error);
    }

    /** REST CALLS **/
    public void get(String url) {
        Log.d(".Exampl-->", "get->" + url);

        // urlCopy and requestType are set before the connectivity check, so a request that is
        // stored offline still carries them.
        this.urlCopy = url;
        this.requestType = "get";

        if (isConnected()){
            String data;
            JSONObject returnObject;
            JSONArray returnArray;
            boolean gotCache = false;

            // The endpoint is assigned before the cache lookup, which is given this object rather
            // than the URL.
            endpoint = getEndpoint(url);

            // The cache is read only under policy 1 or 3; with policy 1, a cached result is
            // delivered at once and the network reply can then call the success callback a second
            // time.
            if (cachePolicy == 1 || cachePolicy == 3) {
                if (RestCache.exists(this)) {
                    data = RestCache.get(this);
                    try {
                        // Cached text that starts with neither a brace nor a bracket, or that
                        // fails to parse, leaves gotCache false, so the request still goes to the
                        // network.
                        if (data.trim().substring(0, 1).equalsIgnoreCase("{")) {
                            returnObject = new JSONObject(data);
                            gotCache = true;

                            onSuccess(returnObject);
                        } else if (data.trim().substring(0, 1).equalsIgnoreCase("[")) {
                            returnArray = new JSONArray(data);
                            gotCache = true;

                            onSuccess(returnArray);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Policy 3 with a cache hit ends here with no dialog and no request, and reset does
            // not run because only the Handler calls it.
            if (cachePolicy == 3 && gotCache) {
                return;
            } else {
                // Requests whose path contains mark_as_unread run without the progress dialog.
                if(!url.contains("mark_as_unread")) {
                    showLoadingDialog();
                }
                rest.setData(parameters);
                rest.get(endpoint);
            }
        }
    }

    public void post(String url) {
        Log.d(".Exampl-->", "post->" + url);

        this.urlCopy = url;
        this.requestType = "post";

        if (isConnected()) {
            endpoint = getEndpoint(url);
            showLoadingDialog();
            rest.setData(parameters);
            rest.post(endpoint);
        }
    }

    protected void postWithUpload(String url) {
        if (isConnected()) {
            this.requestType = "post";
            endpoint = getEndpoint(url);
            showLoadingDialog();
            rest.setData(parameters);
            rest.postWithUpload(endpoint);
        }
    }

    protected void putWithUpload(String url) {
        if (isConnected()) {
            this.requestType = "put";
            endpoint = getEndpoint(url);
            showLoadingDialog();
            rest.setData(parameters);
            rest.putWithUpload(endpoint);
        }
    }

    public void put(String url) {
        Log.d(".Exampl-->", "put->" + url);

        this.urlCopy = url;
        this.requestType = "put";

        if (isConnected()) {
            endpoint = getEndpoint(url);
            showLoadingDialog();
            rest.setData(parameters);
            rest.put(endpoint);
        }
    }

    public void patch(String url) {
        Log.d(".Exampl-->", "patch->" + url);

        this.urlCopy = url;
        this.requestType = "patch";

        if (isConnected()) {
            endpoint = getEndpoint(url);
            showLoadingDialog();
            rest.setData(parameters);
            rest.patch(endpoint);
        }
    }

    public void delete(String url) {
        Log.d(".Exampl-->", "delete->" + url);

        this.urlCopy = url;
        this.requestType = "delete";

        if (isConnected()) {
            endpoint = getEndpoint(url);
            showLoadingDialog();
            // Unlike the other calls, no parameters are handed over here, so anything added with
            // addParameter is not sent.
            rest.delete(endpoint);
        }
    }

    public boolean isConnected() {

        // Network.isConnected returns null when online and an error text otherwise; offline, this
        // request goes to storeOffline and the caller sends nothing, while online any offline
        // screen is dismissed.
        String errorString = Network.isConnected(activity);

        if (errorString != null) {
            storeOffline();
            return false;
        }
        removeOffline();
        return true;
    }

    private void storeOffline() {
        Log.d(".Exampl", "storeOffline()");
        // With any other Activity type, the offline request is not stored anywhere.
        if( activity instanceof BaseActivity)
        {
            ((BaseActivity)activity).storeRequest( this );
        }
    }

    private void removeOffline() {
        if( activity instanceof BaseActivity)
        {
            ((BaseActivity)activity).dismissOfflineScreen();
        }
    }

    public String getEndpoint(String append) {
        // Plain concatenation: BASE_URL "base/", path "items" and urlSuffix "?k=1" give
        // "base/items?k=1"; BASE_URL must be set before any request is made.
        return BASE_URL + append + urlSuffix;
    }

    public MatrixCursor jsonArrayToMatrixCursor(JSONArray jsonArray, String[] columns, String idKey) {
        // Same as the filtered form with no filter, so every object in the array becomes a row.
        return jsonArrayToMatrixCursor(jsonArray, columns, idKey, null);
    }
    public JSONObject getObjectFromCursor(JSONArray jsonArray, String idKey, long id) {
        // Linear scan that returns the first object whose idKey, read as an int, equals id; a
        // missing key or a non-object entry ends the scan with null, as does finding no match.
        JSONObject jsonObject = null;
        try {
            for (int j = 0; j < jsonArray.length(); j++) {
                jsonObject = jsonArray.getJSONObject(j);
                if (jsonObject.getInt(idKey) == id) {
                    return jsonObject;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return null;
    }

    public MatrixCursor jsonArrayToMatrixCursor(JSONArray jsonArray, String[] columns, String idKey, JSONObject filter) {
        MatrixCursor cursor = null;

        if (jsonArray != null) {
            try {
                // Only this header copy is renamed, while columns keeps the JSON keys, so values
                // are still read under their original names.
                String[] columnWithId = new String[columns.length];
                String column;
                System.arraycopy(columns, 0, columnWithId, 0, columns.length);
                int i, j;

                // Only the first column equal to idKey, ignoring case, becomes _id, the column
                // name Android cursor adapters look for; for example {"id","title"} with idKey
                // "ID" gives {"_id","title"}.
                for (i = 0; i < columnWithId.length; i++) {
                    column = columnWithId[i];
                    if (column.equalsIgnoreCase(idKey)) {
                        columnWithId[i] = "_id";
                        break;
                    }
                }

                // If you are filtering on data (objects that should match the data) then you need to not set the size
                if (filter == null)
                    cursor = new MatrixCursor(columnWithId, jsonArray.length());
                else
                    cursor = new MatrixCursor(columnWithId);
                String key;
                Object value;

                // A JSONException, such as an entry that is not an object, ends the loop, and the
                // rows built so far are returned.
                for (j = 0; j < jsonArray.length(); j++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(j);

                    if (checkFilter(jsonObject, filter)) {
                        MatrixCursor.RowBuilder row=cursor.newRow();
                        for (i = 0; i < columns.length; i++) {
                            key = columns[i];

                            // A missing key and a JSON null both become a null cell, which keeps
                            // every row as wide as the header.
                            if (jsonObject.has(key) && !jsonObject.isNull(key)) {
                                value = jsonObject.get(key);
                                row.add(value);
                            }
                            else {
                                row.add(null);
                            }
                        }
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Null only when jsonArray is null; otherwise a cursor, possibly with no rows.
        return cursor;
    }

    /** data is the data object, filter is what you want to filter on **/
    private boolean checkFilter(JSONObject data, JSONObject filter) throws JSONException {
        // Every key of the filter must match for the object to pass; values are compared with
        // equals, so a filter value of 5 does not match the text "5".
        if (filter == null)
            return true;

        boolean matches = true;
        // names() gives null for a filter with no keys, which then matches everything.
        JSONArray filterKeys = filter.names();

        if (filterKeys != null) {
            keys:
            for (int k = 0; k < filterKeys.length(); k++) {
                String filterKey = filterKeys.getString(k);
                // A dotted key is a path: "owner.id" walks into the owner object of data and
                // compares its id, so {"owner":{"id":5}} matches the filter {"owner.id":5}.
                if (filterKey.indexOf(".") >= 0) {
                    StringTokenizer tokens = new StringTokenizer(filterKey, ".");
                    String token = null;

                    // The walk runs on a copy parsed from the text of data.
                    JSONObject tempData = new JSONObject(data.toString());

                    while (tokens.hasMoreTokens()) {
                        token = tokens.nextToken();
                        // Every token except the last steps one object deeper; the last token is
                        // left in token for the comparison below.
                        if (tokens.hasMoreTokens()) {
                            if (!tempData.has(token) || tempData.isNull(token)) {
                                // A missing part of the path makes the filter fail
                                matches = false;
                                // The break leaves only the path loop; matches stays false, so
                                // checkFilter returns false even when later keys match.
                                break;
                            } else {
                                tempData = tempData.getJSONObject(token);
                            }
                        }
                    }

                    if (token != null && tempData.has(token))
                        if (!tempData.get(token).equals(filter.get(filterKey)))
                            return false;
                } else {
                    // If the data holds an array for this key, the key matches as soon as that array contains the filter value
                    if (data.has(filterKey) && data.get(filterKey) instanceof JSONArray) {
                        JSONArray editorArray = data.getJSONArray(filterKey);

                        for (int n = 0; n < editorArray.length(); n++) {
                            if (editorArray.get(n).equals(filter.get(filterKey))) {
                                continue keys;
                            }
                        }

                        // Reached only when no element of the array equals the filter value.
                        return false;
                    } else if (!data.has(filterKey))
                        return false;
                    else {
                        // A plain key must exist in data and hold an equal value.
                        if (!data.get(filterKey).equals(filter.get(filterKey)))
                            return false;
                    }
                }
            }
        }

        return matches;
    }

    /**
     * Returns a new array in which each object whose idKey, read as a long, equals that of
     * jsonObject is replaced by jsonObject; for example, ids 1, 2, 3 with a new object of id 2
     * give old 1, new 2, old 3. A JSONException stops the copy and returns the entries copied so
     * far.
     */
    public static JSONArray replaceObject(JSONArray jsonArray, JSONObject jsonObject, String idKey) {
        JSONArray newArray = new JSONArray();

        try {
            JSONObject tmpJObject;

            for (int i = 0; i < jsonArray.length(); i++) {
                tmpJObject = jsonArray.getJSONObject(i);

                if (tmpJObject.getLong(idKey) != jsonObject.getLong(idKey))
                    newArray.put(tmpJObject);
                else
                    newArray.put(jsonObject);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return newArray;
    }
}
