/*
 * Robolectric tests of the navigation drawer and the About list, for a student and for a tutor.
 * The student helper seeds the Store with events, and the tests then read the drawer's
 * RecyclerView rows, click through them, and check the intent each row starts. The row, rows and
 * open helpers idle the main looper before they read views, because the drawer lays out its rows
 * after pending main-thread work. The About tests click list positions instead and check the same
 * destinations.
 */
package com.bellevan.exampl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bellevan.exampl.stubs.Store;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DrawerTest extends AppTest {

    /** A student (signed up, joined an institution) with two unread events and one read one. */
    private Store.User student() {
        // The two unread events for this user give the badge count of 2. The read event and the
        // event for the tutor's account must both stay out of that count.
        Store.User s = sam();
        synchronized (server.store) {
            server.store.addEvent(s.id, "answer", 1, "Your question was answered", null);
            server.store.addEvent(s.id, "reply", 1, "A reply", null);
            server.store.addEvent(s.id, "answer", 2, "Seen", null).read = true;
            server.store.addEvent(server.store.userByEmail(TUTOR_EMAIL).id, "answer", 3, "Not Sam's", null);
            return s;
        }
    }

    /** The drawer row showing this text, after the pending layout. */
    private View row(Activity a, String text) {
        // The looper is idled first so that rows added by a rebuild are laid out before the
        // children are scanned.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = a.findViewById(R.id.recyclerView);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView item = list.getChildAt(i).findViewById(R.id.menu_item);
            if (item != null && text.equals(item.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        // fail throws, so the null return below is never reached; it exists only to satisfy the
        // compiler.
        fail("no drawer row " + text);
        return null;
    }

    /**
     * The drawer texts in display order, with children that have no menu_item view left out, such
     * as the header.
     */
    private List<String> rows(Activity a) {
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = a.findViewById(R.id.recyclerView);
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView item = list.getChildAt(i).findViewById(R.id.menu_item);
            if (item != null) {
                texts.add(item.getText().toString());
            }
        }
        return texts;
    }

    /**
     * Clicks each row in turn, so a path like "Settings", "Log Out" opens the submenu and then
     * picks an item. It returns the next started intent, or null when the last click started
     * nothing.
     */
    private Intent open(Activity a, String... path) {
        for (String text : path) {
            row(a, text).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(a).getNextStartedActivity();
    }

    private static String screen(Intent i) {
        // Implicit intents such as the feedback mail have no component, so their action is
        // returned instead of a class name.
        return i.getComponent() == null ? i.getAction() : i.getComponent().getClassName();
    }

    @Test
    public void studentDrawerOpensEachScreenAndCountsUnreadEvents() throws Exception {
        final Store.User s = student();
        signIn("sam@example.com", "sampass12");
        synchronized (server.store) {
            s.fullName = "Samuel Student";
        }
        final AskOrAnswerActivity a = Robolectric.buildActivity(AskOrAnswerActivity.class).setup().get();
        final RecyclerView list = a.findViewById(R.id.recyclerView);
        // The header name and the badge update only after the server's user and events arrive. In
        // this screen's header the full name is split across two lines.
        waitUntil("the server's user and events", () -> list.getChildCount() > 0
                && "Samuel\nStudent".equals(((TextView) list.getChildAt(0).findViewById(R.id.name)).getText().toString())
                && "2".equals(((TextView) a.findViewById(R.id.badger)).getText().toString()));
        assertEquals(View.VISIBLE, a.findViewById(R.id.badger).getVisibility());
        assertEquals("2", ((TextView) row(a, "Profile").findViewById(R.id.notifications_badge)).getText().toString());
        assertEquals(Arrays.asList("Home", "Profile", "Answer Questions", "Settings"), rows(a));

        a.findViewById(R.id.profile_pic_layout_navdrawer).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(TutorProfileActivity.class.getName(), screen(next));
        assertEquals(s.id, next.getIntExtra("userID", 0));

        // Home is the current screen here, so choosing it starts nothing.
        assertEquals(null, open(a, "Home"));
        assertEquals(ProfileActivity.class.getName(), screen(open(a, "Profile")));
        next = open(a, "Answer Questions");
        assertEquals(AnswerQuestionsPagerActivity.class.getName(), screen(next));
        assertEquals("fromCommunity", next.getStringExtra("from"));

        open(a, "Settings");
        assertEquals(Arrays.asList("Feedback", "Privacy Policy", "About Us", "Become a Tutor", "Log Out"), rows(a));
        next = open(a, "Feedback");
        assertEquals(Intent.ACTION_SEND, next.getAction());
        assertEquals("support@company.example", next.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // Choosing a settings item returns the drawer to the main menu, so the next settings item
        // needs the "Settings" step again.
        assertEquals(Arrays.asList("Home", "Profile", "Answer Questions", "Settings"), rows(a));
        next = open(a, "Settings", "Privacy Policy");
        assertEquals(WebviewActivity.class.getName(), screen(next));
        assertEquals("http://www.company.example/privacy", next.getStringExtra("web_url"));
        assertFalse(next.getBooleanExtra("is_signup", true));
        next = open(a, "Settings", "About Us");
        assertEquals("http://www.company.example", next.getStringExtra("web_url"));
        next = open(a, "Settings", "Become a Tutor");
        assertEquals(TutorApplicationActivity.class.getName(), screen(next));
        assertTrue(next.getBooleanExtra("from_nav_menu", false));
        // Log Out starts no activity; it only shows an "Are you sure?" confirmation.
        assertEquals(null, open(a, "Settings", "Log Out"));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(confirm.isShowing());
        assertEquals("Are you sure?", shadowOf(confirm).getMessage().toString());
    }

    @Test
    public void tutorDrawerHasTheTutoringPanelAndNoBecomeATutor() throws Exception {
        signIn(TUTOR_EMAIL, TUTOR_PASSWORD);
        tutor().fullName = "Tina Teacher";
        // The pending list and the user's refresh each rebuild the drawer: let both land first.
        final TutoringPanelActivity panel = panel(0);
        final RecyclerView list = panel.findViewById(R.id.recyclerView);
        waitUntil("the server's user", () -> list.getChildCount() > 0
                && "Tina Teacher".equals(((TextView) list.getChildAt(0).findViewById(R.id.name)).getText().toString()));
        // A tutor's drawer adds the Tutoring Panel row first, and its settings submenu below
        // leaves out Become a Tutor.
        assertEquals(Arrays.asList("Tutoring Panel", "Home", "Profile", "Answer Questions", "Settings"), rows(panel));
        assertEquals(null, open(panel, "Tutoring Panel"));
        assertEquals(AskOrAnswerActivity.class.getName(), screen(open(panel, "Home")));

        open(panel, "Settings");
        assertEquals(Arrays.asList("Feedback", "Privacy Policy", "About Us", "Log Out"), rows(panel));
        // The back control leaves the submenu and restores the main rows without starting
        // anything.
        panel.findViewById(R.id.back).performClick();
        assertEquals(Arrays.asList("Tutoring Panel", "Home", "Profile", "Answer Questions", "Settings"), rows(panel));
        assertEquals(null, open(panel, "Settings", "Log Out"));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void aboutListsTheSettingsAndOpensAppInfo() throws Exception {
        student();
        signIn("sam@example.com", "sampass12");
        AboutExamplActivity about = Robolectric.buildActivity(AboutExamplActivity.class).setup().get();
        ListView list = about.findViewById(R.id.listviewAboutExampl);
        List<String> texts = new ArrayList<String>();
        // The adapter's items are plain strings, read straight from the adapter rather than from
        // the views it builds.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            texts.add((String) list.getAdapter().getItem(i));
        }
        assertEquals(Arrays.asList("App Info", "Feedback", "Privacy Policy", "About Us", "Become a Tutor", "Log Out"), texts);

        // Positions 0 to 5 follow the list order asserted above. App Info opens the system's
        // details screen for this package.
        shadowOf(list).performItemClick(0);
        Intent next = shadowOf(about).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, next.getAction());
        assertEquals("package:" + about.getPackageName(), next.getDataString());
        shadowOf(list).performItemClick(1);
        assertEquals(Intent.ACTION_SEND, shadowOf(about).getNextStartedActivity().getAction());
        shadowOf(list).performItemClick(2);
        assertEquals("http://www.company.example/privacy", shadowOf(about).getNextStartedActivity().getStringExtra("web_url"));
        shadowOf(list).performItemClick(3);
        assertEquals("http://www.company.example", shadowOf(about).getNextStartedActivity().getStringExtra("web_url"));
        shadowOf(list).performItemClick(4);
        next = shadowOf(about).getNextStartedActivity();
        assertEquals(TutorApplicationActivity.class.getName(), screen(next));
        assertTrue(next.getBooleanExtra("from_nav_menu", false));
        shadowOf(list).performItemClick(5);
        assertEquals("Are you sure?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void aboutForATutorLeavesOutBecomeATutor() throws Exception {
        signIn(TUTOR_EMAIL, TUTOR_PASSWORD);
        AboutExamplActivity about = Robolectric.buildActivity(AboutExamplActivity.class).setup().get();
        ListView list = about.findViewById(R.id.listviewAboutExampl);
        // Without Become a Tutor the list has five items, so Log Out moves up to position 4.
        assertEquals(5, list.getAdapter().getCount());
        assertEquals("Log Out", list.getAdapter().getItem(4));
        shadowOf(list).performItemClick(4);
        assertEquals(null, shadowOf(about).getNextStartedActivity());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
