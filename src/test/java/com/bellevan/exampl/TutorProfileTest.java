/*
 * Robolectric tests for the profile screen: showing a tutor's and a student's details, editing
 * them with validation, replacing the avatar through the chooser, and opening the skills editor.
 * profile() opens TutorProfileActivity for a user id and waits until the server's answer has made
 * the profile visible. text() and type() read and set plain text views. Saved edits are checked on
 * the server store, read under its lock, and profileUpdates counts profile PUT calls, so a test
 * can show that a run of saves sent exactly one update. Uploaded avatars are fetched back from
 * S3Server and decoded to check their size.
 */
package com.bellevan.exampl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.TextView;

import com.bellevan.exampl.model.User;
import com.bellevan.exampl.stubs.S3Server;
import com.bellevan.exampl.stubs.Store;
import com.bellevan.exampl.util.AnnotationUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

public class TutorProfileTest extends AppTest {

    /** The profile of the user with this id, once the server's answer is shown. */
    private TutorProfileActivity profile(int userId) throws Exception {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), TutorProfileActivity.class)
                .putExtra("userID", userId).putExtra("isfromprofileactivity", true);
        final TutorProfileActivity a = Robolectric.buildActivity(TutorProfileActivity.class, i).setup().get();
        // start_session_screen becomes visible only once the server's answer has been applied.
        waitUntil("the profile", () -> a.findViewById(R.id.start_session_screen).getVisibility() == View.VISIBLE);
        return a;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    private int profileUpdates() {
        // Calls are counted, not just found, so an extra save would break the assertions that
        // expect exactly one update.
        return java.util.Collections.frequency(server.calls, "PUT /v1/users/profile");
    }

    @Test
    public void profilesShowTheUsersDetails() throws Exception {
        Store.User s = sam();
        synchronized (server.store) {
            // Counts set on the server records appear as the numbers on the profile.
            tutor().questionsCount = 3;
            tutor().answersCount = 7;
            s.questionsCount = 2;
        }
        signIn("sam@example.com", "sampass12");
        TutorProfileActivity a = profile(tutor().id);
        assertEquals("tutor", text(a, R.id.name));
        assertEquals("Tina Tutor", text(a, R.id.fullname));
        assertEquals("3", text(a, R.id.questionsAsked));
        assertEquals("7", text(a, R.id.answeresPosted));
        assertEquals("Springfield", text(a, R.id.city));
        assertEquals("5", text(a, R.id.experience));
        assertEquals("Master", text(a, R.id.qualification));
        assertEquals("Springfield University", text(a, R.id.school));
        assertEquals("I teach algebra and mechanics.", text(a, R.id.tutor_bio_TV));
        assertEquals(4.5f, ((RatingBar) a.findViewById(R.id.rating)).getRating(), 0.01);
        // On another user's profile the edit and photo buttons are hidden.
        assertEquals(View.GONE, a.findViewById(R.id.edit_btn).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.update_profile_pic).getVisibility());

        a = profile(s.id);
        // A student's own profile uses the user layout, hides the tutor layout, and offers
        // editing.
        assertEquals(View.VISIBLE, a.findViewById(R.id.user_profile_relativeLayout).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.tutor_profile_relative_layout).getVisibility());
        assertEquals("Sam Student", text(a, R.id.user_fullname));
        assertEquals("2", text(a, R.id.user_questionsAsked));
        assertEquals("0", text(a, R.id.user_answeresPosted));
        assertEquals(View.VISIBLE, a.findViewById(R.id.edit_btn).getVisibility());
    }

    @Test
    public void aTutorEditsEveryFieldAndEachEmptyOneIsRefused() throws Exception {
        signIn(TUTOR_EMAIL, TUTOR_PASSWORD);
        final TutorProfileActivity a = profile(tutor().id);
        View edit = a.findViewById(R.id.edit_btn);
        // The first click enters edit mode and relabels the button Save. Saving with nothing
        // changed returns to Edit, and the single update counted at the end shows it sent nothing.
        edit.performClick();
        assertEquals("Save", text(a, R.id.edit_btn));
        edit.performClick();
        assertEquals("Edit", text(a, R.id.edit_btn));
        edit.performClick();
        type(a, R.id.fullname, "Someone Else");
        // Cancel restores the shown name and drops the typed text.
        a.findViewById(R.id.cancelBtn).performClick();
        assertEquals("Tina Tutor", text(a, R.id.fullname));

        edit.performClick();
        int[] fields = {R.id.fullname, R.id.city, R.id.qualification, R.id.school, R.id.tutor_bio, R.id.experience};
        String[] hints = {"Enter Userame", "Enter City", "Enter Qualification", "Enter School", "Enter Bio", "Enter Experience"};
        for (int f : fields) {
            // Two spaces count as empty, so values made only of whitespace are refused like
            // blanks.
            type(a, f, "  ");
        }
        // A save with blank fields stays in edit mode and turns every field's hint into a red
        // prompt.
        edit.performClick();
        for (int i = 0; i < fields.length; i++) {
            TextView field = a.findViewById(fields[i]);
            assertEquals(hints[i], field.getHint().toString());
            assertEquals(Color.RED, field.getCurrentHintTextColor());
        }
        assertEquals("Save", text(a, R.id.edit_btn));

        a.findViewById(R.id.experience).performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Years of Tutoring", shadowOf(picker).getTitle().toString());
        // Item 3 of the years list is saved as experience "3", and item 4 of the degree list below
        // as "Doctorate".
        shadowOf(picker).clickOnItem(3);
        a.findViewById(R.id.qualification).performClick();
        picker = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Highest Level Of Education", shadowOf(picker).getTitle().toString());
        shadowOf(picker).clickOnItem(4);
        a.findViewById(R.id.city).performClick();
        waitUntil("the city popup", () -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null
                && shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        PopupWindow cities = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = cities.getContentView().findViewById(R.id.search_list);
        // The row is matched by its text rather than a fixed position, so the popup's order of
        // cities does not matter.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if ("Chicago, Illinois".equals(list.getAdapter().getItem(i))) {
                shadowOf(list).performItemClick(i);
            }
        }
        // Submit closes the popup and keeps the clicked city.
        cities.getContentView().findViewById(R.id.submit).performClick();
        assertFalse(cities.isShowing());
        type(a, R.id.fullname, "Tina T. Tutor");
        type(a, R.id.school, "Chicago College");
        type(a, R.id.tutor_bio, "I teach physics.");
        // This save succeeds and returns to Edit. The update reaches the server later, so the test
        // waits for the server's record.
        edit.performClick();
        assertEquals("Edit", text(a, R.id.edit_btn));
        waitUntil("the saved profile", () -> {
            synchronized (server.store) {
                return "Tina T. Tutor".equals(tutor().fullName);
            }
        });
        synchronized (server.store) {
            // The server keeps tutor fields under the snake_case keys checked here, and the bio
            // shown in view mode is updated too.
            assertEquals("Chicago, Illinois", tutor().tutor.get("home_city"));
            assertEquals("3", tutor().tutor.get("experience"));
            assertEquals("Doctorate", tutor().tutor.get("highest_degree"));
            assertEquals("Chicago College", tutor().tutor.get("school_attended"));
            assertEquals("I teach physics.", tutor().tutor.get("bio"));
        }
        assertEquals("I teach physics.", text(a, R.id.tutor_bio_TV));
        assertEquals(1, profileUpdates());
    }

    @Test
    public void aStudentEditsTheirName() throws Exception {
        final Store.User s = sam();
        signIn("sam@example.com", "sampass12");
        TutorProfileActivity a = profile(s.id);
        View edit = a.findViewById(R.id.edit_btn);
        // Edit, Save, Edit: the unchanged save in the middle sends no update, as the count of 1
        // below shows.
        edit.performClick();
        edit.performClick();
        edit.performClick();
        // An empty name is refused with the same red hint tutors get.
        type(a, R.id.user_fullname, "");
        edit.performClick();
        TextView name = a.findViewById(R.id.user_fullname);
        assertEquals("Enter Userame", name.getHint().toString());
        assertEquals(Color.RED, name.getCurrentHintTextColor());
        type(a, R.id.user_fullname, "Samuel Student");
        edit.performClick();
        waitUntil("the new name", () -> {
            synchronized (server.store) {
                return "Samuel Student".equals(s.fullName);
            }
        });
        assertEquals(1, profileUpdates());
        // After a student saves, up is shown, cancel is hidden, and the tutoring skills button
        // stays gone.
        assertEquals(View.VISIBLE, a.findViewById(R.id.up).getVisibility());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.cancelBtn).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.button_update_tutoring_skills).getVisibility());

        edit.performClick();
        type(a, R.id.user_fullname, "Someone Else");
        a.findViewById(R.id.cancelBtn).performClick();
        assertEquals("Samuel Student", text(a, R.id.user_fullname));
        assertEquals(View.GONE, a.findViewById(R.id.button_update_tutoring_skills).getVisibility());
    }

    @Test
    public void aNewAvatarIsCroppedSquareUploadedAndSaved() throws Exception {
        final Store.User s = sam();
        final User me = signIn("sam@example.com", "sampass12");
        final TutorProfileActivity a = profile(s.id);
        a.findViewById(R.id.update_profile_pic).performClick();
        // The chooser is started for a result and wraps a get-content intent. The test answers it
        // below the way a camera or a gallery would.
        Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        // The camera app's part: it writes a landscape photo where the app asked and returns no data.
        Bitmap photo = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        FileOutputStream out = new FileOutputStream(new File(AnnotationUtils.IMAGE_CAPTURED_FILE_OUTPUT_PROFILE_PIC));
        photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, null);

        waitUntil("the saved avatar", () -> {
            synchronized (server.store) {
                // The wait ends once the server's avatar points under the S3 server's public URL.
                return s.avatar.startsWith(s3.publicUrl());
            }
        });
        String avatar;
        synchronized (server.store) {
            avatar = s.avatar;
        }
        // The object key is the avatar URL with the public URL prefix removed.
        S3Server.StoredObject object = s3.object(avatar.substring(s3.publicUrl().length()));
        Bitmap uploaded = BitmapFactory.decodeByteArray(object.data, 0, object.data.length);
        // The 300x200 photo is cropped to a 200x200 square, the length of its shorter side.
        assertEquals(200, uploaded.getWidth());
        assertEquals(200, uploaded.getHeight());
        // The user stored on the device ends up with the same avatar URL.
        waitUntil("the stored user", () -> avatar.equals(User.getCurrent(a).getAvatar()));

        // The gallery's part: it hands back the picture's Uri.
        a.findViewById(R.id.update_profile_pic).performClick();
        chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        out = new FileOutputStream(picked);
        // A 100x150 portrait PNG in the cache directory, handed back by Uri as a gallery would.
        Bitmap.createBitmap(100, 150, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        waitUntil("the picked avatar", () -> {
            synchronized (server.store) {
                return !avatar.equals(s.avatar);
            }
        });
        synchronized (server.store) {
            object = s3.object(s.avatar.substring(s3.publicUrl().length()));
        }
        uploaded = BitmapFactory.decodeByteArray(object.data, 0, object.data.length);
        // Cropped to 100x100, the shorter side again.
        assertEquals(100, uploaded.getWidth());
        assertEquals(100, uploaded.getHeight());

        // A picked picture that is gone before it is read leaves the avatar as it was.
        String kept;
        synchronized (server.store) {
            kept = s.avatar;
        }
        a.findViewById(R.id.update_profile_pic).performClick();
        chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        File gone = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gone.png");
        // The file this Uri names is never written, so reading it fails.
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(gone)));
        // idle() lets the result be handled, and the server's avatar must stay the earlier one.
        shadowOf(Looper.getMainLooper()).idle();
        synchronized (server.store) {
            assertEquals(kept, s.avatar);
        }
    }

    @Test
    public void updateTutoringSkillsOpensTheSkillsEditor() throws Exception {
        signIn(TUTOR_EMAIL, TUTOR_PASSWORD);
        TutorProfileActivity a = profile(tutor().id);
        assertEquals(View.VISIBLE, a.findViewById(R.id.button_update_tutoring_skills).getVisibility());
        // The skills editor receives from set to editTutoring and the profile's current tutor
        // values as the same extras the application form sends.
        a.findViewById(R.id.button_update_tutoring_skills).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(SelectSkillsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("editTutoring", next.getStringExtra("from"));
        assertEquals("Springfield", next.getStringExtra("homeCity"));
        assertEquals("5", next.getStringExtra("experience"));
        assertEquals("Master", next.getStringExtra("highestDegree"));
        assertEquals("Springfield University", next.getStringExtra("school"));
        assertEquals("I teach algebra and mechanics.", next.getStringExtra("aboutMe"));
    }
}
