package com.bellevan.exampl.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.format.DateUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.bellevan.exampl.ShowImageActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Static helpers shared by the screens and the API classes.
 */
public class Util {

    /** True while one of the app's activities is resumed (BaseActivity sets it). */
    public static boolean mForeground = false;

    private static final String PREFS_INSTALLATION = "installation";
    private static final String KEY_INSTALLATION_ID = "installation_identifier";

    /** The ISO forms the server's dates come in, tried in turn (offset as "+0000": 'Z' parses it on every API level). */
    private static final String[] ISO_PATTERNS = {
            "yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd'T'HH:mm:ssZ"};

    /**
     * null, "" and "null" (what optString gives for a JSON null) are all empty.
     */
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0 || s.equals("null");
    }

    /**
     * Retrofit on BASE_URL; the services' paths are relative ("v1/..."), so the base ends in "/".
     */
    public static Retrofit createRetrofit() {
        String baseUrl = ExamplConstants.BASE_URL.endsWith("/") ? ExamplConstants.BASE_URL : ExamplConstants.BASE_URL + "/";
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    /**
     * A random UUID made on first use and kept in its own preferences file, so it survives logout
     * (which clears the app's store) and stays the same for the whole install. Letters, digits and
     * dashes only, so it is safe in file names and S3 keys.
     */
    public static synchronized String getInstallationIdentifier(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_INSTALLATION, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_INSTALLATION_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_INSTALLATION_ID, id).commit();
        }
        return id;
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Media fields hold an S3 key or a full URL. A key gets the AWS prefix; "" and "null" give "".
     */
    public static String getImageUrl(String value) {
        if (isEmpty(value))
            return "";
        if (value.startsWith("http"))
            return value;
        return ExamplConstants.AWS + value;
    }

    /**
     * True for a non-empty path to an existing file.
     */
    public static boolean isValidFile(String path) {
        return !isEmpty(path) && new File(path).isFile();
    }

    /**
     * The ISO 4217 code of the default locale's currency, "USD" when the locale has no country.
     */
    public static String getCurrentDeviceCurrencyCode() {
        try {
            return Currency.getInstance(Locale.getDefault()).getCurrencyCode();
        } catch (IllegalArgumentException e) {
            return "USD";
        }
    }

    /**
     * The default locale's currency symbol, "$" when the locale has no country.
     */
    public static String getCurrentDeviceCurrencySymbol() {
        try {
            return Currency.getInstance(Locale.getDefault()).getSymbol(Locale.getDefault());
        } catch (IllegalArgumentException e) {
            return "$";
        }
    }

    /**
     * A dialog with an OK button; a null listener just closes it.
     */
    public static AlertDialog showInfoDialog(Context context, String title, String msg,
                                             DialogInterface.OnClickListener okListener) {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton("OK", okListener)
                .create();
        dialog.show();
        return dialog;
    }

    /**
     * A dialog with Yes (runs the listener) and No (just closes).
     */
    public static void showInfoDialogWithYesNo(Context context, String title, String msg,
                                               DialogInterface.OnClickListener yesListener) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton("Yes", yesListener)
                .setNegativeButton("No", null)
                .show();
    }

    /**
     * A list of items; the listener gets the index of the one picked and closes the dialog itself.
     */
    public static void showPickerDialog(Activity activity, String title, String[] items,
                                        DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setItems(items, listener)
                .show();
    }

    /**
     * Opens the full-screen viewer on the image.
     */
    public static void showImage(Context context, String url) {
        Intent intent = new Intent(context, ShowImageActivity.class);
        intent.putExtra("image_url", url);
        context.startActivity(intent);
    }

    /**
     * "5 minutes ago" and the like for an ISO date; "" when the date cannot be read.
     */
    public static String getTimeDiff(String isoDate) {
        Date date = getDateObj(isoDate);
        if (date == null)
            return "";
        return DateUtils.getRelativeTimeSpanString(date.getTime(), System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS).toString();
    }

    /**
     * Formats the time with the pattern; a pattern ending in a literal 'Z' is written in UTC.
     */
    public static String getDate(long millis, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        if (pattern.endsWith("'Z'"))
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    /**
     * Reads an ISO 8601 date ("2016-03-01T10:00:00.000Z", or with an offset like "+05:30");
     * null when it is empty or in another form.
     */
    public static Date getDateObj(String isoDate) {
        if (isEmpty(isoDate))
            return null;
        String date = isoDate.trim().replaceFirst("Z$", "+0000").replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2");
        for (String pattern : ISO_PATTERNS) {
            try {
                return new SimpleDateFormat(pattern, Locale.US).parse(date);
            } catch (ParseException e) {
                // try the next form
            }
        }
        return null;
    }

    /**
     * A chat's total duration, given in seconds (possibly with a fraction) or already as
     * "H:MM:SS", as "H:MM:SS"; "" when empty or unreadable.
     */
    public static String parseDuration(String duration) {
        if (isEmpty(duration))
            return "";
        try {
            if (duration.contains(":")) {
                String[] parts = duration.trim().split(":");
                int seconds = 0;
                for (String part : parts)
                    seconds = seconds * 60 + (int) Double.parseDouble(part);
                return getTimeHMMSS(seconds * 1000);
            }
            return getTimeHMMSS((int) Math.round(Double.parseDouble(duration.trim()) * 1000));
        } catch (NumberFormatException e) {
            return "";
        }
    }

    /**
     * Milliseconds as "H:MM:SS".
     */
    public static String getTimeHMMSS(int millis) {
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
    }

    /**
     * Writes the bitmap to the file: PNG when png is true (annotation overlays keep their
     * transparency), JPEG otherwise. The bitmap is left for the caller to recycle.
     */
    public static void saveBitmapToFile(Bitmap bitmap, File file, boolean png) {
        OutputStream out = null;
        try {
            if (file.getParentFile() != null)
                file.getParentFile().mkdirs();
            out = new FileOutputStream(file);
            bitmap.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The centred square of the bitmap, as large as its shorter side.
     */
    public static Bitmap cropToSquare(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int side = Math.min(width, height);
        return Bitmap.createBitmap(bitmap, (width - side) / 2, (height - side) / 2, side, side);
    }

    /**
     * Maps a Rails error body {"errors":{"email":["is invalid"]}} to email -> "is invalid" (several
     * messages joined with ", "). Never null: a body without errors, or not JSON, gives an empty map.
     */
    public static HashMap<String, String> parseError(String body) {
        HashMap<String, String> errors = new HashMap<String, String>();
        if (isEmpty(body))
            return errors;
        try {
            JSONObject json = new JSONObject(body);
            JSONObject errorsObj = json.optJSONObject("errors");
            if (errorsObj == null)
                return errors;
            Iterator<String> keys = errorsObj.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONArray messages = errorsObj.optJSONArray(key);
                if (messages == null) {
                    errors.put(key, errorsObj.optString(key));
                } else {
                    StringBuilder msg = new StringBuilder();
                    for (int i = 0; i < messages.length(); i++) {
                        if (i > 0)
                            msg.append(", ");
                        msg.append(messages.optString(i));
                    }
                    errors.put(key, msg.toString());
                }
            }
        } catch (JSONException e) {
            // not JSON (e.g. "Access denied"): no field errors
        }
        return errors;
    }

    /**
     * Hides the soft keyboard shown for the view; a null view (nothing focused) does nothing.
     */
    public static void hideKeyboard(View view) {
        if (view == null)
            return;
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Whether push registration can run. There is no Play Services library here: the GCM stand-in
     * registers through the app's own preferences, which only needs a live activity.
     */
    public static boolean CheckPlayServices(Activity activity) {
        return activity != null && !activity.isFinishing();
    }

    /**
     * Colours the status bar on API 21 and later; older versions keep the theme's colour.
     */
    public static void setStatusBarColor(Activity activity, int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            activity.getWindow().setStatusBarColor(color);
        }
    }
}
