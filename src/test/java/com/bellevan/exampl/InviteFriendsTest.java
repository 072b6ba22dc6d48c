/*
 * Robolectric tests of inviting contacts. A local ContentProvider stands in for the contacts
 * provider. The invite screen lists each contact email, filters the list by search, selects rows,
 * and posts the selection in a single invite call. A skip path from the thank-you screen and from
 * the invite screen is also covered.
 */
package com.bellevan.exampl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bellevan.exampl.stubs.Store;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class InviteFriendsTest extends AppTest {

    /** Plays the contacts provider for the activity's queries: the contacts, then each one's emails. */
    public static class Contacts extends ContentProvider {
        /**
         * Rows are contact id, display name, email. Contact 3 has an empty email and contact 4 has
         * no row at all, so the list is expected to show only three entries.
         */
        static final String[][] EMAILS = {{"1", "Ann Lee", "ann@example.com"}, {"2", "Bob Stone", "bob@example.com"},
                {"2", "Bob Stone", "bob@work.example"}, {"3", "No Mail", ""}};

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The contact list query returns ids 1 to 4 whatever the projection, selection or sort
            // order.
            if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
                MatrixCursor c = new MatrixCursor(new String[]{ContactsContract.Contacts._ID});
                for (String id : new String[]{"1", "2", "3", "4"}) {
                    c.addRow(new Object[]{id});
                }
                return c;
            }
            // Every other query gets the email columns. Rows are added only for an Email content
            // query that selects by contact id, and only those whose id equals the first argument.
            MatrixCursor c = new MatrixCursor(new String[]{Email.CONTACT_ID, ContactsContract.Contacts.DISPLAY_NAME, Email.DATA});
            for (String[] e : EMAILS) {
                if (uri.equals(Email.CONTENT_URI) && (Email.CONTACT_ID + " = ?").equals(selection) && e[0].equals(args[0])) {
                    c.addRow(e);
                }
            }
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** "name email" of each row the list shows. */
    private static List<String> shown(ListView list) {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row view is built through the adapter, so rows that are not on screen are still
            // included.
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.name)).getText() + " " + ((TextView) row.findViewById(R.id.email)).getText());
        }
        return rows;
    }

    @Test
    public void findFriendsInvitesTheSelectedContacts() throws Exception {
        signIn(TUTOR_EMAIL, TUTOR_PASSWORD);
        // The provider is registered under the contacts authority and the read permission is
        // granted before the screen queries contacts.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        ThankyouActivity thanks = Robolectric.buildActivity(ThankyouActivity.class).setup().get();
        thanks.findViewById(R.id.button_find_friends).performClick();
        Intent next = shadowOf(thanks).getNextStartedActivity();
        assertEquals(InviteFriendsActivity.class.getName(), next.getComponent().getClassName());

        InviteFriendsActivity invite = Robolectric.buildActivity(InviteFriendsActivity.class, next).setup().get();
        final ListView list = invite.findViewById(R.id.listview_users);
        waitUntil("the contacts", () -> list.getAdapter() != null);
        assertEquals(Arrays.asList("Ann Lee ann@example.com", "Bob Stone bob@example.com", "Bob Stone bob@work.example"), shown(list));
        // Pressing send with nothing selected must not post: the count below allows exactly one
        // invite call in the whole test.
        invite.findViewById(R.id.button_send_invitations).performClick();

        EditText search = invite.findViewById(R.id.search_edit_text);
        // "BOB" matches both of that contact's rows, so the search ignores case.
        search.setText("BOB");
        waitUntil("the search", () -> list.getAdapter().getCount() == 2);
        assertEquals(Arrays.asList("Bob Stone bob@example.com", "Bob Stone bob@work.example"), shown(list));
        // Select all picks only the two filtered rows; after the search is cleared all three rows
        // show, but only those two are sent.
        invite.findViewById(R.id.button_select_all).performClick();
        search.setText("");
        waitUntil("the whole list", () -> list.getAdapter().getCount() == 3);
        invite.findViewById(R.id.button_send_invitations).performClick();
        waitUntil("the invitations", () -> invite.findViewById(R.id.button_send_invitations).getVisibility() == View.GONE);

        assertEquals(1, Collections.frequency(server.calls, "POST /v1/users/invite"));
        synchronized (server.store) {
            List<String> invited = new ArrayList<String>();
            for (Store.Invitation i : server.store.invitations) {
                assertEquals(server.store.userByEmail(TUTOR_EMAIL).id, i.userId);
                invited.add(i.fullName + " " + i.email);
            }
            assertEquals(Arrays.asList("Bob Stone bob@example.com", "Bob Stone bob@work.example"), invited);
        }
        // After sending, the screen moves on to the ask-or-answer screen only after a delay, so
        // the looper is advanced 1200 ms first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        assertEquals(AskOrAnswerActivity.class.getName(), shadowOf(invite).getNextStartedActivity().getComponent().getClassName());
        assertTrue(invite.isFinishing());
    }

    @Test
    public void skipLeavesTheThankYouAndInviteScreens() throws Exception {
        signIn(TUTOR_EMAIL, TUTOR_PASSWORD);
        // The question JSON passed in "question_obj" must come back unchanged as the detail
        // screen's "question" extra.
        Intent posted = new Intent(RuntimeEnvironment.getApplication(), ThankyouActivity.class).putExtra("question_obj", "{\"id\":5}");
        ThankyouActivity thanks = Robolectric.buildActivity(ThankyouActivity.class, posted).setup().get();
        thanks.findViewById(R.id.button_skip).performClick();
        Intent next = shadowOf(thanks).getNextStartedActivity();
        assertEquals(QDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("{\"id\":5}", next.getStringExtra("question"));
        assertTrue(thanks.isFinishing());

        // Opened without extras, the invite screen hides its up control and skip leads to the
        // ask-or-answer screen.
        InviteFriendsActivity invite = Robolectric.buildActivity(InviteFriendsActivity.class).setup().get();
        assertEquals(View.GONE, invite.findViewById(R.id.up).getVisibility());
        invite.findViewById(R.id.button_skip).performClick();
        assertEquals(AskOrAnswerActivity.class.getName(), shadowOf(invite).getNextStartedActivity().getComponent().getClassName());
        assertTrue(invite.isFinishing());
    }
}
