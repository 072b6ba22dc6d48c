/*
 * Covers ending a session. One test logs out from the landing screen's drawer and from the About
 * screen, another lets a revoked token force the session to expire, and a third has a package
 * update require the push token to be registered again. Tests sign in through the inherited helper
 * and open screens directly. They then check the server's token records and call log alongside the
 * app's stored user and the next started activity. assertLoggedOut groups the checks a finished
 * logout must pass, and confirm makes sure a click lands on the Log Out dialog.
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
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import com.bellevan.exampl.model.Store;
import com.bellevan.exampl.model.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class LogoutTest extends AppTest {

    /** The landing screen as the app opens it for a signed-in user (HomeActivity goes on to it). */
    private AskOrAnswerActivity openLanding() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // For a signed-in user HomeActivity starts the landing screen at once, so its first
        // started intent is the landing one.
        return Robolectric.buildActivity(AskOrAnswerActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
    }

    private void clickDrawerRow(Activity a, String text) {
        // Pending main-looper work runs first, so the drawer's adapter has its items before
        // layout.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView drawer = a.findViewById(R.id.recyclerView);
        // The RecyclerView is measured and laid out by hand at 600 by 2000 pixels. Without this
        // step it would have no child views and no row could be found.
        drawer.measure(0, 0);
        drawer.layout(0, 0, 600, 2000);
        for (int i = 0; i < drawer.getChildCount(); i++) {
            TextView item = drawer.getChildAt(i).findViewById(R.id.menu_item);
            // contentEquals compares against the CharSequence directly. Rows without a menu_item
            // view are skipped.
            if (item != null && text.contentEquals(item.getText())) {
                drawer.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no drawer row " + text);
    }

    /** Answers the "Log Out" confirmation with the given button. */
    private void confirm(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Checking the title ensures the click goes to the logout confirmation and not to some
        // other latest dialog.
        assertEquals("Log Out", String.valueOf(shadowOf(dialog).getTitle()));
        dialog.getButton(button).performClick();
    }

    /** Waits for the logout to finish and checks the token is revoked, cleared, and home opened. */
    private void assertLoggedOut(Activity a, User user) throws Exception {
        // The stored user becoming null marks the end of the logout. After that the server token
        // must be revoked, a DELETE sent, and home opened.
        waitUntil("the logout", () -> User.getCurrent(a) == null);
        synchronized (server.store) {
            assertTrue(server.store.tokens.get(user.getUserToken()).revoked);
        }
        assertTrue(server.calls.contains("DELETE /v1/token"));
        assertEquals(HomeActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void logOutFromTheDrawerAndTheAboutScreen() throws Exception {
        User user = signIn(TUTOR_EMAIL, TUTOR_PASSWORD);
        AskOrAnswerActivity landing = openLanding();
        // The Log Out row is reached after first clicking the Settings row in the drawer.
        clickDrawerRow(landing, "Settings");
        clickDrawerRow(landing, "Log Out");
        confirm(DialogInterface.BUTTON_POSITIVE);
        assertLoggedOut(landing, user);

        user = signIn(TUTOR_EMAIL, TUTOR_PASSWORD);
        AboutExamplActivity about = Robolectric.buildActivity(AboutExamplActivity.class).setup().get();
        ListView list = about.findViewById(R.id.listviewAboutExampl);
        int logOut = -1;
        // Finds the Log Out position in the About list by value. If several rows match, the last
        // one wins.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if ("Log Out".equals(list.getAdapter().getItem(i))) {
                logOut = i;
            }
        }
        list.performItemClick(null, logOut, logOut);
        // Answering no must keep the user signed in. The one DELETE counted is the one from the
        // drawer logout above.
        confirm(DialogInterface.BUTTON_NEGATIVE);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(User.getCurrent(about));
        assertEquals(1, count("DELETE /v1/token"));

        list.performItemClick(null, logOut, logOut);
        confirm(DialogInterface.BUTTON_POSITIVE);
        assertLoggedOut(about, user);
    }

    private int count(String call) {
        int n = 0;
        // The call log is iterated while holding its own lock.
        synchronized (server.calls) {
            for (String c : server.calls) {
                n += c.equals(call) ? 1 : 0;
            }
        }
        return n;
    }

    @Test
    public void revokedTokenExpiresTheSession() throws Exception {
        signIn(TUTOR_EMAIL, TUTOR_PASSWORD);
        synchronized (server.store) {
            // Revoking every token in the store makes the landing screen's next authenticated
            // request fail, which must log the user out with a toast.
            for (com.bellevan.exampl.stubs.Store.Token t : server.store.tokens.values()) {
                t.revoked = true;
            }
        }
        AskOrAnswerActivity landing = openLanding();
        waitUntil("the session to expire", () -> User.getCurrent(landing) == null);
        assertEquals("Session Expired! Please Login.", ShadowToast.getTextOfLatestToast());
        assertEquals(HomeActivity.class.getName(), shadowOf(landing).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void packageUpdateRegistersThePushTokenAgainOnTheNextScreen() throws Exception {
        final User user = signIn(TUTOR_EMAIL, TUTOR_PASSWORD);
        // Sending ACTION_MY_PACKAGE_REPLACED to the app's own package imitates an app update.
        // Idling the looper lets the receiver run, and the store must then flag that registration
        // is required.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        final Store store = new Store(RuntimeEnvironment.getApplication());
        assertTrue(store.isGCMRegistrationRequired());

        openLanding();
        // The push token is read under the store lock until the server holds a non-empty value for
        // this session.
        waitUntil("the push token on the server", () -> {
            synchronized (server.store) {
                String push = server.store.tokens.get(user.getUserToken()).pushToken;
                return push != null && !push.isEmpty();
            }
        });
        assertTrue(server.calls.contains("PUT /v1/token"));
        synchronized (server.store) {
            assertEquals(User.getCurrent(RuntimeEnvironment.getApplication()).getPushToken(),
                    server.store.tokens.get(user.getUserToken()).pushToken);
        }
        // The flag is cleared once the landing screen has registered the token again.
        assertFalse(store.isGCMRegistrationRequired());
    }
}
