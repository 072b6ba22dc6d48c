/*
 * Exercises ProfileActivity's dashboard, whose single list shows notifications, open questions or
 * completed questions, one tab at a time, filled page by page from the test server. Helpers seed
 * the server store under its lock, open the dashboard, and wait until the list holds an exact row
 * count, since pages arrive asynchronously. Paging is driven by calling the list's scroll listener
 * directly with chosen positions. The tests cover tab switches that race late pages, failed calls
 * followed by a refresh, the badge and the empty-list texts, and opening rows. They also cover
 * accepting an answer, cancelling a live request and email verification.
 */
package com.bellevan.exampl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bellevan.exampl.model.Question;
import com.bellevan.exampl.stubs.Store;
import com.bellevan.exampl.util.ExamplConstants;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class ProfileTest extends AppTest {

    /** A question of u on sub-topic 111; with a status it is a live chat question in that state. */
    private Store.Question question(Store.User u, String liveStatus) {
        // Every field is set under the store lock before the question goes into questions. When
        // liveStatus is given, a live chat request is created and its status overwritten with it.
        synchronized (server.store) {
            Store.Question q = new Store.Question();
            q.id = server.store.nextId("questions");
            q.userId = u.id;
            q.type = "Community";
            q.subTopicId = 111;
            q.body = "Question " + q.id;
            q.createdAt = System.currentTimeMillis();
            q.updatedAt = q.createdAt;
            server.store.questions.put(q.id, q);
            if (liveStatus != null) {
                server.store.requestLiveChat(q, true).status = liveStatus;
            }
            return q;
        }
    }

    private ProfileActivity open(final int rows) throws Exception {
        final ProfileActivity a = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        // Returns only once the first load has produced exactly rows entries.
        shown(a, rows);
        return a;
    }

    private void shown(ProfileActivity a, final int rows) throws Exception {
        final ListView list = a.findViewById(R.id.listview);
        // The adapter stays null until the first page arrives. The count must match exactly, so
        // waiting for 12 does not pass while 10 are shown.
        waitUntil(rows + " rows", () -> list.getAdapter() != null && list.getCount() == rows);
    }

    /** Opens the home screen, which stores the unread count the dashboard's badge shows. */
    private void home(final String unread) throws Exception {
        // The landing screen's badger view shows the unread count, and the wait ends once it shows
        // the expected text.
        final AskOrAnswerActivity home = Robolectric.buildActivity(AskOrAnswerActivity.class).setup().get();
        waitUntil("the stored unread count", () -> unread.equals(text(home.findViewById(R.id.badger))));
    }

    private static int position(ProfileActivity a, Store.Question q) {
        ListView list = a.findViewById(R.id.listview);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows on the question tabs are model Questions. Matching by id finds the row whatever
            // the list order, and -1 is returned when none matches.
            if (((Question) list.getAdapter().getItem(i)).getId() == q.id) {
                return i;
            }
        }
        return -1;
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    /** Sam with 12 notifications (the last two unread) and 25 open questions. */
    private Store.User samWithTwelveEventsAndTwentyFiveQuestions() throws Exception {
        Store.User s = sam();
        synchronized (server.store) {
            for (int i = 1; i <= 25; i++) {
                if (i <= 12) {
                    // Events 1 to 10 are marked read and events 11 and 12 stay unread, giving an
                    // unread count of 2. Each of the 25 passes adds a question.
                    server.store.addEvent(s.id, "question_answered", 1, "Event " + i, null).read = i < 11;
                }
                question(s, null);
            }
        }
        return s;
    }

    @Test
    public void dashboardShowsTheTabsPageByPageAndRefreshes() throws Exception {
        Store.User s = samWithTwelveEventsAndTwentyFiveQuestions();
        signIn("sam@example.com", "sampass12");
        home("2");
        final ProfileActivity a = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        final ListView list = a.findViewById(R.id.listview);
        // At least 10 rows means page 1 is in, and the newest event, Event 12, comes first.
        waitUntil("page 1", () -> list.getAdapter() != null && list.getCount() >= 10);
        assertEquals("Event 12", ((com.bellevan.exampl.model.Event) list.getAdapter().getItem(0)).getBody());
        assertEquals("2", text(a.findViewById(R.id.notifications_badge)));
        assertEquals(View.VISIBLE, a.findViewById(R.id.notifications_badge).getVisibility());
        // onScroll with first 5, visible 5 and total 10 reports that the end of the list is in
        // view, which asks for the next page. With 12 events, page 2 adds the last 2.
        shadowOf(list).getOnScrollListener().onScroll(list, 5, 5, 10);
        shown(a, 12);

        a.findViewById(R.id.tab_questions).performClick();
        waitUntil("page 1", () -> list.getCount() >= 10);
        // The same scroll on the questions tab brings the count to 20 of the 25 questions.
        shadowOf(list).getOnScrollListener().onScroll(list, 5, 5, 10);
        shown(a, 20);

        a.findViewById(R.id.tab_completed).performClick();
        shown(a, 0);
        assertEquals("No Completed Questions Yet!", text(a.findViewById(R.id.list_empty)));
        assertEquals(View.VISIBLE, a.findViewById(R.id.list_empty).getVisibility());

        // Back on the Questions tab its own listener asks for page 3.
        a.findViewById(R.id.tab_questions).performClick();
        shown(a, 20);
        // First 15 plus 5 visible reaches the total of 20, so page 3 brings the last 5.
        shadowOf(list).getOnScrollListener().onScroll(list, 15, 5, 20);
        shown(a, 25);
        // A 26th question is added on the server. The refresh reloads page 1 with it on top, and
        // its id is 26, the next after the 25 seeded.
        question(s, null);
        a.onRefresh();
        waitUntil("page 1 again", () -> list.getCount() >= 10);
        assertEquals(26, ((Question) list.getAdapter().getItem(0)).getId());
    }

    @Test
    public void switchingTabsWhileAPageLoadsNeitherRepeatsNorLosesRows() throws Exception {
        samWithTwelveEventsAndTwentyFiveQuestions();
        signIn("sam@example.com", "sampass12");
        final ProfileActivity a;
        // Page 2 of each tab, asked for at once or on a scroll, comes back only after the tabs are switched.
        synchronized (server.laterPages) {
            // While the test holds laterPages, every scroll and tab switch below runs before any
            // held page can answer.
            a = open(10);
            ListView list = a.findViewById(R.id.listview);
            shadowOf(list).getOnScrollListener().onScroll(list, 5, 5, 10);
            a.findViewById(R.id.tab_questions).performClick();
            shadowOf(list).getOnScrollListener().onScroll(list, 5, 5, 10);
            a.findViewById(R.id.tab_completed).performClick();
            a.findViewById(R.id.tab_questions).performClick();
            shadowOf(list).getOnScrollListener().onScroll(list, 5, 5, 10);
        }
        Thread.sleep(300); // time for a repeated page to come back
        // After the held pages are released, the questions tab shows exactly 20 rows, with no page
        // counted twice or dropped, and notifications still shows all 12.
        shown(a, 20);
        a.findViewById(R.id.tab_notifications).performClick();
        shown(a, 12);
    }

    @Test
    public void aLaterNotificationsPageEndsItsProgressWhateverTabShows() throws Exception {
        samWithTwelveEventsAndTwentyFiveQuestions();
        signIn("sam@example.com", "sampass12");
        final ProfileActivity a;
        // Page 2 of the notifications is requested, and the tab is switched to questions before
        // that page can answer.
        synchronized (server.laterPages) {
            a = open(10);
            ListView list = a.findViewById(R.id.listview);
            shadowOf(list).getOnScrollListener().onScroll(list, 5, 5, 10);
            a.findViewById(R.id.tab_questions).performClick();
        }
        // No condition marks the page's arrival, so the wait simply runs until 500 ms past now.
        final long end = System.currentTimeMillis() + 500;
        waitUntil("page 2 of the notifications", () -> System.currentTimeMillis() > end);
        Dialog progress = ShadowDialog.getLatestDialog();
        // The late notifications page must still close its progress dialog even though another tab
        // is showing.
        assertFalse(progress instanceof ProgressDialog && progress.isShowing());
    }

    @Test
    public void failedCallsLeaveTheDashboardUsableAndARefreshLoadsWhatFailed() throws Exception {
        final Store.User s = sam();
        Store.Question q = question(s, null);
        synchronized (server.store) {
            // Sam is unverified, so the dashboard shows the verify dialog. The question is unread,
            // one event carries the tutor's avatar URL, and the other has none.
            s.emailVerified = false;
            q.read = false;
            Store.User t = server.store.userByEmail(TUTOR_EMAIL);
            t.avatar = ExamplConstants.AWS + "tutor.png";
            server.store.addEvent(s.id, "question_answered", q.id, "Answered", t);
            server.store.addEvent(s.id, "question_answered", q.id, "Answered again", null);
        }
        signIn("sam@example.com", "sampass12");
        // Four calls fail with 500: events, Sam's questions, the verification email and
        // mark-as-read.
        server.failing.put("GET /v1/events", 500);
        server.failing.put("GET /v1/users/" + s.id + "/questions", 500);
        server.failing.put("POST /v1/users/send_email_verification", 500);
        server.failing.put("GET /v1/questions/" + q.id + "/mark_as_read", 500);
        final ProfileActivity a = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.resend).performClick();
        waitUntil("the failed calls", () -> server.calls.contains("GET /v1/events")
                && server.calls.contains("POST /v1/users/send_email_verification")
                && server.calls.contains("GET /v1/users/" + s.id + "/questions"));
        final ListView list = a.findViewById(R.id.listview);
        // With both list loads failed, no adapter was ever set, yet the screen stays open.
        assertEquals(null, list.getAdapter());

        server.failing.remove("GET /v1/events");
        server.failing.remove("GET /v1/users/" + s.id + "/questions");
        a.onRefresh();
        shown(a, 2);
        // a recycled row of an event with no avatar shows none
        int avatar = "Answered".equals(((com.bellevan.exampl.model.Event) list.getAdapter().getItem(0)).getBody()) ? 0 : 1;
        View row = list.getAdapter().getView(avatar, null, list);
        ((ImageView) row.findViewById(R.id.profilePic)).setImageResource(R.drawable.bg_mark); // as loaded
        // Handing the row back as convertView for the avatar-less event must reuse it and clear
        // the image set just before.
        assertEquals(row, list.getAdapter().getView(1 - avatar, row, list));
        assertEquals(null, ((ImageView) row.findViewById(R.id.profilePic)).getDrawable());

        a.findViewById(R.id.tab_questions).performClick();
        shown(a, 1);
        // Opening the question triggers mark-as-read, which fails. After a fixed 500 ms the tab
        // must still show its single row.
        shadowOf(list).performItemClick(0);
        waitUntil("the failed mark as read", () -> server.calls.contains("GET /v1/questions/" + q.id + "/mark_as_read"));
        final long end = System.currentTimeMillis() + 500;
        waitUntil("its answer", () -> System.currentTimeMillis() > end);
        shown(a, 1);
    }

    @Test
    public void emptyTabsSayTheyAreEmptyAndAVerifiedUserIsNotAsked() throws Exception {
        signIn(TUTOR_EMAIL, TUTOR_PASSWORD);
        ProfileActivity a = open(0);
        assertEquals("No Notifications Yet!", text(a.findViewById(R.id.list_empty)));
        assertEquals(View.GONE, a.findViewById(R.id.notifications_badge).getVisibility());
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        // A verified user gets no verify alert, so the latest dialog, if any, may only be a
        // progress dialog.
        assertTrue(shown == null || shown instanceof ProgressDialog);
        a.findViewById(R.id.tab_questions).performClick();
        assertEquals("No Questions to Display!", text(a.findViewById(R.id.list_empty)));
    }

    @Test
    public void openingANotificationMarksItReadAndOpensItsQuestion() throws Exception {
        Store.User s = sam();
        Store.Question q = question(s, null);
        final Store.Event e;
        synchronized (server.store) {
            e = server.store.addEvent(s.id, "answer_accepted", q.id, "Your answer was accepted", null);
        }
        signIn("sam@example.com", "sampass12");
        home("1");
        final ProfileActivity a = open(1);
        assertEquals("1", text(a.findViewById(R.id.notifications_badge)));

        ListView list = a.findViewById(R.id.listview);
        shadowOf(list).performItemClick(0);
        // Both are read under the store lock, since e.read is written on the server side.
        waitUntil("the event read and the question open", () -> {
            synchronized (server.store) {
                return e.read && shadowOf(a).peekNextStartedActivity() != null;
            }
        });
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(QDetailActivity.class.getName(), next.getComponent().getClassName());
        // The detail screen is told it was opened from here and gets the question as a JSON
        // string.
        assertEquals("tutoringPannel", next.getStringExtra("from"));
        assertEquals(q.id, new JSONObject(next.getStringExtra("question")).getInt("id"));
        waitUntil("the badge going", () -> a.findViewById(R.id.notifications_badge).getVisibility() == View.GONE);
        // The opened event's row hides its unread indicator.
        assertEquals(View.INVISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.unread_indicator).getVisibility());
    }

    @Test
    public void openingMyQuestionMarksItReadAndOpensWhatItsStateNeeds() throws Exception {
        Store.User s = sam();
        final Store.Question community = question(s, null);
        // Sam has a plain community question with a video, one with a pending live request, and
        // one with an answered request.
        final Store.Question pending = question(s, "pending");
        question(s, "answered");
        String video = ExamplConstants.AWS + "clip.mp4";
        synchronized (server.store) {
            community.read = false;
            community.videoUrl = video;
        }
        signIn("sam@example.com", "sampass12");
        final ProfileActivity a = open(0);
        ListView list = a.findViewById(R.id.listview);

        a.findViewById(R.id.tab_questions).performClick();
        // The open tab shows 2 rows, community and pending. The answered live question is listed
        // under completed.
        shown(a, 2);
        shadowOf(list).performItemClick(position(a, community));
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(QDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(community.id, new JSONObject(next.getStringExtra("question")).getInt("id"));
        waitUntil("the question read", () -> {
            synchronized (server.store) {
                return community.read;
            }
        });
        QDetailActivity detail = Robolectric.buildActivity(QDetailActivity.class, next).setup().get();
        View control = detail.findViewById(R.id.video_annotation_question);
        assertEquals(View.VISIBLE, control.getVisibility());
        control.findViewById(R.id.button_play_video).performClick();
        // Play starts a screen with the question's video URL as its videoUrl extra.
        assertEquals(video, shadowOf(detail).getNextStartedActivity().getStringExtra("videoUrl"));

        shown(a, 2);
        // A pending live question opens a confirmation dialog repeating its body instead of a new
        // screen, and OK dismisses it.
        shadowOf(list).performItemClick(position(a, pending));
        waitUntil("the confirmation", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.button_ok) != null);
        Dialog confirmation = ShadowDialog.getLatestDialog();
        assertEquals(pending.body, text(confirmation.findViewById(R.id.question_text)));
        confirmation.findViewById(R.id.button_ok).performClick();
        assertFalse(confirmation.isShowing());

        shown(a, 2);
        a.findViewById(R.id.tab_completed).performClick();
        shown(a, 1);
        shadowOf(list).performItemClick(0);
        next = shadowOf(a).getNextStartedActivity();
        assertEquals(ChatTranscriptActivity.class.getName(), next.getComponent().getClassName());
        // The transcript screen gets the live request wrapped in a JSON object under the key
        // live_chat_request.
        assertEquals("answered", new JSONObject(next.getStringExtra("live_chat_request")).getJSONObject("live_chat_request").getString("status"));
    }

    @Test
    public void anAnswerAcceptedInTheDetailShowsInMyQuestionsRow() throws Exception {
        Store.Question q = question(sam(), null);
        final Store.Answer an = new Store.Answer();
        // Seeds an answer from the tutor to Sam's question directly in the store.
        synchronized (server.store) {
            an.id = server.store.nextId("answers");
            an.questionId = q.id;
            an.userId = server.store.userByEmail(TUTOR_EMAIL).id;
            an.body = "x = 2";
            an.createdAt = System.currentTimeMillis();
            server.store.answers.put(an.id, an);
        }
        signIn("sam@example.com", "sampass12");
        final ProfileActivity a = open(0);
        final ListView list = a.findViewById(R.id.listview);
        a.findViewById(R.id.tab_questions).performClick();
        shown(a, 1);
        // Before acceptance the row's checkbox is hidden.
        assertEquals(View.INVISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.checkbox).getVisibility());
        shadowOf(list).performItemClick(0);
        Intent open = shadowOf(a).getNextStartedActivity();
        final QDetailActivity d = Robolectric.buildActivity(QDetailActivity.class, open).setup().get();
        // The detail screen gives each answer view the answer's id, so it can be found once the
        // answers load.
        waitUntil("the answer", () -> d.findViewById(an.id) != null);
        d.findViewById(an.id).findViewById(R.id.accept_answer).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the result", () -> shadowOf(d).getResultIntent() != null);
        // The detail's result is passed back by hand, and the dashboard must then show the row as
        // accepted.
        shadowOf(a).receiveResult(open, shadowOf(d).getResultCode(), shadowOf(d).getResultIntent());
        waitUntil("the row accepted", () -> list.getCount() == 1 && list.getAdapter().getView(0, null, list)
                .findViewById(R.id.checkbox).getVisibility() == View.VISIBLE);
        assertEquals("Accepted", text(list.getAdapter().getView(0, null, list).findViewById(R.id.status)));
    }

    @Test
    public void cancellingMyPendingLiveRequestClosesIt() throws Exception {
        final Store.Question q = question(sam(), "pending");
        signIn("sam@example.com", "sampass12");
        ProfileActivity a = open(0);
        ListView list = a.findViewById(R.id.listview);
        a.findViewById(R.id.tab_questions).performClick();
        shown(a, 1);

        View row = list.getAdapter().getView(0, null, list);
        // A pending live request shows a cancel control on its row.
        assertEquals(View.VISIBLE, row.findViewById(R.id.cancel).getVisibility());
        row.findViewById(R.id.cancel).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Cancel Request", shadowOf(confirm).getTitle().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the request cancelled", () -> {
            synchronized (server.store) {
                return "closed".equals(q.liveChatRequest.status);
            }
        });
        shown(a, 1);
        row = list.getAdapter().getView(0, null, list);
        // After the cancel, the row shows the closed status, hides its cancel control, and the
        // completed tab's background takes the green button colour.
        assertEquals("closed", text(row.findViewById(R.id.status)));
        assertEquals(View.INVISIBLE, row.findViewById(R.id.cancel).getVisibility());
        assertEquals(a.getResources().getColor(R.color.button_bg_green),
                ((ColorDrawable) a.findViewById(R.id.tab_completed).getBackground()).getColor());
    }

    @Test
    public void anUnverifiedUserResendsOrChangesTheirEmail() throws Exception {
        final Store.User s = sam();
        synchronized (server.store) {
            s.emailVerified = false;
        }
        signIn("sam@example.com", "sampass12");
        open(0);
        AlertDialog verify = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Verify your e-mail address", shadowOf(verify).getTitle().toString());
        // Resend must reach the server, which records the address in verificationEmails.
        verify.findViewById(R.id.resend).performClick();
        waitUntil("the verification email", () -> {
            synchronized (server.store) {
                return server.store.verificationEmails.contains("sam@example.com");
            }
        });

        // Opening the dashboard again brings the verify dialog back, this time to change the
        // address.
        ProfileActivity a = open(0);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.change).performClick();
        final AlertDialog change = ShadowAlertDialog.getLatestAlertDialog();
        final EditText email = change.findViewById(R.id.updateEmail);
        email.setText("sam@example");
        change.findViewById(R.id.Save).performClick();
        // A malformed address is refused inside the dialog with the validation string, and no
        // request is sent.
        assertEquals(a.getString(R.string.text_validation_error_email), text(change.findViewById(R.id.errorText)));

        email.setText(TUTOR_EMAIL);
        change.findViewById(R.id.Save).performClick();
        // The tutor's address is refused by the server, and the dialog stays open showing its
        // message.
        waitUntil("the refusal", () -> change.isShowing()
                && "Email already Taken".equals(text(change.findViewById(R.id.errorText))));

        email.setText("samuel@example.com");
        change.findViewById(R.id.Save).performClick();
        // A free address is saved to Sam's record on the server.
        waitUntil("the new address", () -> {
            synchronized (server.store) {
                return "samuel@example.com".equals(s.email);
            }
        });
    }
}
