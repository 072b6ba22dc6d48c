/*
 * Robolectric tests of the start screen. Signed out, it offers log in and sign up, each opening
 * its own screen. With a stored signed-in user, it goes straight on to the ask-or-answer screen
 * and finishes.
 */
package com.bellevan.exampl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;

import org.junit.Test;
import org.robolectric.Robolectric;

public class HomeActivityTest extends AppTest {

    @Test
    public void loggedOutOffersLogInAndSignUp() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Button login = home.findViewById(R.id.button_home_login);
        Button signup = home.findViewById(R.id.button_home_signup);
        assertEquals("Log in", login.getText().toString());
        assertEquals("Sign up", signup.getText().toString());

        login.performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        signup.performClick();
        assertEquals(SignupActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void storedUserGoesOnToTheLandingScreen() throws Exception {
        // Signing in first leaves a stored user, so the start screen moves on during setup without
        // any click.
        signIn(TUTOR_EMAIL, TUTOR_PASSWORD);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(AskOrAnswerActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(home.isFinishing());
    }
}
