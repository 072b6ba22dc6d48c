package com.bellevan.exampl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.bellevan.exampl.adapters.QPageAdapter;
import com.bellevan.exampl.api.AnswerService;
import com.bellevan.exampl.fragments.QPageFragment;
import com.bellevan.exampl.model.DataHolder;
import com.bellevan.exampl.model.User;
import com.bellevan.exampl.stubs.Json;
import com.bellevan.exampl.stubs.Store;
import com.bellevan.exampl.util.AnnotationUtils;
import com.bellevan.exampl.util.Util;
import com.bellevan.exampl.video.VideoPlayerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AnsweringTest extends AppTest {

    private Store.User sam() {
        synchronized (server.store) {
            Store.User s = server.store.addUser("sam", "sam@example.com", "Sam Student", "sampass12");
            s.institution = server.store.institution("EXAMPL1");
            return s;
        }
    }

    private Store.User tutor() {
        synchronized (server.store) {
            return server.store.userByEmail(TUTOR_EMAIL);
        }
    }

    /** A community question, newer than every one before it. */
    private Store.Question ask(Store.User u, int subTopicId, String body) {
        synchronized (server.store) {
            Store.Question q = new Store.Question();
            q.id = server.store.nextId("questions");
            q.userId = u.id;
            q.type = "Community";
            q.subTopicId = subTopicId;
            q.body = body;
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
            a.answerId = on == null ? 0 : on.id;
            a.reply = on != null;
            a.userId = u.id;
            a.body = body;
            a.createdAt = System.currentTimeMillis();
            server.store.answers.put(a.id, a);
            return a;
        }
    }

    private AnswerQuestionsPagerActivity pager(final int count) throws Exception {
        final AnswerQuestionsPagerActivity a = Robolectric.buildActivity(AnswerQuestionsPagerActivity.class,
                new Intent().putExtra("from", "fromCommunity")).setup().get();
        waitUntil(count + " questions", () -> pagerCount(a) == count);
        return a;
    }

    private static int pagerCount(AnswerQuestionsPagerActivity a) {
        ViewPager p = a.findViewById(R.id.view_pager);
        return p.getAdapter() == null ? -1 : p.getAdapter().getCount();
    }

    /** The view of the question the pager shows. */
    private static View page(AnswerQuestionsPagerActivity a) {
        ViewPager p = a.findViewById(R.id.view_pager);
        return ((QPageFragment) ((QPageAdapter) p.getAdapter()).getItem(p.getCurrentItem())).getView();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private QDetailActivity detail(int questionId) throws Exception {
        final QDetailActivity d = Robolectric.buildActivity(QDetailActivity.class,
                new Intent().putExtra("question_id", questionId)).setup().get();
        waitUntil("the question", () -> d.findViewById(R.id.comment_question) != null);
        return d;
    }

    /** Picks an item of the menu the last click opened. */
    private void menu(int item) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    /** Opens the filter from the pager and waits for its topics (Algebra, Chemistry, Geometry, Physics). */
    private FilterActivity filter(AnswerQuestionsPagerActivity a) throws Exception {
        a.findViewById(R.id.button_filter).performClick();
        Intent i = shadowOf(a).getNextStartedActivity();
        final FilterActivity f = Robolectric.buildActivity(FilterActivity.class, i).setup().get();
        waitUntil("the topics", () -> f.findViewById(R.id.subjects_list) != null
                && ((ListView) f.findViewById(R.id.subjects_list)).getAdapter() != null);
        return f;
    }

    /** Back up to the pager, which gets the filter's result and loads count questions. */
    private void apply(AnswerQuestionsPagerActivity a, FilterActivity f, final int count) throws Exception {
        f.findViewById(R.id.up).performClick();
        f.findViewById(R.id.up).performClick();
        assertTrue(f.isFinishing());
        Intent request = new Intent(a, FilterActivity.class);
        shadowOf(a).receiveResult(request, shadowOf(f).getResultCode(), shadowOf(f).getResultIntent());
        waitUntil(count + " filtered questions", () -> pagerCount(a) == count);
    }

    private List<Integer> registered(Store.User u) {
        synchronized (server.store) {
            return new ArrayList<Integer>(u.registered);
        }
    }

    private void tap(ListView list, int position) {
        shadowOf(list).performItemClick(position);
    }

    @Test
    public void browseShowsOneQuestionAPageTheHintOnceAndLoadsPagesUpToTheLast() throws Exception {
        Store.User sam = sam();
        signIn(TUTOR_EMAIL, TUTOR_PASSWORD);
        AnswerQuestionsPagerActivity empty = pager(0);
        assertEquals(View.VISIBLE, empty.findViewById(R.id.list_empty).getVisibility());
        assertNull("the swipe hint is shown", empty.findViewById(R.id.stub_swipe_info));
        assertTrue(User.getCurrent(empty).isSwipeLeftInfoShown());

        for (int i = 1; i <= 12; i++) {
            ask(sam, 111, "Question " + i);
        }
        AnswerQuestionsPagerActivity a = pager(10);
        assertNotNull("no second hint", a.findViewById(R.id.stub_swipe_info));
        assertEquals(View.GONE, a.findViewById(R.id.list_empty).getVisibility());
        assertEquals("Question 12", text(page(a), R.id.comment_question));
        assertEquals("sam asks:", text(page(a), R.id.username_question));

        ViewPager p = a.findViewById(R.id.view_pager);
        p.setCurrentItem(7);
        waitUntil("page 2", () -> pagerCount(a) == 12);
        p.setCurrentItem(11);
        p.setCurrentItem(10);
        waitUntil("the page", () -> page(a) != null);
        assertEquals("Question 2", text(page(a), R.id.comment_question));
        Thread.sleep(300); // time for a request past the last page to go out
        waitUntil("the looper", () -> true);
        assertEquals(12, pagerCount(a));
        synchronized (server.calls) {
            int lists = 0;
            for (String call : server.calls) {
                lists += call.equals("GET /v1/questions") ? 1 : 0;
            }
            assertEquals("no page past the last", 3, lists);
        }
    }

    @Test
    public void filterAllRegistersOnTheServerAndTheRegisteredSubTopicsNarrowThePager() throws Exception {
        Store.User sam = sam();
        final Store.User tutor = tutor();
        ask(sam, 111, "Linear?");
        ask(sam, 211, "Mechanics?");
        signIn(TUTOR_EMAIL, TUTOR_PASSWORD);
        DataHolder.getInstance().setFilterQType(-1);
        AnswerQuestionsPagerActivity a = pager(2);
        FilterActivity f = filter(a);
        tap((ListView) f.findViewById(R.id.subjects_list), 0);
        ListView subs = f.findViewById(R.id.subtopics_list);
        tap(subs, 0);
        waitUntil("one tap registers", () -> registered(tutor).equals(Arrays.asList(111)));
        assertEquals(View.VISIBLE, subs.getChildAt(0).findViewById(R.id.checkbox).getVisibility());
        f.findViewById(R.id.tab_select_all).performClick();
        waitUntil("select all", () -> registered(tutor).size() == 2);
        f.findViewById(R.id.tab_select_none).performClick();
        waitUntil("select none", () -> registered(tutor).isEmpty());
        f.findViewById(R.id.reset).performClick();
        waitUntil("reset registers all", () -> registered(tutor).size() == 6);
        tap(subs, 0);
        waitUntil("a second tap deregisters", () -> !registered(tutor).contains(111));
        apply(a, f, 1);
        assertEquals("Mechanics?", text(page(a), R.id.comment_question));
    }

    @Test
    public void unansweredAndNoAcceptedAnswerSendTheirSubTopicsWithTheirFilter() throws Exception {
        Store.User sam = sam();
        Store.User tutor = tutor();
        ask(sam, 111, "Open");
        answer(tutor, ask(sam, 111, "Answered"), null, "An answer");
        answer(tutor, ask(sam, 111, "Accepted"), null, "The answer").state = "accepted";
        ask(sam, 211, "Other sub-topic");
        signIn(TUTOR_EMAIL, TUTOR_PASSWORD);
        AnswerQuestionsPagerActivity a = pager(4);

        FilterActivity f = filter(a);
        f.findViewById(R.id.tab_unanswered).performClick();
        tap((ListView) f.findViewById(R.id.subjects_list), 0);
        tap((ListView) f.findViewById(R.id.subtopics_list), 0);
        apply(a, f, 1);
        assertEquals("Open", text(page(a), R.id.comment_question));

        f = filter(a);
        f.findViewById(R.id.tab_no_accepted_answer).performClick();
        tap((ListView) f.findViewById(R.id.subjects_list), 0);
        tap((ListView) f.findViewById(R.id.subtopics_list), 0);
        apply(a, f, 2);
        assertEquals("Answered", text(page(a), R.id.comment_question));
    }

    @Test
    public void refreshReturnsToTheQuestionShown() throws Exception {
        Store.User sam = sam();
        for (int i = 1; i <= 25; i++) {
            ask(sam, 111, "Question " + i);
        }
        signIn(TUTOR_EMAIL, TUTOR_PASSWORD);
        final AnswerQuestionsPagerActivity a = pager(10);
        ViewPager p = a.findViewById(R.id.view_pager);
        p.setCurrentItem(7);
        waitUntil("page 2", () -> pagerCount(a) == 20);
        p.setCurrentItem(13);
        waitUntil("question 12 shown", () -> page(a) != null);
        ask(sam, 111, "Newest");
        a.findViewById(R.id.button_refresh).performClick();
        waitUntil("the same question", () -> pagerCount(a) == 20 && p.getCurrentItem() == 14);
        assertEquals("Question 12", text(page(a), R.id.comment_question));
    }
}
