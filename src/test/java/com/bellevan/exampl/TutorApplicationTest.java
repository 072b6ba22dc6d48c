/*
 * Robolectric tests for becoming a tutor: the opt-in screen, the application form with its
 * location-based city lookup, the skills picker that sends the application, and the skills editor
 * used by existing tutors. PlacesGeocoder replaces Geocoder for the whole class. It answers from
 * one fixed place, returns an empty list for anywhere else, and returns null while its static flag
 * is set. student() creates and signs in the sample student. form() and skillsIntent() open the
 * form and the picker with the extras they read, and picks() and pick() read and drive the topic
 * lists. Server state is read under the store's lock.
 */
package com.bellevan.exampl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bellevan.exampl.model.User;
import com.bellevan.exampl.stubs.Store;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * Registering the shadow on the class makes every Geocoder in these tests go through
 * PlacesGeocoder.
 */
@Config(shadows = TutorApplicationTest.PlacesGeocoder.class)
public class TutorApplicationTest extends AppTest {

    /**
     * Both location permissions, in the order the form requests them. Tests compare this array
     * with the last request and pass it back to onRequestPermissionsResult.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * Plays the geocoder: the one place it knows is Springfield, Illinois at (39.8, -89.6). While
     * unreachable, it answers null, as Geocoder does when its service can't be reached.
     */
    @Implements(Geocoder.class)
    public static class PlacesGeocoder {
        /**
         * Static, so it stays set across tests until reset; the test that sets it restores it in a
         * finally block.
         */
        static boolean unreachable;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            if (unreachable) {
                return null;
            }
            // Exact double comparison matches only the coordinates the tests put on the Location.
            // Any other point yields no address.
            if (latitude != 39.8 || longitude != -89.6) {
                return Collections.emptyList();
            }
            // The form shows this address as "Springfield, Illinois", so the country name is not
            // part of the city text.
            Address a = new Address(Locale.US);
            a.setLocality("Springfield");
            a.setAdminArea("Illinois");
            a.setCountryName("United States");
            return Collections.singletonList(a);
        }
    }

    private Store.User student() throws Exception {
        // sam() provides the student's server record and signIn makes that student the current
        // user. The record is returned so tests can inspect it on the server.
        Store.User s = sam();
        signIn("sam@example.com", "sampass12");
        return s;
    }

    private static TextView field(Activity a, int id) {
        View f = a.findViewById(id);
        // A row shows its value either in a read-only text view or in an edit box. Whichever of
        // the two ids the row holds is used, so the same helper reads picker, city and typed
        // fields.
        return f.findViewById(R.id.text) != null ? (TextView) f.findViewById(R.id.text) : (TextView) f.findViewById(R.id.editbox);
    }

    private TutorApplicationActivity form() {
        // With from_nav_menu set, the form itself opens. The opt-in test builds the activity
        // without extras and sees the opt-in screen first.
        return Robolectric.buildActivity(TutorApplicationActivity.class,
                new Intent().putExtra("from_nav_menu", true)).setup().get();
    }

    @Test
    public void optInExplainsTutoringAndContinueWithoutTheBoxGoesToTheLandingScreen() throws Exception {
        student();
        TutorApplicationActivity a = Robolectric.buildActivity(TutorApplicationActivity.class).setup().get();
        a.findViewById(R.id.findout_more).performClick();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        // The info dialog's message must mention the age requirement.
        assertTrue(((TextView) info.findViewById(android.R.id.message)).getText().toString().contains("18 or older"));
        info.dismiss();

        // Without the checkbox, continue finishes this screen and goes to the landing screen.
        a.findViewById(R.id.button_continue).performClick();
        assertTrue(a.isFinishing());
        assertEquals(AskOrAnswerActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        a = Robolectric.buildActivity(TutorApplicationActivity.class).setup().get();
        // With the checkbox ticked, continue keeps this screen open and shows the form, whose
        // first row is titled Home City.
        a.findViewById(R.id.tutor_apply_checkbox).performClick();
        a.findViewById(R.id.button_continue).performClick();
        assertFalse(a.isFinishing());
        assertEquals("Home City", ((TextView) a.findViewById(R.id.home_city).findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void formTakesTheCityFromTheLocationOrThePopupAndRefusesMissingFields() throws Exception {
        student();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(39.8);
        here.setLongitude(-89.6);
        // The location manager is the application's system service, and its shadow lets the test
        // plant a last known position.
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The planted position is the one point PlacesGeocoder knows, but the lookup only uses it
        // once permission is granted.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        final TutorApplicationActivity a = form();
        // Before permission the city reads "Not Found!", and a permission request has already been
        // started.
        waitUntil("the lookup", () -> "Not Found!".equals(field(a, R.id.home_city).getText().toString()));
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(a).getNextStartedActivity().getAction());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        // Granting both permissions makes the form look the city up again, and this time the
        // planted position resolves to Springfield.
        a.onRequestPermissionsResult(123, LOCATION, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        waitUntil("the home city", () -> "Springfield, Illinois".equals(field(a, R.id.home_city).getText().toString()));
        // Submitting with required fields empty starts nothing and turns each empty field's hint
        // into a prompt. The city is filled, so it keeps its plain hint "Location".
        a.findViewById(R.id.button_submit).performClick();
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals("Please choose your years of tutoring", field(a, R.id.experience).getHint().toString());
        assertEquals("Please choose your highest degree", field(a, R.id.degree).getHint().toString());
        assertEquals("Please fill in this field", field(a, R.id.school).getHint().toString());
        assertEquals("Please fill in this field", field(a, R.id.about_me).getHint().toString());
        assertEquals("Location", field(a, R.id.home_city).getHint().toString());

        a.findViewById(R.id.experience).performClick();
        // Item 5 of the years list becomes the experience value "5" sent later.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(5);
        a.findViewById(R.id.degree).performClick();
        AlertDialog degrees = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Highest Level Of Education", shadowOf(degrees).getTitle().toString());
        // Item 3 of the degree list is sent as "Master's Degree".
        shadowOf(degrees).clickOnItem(3);
        ((EditText) field(a, R.id.school)).setText("Springfield University");
        ((EditText) field(a, R.id.about_me)).setText("I teach algebra.");
        assertEquals("484", ((TextView) a.findViewById(R.id.about_me_remaining_count)).getText().toString());

        a.findViewById(R.id.home_city).performClick();
        final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // The popup is waited for because it may show only after the city list is ready.
        waitUntil("the city popup", () -> app.getLatestPopupWindow() != null && app.getLatestPopupWindow().isShowing());
        PopupWindow popup = app.getLatestPopupWindow();
        ListView cities = popup.getContentView().findViewById(R.id.search_list);
        // The popup lists seven cities, and the last one is the same "Springfield, Illinois" the
        // lookup produced.
        assertEquals(7, cities.getAdapter().getCount());
        assertEquals("Springfield, Illinois", cities.getAdapter().getItem(6));
        ((EditText) popup.getContentView().findViewById(R.id.edit_location)).setText("seat");
        assertEquals(1, cities.getAdapter().getCount());
        shadowOf(cities).performItemClick(0);
        // Picking a city closes the popup.
        assertFalse(popup.isShowing());

        a.findViewById(R.id.button_submit).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(SelectSkillsActivity.class.getName(), next.getComponent().getClassName());
        // Each form value travels to SelectSkillsActivity as a string extra; experience is the
        // string "5", not a number.
        assertEquals("Seattle, Washington", next.getStringExtra("homeCity"));
        assertEquals("5", next.getStringExtra("experience"));
        assertEquals("Master's Degree", next.getStringExtra("highestDegree"));
        assertEquals("Springfield University", next.getStringExtra("school"));
        assertEquals("I teach algebra.", next.getStringExtra("aboutMe"));
    }

    @Test
    public void aRefusedLocationLeavesTheCityOpenAndAPermanentRefusalOpensTheSettingsDialog() throws Exception {
        student();
        final TutorApplicationActivity a = form();
        waitUntil("the lookup", () -> "Not Found!".equals(field(a, R.id.home_city).getText().toString()));
        // The form asks for both location permissions as soon as it opens.
        assertEquals(Arrays.asList(LOCATION), Arrays.asList(shadowOf(a).getLastRequestedPermission().requestedPermissions));
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(a).getNextStartedActivity().getAction());
        int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};

        for (String p : LOCATION) {
            // With the rationale flag set, the next denial is treated as a one-off refusal.
            shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(p, true);
        }
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        a.onRequestPermissionsResult(123, LOCATION, denied);
        // A one-off refusal shows no new dialog.
        assertEquals(before, ShadowAlertDialog.getLatestAlertDialog());
        // Opening the form again now shows the rationale message before it asks again.
        final TutorApplicationActivity again = form();
        assertEquals("Exampl needs your location to suggest your home city.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        waitUntil("the second lookup", () -> "Not Found!".equals(field(again, R.id.home_city).getText().toString()));

        for (String p : LOCATION) {
            // Clearing the rationale flags makes the next denial count as permanent, which opens
            // the settings dialog.
            shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(p, false);
        }
        a.onRequestPermissionsResult(123, LOCATION, denied);
        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Permission needed", shadowOf(settings).getTitle().toString());
        // The positive button starts the app-details settings screen.
        settings.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, open.getAction());
        // Returning from settings, here with RESULT_CANCELED, shows a toast.
        shadowOf(a).receiveResult(open, Activity.RESULT_CANCELED, null);
        assertEquals("Returned from the app settings", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aGeocoderThatCantBeReachedLeavesTheCityNotFound() throws Exception {
        student();
        // The flag makes PlacesGeocoder answer null. The finally block resets it so later tests
        // see a reachable geocoder.
        PlacesGeocoder.unreachable = true;
        try {
            final TutorApplicationActivity a = form();
            // A null answer leaves the city as "Not Found!", the same as an empty list.
            waitUntil("the lookup", () -> "Not Found!".equals(field(a, R.id.home_city).getText().toString()));
        } finally {
            PlacesGeocoder.unreachable = false;
        }
    }

    private static Intent skillsIntent() {
        // These extras match what the form sends, so the picker can be opened without going
        // through the form.
        return new Intent().putExtra("homeCity", "Seattle, Washington").putExtra("aboutMe", "I teach algebra.")
                .putExtra("experience", "5").putExtra("highestDegree", "Master's Degree")
                .putExtra("school", "Springfield University");
    }

    /** The topic rows' "picks" texts, in the order shown. */
    private static String picks(SelectSkillsActivity a) {
        ListView topics = a.findViewById(R.id.subjects_list);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < topics.getAdapter().getCount(); i++) {
            // Rows are built through the adapter without a recycled view, so the texts are read
            // even for rows that are off screen.
            View row = topics.getAdapter().getView(i, null, topics);
            sb.append(((TextView) row.findViewById(R.id.title)).getText()).append(": ")
                    .append(((TextView) row.findViewById(R.id.text)).getText()).append("; ");
        }
        return sb.toString();
    }

    /** Opens a topic's sub-topics, applies the taps (select_all, select_none or a row), and goes back. */
    private static void pick(SelectSkillsActivity a, int topic, Object... taps) {
        ListView topics = a.findViewById(R.id.subjects_list);
        // Clicking a topic shows its sub-topics. R.id.up returns to the topics, whose summary then
        // reflects the taps.
        shadowOf(topics).performItemClick(topic);
        for (Object tap : taps) {
            // Integers are sub-topic positions. "all" taps select all, and any other value taps
            // select none.
            if (tap instanceof Integer) {
                shadowOf((ListView) a.findViewById(R.id.subtopics_list)).performItemClick((Integer) tap);
            } else {
                a.findViewById(tap.equals("all") ? R.id.tab_select_all : R.id.tab_select_none).performClick();
            }
        }
        a.findViewById(R.id.up).performClick();
    }

    @Test
    public void skillsAreSentWithTheApplicationAndOkOpensTheTutoringPanel() throws Exception {
        final Store.User s = student();
        final SelectSkillsActivity a = Robolectric.buildActivity(SelectSkillsActivity.class, skillsIntent()).setup().get();
        waitUntil("the topics", () -> a.findViewById(R.id.subjects_list) != null
                && ((ListView) a.findViewById(R.id.subjects_list)).getAdapter() != null);
        // Every topic starts at None, so continue is refused with the select-a-skill dialog.
        assertEquals("Algebra: None; Chemistry: None; Geometry: None; Physics: None; ", picks(a));
        a.findViewById(R.id.button_continue).performClick();
        assertEquals("Please select atleast one skill..", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // reset marks every sub-topic, so each topic shows All.
        a.findViewById(R.id.reset).performClick();
        assertEquals("Algebra: All; Chemistry: All; Geometry: All; Physics: All; ", picks(a));
        pick(a, 1, "none");
        pick(a, 2, "none", "all", 0);
        pick(a, 3, "none", 0);
        // Expected after the taps: Chemistry is None, Geometry is None even though select all came
        // before its row tap, and Physics holds only Mechanics.
        assertEquals("Algebra: All; Chemistry: None; Geometry: None; Physics: Mechanics; ", picks(a));
        a.findViewById(R.id.button_continue).performClick();
        // button_ok appears only in the view shown after the application is accepted.
        waitUntil("the sent view", () -> a.findViewById(R.id.button_ok) != null);
        synchronized (server.store) {
            assertTrue(s.isTutor);
            // The server's tutored set holds exactly the ids of the sub-topics left selected.
            assertEquals(new HashSet<Integer>(Arrays.asList(111, 112, 211)), s.tutored);
            assertEquals("Seattle, Washington", s.tutor.get("home_city"));
            assertEquals("5", s.tutor.get("experience"));
            assertEquals("I teach algebra.", s.tutor.get("bio"));
        }

        a.findViewById(R.id.button_ok).performClick();
        waitUntil("the tutoring panel", () -> a.isFinishing());
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(TutoringPanelActivity.class.getName(), next.getComponent().getClassName());
        // The tutoring panel receives the server id of this student.
        assertEquals(s.id, next.getIntExtra("userID", 0));
        assertTrue(User.getCurrent(a).isTutor());
    }

    @Test
    public void continueBeforeTheTopicsComeAsksForASkillAndAnEmptyTopicListClosesTheSpinner() throws Exception {
        student();
        final SelectSkillsActivity a;
        // Under the store's lock, reset and continue run before the topics can be read, and the
        // subject list is emptied before the lock is released.
        synchronized (server.store) {
            a = Robolectric.buildActivity(SelectSkillsActivity.class, skillsIntent()).setup().get();
            a.findViewById(R.id.reset).performClick();
            a.findViewById(R.id.button_continue).performClick();
            assertEquals("Please select atleast one skill..", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
            server.store.subjects.clear();
        }
        // An empty topic list still gets an adapter, and no dialog, including any progress
        // spinner, may be left showing.
        waitUntil("the empty topic list", () -> ((ListView) a.findViewById(R.id.subjects_list)).getAdapter() != null);
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            assertFalse(d.isShowing());
        }
    }

    @Test
    public void anApplicationTheServerRefusesShowsNoConfirmation() throws Exception {
        final Store.User s = student();
        final SelectSkillsActivity a = Robolectric.buildActivity(SelectSkillsActivity.class, skillsIntent()).setup().get();
        waitUntil("the topics", () -> ((ListView) a.findViewById(R.id.subjects_list)).getAdapter() != null);
        a.findViewById(R.id.reset).performClick();
        // The session ends on the server before the application is sent.
        synchronized (server.store) {
            // Revoking every session token makes the server refuse the application request.
            for (Store.Token t : server.store.tokens.values()) {
                t.revoked = true;
            }
        }
        a.findViewById(R.id.button_continue).performClick();
        // The wait ends once the application was posted and the latest dialog is closed. No
        // confirmation button may follow, and the student is not made a tutor.
        waitUntil("the refusal", () -> server.calls.contains("POST /v1/tutor_applications") && !ShadowDialog.getLatestDialog().isShowing());
        assertNull(a.findViewById(R.id.button_ok));
        assertFalse(a.isFinishing());
        synchronized (server.store) {
            assertFalse(s.isTutor);
        }
    }

    @Test
    public void editSkillsStartsFromTheTutoredSubTopicsAndSavesThem() throws Exception {
        signIn(TUTOR_EMAIL, TUTOR_PASSWORD);
        final SelectSkillsActivity a = Robolectric.buildActivity(SelectSkillsActivity.class,
                skillsIntent().putExtra("from", "editTutoring")).setup().get();
        waitUntil("the topics", () -> a.findViewById(R.id.subjects_list) != null
                && ((ListView) a.findViewById(R.id.subjects_list)).getAdapter() != null);
        assertEquals("Algebra: All; Chemistry: All; Geometry: None; Physics: Mechanics; ", picks(a));
        // Tapping one Geometry row and one Algebra row changes the tutored set to the four ids
        // checked below.
        pick(a, 2, 0);
        pick(a, 0, 1);
        a.findViewById(R.id.button_continue).performClick();
        waitUntil("the profile", () -> a.isFinishing());
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(TutorProfileActivity.class.getName(), next.getComponent().getClassName());
        // CLEAR_TOP is checked by masking, so other flags may be set as well.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
        synchronized (server.store) {
            Store.User t = server.store.userByEmail(TUTOR_EMAIL);
            assertEquals(t.id, next.getIntExtra("userID", 0));
            assertEquals(new HashSet<Integer>(Arrays.asList(111, 121, 211, 221)), t.tutored);
        }
    }
}
