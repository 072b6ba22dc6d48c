/*
 * Lets the user pick device contacts that have an email address and send them invitations through
 * UserApi. onCreate loads the contacts on a background thread and installs a UserListAdapter over
 * them. Search, select all and send all work on that adapter, and each does nothing while the
 * adapter is still null. The show_back_arrow extra is read twice: first to show the up arrow
 * instead of skip, and again after invites are sent, to choose between returning RESULT_OK to the
 * caller and opening AskOrAnswerActivity.
 */
package com.bellevan.exampl;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewStub;
import android.widget.EditText;
import android.widget.ListView;

import com.bellevan.exampl.adapters.UserListAdapter;
import com.bellevan.exampl.api.UserApi;
import com.bellevan.exampl.rest.RestCallback;

import java.util.ArrayList;
import java.util.List;

public class InviteFriendsActivity extends BaseActivity implements View.OnClickListener {

    /**
     * One invitable email entry: a contact's display name, one of its addresses, and whether it is
     * selected for sending. selectAll sets the checked flag, and the send button reads it.
     */
    public class Friend {
        String name;
        String email;
        boolean checked;

        public void setChecked(boolean checked) {
            this.checked = checked;
        }

        public boolean isChecked() {
            return checked;
        }

        public String getName() {
            return name;
        }

        public String getEmail() {
            return email;
        }
    }

    private ListView mListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mView = getLayoutInflater().inflate(R.layout.activity_invite_friends, null);
        setContentView(mView);
        findViewById(R.id.button_send_invitations).setOnClickListener(this);
        findViewById(R.id.button_skip).setOnClickListener(this);
        findViewById(R.id.up).setOnClickListener(this);
        findViewById(R.id.button_select_all).setOnClickListener(this);

        mListView = (ListView) findViewById(R.id.listview_users);
        // Only a true show_back_arrow extra shows the up arrow and hides skip; a missing or false
        // extra shows skip. The same test later decides where showInvitesSent leads.
        if (getIntent() != null && getIntent().hasExtra("show_back_arrow") && getIntent().getBooleanExtra("show_back_arrow", false)) {
            findViewById(R.id.button_skip).setVisibility(View.GONE);
            findViewById(R.id.up).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.up).setVisibility(View.GONE);
            findViewById(R.id.button_skip).setVisibility(View.VISIBLE);
        }

        showProgress("Retrieving Contacts...");
        // The contacts provider is queried off the main thread, and the adapter is set only in
        // onPostExecute on the main thread. Until then getAdapter returns null, which is why every
        // handler below checks for it.
        new AsyncTask<Void, Void, List<Friend>>() {
            @Override
            protected List<Friend> doInBackground(Void... voids) {
                return getContacts();
            }

            @Override
            protected void onPostExecute(List<Friend> data) {
                UserListAdapter adapter = new UserListAdapter(InviteFriendsActivity.this, data);
                mListView.setAdapter(adapter);
                dismissProgress();
            }
        }.execute();

        ((EditText) findViewById(R.id.search_edit_text)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Each change refilters the list with the whole current text.
                search(charSequence);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    private void search(CharSequence s) {
        UserListAdapter adapter = (UserListAdapter)mListView.getAdapter();
        // Contacts may still be loading
        if (adapter != null) {
            adapter.getFilter().filter(s);
        }
    }

    /**
     * Runs one email query per contact, so n contacts cost n+1 queries. Each email row becomes its
     * own Friend: a contact with two addresses is listed twice, and a contact with none is left
     * out.
     */
    private List<Friend> getContacts() {
        ArrayList<Friend> contacts = new ArrayList<>();
        ContentResolver cr = getContentResolver();
        Cursor contactCursor = cr.query(ContactsContract.Contacts.CONTENT_URI,null,null,null, null);
        while (contactCursor != null && contactCursor.moveToNext())
        {
            String id = contactCursor.getString(contactCursor.getColumnIndex(ContactsContract.Contacts._ID));
            Cursor emails = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                    null,
                    ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
                    new String[]{id}, null);
            while (emails != null && emails.moveToNext()) {
                Friend f = new Friend();
                // The name comes from the email row itself, read from its display name column.
                f.name = emails.getString(emails.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                f.email = emails.getString(emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                // Rows with a null or empty address are dropped.
                if (f.email != null && !f.email.isEmpty()) {
                    contacts.add(f);
                }
            }
            // Each per-contact cursor is closed before the next contact is read.
            if (emails != null) {
                emails.close();
            }
        }
        if (contactCursor != null) {
            contactCursor.close();
        }
        return contacts;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.up:
                finish();
                break;
            case R.id.button_skip:
                showLandingScreen();
                break;
            case R.id.button_send_invitations:
                // Collects the checked entries from the adapter's items as getCount and getItem
                // give them. If none are checked, sendInvitations sends nothing.
                UserListAdapter adapter = (UserListAdapter)mListView.getAdapter();
                if (adapter != null) {
                    ArrayList<Friend> friends = new ArrayList<>();
                    for (int i = 0; i<adapter.getCount(); i++) {
                        Friend f = (Friend)adapter.getItem(i);
                        if (f.isChecked()) {
                            friends.add(f);
                        }
                    }
                    sendInvitations(friends);
                }
                break;
            case R.id.button_select_all:
                selectAll();
                break;
        }
    }

    private void selectAll() {
        UserListAdapter adapter = (UserListAdapter)mListView.getAdapter();
        if (adapter != null) {
            for (int i = 0; i<adapter.getCount(); i++) {
                Friend f = (Friend)adapter.getItem(i);
                f.setChecked(true);
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Sends only a non-empty list. Only a success callback is set, and it alone moves the screen
     * on.
     */
    private void sendInvitations(List<Friend> friends) {
        if (friends.size() > 0) {
            UserApi api = new UserApi(this);
            api.setCallback(new RestCallback() {
                @Override
                public void success(Object obj) {
                    showInvitesSent();
                }
            });
            api.invite(friends);
        }
    }

    private void showInvitesSent() {
        findViewById(R.id.button_send_invitations).setVisibility(View.GONE);
        ((ViewStub)findViewById(R.id.info_invitations_sent)).setVisibility(View.VISIBLE);
        // Making the stub visible inflates its layout in place. After 1200 ms the screen moves on
        // by itself: with show_back_arrow true it finishes with RESULT_OK, otherwise it opens the
        // landing screen.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getIntent() != null && getIntent().hasExtra("show_back_arrow") && getIntent().getBooleanExtra("show_back_arrow", false)) {
                    setResult(RESULT_OK);
                    finish();
                } else {
                    showLandingScreen();
                }
            }
        }, 1200);
    }

    private void showLandingScreen() {
        // finish only marks this activity to close, so the startActivity after it still runs, and
        // back from AskOrAnswerActivity does not return here.
        finish();
        startActivity(new Intent(this, AskOrAnswerActivity.class));
    }
}
