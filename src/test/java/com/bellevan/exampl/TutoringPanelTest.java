/*
 * Robolectric tests for the tutor's panel of live chat requests, run against a local server whose
 * store the tests fill in directly. request adds a question and a pending request from one
 * student, and taken hands such a request to the signed-in tutor with a status and a conversation
 * id. The store is also used by the server, so each read or write of it here is done under
 * synchronized(server.store). Each test seeds the store, opens the panel as the tutor and checks
 * the counts, the drawer badge, the three tabs and the intents that taps, accepts and passes
 * start.
 */
package com.bellevan.exampl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bellevan.exampl.chat.ChatActivity;
import com.bellevan.exampl.model.DataHolder;
import com.bellevan.exampl.stubs.Store;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Locale;

/**
 * Relies on AppTest for the server, sign-in, panel opening, list, tap, accept and waitUntil
 * helpers.
 */
public class TutoringPanelTest extends AppTest {

    /**
     * Made on the first request call and reused, so every seeded question belongs to one student;
     * the accept test reads that student's events.
     */
    private Store.User student;

    /** A student's live chat question on the sub-topic, with its request still pending. */
    private Store.LiveChatRequest request(int subTopicId) {
        synchronized (server.store) {
            if (student == null) {
                student = server.store.addUser("sam", "sam@example.com", "Sam Student", "sampass12");
            }
            Store.Question q = new Store.Question();
            q.id = server.store.nextId("questions");
            q.userId = student.id;
            q.type = "Community";
            q.subTopicId = subTopicId;
            q.body = "Question " + q.id;
            // Adding the id keeps times distinct and ordered even within one millisecond: ids 5
            // and 6 made in the same millisecond get t+5 and t+6.
            q.createdAt = System.currentTimeMillis() + q.id;
            q.updatedAt = q.createdAt;
            server.store.questions.put(q.id, q);
            Store.LiveChatRequest r = server.store.requestLiveChat(q, true);
            // Gives the request the same time as its question, so both sort the same way.
            r.createdAt = q.createdAt;
            return r;
        }
    }

    /**
     * Always uses sub-topic 111; request 7 gets tutor() as its tutor and conversation id
     * "conversation-7".
     */
    private Store.LiveChatRequest taken(String status) {
        Store.LiveChatRequest r = request(111);
        synchronized (server.store) {
            r.status = status;
            r.tutorId = tutor().id;
            r.conversationId = "conversation-" + r.id;
        }
        return r;
    }

    /**
     * Signs in as the tutor first; the paid-mode test calls super.panel instead because
     * signInWithPayment does its own sign-in.
     */
    @Override
    protected TutoringPanelActivity panel(int pending) throws Exception {
        signIn(TUTOR_EMAIL, TUTOR_PASSWORD);
        return super.panel(pending);
    }

    /**
     * Throws ClassCastException if the view with that id is not a TextView.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The badge on the drawer's Tutoring Panel row. */
    private static String badge(Activity a) {
        // Runs the main looper's queued work so the drawer has bound its rows before they are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView drawer = a.findViewById(R.id.recyclerView);
        for (int i = 0; i < drawer.getChildCount(); i++) {
            TextView item = drawer.getChildAt(i).findViewById(R.id.menu_item);
            if (item != null && "Tutoring Panel".equals(item.getText().toString())) {
                return ((TextView) drawer.getChildAt(i).findViewById(R.id.notifications_badge)).getText().toString();
            }
        }
        // Null when the Tutoring Panel row is not among the drawn children.
        return null;
    }

    @Test
    public void panelShowsTheThreeTabsCountsUnreadRequestsAndPagesOnScroll() throws Exception {
        // Six requests on sub-topic 111 and six on 221, then one on 121, one on 112 that the tutor
        // has already read, and one the tutor has accepted.
        for (int i = 0; i < 12; i++) {
            request(i % 2 == 0 ? 111 : 221);
        }
        request(121);
        synchronized (server.store) {
            request(112).readBy.add(tutor().id);
        }
        taken("accepted");
        final TutoringPanelActivity p = panel(10);
        // The first page has 10 rows, one of them already read, so 9 are unread.
        assertEquals("9", text(p, R.id.pending_count));
        assertEquals("Live Chat Request", ((TextView) list(p).getChildAt(0).findViewById(R.id.header)).getText().toString());
        assertEquals("Quadratic equations", ((TextView) list(p).getChildAt(0).findViewById(R.id.subject)).getText().toString());

        // Scrolling to the last row of the first page loads the next; the list then holds 13 of
        // the 14 pending requests, one read, so the unread count becomes 12.
        list(p).setSelection(9);
        waitUntil("the second page", () -> list(p).getAdapter().getCount() == 13);
        assertEquals("12", text(p, R.id.pending_count));

        p.findViewById(R.id.tab_active).performClick();
        // Only the accepted request belongs on the Active tab.
        assertEquals(1, list(p).getAdapter().getCount());
        assertEquals("", text(p, R.id.empty_textview));
        p.findViewById(R.id.tab_answered).performClick();
        assertEquals(0, list(p).getAdapter().getCount());
        assertEquals("No Answered Requests.", text(p, R.id.empty_textview));

        // The new answered request shows only after the refresh below fetches the list again.
        taken("answered");
        p.onRefresh();
        waitUntil("the refreshed answered list", () -> list(p).getAdapter().getCount() == 1 && list(p).getChildCount() == 1);
        assertEquals("", text(p, R.id.empty_textview));
        // A refresh empties the shown rows at once, before its reply comes, as on the other tabs.
        synchronized (server.store) {
            // With the store lock held, the check below sees the list cleared by the refresh
            // itself rather than by its reply.
            p.onRefresh();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(0, list(p).getChildCount());
        }
        waitUntil("the answered list refreshed again", () -> list(p).getAdapter().getCount() == 1 && list(p).getChildCount() == 1);
    }

    @Test
    public void inPaidModeThePricesShowInTheDeviceCurrency() throws Exception {
        request(111);
        Locale device = Locale.getDefault();
        // The default locale is JVM-wide, so it is restored in finally; the UK locale makes the
        // price format in pounds.
        Locale.setDefault(Locale.UK);
        try {
            signInWithPayment(true);
            final TutoringPanelActivity p = super.panel(1);
            waitUntil("the price in pounds", () -> list(p).getChildCount() == 1
                    && "\u00a30.39 min".equals(((TextView) list(p).getChildAt(0).findViewById(R.id.price)).getText().toString()));
        } finally {
            Locale.setDefault(device);
            // Reset because the flag is static and would leave paid mode on for later tests.
            AskOrAnswerActivity.isPaymentAllow = false;
        }
    }

    @Test
    public void aPendingRequestIsMarkedReadOnTapAndAcceptTakesItAndOpensTheChat() throws Exception {
        request(111);
        request(111);
        final Store.LiveChatRequest r = request(111);
        final TutoringPanelActivity p = panel(3);
        assertEquals("3", text(p, R.id.pending_count));
        assertEquals("3", badge(p));
        // Returns the intent the tap starts, which opens the request's detail screen.
        Intent open = tap(p, 0);
        assertEquals(QDetailActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("tutor_side_live_request", false));
        assertEquals("tutoringPannel", open.getStringExtra("from"));
        waitUntil("the read mark", () -> {
            synchronized (server.store) {
                return r.readBy.contains(tutor().id);
            }
        });
        // Reading one of three requests drops both the panel count and the drawer badge to 2.
        waitUntil("the counts", () -> text(p, R.id.pending_count).equals("2") && "2".equals(badge(p)));

        Intent chat = accept(p, open);
        synchronized (server.store) {
            assertEquals("accepted", r.status);
            assertEquals(tutor().id, r.tutorId);
            // The first event for the student is expected to be the acceptance.
            Store.Event e = server.store.events(student.id).get(0);
            assertEquals("request_accepted", e.kind);
            assertEquals(r.questionId, e.questionId);
        }
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(r.conversationId, DataHolder.getInstance().getLayerConversationId());
        assertEquals(r.id, DataHolder.getInstance().getSelectedLiveChatRequest().getId());
        assertEquals(tutor().id, DataHolder.getInstance().getSelectedLiveChatRequest().getTutor().getId());

        // The chat ends cancelled, yet the accepted request still shows on the Active tab.
        shadowOf(p).receiveResult(chat, Activity.RESULT_CANCELED, null);
        p.findViewById(R.id.tab_active).performClick();
        waitUntil("the active list", () -> list(p).getAdapter().getCount() == 1);
        assertEquals(r.id, ((com.bellevan.exampl.model.LiveChatRequest) list(p).getAdapter().getItem(0)).getId());
    }

    @Test
    public void aReloadWithNoneUnreadShowsACountOfZero() throws Exception {
        final Store.LiveChatRequest r = request(111);
        final TutoringPanelActivity p = panel(1);
        assertEquals("1", badge(p));
        synchronized (server.store) {
            r.readBy.add(tutor().id);
        }
        p.onRefresh();
        // The progress bar going away marks the end of the reload.
        waitUntil("the reloaded list", () -> p.findViewById(R.id.refreshing_progressbar).getVisibility() == View.GONE);
        // With nothing unread, the count and badge read "0" rather than going blank.
        assertEquals("0", text(p, R.id.pending_count));
        assertEquals("0", badge(p));
    }

    /** Tutor b accepts the request from another phone, through the server. */
    private int acceptAs(Store.User b, Store.LiveChatRequest r) throws Exception {
        Store.Token t;
        synchronized (server.store) {
            // A second login on its own installation id gives tutor b a token that differs from
            // the signed-in tutor's.
            t = server.store.login(b, "tutor-b-phone", "android", null);
        }
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "/v1/tutor/live_chat_requests/" + r.id + "/accept").openConnection();
        c.setRequestProperty("Authorization", "Token token=" + t.token + ", installation_identifier=" + t.installationId);
        // getResponseCode sends the request; the first accept is expected to return 200 and a
        // repeat 422.
        return c.getResponseCode();
    }

    private QDetailActivity open(TutoringPanelActivity p, int row) throws Exception {
        final QDetailActivity q = Robolectric.buildActivity(QDetailActivity.class, tap(p, row)).setup().get();
        // The accept button shows only once the screen has loaded the request.
        waitUntil("the request", () -> q.findViewById(R.id.accept) != null && q.findViewById(R.id.accept).isShown());
        return q;
    }

    @Test
    public void passDropsTheRequestForThisTutorAndARequestAnotherTutorTookShowsTheServersMessage() throws Exception {
        final Store.LiveChatRequest first = request(111);
        final Store.LiveChatRequest second = request(111);
        Store.User b;
        synchronized (server.store) {
            // Tutor b tutors sub-topic 111, so the server lets b accept these requests.
            b = server.store.addUser("tom", "tom@example.com", "Tom Tutor", "tompass12");
            b.isTutor = true;
            b.tutored.add(111);
        }
        final TutoringPanelActivity p = panel(2);

        // Row 1 holds first, because the list puts the later-made second on top.
        final QDetailActivity pass = open(p, 1);
        pass.findViewById(R.id.pass).performClick();
        // Passing asks for confirmation; the positive button confirms it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the pass", pass::isFinishing);
        assertEquals(TutoringPanelActivity.RESULT_PASSED, shadowOf(pass).getResultCode());
        synchronized (server.store) {
            // Passing records only this tutor in passedBy and leaves the request pending for
            // others.
            assertEquals(Collections.singleton(tutor().id), first.passedBy);
            assertEquals("pending", first.status);
        }
        shadowOf(p).receiveResult(pass.getIntent(), shadowOf(pass).getResultCode(), null);
        waitUntil("the reloaded list", () -> list(p).getAdapter().getCount() == 1);
        assertEquals(second.id, ((com.bellevan.exampl.model.LiveChatRequest) list(p).getAdapter().getItem(0)).getId());

        final QDetailActivity race = open(p, 0);
        // Tutor b takes the request after this screen has loaded, so the tap below loses the race.
        assertEquals(200, acceptAs(b, second));
        race.findViewById(R.id.accept).performClick();
        waitUntil("the refusal", race::isFinishing);
        assertEquals(TutoringPanelActivity.RESULT_FAILED, shadowOf(race).getResultCode());
        assertEquals("This request has already been accepted by another tutor.", ShadowToast.getTextOfLatestToast());
        synchronized (server.store) {
            assertEquals(b.id, second.tutorId);
        }
        assertEquals(422, acceptAs(b, second));

        shadowOf(p).receiveResult(race.getIntent(), shadowOf(race).getResultCode(), null);
        // The failed result reloads the Pending tab, and with both requests gone it shows its
        // empty text.
        waitUntil("the emptied list", () -> text(p, R.id.empty_textview).equals("No incoming requests"));
        assertEquals(0, list(p).getAdapter().getCount());
    }

    @Test
    public void anActiveRequestOpensTheChatAndAnAnsweredOneItsTranscript() throws Exception {
        Store.LiveChatRequest active = taken("in_progress");
        Store.LiveChatRequest answered = taken("answered");
        final TutoringPanelActivity p = panel(0);
        // Both seeded requests are taken, so the Pending tab starts empty.
        assertEquals("No incoming requests", text(p, R.id.empty_textview));
        p.findViewById(R.id.tab_active).performClick();
        Intent chat = tap(p, 0);
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertTrue(chat.getBooleanExtra("does_chat_exist", false));
        assertEquals(active.conversationId, DataHolder.getInstance().getLayerConversationId());
        assertEquals(active.id, DataHolder.getInstance().getSelectedLiveChatRequest().getId());
        // Back from the chat on the Pending tab: the active list's reply leaves the tab's empty text.
        p.findViewById(R.id.tab_pending).performClick();
        // The reply to this reload is the Active list, but the Pending tab stays selected, so its
        // empty text stays.
        shadowOf(p).receiveResult(chat, Activity.RESULT_OK, null);
        waitUntil("the reloaded active list", () -> p.findViewById(R.id.refreshing_progressbar).getVisibility() == View.GONE);
        assertEquals("No incoming requests", text(p, R.id.empty_textview));
        // Back from the chat on the Active tab after it ended: the row is no longer drawn.
        p.findViewById(R.id.tab_active).performClick();
        waitUntil("the active row", () -> list(p).getChildCount() == 1);
        synchronized (server.store) {
            // Ends the chat on the server before the result comes back, so the reload no longer
            // returns it.
            active.status = "answered";
        }
        shadowOf(p).receiveResult(chat, Activity.RESULT_OK, null);
        waitUntil("the emptied active list", () -> text(p, R.id.empty_textview).equals("No Active Chats."));
        assertEquals(0, list(p).getChildCount());

        p.findViewById(R.id.tab_answered).performClick();
        Intent transcript = tap(p, 0);
        assertEquals(ChatTranscriptActivity.class.getName(), transcript.getComponent().getClassName());
        // The request travels as a JSON string wrapped under a live_chat_request key.
        JSONObject sent = new JSONObject(transcript.getStringExtra("live_chat_request")).getJSONObject("live_chat_request");
        assertEquals(answered.id, sent.getInt("id"));
        assertEquals(answered.conversationId, sent.getString("layer_conversation_id"));
        assertEquals(answered.id, DataHolder.getInstance().getSelectedLiveChatRequest().getId());
    }
}
