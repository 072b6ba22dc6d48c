/*
 * Shows the settings and about list with an "App Info" row followed by the items of a string-array
 * resource, hiding "Become a Tutor" for users who are already tutors. Taps are handled by list
 * position, so the switch in onItemClick depends on the resource order staying the same. The up
 * button closes the screen.
 */
package com.bellevan.exampl;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.bellevan.exampl.adapters.AboutExamplListAdapter;
import com.bellevan.exampl.model.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AboutExamplActivity extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener {

    private User mUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The view is inflated before super.onCreate runs, so mView is already set while the base
        // class's onCreate executes.
        mView = getLayoutInflater().inflate(R.layout.activity_about_exampl, null);
        super.onCreate(savedInstanceState);
        setContentView(mView);
        mUser = User.getCurrent(this);

        ListView listview = (ListView) findViewById(R.id.listviewAboutExampl);

        List<String> list = new ArrayList<String>();
        list.add("App Info");
        list.addAll(Arrays.asList(getResources().getStringArray(R.array.navigation_drawer_items_settings)));
        // Removing by string value drops the first matching entry and does nothing if no entry
        // matches, so the label must equal the resource text exactly.
        if (mUser.isTutor()) list.remove("Become a Tutor");

        AboutExamplListAdapter adapter = new AboutExamplListAdapter(this, list);

        listview.setAdapter(adapter);

        listview.setOnItemClickListener(this);

        findViewById(R.id.up).setOnClickListener(this);

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Tutors don't see "Become a Tutor", so later items shift up by one
        if (position == 4 && mUser.isTutor()) position++;

        // Position 0 is App Info and 1 to 5 follow the resource array; for a tutor, a tap on row 4
        // is treated as 5 and logs out.
        switch (position) {
            case 0:
                showAppInfo();
                break;
            case 1:
                sendFeedback();
                break;
            case 2:
                showPrivacyPolicy(false);
                break;
            case 3:
                showAboutUs();
                break;

            case 4:
                showTutorApplication();
                break;
            case 5:
                logout();
                break;
            default:
                break;
        }

    }

    private void showTutorApplication() {
        // The from_nav_menu extra is set to true to mark that this launch came from the menu.
        startActivity(new Intent(this, TutorApplicationActivity.class)
        .putExtra("from_nav_menu", true)
        );
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.up:
                finish();
                break;
            default:
                break;
        }
    }

}
