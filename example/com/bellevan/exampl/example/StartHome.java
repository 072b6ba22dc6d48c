/*
 * Starts the backend, S3, currency and chat stubs, and copies their addresses into the static
 * ExamplConstants fields before the activity is built, so any request the launcher makes goes to
 * these stubs. It then runs HomeActivity under Robolectric, drains the main looper and prints
 * every visible text on its screen. The finally block stops the four stubs whether or not the
 * activity starts.
 */
package com.bellevan.exampl.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.bellevan.exampl.HomeActivity;
import com.bellevan.exampl.stubs.BackendServer;
import com.bellevan.exampl.stubs.ChatServer;
import com.bellevan.exampl.stubs.CurrencyServer;
import com.bellevan.exampl.stubs.S3Server;
import com.bellevan.exampl.util.ExamplConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: plays the host's part. It starts the seeded backend, S3, currency and chat replacements on
 * this machine, points the app at them, runs the launcher activity in Robolectric and prints what its screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartHome {

    @Test
    public void start() throws Exception {
        // The backend starts first because the S3 stub is given its bucket and access key id, and
        // the chat stub is given the backend itself.
        BackendServer server = BackendServer.start(0);
        ExamplConstants.BASE_URL = server.baseUrl();
        ExamplConstants.BASE_URL_HOST = server.host();
        ExamplConstants.BASE_URL_PORT = server.port();
        ExamplConstants.IS_SSL = false;
        S3Server s3 = S3Server.start(0, server.awsS3Bucket, server.awsAccessKeyId);
        ExamplConstants.S3_ENDPOINT = s3.endpoint();
        ExamplConstants.AWS = s3.publicUrl();
        CurrencyServer currency = CurrencyServer.start(0);
        ExamplConstants.CURRENCY_URL = currency.baseUrl();
        ExamplConstants.CURRENCY_HOST = currency.host();
        ChatServer chat = ChatServer.start(server);
        try {
            // setup() takes the activity through create, start and resume, so its views exist
            // before the screen is printed.
            HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
            // Runs the tasks the activity posted to the main looper while starting, so their
            // effect on the views is printed too.
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("== " + home.getClass().getSimpleName() + " (backend at " + server.baseUrl() + ")");
            print(home.getWindow().getDecorView());
        } finally {
            server.stop();
            s3.stop();
            currency.stop();
            chat.shutdown();
        }
    }

    /**
     * Depth-first walk: an INVISIBLE or GONE view is skipped with its whole subtree. A Button is
     * also a TextView, so a visible Button labelled Post prints as "[button] Post".
     */
    private static void print(View v) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println((v instanceof Button ? "[button] " : "") + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                print(((ViewGroup) v).getChildAt(i));
            }
        }
    }
}
