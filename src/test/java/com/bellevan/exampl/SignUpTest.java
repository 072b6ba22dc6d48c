/*
 * Robolectric tests that walk sign-up from the home screen through the institute step to the tutor
 * opt-in. Each test checks both the locally stored user and the server store's records and call
 * log. Every sign-up screen is built by signupController, which clicks the home screen's sign-up
 * button and starts SignupActivity from the intent that click recorded. fill types the four fields
 * and submits, signUp adds the wait for the institute screen, and assertTutorOptInNext checks the
 * timed hand-off that ends a finished sign-up. Reads of server.store are wrapped in blocks
 * synchronized on that store.
 */
package com.bellevan.exampl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bellevan.exampl.model.User;
import com.bellevan.exampl.stubs.Store;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

public class SignUpTest extends AppTest {

    /** Opens sign-up from the home screen, as a new user does. */
    private SignupActivity openSignup() {
        // Returns an activity that setup has already run, so its views exist before fill is
        // called.
        return signupController().get();
    }

    private ActivityController<SignupActivity> signupController() {
        // setup() takes the home activity through its start-up, so the sign-up button is laid out
        // and can be clicked.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.button_home_signup).performClick();
        // The click only records the intent it started. Building SignupActivity from
        // getNextStartedActivity gives it whatever extras the home screen set. The controller is
        // returned, not the activity, so callers can later recreate or destroy it.
        return Robolectric.buildActivity(SignupActivity.class, shadowOf(home).getNextStartedActivity()).setup();
    }

    private void fill(SignupActivity a, String username, String email, String password) {
        // The full name is the same for every sign-up; the first test reads it back from the
        // server's record.
        field(a, R.id.name).setText("Sam Student");
        field(a, R.id.username).setText(username);
        field(a, R.id.email).setText(email);
        field(a, R.id.password).setText(password);
        // Submitting right after setting the text means validation sees exactly these values. The
        // outcome arrives later, so callers either wait or idle the main looper.
        a.findViewById(R.id.button_submit).performClick();
    }

    private EditText field(SignupActivity a, int id) {
        // Each form row is a compound view. The row id finds the container and R.id.editbox finds
        // the input inside it, so the same inner id serves all four rows.
        return (EditText) a.findViewById(id).findViewById(R.id.editbox);
    }

    private String title(SignupActivity a, int id) {
        // A row's title also carries its error, so tests compare it both with refusal messages and
        // with the plain label, such as "Password".
        return ((TextView) a.findViewById(id).findViewById(R.id.title)).getText().toString();
    }

    /** Signs up sam@example.com and waits for the institute screen. */
    private SignupActivity signUp() throws Exception {
        final SignupActivity a = openSignup();
        fill(a, "sam", "sam@example.com", "samspass1");
        // The institute code box only exists once the sign-up reply has been handled, so its
        // presence marks the end of the first step.
        waitUntil("the institute screen", () -> a.findViewById(R.id.institureCode) != null);
        return a;
    }

    private Store.User serverUser(String email) {
        // The store is read under its own lock, as every store access in these tests is.
        synchronized (server.store) {
            return server.store.userByEmail(email);
        }
    }

    @Test
    public void signUpStoresUserRegistersPushTokenAndAsksForInstitute() throws Exception {
        SignupActivity a = signUp();

        // User.getCurrent reads the user stored on the device, while serverUser reads the server's
        // record; checking both shows the sign-up reached each side.
        User user = User.getCurrent(a);
        assertEquals("sam", user.getUsername());
        assertEquals("Sam Student", serverUser("sam@example.com").fullName);
        assertTrue(server.calls.contains("GET /v1/configuration"));
        assertEquals(server.chatAppToken, user.getChat_app_token());
        synchronized (server.store) {
            // The device's push token must be the first one the server recorded for this user id,
            // so registering a token is part of sign-up.
            assertEquals(server.store.pushTokens(user.getId()).get(0), user.getPushToken());
        }
        assertTrue(user.getPushToken().startsWith("local-"));
    }

    @Test
    public void aDeviceThatKeptItsPushTokenGoesOnToTheInstitute() throws Exception {
        User tutor = signIn(TUTOR_EMAIL, TUTOR_PASSWORD);
        synchronized (server.store) {
            // Giving the signed-in session's server record a push token stands for a device that
            // registered earlier. After the tutor is deleted locally, the new sign-up must take
            // over that token.
            server.store.tokens.get(tutor.getUserToken()).pushToken = "local-kept";
        }
        tutor.delete(); // signed out on this device
        SignupActivity a = signUp();
        assertEquals("local-kept", User.getCurrent(a).getPushToken());
        // No token upload call shows the kept token was reused rather than registered again.
        assertFalse(server.calls.contains("PUT /v1/token"));
    }

    @Test
    public void turningTheScreenDuringSignUpOrLeavingBeforeTheTutorOptInCrashesNothing() throws Exception {
        // The controller is kept so the activity can be recreated while the sign-up request is
        // still in flight.
        ActivityController<SignupActivity> turned = signupController();
        fill(turned.get(), "sam", "sam@example.com", "samspass1");
        // Recreating right after submit means the reply is handled around the teardown of the
        // first instance. The test only requires that the user still ends up stored and that
        // nothing throws.
        turned.recreate();
        waitUntil("the stored user", () -> User.getCurrent(turned.get()) != null);
        // Idling 500 ms runs any delayed work either instance posted, so a crash there fails the
        // test.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("sam", User.getCurrent(turned.get()).getUsername());
        // Deleting the stored user signs out, so the second sign-up starts without a current user.
        User.getCurrent(turned.get()).delete(); // signed out again

        ActivityController<SignupActivity> left = signupController();
        fill(left.get(), "ann", "ann@example.com", "annspass1");
        waitUntil("the institute screen", () -> left.get().findViewById(R.id.institureCode) != null);
        left.get().findViewById(R.id.skipBtn).performClick();
        waitUntil("the account-created view", () -> left.get().findViewById(R.id.signup_parent).getVisibility() == View.GONE);
        // The activity is destroyed after the account-created view shows but before the 1500 ms
        // hand-off. Idling 1600 ms then lets that delayed step run against a destroyed activity.
        left.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        // No next activity may be recorded once the activity is gone.
        assertEquals(null, shadowOf(left.get()).getNextStartedActivity());
    }

    @Test
    public void badFieldsAreRefusedLocallyAndTakenOnesByTheServer() throws Exception {
        final SignupActivity a = openSignup();
        // "sam@example" has no domain suffix and "short12" has 7 characters, one short of the 8
        // the message asks for. Both are refused before any request is made.
        fill(a, "sam", "sam@example", "short12");
        // A single idle() is enough here, because nothing is expected from the server, only local
        // validation.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Please use a valid email.", title(a, R.id.email));
        assertEquals("Password must be at least 8 characters.", title(a, R.id.password));
        assertFalse(server.calls.contains("POST /v1/users/signup"));

        // The tutor's email and username are already stored, so this submit passes the local
        // checks and must be refused by the server on both fields at once.
        fill(a, "tutor", TUTOR_EMAIL, "samspass1");
        waitUntil("the server's refusal", () -> title(a, R.id.email).equals("This email is already registered."));
        assertEquals("The username tutor is already taken.", title(a, R.id.username));
        // The valid password now shows its plain label again, so the earlier error is cleared.
        assertEquals("Password", title(a, R.id.password));
        synchronized (server.store) {
            // Only one user, the existing tutor, is stored, so neither attempt created an account.
            assertEquals(1, server.store.users.size());
        }
        assertEquals(null, User.getCurrent(a));
    }

    @Test
    public void instituteCodeJoinsItThenTutorOptInOpens() throws Exception {
        final SignupActivity a = signUp();
        final TextView error = a.findViewById(R.id.errorText);
        EditText code = a.findViewById(R.id.institureCode);

        // An empty code is refused on the device without an institute request.
        a.findViewById(R.id.submitBtn).performClick();
        assertEquals("Please enter institute code", error.getText().toString());
        assertFalse(server.calls.contains("POST /v1/users/institute"));
        code.setText("NOPE");
        a.findViewById(R.id.submitBtn).performClick();
        waitUntil("the refusal", () -> error.getText().toString().equals("Invalid institute code"));
        assertEquals(View.VISIBLE, error.getVisibility());
        // A refused code leaves the server record with no institution.
        assertEquals(null, serverUser("sam@example.com").institution);

        // EXAMPL1 is accepted, and its institution's name then appears on the local user.
        code.setText("EXAMPL1");
        a.findViewById(R.id.submitBtn).performClick();
        waitUntil("the account-created view", () -> a.findViewById(R.id.signup_parent).getVisibility() == View.GONE);
        assertEquals("EXAMPL1", serverUser("sam@example.com").institution.code);
        assertEquals("Exampl University", User.getCurrent(a).getInstitutionName());
        assertTutorOptInNext(a);
    }

    @Test
    public void skipGoesOnWithTheDefaultInstitution() throws Exception {
        final SignupActivity a = signUp();
        // Skip assigns the OPEN institution on the server rather than leaving it empty.
        a.findViewById(R.id.skipBtn).performClick();
        waitUntil("the account-created view", () -> a.findViewById(R.id.signup_parent).getVisibility() == View.GONE);
        assertEquals("OPEN", serverUser("sam@example.com").institution.code);
        assertEquals("Exampl Community", User.getCurrent(a).getInstitutionName());
        assertTutorOptInNext(a);
    }

    /** The account-created view shows, and 1500 ms later the tutor opt-in replaces sign-up. */
    private void assertTutorOptInNext(SignupActivity a) {
        // layout_bottom must exist and be hidden once the account-created view shows.
        assertNotNull(a.findViewById(R.id.layout_bottom));
        assertEquals(View.GONE, a.findViewById(R.id.layout_bottom).getVisibility());
        // Nothing has started yet, because the hand-off waits on a timer.
        assertEquals(null, shadowOf(a).getNextStartedActivity());
        // 1600 ms passes the 1500 ms delay with a margin, so the scheduled start runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(TutorApplicationActivity.class.getName(), next.getComponent().getClassName());
        // Sign-up finishes itself once the opt-in starts.
        assertTrue(a.isFinishing());
    }
}
