package com.bellevan.exampl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.bellevan.exampl.api.UserApi;
import com.bellevan.exampl.model.DataHolder;
import com.bellevan.exampl.model.User;
import com.bellevan.exampl.rest.RestCallback;
import com.bellevan.exampl.stubs.BackendServer;
import com.bellevan.exampl.stubs.ChatServer;
import com.bellevan.exampl.stubs.CurrencyServer;
import com.bellevan.exampl.stubs.Json;
import com.bellevan.exampl.stubs.S3Server;
import com.bellevan.exampl.stubs.Store;
import com.bellevan.exampl.util.ExamplConstants;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

/** Runs the app in Robolectric against a seeded backend replacement on this machine. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static final String TUTOR_EMAIL = "tutor@example.com";
    protected static final String TUTOR_PASSWORD = "tutorpass1";

    protected BackendServer server;
    protected S3Server s3;
    protected CurrencyServer currency;
    protected ChatServer chat;

    @Before
    public void startServer() throws Exception {
        server = BackendServer.start(0);
        ExamplConstants.BASE_URL = server.baseUrl();
        ExamplConstants.BASE_URL_HOST = server.host();
        ExamplConstants.BASE_URL_PORT = server.port();
        ExamplConstants.IS_SSL = false;
        s3 = S3Server.start(0, server.awsS3Bucket, server.awsAccessKeyId);
        ExamplConstants.S3_ENDPOINT = s3.endpoint();
        ExamplConstants.AWS = s3.publicUrl();
        currency = CurrencyServer.start(0);
        ExamplConstants.CURRENCY_URL = currency.baseUrl();
        ExamplConstants.CURRENCY_HOST = currency.host();
        chat = ChatServer.start(server);
        // Each test starts as a fresh process would: the app's in-memory holder is left by the last one.
        DataHolder.getInstance().reset();
    }

    @After
    public void stopServer() throws Exception {
        // Replies still on their way land in this test, while its screens exist, not in the next one.
        final long end = System.currentTimeMillis() + 300;
        waitUntil("late replies", () -> System.currentTimeMillis() > end);
        chat.shutdown();
        server.stop();
        s3.stop();
        currency.stop();
    }

    /** Lets the main looper and the network settle until the condition holds. */
    protected void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Signs in through the app's own token call and stores the user and configuration as the login screen does. */
    protected User signIn(String email, String password) throws Exception {
        Activity host = Robolectric.buildActivity(HomeActivity.class).setup().get();
        final User user = new User(host, email, password);
        final JSONObject[] reply = new JSONObject[1];
        UserApi api = new UserApi(host);
        api.setCallback(new RestCallback() {
            @Override
            public void success(Object response) {
                reply[0] = (JSONObject) response;
            }
        });
        api.login(user);
        waitUntil("the token", () -> reply[0] != null);
        user.save(reply[0]);
        user.saveCurrentLoggedInUser(user.getId());
        user.saveConfig(new JSONObject(Json.write(server.configurationJson())));
        return user;
    }

    /** Signs the tutor in with the server's payment setting and opens the landing screen, which reads it. */
    protected void signInWithPayment(boolean payment) throws Exception {
        server.payment = payment;
        signIn(TUTOR_EMAIL, TUTOR_PASSWORD);
        Robolectric.buildActivity(AskOrAnswerActivity.class).setup();
        assertEquals(payment, AskOrAnswerActivity.isPaymentAllow);
    }

    /** Sam, a student of Exampl University with a verified address. */
    protected Store.User sam() {
        synchronized (server.store) {
            Store.User s = server.store.addUser("sam", "sam@example.com", "Sam Student", "sampass12");
            s.institution = server.store.institution("EXAMPL1");
            s.emailVerified = true;
            return s;
        }
    }

    protected Store.User tutor() {
        synchronized (server.store) {
            return server.store.userByEmail(TUTOR_EMAIL);
        }
    }

    /** A community question of the signed-in tutor (user 1), as posted earlier. */
    protected Store.Question communityQuestion(String body) {
        synchronized (server.store) {
            Store.Question q = new Store.Question();
            q.id = server.store.nextId("questions");
            q.userId = 1;
            q.type = "Community";
            q.subTopicId = 111;
            q.body = body;
            server.store.questions.put(q.id, q);
            return q;
        }
    }

    /** Opens the question's detail screen as the thank-you screen does. */
    protected QDetailActivity openDetail(Store.Question q) {
        String json;
        synchronized (server.store) {
            json = Json.write(server.questionJson(q));
        }
        Intent i = new Intent(RuntimeEnvironment.getApplication(), QDetailActivity.class).putExtra("question", json);
        QDetailActivity detail = Robolectric.buildActivity(QDetailActivity.class, i).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return detail;
    }

    /** Opens the stored tutor's tutoring panel and waits until its pending list holds that many requests. */
    protected TutoringPanelActivity panel(final int pending) throws Exception {
        final TutoringPanelActivity p = Robolectric.buildActivity(TutoringPanelActivity.class).setup().get();
        waitUntil("the pending list", () -> list(p).getAdapter() != null && list(p).getAdapter().getCount() == pending
                && p.findViewById(R.id.refreshing_progressbar).getVisibility() == View.GONE);
        return p;
    }

    protected static ListView list(Activity p) {
        return p.findViewById(R.id.tutoring_panel_listview);
    }

    /** Taps the panel's row as the user does; the list's own click listener runs. */
    protected static Intent tap(Activity p, int row) {
        shadowOf(list(p)).performItemClick(row);
        return shadowOf(p).getNextStartedActivity();
    }

    /** Accepts the request the panel opened, hands the result back to the panel and returns what it starts next. */
    protected Intent accept(Activity panel, Intent open) throws Exception {
        final QDetailActivity q = Robolectric.buildActivity(QDetailActivity.class, open).setup().get();
        waitUntil("the request", () -> q.findViewById(R.id.accept) != null && q.findViewById(R.id.accept).isShown());
        q.findViewById(R.id.accept).performClick();
        waitUntil("the accept", q::isFinishing);
        shadowOf(panel).receiveResult(open, shadowOf(q).getResultCode(), shadowOf(q).getResultIntent());
        return shadowOf(panel).getNextStartedActivity();
    }
}
