/*
 * Robolectric tests of the username screen. They check that a valid name is returned with
 * RESULT_OK, that an empty name is refused with an alert, and that input longer than 15 characters
 * is cut to 15 while an error view is shown.
 */
package com.bellevan.exampl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;

public class FbUsernameTest extends AppTest {

    @Test
    public void usernameIsReturned() {
        FbUsernameActivity a = Robolectric.buildActivity(FbUsernameActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.username)).setText("sam_student");
        a.findViewById(R.id.button_yes).performClick();

        ShadowActivity shadow = shadowOf(a);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals("sam_student", shadow.getResultIntent().getStringExtra("username"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void emptyOrLongerThan15IsRefused() {
        FbUsernameActivity a = Robolectric.buildActivity(FbUsernameActivity.class).setup().get();
        EditText username = a.findViewById(R.id.username);

        // Pressing yes with nothing entered shows an alert and leaves the screen open.
        a.findViewById(R.id.button_yes).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Please enter valid username.", shadowOf(dialog).getMessage().toString());
        assertFalse(a.isFinishing());

        // Sixteen characters are typed and only the first 15 are kept, so the trailing underscore
        // is dropped; the error view is still shown.
        username.setText("a_sixteen_chars_");
        assertEquals("a_sixteen_chars", username.getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.username_err).getVisibility());
        a.findViewById(R.id.button_yes).performClick();
        assertEquals("a_sixteen_chars", shadowOf(a).getResultIntent().getStringExtra("username"));
    }
}
