/*
 * Drives the login, Facebook sign-in and password-reset screens under Robolectric against the test
 * server, checking what reaches the server's store and call log and which screen opens next. The
 * helpers open the login screen the way a user would, through HomeActivity's Log in button, and
 * read the text box and title inside each compound field view. Each test starts a flow with a
 * click and then waits on a condition, because the server answers away from the test's own steps.
 * It then inspects the next started intent, the stored User and the server state. Reads of
 * server.store are made while holding its lock.
 */
package com.bellevan.exampl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.InputType;
import android.widget.EditText;
import android.widget.TextView;

import com.bellevan.exampl.model.Store;
import com.bellevan.exampl.model.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

public class LoginTest extends AppTest {

    /** Opens the login screen through HomeActivity's Log in button. */
    private LoginActivity openLogin() {
        // setup() takes the activity through create, start and resume, so its views exist and its
        // button can be clicked.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.button_home_login).performClick();
        // The click only records the intent. getNextStartedActivity removes it from the queue, and
        // building LoginActivity from it gives the screen whatever extras HomeActivity put in.
        return Robolectric.buildActivity(LoginActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
    }

    private static EditText field(Activity a, int id) {
        // Each field id names a container layout, and the text box is its child with id editbox.
        // Searching inside the container keeps one field's editbox from being confused with
        // another's.
        return a.findViewById(id).findViewById(R.id.editbox);
    }

    private static String label(Activity a, int id) {
        // The title TextView in the same container also carries the field's error text, so the
        // tests read it to see both local validation messages and server messages.
        return ((TextView) a.findViewById(id).findViewById(R.id.title)).getText().toString();
    }

    /** Fills both fields, submits and waits until the answer re-enables the button. */
    private void submit(final LoginActivity login, String email, String password) throws Exception {
        field(login, R.id.email).setText(email);
        field(login, R.id.password).setText(password);
        login.findViewById(R.id.button_submit).performClick();
        // The wait treats the submit button as disabled while a request is in flight. Its return
        // to enabled marks that an answer, success or failure, has been handled.
        waitUntil("the login answer", () -> login.findViewById(R.id.button_submit).isEnabled());
    }

    @Test
    public void logInFetchesConfigRegistersPushTokenAndOpensLanding() throws Exception {
        // The static flag is reset first, so the assertTrue at the end can only pass if the
        // landing screen sets it in this test.
        AskOrAnswerActivity.isPaymentAllow = false;
        final LoginActivity login = openLogin();
        field(login, R.id.email).setText(TUTOR_EMAIL);
        field(login, R.id.password).setText(TUTOR_PASSWORD);
        login.findViewById(R.id.button_submit).performClick();
        // peek leaves the intent queued, so the getNextStartedActivity below can still take it.
        waitUntil("the landing screen", () -> shadowOf(login).peekNextStartedActivity() != null);

        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(AskOrAnswerActivity.class.getName(), next.getComponent().getClassName());
        User user = User.getCurrent(login);
        assertTrue(server.calls.contains("GET /v1/configuration"));
        // The push token the app keeps must equal the one the server stored against this session's
        // user token.
        synchronized (server.store) {
            assertEquals(user.getPushToken(), server.store.tokens.get(user.getUserToken()).pushToken);
        }
        assertTrue(user.hasPushToken());
        assertEquals(server.chatWebsocketUrl, user.getChat_websocket_url());
        // the server's payment setting is kept, and the landing screen's purchase check reads it
        assertTrue(new Store(login).getStore().getBoolean("payment", false));

        // The landing screen is built from the exact intent that login started, so its onCreate
        // sees the same extras and the configuration login stored.
        AskOrAnswerActivity landing = Robolectric.buildActivity(AskOrAnswerActivity.class, next).setup().get();
        assertEquals("Exampl University", ((TextView) landing.findViewById(R.id.institution_name)).getText().toString());
        assertTrue(AskOrAnswerActivity.isPaymentAllow);
    }

    @Test
    public void logInWritesNoTokenToTheLogAndItsPasswordFieldTakesText() throws Exception {
        final LoginActivity login = openLogin();
        EditText password = field(login, R.id.password);
        // Masking with TYPE_MASK_CLASS compares only the class bits, so variation flags on the
        // field do not affect the check.
        assertEquals(InputType.TYPE_CLASS_TEXT, password.getInputType() & InputType.TYPE_MASK_CLASS);
        // The input class is checked again after the field is emptied, to show that clearing it
        // leaves the type unchanged.
        password.setText("");
        assertEquals(InputType.TYPE_CLASS_TEXT, password.getInputType() & InputType.TYPE_MASK_CLASS);

        field(login, R.id.email).setText(TUTOR_EMAIL);
        password.setText(TUTOR_PASSWORD);
        login.findViewById(R.id.button_submit).performClick();
        waitUntil("the landing screen", () -> shadowOf(login).peekNextStartedActivity() != null);
        String token = User.getCurrent(login).getUserToken();
        // Every captured log message is scanned for the session token. The message itself is the
        // assertion text, so a failure shows the offending line.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains(token));
        }
    }

    private static boolean progressShowing() {
        // Only the most recent dialog is checked. A progress dialog that a later dialog replaced
        // does not count as showing.
        Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof ProgressDialog && d.isShowing();
    }

    @Test
    public void aFailedConfigurationLetsTheUserTryAgainAndAFailedPushTokenStillLands() throws Exception {
        final LoginActivity login = openLogin();
        // The configuration call first fails with 500. After each failure the progress dialog must
        // be gone and the button usable again.
        server.failing.put("GET /v1/configuration", 500);
        submit(login, TUTOR_EMAIL, TUTOR_PASSWORD);
        assertFalse(progressShowing());
        // A second kind of failure, with the value 0, is set for the same call. It must also leave
        // no progress dialog and no started screen.
        server.failing.put("GET /v1/configuration", 0);
        submit(login, TUTOR_EMAIL, TUTOR_PASSWORD);
        assertFalse(progressShowing());
        assertNull(shadowOf(login).getNextStartedActivity());

        // The fields still hold the credentials from the last submit, so a bare click retries.
        // This time only the push-token registration fails.
        server.failing.clear();
        server.failing.put("PUT /v1/token", 500);
        login.findViewById(R.id.button_submit).performClick();
        waitUntil("the landing screen", () -> shadowOf(login).peekNextStartedActivity() != null);
        assertTrue(server.calls.contains("PUT /v1/token"));
        // Landing still happens even though PUT /v1/token failed, and the progress dialog is
        // closed.
        assertEquals(AskOrAnswerActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertFalse(progressShowing());
    }

    @Test
    public void facebookLogInAsksANewUserForAUsernameAndLandsAndTheSameTokenLandsAtOnce() throws Exception {
        final LoginActivity login = openLogin();
        login.findViewById(R.id.button_facebook).performClick();
        waitUntil("the username screen", () -> shadowOf(login).peekNextStartedActivity() != null);
        Intent ask = shadowOf(login).getNextStartedActivity();
        assertEquals(FbUsernameActivity.class.getName(), ask.getComponent().getClassName());
        // Both values are captured under the store lock. One is the user count after the first
        // Facebook sign-in. The other is the user that sign-in created, whose username starts
        // empty.
        final int users;
        final com.bellevan.exampl.stubs.Store.User fbUser;
        synchronized (server.store) {
            users = server.store.users.size();
            // The user is taken from the first entry of the Facebook map, which is the only
            // Facebook sign-in so far in this test.
            fbUser = server.store.users.get(server.store.facebookUsers.values().iterator().next());
            assertEquals("", fbUser.username);
        }
        // backing out of the username screen sends nothing
        shadowOf(login).receiveResult(ask, Activity.RESULT_CANCELED, null);
        assertFalse(server.calls.contains("PUT /v1/users/" + fbUser.id));
        // Without a username the sign-in is not completed, so no user is stored.
        assertNull(User.getCurrent(login));

        login.findViewById(R.id.button_facebook).performClick();
        waitUntil("the username screen", () -> shadowOf(login).peekNextStartedActivity() != null);
        ask = shadowOf(login).getNextStartedActivity();
        FbUsernameActivity username = Robolectric.buildActivity(FbUsernameActivity.class, ask).setup().get();
        // Pressing yes with nothing typed is refused on the device with an alert.
        username.findViewById(R.id.button_yes).performClick();
        assertEquals("Please enter valid username.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // a name already taken is refused, and the next Facebook sign-in asks again
        ((EditText) username.findViewById(R.id.username)).setText("tutor");
        username.findViewById(R.id.button_yes).performClick();
        // The username screen's result is passed back to login by hand, because the two activities
        // were built separately and Robolectric does not deliver the result on its own.
        shadowOf(login).receiveResult(ask, shadowOf(username).getResultCode(), shadowOf(username).getResultIntent());
        // Once the server refuses the name, login re-enables its submit button and keeps no
        // current user.
        waitUntil("the refusal", () -> login.findViewById(R.id.button_submit).isEnabled());
        assertNull(User.getCurrent(login));

        login.findViewById(R.id.button_facebook).performClick();
        waitUntil("the username screen", () -> shadowOf(login).peekNextStartedActivity() != null);
        ask = shadowOf(login).getNextStartedActivity();
        username = Robolectric.buildActivity(FbUsernameActivity.class, ask).setup().get();
        ((EditText) username.findViewById(R.id.username)).setText("fb_sam");
        username.findViewById(R.id.button_yes).performClick();
        shadowOf(login).receiveResult(ask, shadowOf(username).getResultCode(), shadowOf(username).getResultIntent());
        waitUntil("the landing screen", () -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(AskOrAnswerActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        synchronized (server.store) {
            // fbUser is the same store object read earlier, now updated in place with the chosen
            // name.
            assertEquals("fb_sam", fbUser.username);
        }
        assertEquals("fb_sam", User.getCurrent(login).getUsername());

        // This is a fresh login screen built with no intent. The Facebook account now has a
        // username, so it lands straight away without asking.
        final LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        again.findViewById(R.id.button_facebook).performClick();
        waitUntil("the landing screen", () -> shadowOf(again).peekNextStartedActivity() != null);
        assertEquals(AskOrAnswerActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        // The user count is unchanged, so the second sign-in reused the existing user instead of
        // creating another.
        assertEquals(users, server.store.users.size());
    }

    @Test
    public void logInRefusesBadFieldsLocallyAndShowsTheServersErrors() throws Exception {
        LoginActivity login = openLogin();
        // Both fields are invalid locally: the email has no domain suffix and the password is
        // short. Both errors show, and no request reaches the server.
        field(login, R.id.email).setText("tutor@example");
        field(login, R.id.password).setText("short");
        login.findViewById(R.id.button_submit).performClick();
        assertEquals("Please use a valid email.", label(login, R.id.email));
        assertEquals(login.getString(R.string.text_error_password), label(login, R.id.password));
        assertTrue(server.calls.isEmpty());

        // Each server refusal is shown in the title of the field it concerns.
        submit(login, "nobody@example.com", TUTOR_PASSWORD);
        assertEquals("Email Not Found!", label(login, R.id.email));
        submit(login, TUTOR_EMAIL, "wrongpass1");
        assertEquals("Password is invalid!", label(login, R.id.password));
        synchronized (server.store) {
            // Locking the account in the store makes the correct password fail with the blocked
            // message.
            server.store.userByEmail(TUTOR_EMAIL).locked = true;
        }
        submit(login, TUTOR_EMAIL, TUTOR_PASSWORD);
        assertEquals("Email Not Found! User Blocked.", label(login, R.id.email));
        assertNull(User.getCurrent(login));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    /** Opens the reset screen through the login screen's Forgot link. */
    private PasswordResetActivity openReset() {
        LoginActivity login = openLogin();
        login.findViewById(R.id.forgot_password).performClick();
        // The Forgot link only starts an intent, and the reset screen is built from that intent.
        return Robolectric.buildActivity(PasswordResetActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
    }

    private static String dialogTitle() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null when no alert dialog has been shown yet, so the waits that use it keep
        // polling instead of throwing.
        return d == null ? null : String.valueOf(shadowOf(d).getTitle());
    }

    @Test
    public void passwordResetConfirmsAndReturnsToLogIn() throws Exception {
        PasswordResetActivity reset = openReset();
        field(reset, R.id.email).setText(TUTOR_EMAIL);
        reset.findViewById(R.id.button_submit).performClick();
        waitUntil("the confirmation", () -> "Your Password reset request has been submitted".equals(dialogTitle()));
        synchronized (server.store) {
            // The server has created a reset token for the account.
            assertTrue(server.store.userByEmail(TUTOR_EMAIL).resetToken != null);
        }

        // The positive button's handler posts work to the main looper. Idling the looper runs it,
        // so the started intent and the finish can be seen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LoginActivity.class.getName(), shadowOf(reset).getNextStartedActivity().getComponent().getClassName());
        assertTrue(reset.isFinishing());
    }

    @Test
    public void passwordResetSendsNothingForAnEmptyEmailAndShowsTheServersError() throws Exception {
        PasswordResetActivity reset = openReset();
        // With the email field empty, the request is refused locally: there is no server call and
        // no dialog.
        reset.findViewById(R.id.button_submit).performClick();
        assertTrue(server.calls.isEmpty());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        field(reset, R.id.email).setText("nobody@example.com");
        reset.findViewById(R.id.button_submit).performClick();
        waitUntil("the error", () -> "Error".equals(dialogTitle()));
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        // The server's error text is shown unchanged as the message, and the screen stays open so
        // the user can try again.
        assertEquals("email not found", shadowOf(error).getMessage().toString());
        assertFalse(reset.isFinishing());
    }
}
