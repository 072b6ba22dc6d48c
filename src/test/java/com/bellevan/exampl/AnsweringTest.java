/*
 * Robolectric tests that drive the community answering screens against a fake server: the question
 * pager, the topic filter, question detail, the compose screen and the image and video viewers.
 * The ask and answer helpers write rows straight into server.store, and the tests then build
 * activities, click their views and poll with waitUntil until the asynchronous loads settle. A
 * screen opened by a click is built by hand from the intent the shadow recorded, and its result is
 * handed back with receiveResult. Paging checks count "GET /v1/questions" entries in server.calls,
 * then sleep and drain the looper so that one extra request would show in the count.
 */
package com.bellevan.exampl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.bellevan.exampl.adapters.QPageAdapter;
import com.bellevan.exampl.fragments.QPageFragment;
import com.bellevan.exampl.model.DataHolder;
import com.bellevan.exampl.model.Question;
import com.bellevan.exampl.model.User;
import com.bellevan.exampl.stubs.Json;
import com.bellevan.exampl.stubs.Store;
import com.bellevan.exampl.util.AnnotationUtils;
import com.bellevan.exampl.video.VideoPlayerActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * server, s3, sam(), tutor(), signIn, waitUntil and the tutor credentials come from AppTest. Each
 * test seeds the store before it opens the screen that reads it.
 */
public class AnsweringTest extends AppTest {

    /** A community question, newer than every one before it. */
    private Store.Question ask(Store.User u, int subTopicId, String body) {
        // Taking the store's lock keeps nextId, the field writes and the put together, as seen by
        // any other code that locks the same store.
        synchronized (server.store) {
            Store.Question q = new Store.Question();
            q.id = server.store.nextId("questions");
            q.userId = u.id;
            q.type = "Community";
            q.subTopicId = subTopicId;
            q.body = body;
            // Adding the id breaks ties between questions asked in the same millisecond. If ids 5
            // and 6 are made at time t, they get t+5 and t+6, so the later one sorts as newer,
            // provided nextId hands out rising ids. The pager tests depend on this newest-first
            // order, where "Question 12" comes first.
            q.createdAt = System.currentTimeMillis() + q.id;
            server.store.questions.put(q.id, q);
            return q;
        }
    }

    /** An answer to q, or with on set a reply (comment) to that answer. */
    private Store.Answer answer(Store.User u, Store.Question q, Store.Answer on, String body) {
        synchronized (server.store) {
            Store.Answer a = new Store.Answer();
            a.id = server.store.nextId("answers");
            a.questionId = q.id;
            // An answerId of 0 marks a top-level answer. That is why store.answers(q.id, 0)
            // returns answers and store.answers(q.id, an.id) returns the comments under one
            // answer.
            a.answerId = on == null ? 0 : on.id;
            a.reply = on != null;
            a.userId = u.id;
            a.body = body;
            a.createdAt = System.currentTimeMillis();
            server.store.answers.put(a.id, a);
            return a;
        }
    }

    /**
     * Opens the pager as the community entry point and waits until exactly count questions are
     * loaded. A page seems to hold ten, so callers with more questions pass 10 and page further
     * themselves.
     */
    private AnswerQuestionsPagerActivity pager(final int count) throws Exception {
        final AnswerQuestionsPagerActivity a = Robolectric.buildActivity(AnswerQuestionsPagerActivity.class,
                new Intent().putExtra("from", "fromCommunity")).setup().get();
        waitUntil(count + " questions", () -> pagerCount(a) == count);
        return a;
    }

    private static int pagerCount(AnswerQuestionsPagerActivity a) {
        ViewPager p = a.findViewById(R.id.view_pager);
        // Reports -1 while the pager has no adapter, so waiting for 0 questions only passes once
        // an empty list has actually been set.
        return p.getAdapter() == null ? -1 : p.getAdapter().getCount();
    }

    /** The view of the question the pager shows. */
    private static View page(AnswerQuestionsPagerActivity a) {
        ViewPager p = a.findViewById(R.id.view_pager);
        // Asks the adapter for the fragment at the current position. Its view can still be null
        // just after a page change, which is why some callers first wait for page(a) to be
        // non-null.
        return ((QPageFragment) ((QPageAdapter) p.getAdapter()).getItem(p.getCurrentItem())).getView();
    }

    /**
     * The next two helpers read a TextView's text by id, from a row view or from a whole activity.
     */
    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * The question_id extra makes the detail screen fetch that question. The wait ends once the
     * question text view exists.
     */
    private QDetailActivity detail(int questionId) throws Exception {
        final QDetailActivity d = Robolectric.buildActivity(QDetailActivity.class,
                new Intent().putExtra("question_id", questionId)).setup().get();
        waitUntil("the question", () -> d.findViewById(R.id.comment_question) != null);
        return d;
    }

    /** Picks an item of the menu the last click opened. */
    private void menu(int item) {
        // Answers the item list of the newest alert dialog. The tests use index 0 or 1 of the flag
        // menu.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    /** Opens the filter from the pager and waits for its topics (Algebra, Chemistry, Geometry, Physics). */
    private FilterActivity filter(AnswerQuestionsPagerActivity a) throws Exception {
        // Robolectric only records the started activity, so the filter is built from the recorded
        // intent with setup().
        a.findViewById(R.id.button_filter).performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        final FilterActivity f = Robolectric.buildActivity(FilterActivity.class, i).setup().get();
        // Both the topic list and its adapter must exist before a test taps a topic. Tapping
        // earlier would hit an empty list.
        waitUntil("the topics", () -> f.findViewById(R.id.subjects_list) != null
                && ((ListView) f.findViewById(R.id.subjects_list)).getAdapter() != null);
        return f;
    }

    /** Back up to the pager, which gets the filter's result and loads count questions. */
    private void apply(AnswerQuestionsPagerActivity a, FilterActivity f, final int count) throws Exception {
        // Two presses are needed. The first backs out of a sub-topic list if one is open, as the
        // select-all test shows, and the second leaves the filter, which the assertion checks.
        f.findViewById(R.id.up).performClick();
        f.findViewById(R.id.up).performClick();
        assertTrue(f.isFinishing());
        // Passes the filter's own result code and intent back to the pager, because nothing
        // delivers them here.
        Intent request = new Intent(a, FilterActivity.class);
        shadowOf(a).receiveResult(request, shadowOf(f).getResultCode(), shadowOf(f).getResultIntent());
        // Waits for an exact count, so a filter that leaves in too many or too few questions makes
        // the wait fail.
        waitUntil(count + " filtered questions", () -> pagerCount(a) == count);
    }

    private List<Integer> registered(Store.User u) {
        synchronized (server.store) {
            // Copies the list while holding the lock. The waitUntil comparisons then run on a
            // snapshot and not on a list the server may still be changing.
            return new ArrayList<Integer>(u.registered);
        }
    }

    private void tap(ListView list, int position) {
        shadowOf(list).performItemClick(position);
    }

    private int listCalls() {
        synchronized (server.calls) {
            // Counts the question-list requests so far. The refresh test compares this number
            // before and after a refresh.
            return Collections.frequency(server.calls, "GET /v1/questions");
        }
    }

    @Test
    public void browseShowsOneQuestionAPageTheHintOnceAndLoadsPagesUpToTheLast() throws Exception {
        Store.User sam = sam();
        signIn(TUTOR_EMAIL, TUTOR_PASSWORD);
        // With no questions the pager shows its empty view. It also shows the swipe hint on this
        // first visit and records that in the current user.
        AnswerQuestionsPagerActivity empty = pager(0);
        assertEquals(View.VISIBLE, empty.findViewById(R.id.list_empty).getVisibility());
        // An inflated ViewStub is replaced in the view tree, so a null lookup of the stub id means
        // the hint was shown.
        assertNull("the swipe hint is shown", empty.findViewById(R.id.stub_swipe_info));
        assertTrue(User.getCurrent(empty).isSwipeLeftInfoShown());
        final View refresh = empty.findViewById(R.id.button_refresh);
        // The animation is the spinning refresh icon. It must start on the click and clear once
        // the request ends.
        refresh.performClick();
        assertNotNull("spinning", refresh.getAnimation());
        waitUntil("the empty refresh's icon to stop", () -> refresh.getAnimation() == null);

        for (int i = 1; i <= 12; i++) {
            ask(sam, 111, "Question " + i);
        }
        // Twelve questions in sub-topic 111 make a first page of ten.
        AnswerQuestionsPagerActivity a = pager(10);
        // The stub is still present, so the hint is not inflated again once the user has seen it.
        assertNotNull("no second hint", a.findViewById(R.id.stub_swipe_info));
        assertEquals(View.GONE, a.findViewById(R.id.list_empty).getVisibility());
        assertEquals("Question 12", text(page(a), R.id.comment_question));
        assertEquals("sam asks:", text(page(a), R.id.username_question));

        ViewPager p = a.findViewById(R.id.view_pager);
        // Reaching position 7 triggers the load of page 2, which brings the total to 12.
        p.setCurrentItem(7);
        waitUntil("page 2", () -> pagerCount(a) == 12);
        p.setCurrentItem(11);
        p.setCurrentItem(10);
        waitUntil("the page", () -> page(a) != null);
        // Position 10 in newest-first order is the eleventh newest: with 12 questions that is 12 -
        // 10 = Question 2.
        assertEquals("Question 2", text(page(a), R.id.comment_question));
        Thread.sleep(300); // time for a request past the last page to go out
        waitUntil("the looper", () -> true);
        assertEquals(12, pagerCount(a));
        synchronized (server.calls) {
            int lists = 0;
            for (String call : server.calls) {
                lists += call.equals("GET /v1/questions") ? 1 : 0;
            }
            // Four list requests are expected. A fifth would mean a request for a page after page
            // 2, which had only two questions.
            assertEquals("no page past the last (the empty list and its refresh, then pages 1 and 2)", 4, lists);
        }
    }

    @Test
    public void aFailedRefreshCanBeTappedAgain() throws Exception {
        signIn(TUTOR_EMAIL, TUTOR_PASSWORD);
        final View refresh = pager(0).findViewById(R.id.button_refresh);
        // With the server down, the refresh request fails. The icon must still stop, and a second
        // tap must start a new spin and not be ignored.
        server.stop();
        refresh.performClick();
        waitUntil("the failed refresh's icon to stop", () -> refresh.getAnimation() == null);
        refresh.performClick();
        assertNotNull("a second refresh starts", refresh.getAnimation());
    }

    @Test
    public void filterAllRegistersOnTheServerAndTheRegisteredSubTopicsNarrowThePager() throws Exception {
        Store.User sam = sam();
        final Store.User tutor = tutor();
        ask(sam, 111, "Linear?");
        ask(sam, 211, "Mechanics?");
        signIn(TUTOR_EMAIL, TUTOR_PASSWORD);
        // Sets the filter type to -1 before the pager opens, so the list starts from this filter
        // value.
        DataHolder.getInstance().setFilterQType(-1);
        AnswerQuestionsPagerActivity a = pager(2);
        FilterActivity f = filter(a);
        // Topic 0 is Algebra, and its first sub-topic is 111, the one the first tap registers for
        // the tutor on the server.
        tap((ListView) f.findViewById(R.id.subjects_list), 0);
        ListView subs = f.findViewById(R.id.subtopics_list);
        tap(subs, 0);
        waitUntil("one tap registers", () -> registered(tutor).equals(Arrays.asList(111)));
        // The row's checkbox becomes visible once its sub-topic is picked.
        assertEquals(View.VISIBLE, subs.getChildAt(0).findViewById(R.id.checkbox).getVisibility());
        f.findViewById(R.id.tab_select_all).performClick();
        waitUntil("select all", () -> registered(tutor).size() == 2);
        f.findViewById(R.id.tab_select_none).performClick();
        waitUntil("select none", () -> registered(tutor).isEmpty());
        f.findViewById(R.id.reset).performClick();
        // Reset registers every sub-topic there is, six in the seeded data. That is the same set
        // the unanswered test below sees after its reset.
        waitUntil("reset registers all", () -> registered(tutor).size() == 6);
        tap(subs, 0);
        waitUntil("a second tap deregisters", () -> !registered(tutor).contains(111));
        // After 111 is deregistered, only the Mechanics question in 211 still matches, so the
        // pager ends with one question.
        apply(a, f, 1);
        assertEquals("Mechanics?", text(page(a), R.id.comment_question));
    }

    @Test
    public void unansweredAndNoAcceptedAnswerSendTheirSubTopicsWithTheirFilter() throws Exception {
        Store.User sam = sam();
        Store.User tutor = tutor();
        ask(sam, 111, "Open");
        // Three questions in 111 cover the three answer states: none, an answer that is not
        // accepted, and an accepted one. A fourth, in 211, checks that the sub-topic narrows the
        // list.
        answer(tutor, ask(sam, 111, "Answered"), null, "An answer");
        answer(tutor, ask(sam, 111, "Accepted"), null, "The answer").state = "accepted";
        ask(sam, 211, "Other sub-topic");
        signIn(TUTOR_EMAIL, TUTOR_PASSWORD);
        AnswerQuestionsPagerActivity a = pager(4);

        FilterActivity f = filter(a);
        f.findViewById(R.id.tab_unanswered).performClick();
        tap((ListView) f.findViewById(R.id.subjects_list), 0);
        tap((ListView) f.findViewById(R.id.subtopics_list), 0);
        // "Unanswered" with 111 leaves only "Open".
        apply(a, f, 1);
        assertEquals("Open", text(page(a), R.id.comment_question));
        a.findViewById(R.id.button_refresh).performClick(); // remembers "Open"
        waitUntil("the refresh", () -> pagerCount(a) == 1);

        f = filter(a);
        f.findViewById(R.id.tab_no_accepted_answer).performClick();
        tap((ListView) f.findViewById(R.id.subjects_list), 0);
        tap((ListView) f.findViewById(R.id.subtopics_list), 0);
        // "No accepted answer" keeps "Open" and "Answered". "Answered" was asked later, so it is
        // newer and is shown first.
        apply(a, f, 2);
        assertEquals("Answered", text(page(a), R.id.comment_question));

        // Reopened, the filter shows All; applied unchanged, All is what the list gets.
        apply(a, filter(a), 4);

        f = filter(a);
        f.findViewById(R.id.tab_unanswered).performClick();
        tap((ListView) f.findViewById(R.id.subjects_list), 0);
        tap((ListView) f.findViewById(R.id.subtopics_list), 0);
        tap((ListView) f.findViewById(R.id.subtopics_list), 1);
        // Zero questions means 111 ends up unpicked even though "Open" is unanswered there.
        // Sub-topic 111 was still stored from the first round, so the first tap takes it off and
        // the second picks 112, which has no questions yet.
        apply(a, f, 0);
        assertEquals(View.VISIBLE, a.findViewById(R.id.list_empty).getVisibility());

        for (int i = 1; i <= 11; i++) {
            ask(sam, 112, "Quadratic " + i);
        }
        a.findViewById(R.id.button_refresh).performClick();
        // Eleven questions in 112 fill page 1 and spill one onto a page 2.
        waitUntil("page 1", () -> pagerCount(a) >= 10);
        Thread.sleep(300); // time for a page 2 to go out
        waitUntil("the looper", () -> true);
        assertEquals("nothing was showing, so the refresh ends with page 1", 10, pagerCount(a));
    }

    @Test
    public void selectAllNoneAndResetInUnansweredKeepTheOtherTopicsAndShowWhatIsPicked() throws Exception {
        signIn(TUTOR_EMAIL, TUTOR_PASSWORD);
        // No questions are needed here, because the test only reads what the filter stores.
        FilterActivity f = filter(pager(0));
        f.findViewById(R.id.tab_unanswered).performClick();
        tap((ListView) f.findViewById(R.id.subjects_list), 0); // Algebra
        tap((ListView) f.findViewById(R.id.subtopics_list), 0);
        f.findViewById(R.id.up).performClick();
        tap((ListView) f.findViewById(R.id.subjects_list), 3); // Physics
        f.findViewById(R.id.tab_select_all).performClick();
        // "Select all" inside Physics adds Physics's two sub-topics and keeps Algebra's 111,
        // picked earlier.
        assertEquals(Arrays.asList(111, 211, 212), picked(f));
        f.findViewById(R.id.tab_select_none).performClick();
        // "Select none" clears only the open topic's sub-topics, so 111 stays.
        assertEquals(Arrays.asList(111), picked(f));

        f.findViewById(R.id.up).performClick();
        f.findViewById(R.id.reset).performClick();
        ListView topics = f.findViewById(R.id.subjects_list);
        // After reset, the Physics row (index 3) summarises its picks as "All".
        assertEquals("All", ((TextView) topics.getAdapter().getView(3, null, topics).findViewById(R.id.text)).getText().toString());
        assertEquals(Arrays.asList(111, 112, 121, 211, 212, 221), picked(f));
    }

    /** The not-answered sub-topics the filter has stored, in order. */
    private static List<Integer> picked(FilterActivity f) {
        // Reads the app's own Store, not the test server's, through the key that holds the
        // not-answered picks as comma-separated ids.
        List<Integer> ids = new ArrayList<Integer>();
        for (String id : new com.bellevan.exampl.model.Store(f).getKeyFilterNotAnswered().split(",")) {
            // Splitting an empty string gives one empty piece, so this check turns "no picks" into
            // an empty list instead of a NumberFormatException.
            if (!id.isEmpty()) ids.add(Integer.parseInt(id));
        }
        // Sorting makes the result independent of the order the sub-topics were tapped in.
        Collections.sort(ids);
        return ids;
    }

    @Test
    public void theFilterLetsGoOfItsProgressWithNoSubjectsOrAFailedDeregister() throws Exception {
        final Store.User tutor = tutor();
        signIn(TUTOR_EMAIL, TUTOR_PASSWORD);
        AnswerQuestionsPagerActivity a = pager(0);
        List<Store.Subject> all;
        // Empties the subject list for one filter visit and keeps a copy so it can be put back for
        // the second visit.
        synchronized (server.store) {
            all = new ArrayList<Store.Subject>(server.store.subjects);
            server.store.subjects.clear();
        }
        FilterActivity empty = filter(a);
        // With nothing to show, the filter must still close its loading dialog.
        assertFalse(progressShowing(empty));
        synchronized (server.store) {
            server.store.subjects.addAll(all);
        }

        final FilterActivity f = filter(a);
        tap((ListView) f.findViewById(R.id.subjects_list), 0);
        tap((ListView) f.findViewById(R.id.subtopics_list), 0);
        waitUntil("one tap registers", () -> registered(tutor).equals(Arrays.asList(111)));
        // Stops the server after the first tap registered 111, so the second tap's deregister
        // fails. Its progress dialog must still end.
        server.stop();
        tap((ListView) f.findViewById(R.id.subtopics_list), 0);
        waitUntil("the failed deregister to end its progress", () -> !progressShowing(f));
    }

    /** Whether a dialog made by the activity still shows. */
    private static boolean progressShowing(Activity a) {
        // A dialog's context may be a wrapper around the activity, such as a themed wrapper. The
        // loop peels wrappers until it reaches the activity or a plain context, and only dialogs
        // that are still showing count.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            Context c = d.getContext();
            while (c != a && c instanceof ContextWrapper) c = ((ContextWrapper) c).getBaseContext();
            if (c == a && d.isShowing()) return true;
        }
        return false;
    }

    @Test
    public void refreshReturnsToTheQuestionShownAndLoadsEachPageOnce() throws Exception {
        Store.User sam = sam();
        Store.Question second = null;
        // Thirteen questions give pages of ten and three. "Question 2" is kept so it can be
        // flagged later.
        for (int i = 1; i <= 13; i++) {
            Store.Question q = ask(sam, 111, "Question " + i);
            if (i == 2) second = q;
        }
        signIn(TUTOR_EMAIL, TUTOR_PASSWORD);
        final AnswerQuestionsPagerActivity a = pager(10);
        ViewPager p = a.findViewById(R.id.view_pager);
        p.setCurrentItem(7);
        waitUntil("page 2", () -> pagerCount(a) == 13);
        // Position 11 of 13 in newest-first order is 13 - 11 = Question 2.
        p.setCurrentItem(11);
        waitUntil("question 2 shown", () -> page(a) != null);
        ask(sam, 111, "Newest");
        a.findViewById(R.id.button_refresh).performClick();
        // One new question pushes everything down by one. The pager must come back to Question 2,
        // now at position 12, and not to position 11.
        waitUntil("the same question", () -> pagerCount(a) == 14 && p.getCurrentItem() == 12);
        assertEquals("Question 2", text(page(a), R.id.comment_question));
        Thread.sleep(300); // time for a repeated page to go out
        waitUntil("the looper", () -> true);
        // A refresh that reloads through page 2 must not add page 2's questions twice.
        assertEquals("each question once", 14, pagerCount(a));

        synchronized (server.store) {
            // The flag is set directly in the store, as if another user had flagged the question
            // being shown.
            second.flagsCount = 1; // another user flags the question shown
        }
        int lists = listCalls();
        a.findViewById(R.id.button_refresh).performClick();
        // The refresh must send exactly two more list requests, for pages 1 and 2. The sleep below
        // gives a third request time to appear in the count.
        waitUntil("pages 1 and 2", () -> listCalls() >= lists + 2);
        Thread.sleep(300); // time for a page past the last to go out
        waitUntil("the looper", () -> true);
        assertEquals("the refresh ends at the last page", lists + 2, listCalls());
    }

    @Test
    public void questionDetailFromAnIdOrJsonShowsAnswersAndComments() throws Exception {
        Store.User sam = sam();
        Store.Question q = ask(sam, 111, "Solve 2x = 4");
        Store.Answer an = answer(tutor(), q, null, "x = 2");
        Store.Answer c = answer(sam, q, an, "Thanks!");
        synchronized (server.store) {
            // A video URL on the comment must make that row's video annotation visible on both
            // paths below.
            c.videoUrl = "http://video.example/c.mp4";
        }
        signIn("sam@example.com", "sampass12");
        QDetailActivity d = detail(q.id);
        assertEquals(View.VISIBLE, d.findViewById(c.id).findViewById(R.id.video_annotation_parent).getVisibility());
        assertEquals("Solve 2x = 4", text(d, R.id.comment_question));
        // Answer and comment rows are found by a view id equal to their answer id. The expected
        // text, including its double space, is what the screen renders.
        assertEquals("tutor  answered:", text(d.findViewById(an.id), R.id.username));
        assertEquals("x = 2", text(d.findViewById(an.id), R.id.comment));
        assertEquals("sam commented:", text(d.findViewById(c.id), R.id.username));
        assertEquals("Thanks!", text(d.findViewById(c.id), R.id.comment));
        assertEquals(View.VISIBLE, d.findViewById(an.id).findViewById(R.id.accept_answer).getVisibility());
        // Only top-level answers offer "accept". The comment row keeps the control gone.
        assertEquals("no accept on a comment", View.GONE, d.findViewById(c.id).findViewById(R.id.accept_answer).getVisibility());

        String json;
        synchronized (server.store) {
            // Builds the same JSON the server would send, inside the lock, so the question's
            // fields are read consistently.
            json = Json.write(server.questionJson(q));
        }
        // Passing the JSON through the app's Question model checks that the detail screen accepts
        // the model's own serialisation.
        json = Question.parseJson(new JSONObject(json)).toString(); // read and written back, as ProfileActivity passes it
        final QDetailActivity fromJson = Robolectric.buildActivity(QDetailActivity.class,
                new Intent().putExtra("question", json)).setup().get();
        waitUntil("the question", () -> fromJson.findViewById(an.id) != null);
        assertEquals("Solve 2x = 4", text(fromJson, R.id.comment_question));
        assertEquals("Thanks!", text(fromJson.findViewById(c.id), R.id.comment));
        assertEquals(View.VISIBLE, fromJson.findViewById(c.id).findViewById(R.id.video_annotation_parent).getVisibility());
    }

    @Test
    public void aLinkOpensItsQuestionOrClosesWithoutAnId() throws Exception {
        Store.User sam = sam();
        final Store.Question q = ask(sam, 111, "Solve 2x = 4");
        signIn("sam@example.com", "sampass12");
        // A view intent on a /questions/<id> link opens that question by its id.
        final QDetailActivity linked = Robolectric.buildActivity(QDetailActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://www.app-host.example/questions/" + q.id))).setup().get();
        waitUntil("the linked question", () -> linked.findViewById(R.id.comment_question) != null);
        assertEquals("Solve 2x = 4", text(linked, R.id.comment_question));
        QDetailActivity noId = Robolectric.buildActivity(QDetailActivity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://www.app-host.example/questions/"))).setup().get();
        // A link with no id after the path leaves nothing to load, so the screen finishes right
        // away.
        assertTrue(noId.isFinishing());
    }

    @Test
    public void aFailedUploadSendsNoAnswerOrComment() throws Exception {
        final Store.Question q = ask(sam(), 111, "Solve 2x = 4");
        final Store.Answer an = answer(tutor(), q, null, "x = 2");
        // Points uploads at a bucket that does not exist, so the photo upload fails for both the
        // answer and the comment.
        server.awsS3Bucket = "no-such-bucket";
        signIn(TUTOR_EMAIL, TUTOR_PASSWORD);
        failedUpload(new Intent().putExtra("is_answer", true).putExtra("id", q.id));
        failedUpload(new Intent().putExtra("is_reply", true).putExtra("id", an.id));
        synchronized (server.store) {
            // Only the seeded answer remains, and no comment exists under it, so neither post
            // reached the server.
            assertEquals(1, server.store.answers(q.id, 0).size());
            assertTrue(server.store.answers(q.id, an.id).isEmpty());
        }
    }

    private void failedUpload(Intent compose) throws Exception {
        final AskQuestionsActivity ask = postWithPhoto(compose);
        // Waits for the latest dialog, the upload's progress, to close. The sleep then gives a
        // wrongly sent post time to arrive before the result is checked.
        waitUntil("the upload's end", () -> !ShadowDialog.getLatestDialog().isShowing());
        Thread.sleep(300); // time for a post to go out
        waitUntil("the looper", () -> true);
        assertNull(shadowOf(ask).getResultIntent());
    }

    /** Writes "x = 2" with a photo in the compose screen and sends it. */
    private AskQuestionsActivity postWithPhoto(Intent compose) throws Exception {
        AskQuestionsActivity ask = Robolectric.buildActivity(AskQuestionsActivity.class, compose).setup().get();
        // The compose screen uploads the photo found at this fixed path. Creating the parent
        // folders first stops the FileOutputStream from failing on a fresh test directory.
        File photo = new File(AnnotationUtils.IMAGE_CAPTURED_FILE_OUTPUT);
        photo.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write("a photo of the working".getBytes("UTF-8"));
        }
        ((TextView) ask.findViewById(R.id.body)).setText("x = 2");
        ask.findViewById(R.id.button_continue).performClick();
        return ask;
    }

    @Test
    public void anAnswerUploadsItsPhotoAndAppearsOnThePage() throws Exception {
        final Store.User sam = sam();
        final Store.Question q = ask(sam, 111, "Solve 2x = 4");
        signIn(TUTOR_EMAIL, TUTOR_PASSWORD);
        final AnswerQuestionsPagerActivity a = pager(1);
        page(a).findViewById(R.id.answer).performClick();
        // The answer button starts the compose screen with is_answer and the question's id, which
        // is the intent later handed to postWithPhoto.
        Intent compose = shadowOf(a).getNextStartedActivity();
        assertTrue(compose.getBooleanExtra("is_answer", false));
        assertEquals(q.id, compose.getIntExtra("id", 0));

        final AskQuestionsActivity ask = postWithPhoto(compose);
        waitUntil("the posted answer", () -> shadowOf(ask).getResultIntent() != null);
        // Passes the compose result back to the pager by hand, and the pager then shows the new
        // answer on the current page.
        shadowOf(a).receiveResult(compose, Activity.RESULT_OK, shadowOf(ask).getResultIntent());
        waitUntil("the answer on the page", () -> page(a).findViewById(R.id.comment) != null);
        assertEquals("x = 2", text(page(a), R.id.comment));
        synchronized (server.store) {
            Store.Answer posted = server.store.answers(q.id, 0).get(0);
            assertEquals("x = 2", posted.body);
            // The stored photo URL starts with the fake S3 public URL. Its last path segment is
            // the object key, and the object's bytes must equal what postWithPhoto wrote.
            assertTrue(posted.photoImage.startsWith(s3.publicUrl()));
            String key = posted.photoImage.substring(posted.photoImage.lastIndexOf('/') + 1);
            assertEquals("a photo of the working", new String(s3.object(key).data, "UTF-8"));
            // The asker's first event is "question_answered", which ties the notification to the
            // asker and not to the tutor.
            assertEquals("question_answered", server.store.events(sam.id).get(0).kind);
        }
    }

    @Test
    public void aCommentOnAnAnswerAppearsUnderIt() throws Exception {
        Store.Question q = ask(sam(), 111, "Solve 2x = 4");
        final Store.Answer an = answer(tutor(), q, null, "x = 2");
        signIn("sam@example.com", "sampass12");
        final QDetailActivity d = detail(q.id);
        // Item 0 of an answer's flag menu starts a reply: the intent carries is_reply and the
        // answer's id.
        d.findViewById(an.id).findViewById(R.id.flag).performClick();
        menu(0);
        Intent compose = shadowOf(d).getNextStartedActivity();
        assertTrue(compose.getBooleanExtra("is_reply", false));
        assertEquals(an.id, compose.getIntExtra("id", 0));

        final AskQuestionsActivity ask = Robolectric.buildActivity(AskQuestionsActivity.class, compose).setup().get();
        ((TextView) ask.findViewById(R.id.body)).setText("Why 2?");
        ask.findViewById(R.id.button_continue).performClick();
        waitUntil("the posted comment", () -> shadowOf(ask).getResultIntent() != null);
        final Store.Answer c;
        synchronized (server.store) {
            c = server.store.answers(q.id, an.id).get(0);
            // The stored row is a reply linked to the answer, which is what makes it a comment.
            assertTrue(c.reply);
            assertEquals("Why 2?", c.body);
        }
        shadowOf(d).receiveResult(compose, Activity.RESULT_OK, shadowOf(ask).getResultIntent());
        // The comment appears as a row with its own answer id once the result is handed back.
        waitUntil("the comment under the answer", () -> d.findViewById(c.id) != null);
        assertEquals("Why 2?", text(d.findViewById(c.id), R.id.comment));
    }

    @Test
    public void onlyTheAskerAcceptsAnAnswer() throws Exception {
        Store.Question q = ask(sam(), 111, "Solve 2x = 4");
        final Store.Answer first = answer(tutor(), q, null, "x = 2");
        Store.Answer second = answer(tutor(), q, null, "x is two");
        signIn("sam@example.com", "sampass12");
        final QDetailActivity d = detail(q.id);
        // Sam asked the question, so Sam sees "accept". A confirmation dialog with the title below
        // appears before anything is sent.
        d.findViewById(first.id).findViewById(R.id.accept_answer).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Accept this answer?", shadowOf(confirm).getTitle().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("accepted", () -> d.findViewById(first.id).findViewById(R.id.status).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, d.findViewById(first.id).findViewById(R.id.accept_answer).getVisibility());
        // Detail sets RESULT_OK after an accept, so the screen that opened it can tell that
        // something changed.
        assertEquals(Activity.RESULT_OK, shadowOf(d).getResultCode());
        synchronized (server.store) {
            assertEquals("accepted", first.state);
            assertEquals("answer_accepted", server.store.events(tutor().id).get(0).kind);
        }

        signIn(TUTOR_EMAIL, TUTOR_PASSWORD);
        QDetailActivity other = detail(q.id);
        // The tutor is not the asker, so the other answer's accept control stays gone.
        assertEquals(View.GONE, other.findViewById(second.id).findViewById(R.id.accept_answer).getVisibility());
    }

    @Test
    public void flagsAreCountedAndAFlaggedQuestionLeavesThePager() throws Exception {
        Store.User sam = sam();
        ask(sam, 111, "Fine");
        final Store.Question q = ask(sam, 111, "Rude");
        final Store.Answer an = answer(sam, q, null, "Rude answer");
        final Store.Answer c = answer(sam, q, an, "Rude comment");
        signIn(TUTOR_EMAIL, TUTOR_PASSWORD);
        final AnswerQuestionsPagerActivity a = pager(2);
        // Flags the comment, then the answer, then the question. Each disappears from the page in
        // turn, and the question leaves the pager.
        page(a).findViewById(c.id).findViewById(R.id.flag).performClick();
        menu(0);
        waitUntil("the comment flagged", () -> page(a).findViewById(c.id) == null);
        page(a).findViewById(an.id).findViewById(R.id.flag).performClick();
        menu(1);
        waitUntil("the answer flagged", () -> page(a).findViewById(an.id) == null);
        page(a).findViewById(R.id.q_flag).performClick();
        menu(0);
        waitUntil("the question gone", () -> pagerCount(a) == 1);
        assertEquals("Fine", text(page(a), R.id.comment_question));
        synchronized (server.store) {
            // Each flag adds exactly one to the count of its own row.
            assertEquals(Arrays.asList(1, 1, 1), Arrays.asList(c.flagsCount, an.flagsCount, q.flagsCount));
        }
        // A fresh pager loads one question, so the flagged question stays out after a reload too.
        pager(1);
    }

    @Test
    public void aPictureOpensFullScreenAndCloses() throws Exception {
        Store.Question q = ask(sam(), 111, "What is this?");
        // The picture is served from the fake S3 host. The image screen receives this exact URL as
        // image_url.
        String url = s3.publicUrl() + "picture.jpg";
        synchronized (server.store) {
            q.compositeImage = url;
        }
        signIn(TUTOR_EMAIL, TUTOR_PASSWORD);
        AnswerQuestionsPagerActivity a = pager(1);
        page(a).findViewById(R.id.image_question).performClick();
        Intent show = shadowOf(a).getNextStartedActivity();
        assertEquals(url, show.getStringExtra("image_url"));
        ShowImageActivity image = Robolectric.buildActivity(ShowImageActivity.class, show).setup().get();
        assertEquals(View.VISIBLE, image.findViewById(R.id.image_display).getVisibility());
        image.findViewById(R.id.button_close).performClick();
        assertTrue(image.isFinishing());
    }

    @Test
    public void audioTimersCountUpAndAVideoOpensThePlayer() throws Exception {
        Store.User sam = sam();
        Store.Question q = ask(sam, 111, "Listen");
        final Store.Answer an = answer(tutor(), q, null, "Hear this");
        String clip = "http://audio.example/q.m4a";
        String answerClip = "http://audio.example/a.m4a";
        synchronized (server.store) {
            q.audioClip = clip;
            q.videoUrl = "http://video.example/q.mp4";
            an.audioClip = answerClip;
        }
        // MediaInfo(5000, 0) gives each clip a five-second duration with no preparation delay, so
        // playback starts at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip), new ShadowMediaPlayer.MediaInfo(5000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(answerClip), new ShadowMediaPlayer.MediaInfo(5000, 0));
        signIn("sam@example.com", "sampass12");
        final QDetailActivity d = detail(q.id);
        final View question = d.findViewById(R.id.audio_annotation_question);
        question.findViewById(R.id.button_play).performClick();
        // The audio row's second child is its timer label, which counts up in mm:ss while the clip
        // plays.
        waitUntil("the question's timer", () -> "00:02".equals(((TextView) ((ViewGroup) question).getChildAt(1)).getText().toString()));

        final View answerRow = d.findViewById(an.id).findViewById(R.id.audio_annotation_parent);
        answerRow.findViewById(R.id.button_play).performClick();
        // Starting the answer's clip must switch the question's label back to its full length,
        // shown as 0:00:05, while the answer's own timer counts.
        waitUntil("the answer's timer and the question's length", () ->
                "00:01".equals(((TextView) ((ViewGroup) answerRow).getChildAt(1)).getText().toString())
                && "0:00:05".equals(((TextView) ((ViewGroup) question).getChildAt(1)).getText().toString()));

        d.findViewById(R.id.video_annotation_question).findViewById(R.id.button_play_video).performClick();
        Intent video = shadowOf(d).getNextStartedActivity();
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, video).setup().get();
        // The player's VideoView must be set to the question's video URL, which arrives in the
        // videoUrl extra.
        assertEquals("http://video.example/q.mp4", shadowOf((VideoView) player.findViewById(R.id.video_view)).getVideoURIString());
    }

    @Test
    public void leavingTheQuestionStopsItsClipTimer() throws Exception {
        Store.Question q = ask(sam(), 111, "Listen");
        String clip = "http://audio.example/q.m4a";
        synchronized (server.store) {
            q.audioClip = clip;
        }
        // A sixty-second clip keeps playing for the whole test, so only the screen being destroyed
        // can stop the timer.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip), new ShadowMediaPlayer.MediaInfo(60000, 0));
        signIn("sam@example.com", "sampass12");
        ActivityController<QDetailActivity> c = Robolectric.buildActivity(QDetailActivity.class,
                new Intent().putExtra("question_id", q.id)).setup();
        waitUntil("the question", () -> c.get().findViewById(R.id.comment_question) != null);
        View question = c.get().findViewById(R.id.audio_annotation_question);
        question.findViewById(R.id.button_play).performClick();
        final TextView label = (TextView) ((ViewGroup) question).getChildAt(1);
        waitUntil("the timer", () -> "00:01".equals(label.getText().toString()));
        // Pause, stop and destroy take the screen through its full exit before the label is read.
        c.pause().stop().destroy();
        waitUntil("the looper", () -> true);
        String left = label.getText().toString();
        // One and a half seconds is longer than the one-second step the label shows, so a timer
        // still running would change the text.
        Thread.sleep(1500);
        waitUntil("the looper", () -> true);
        assertEquals(left, label.getText().toString());
    }
}
