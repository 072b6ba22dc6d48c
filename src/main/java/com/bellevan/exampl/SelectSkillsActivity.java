/*
 * Lets a user pick subtopics, grouped by topic, and either submits them as a tutor application or
 * returns them as a filter result. onCreate loads subjects through TutorApi when started with
 * from=editTutoring and through the Retrofit SubjectService otherwise, flattening every subject's
 * topics into the sorted topicsAll list behind the topic ListView. Tapping a topic swaps in a
 * subtopic picker whose taps and select-all and select-none tabs change checked flags on the
 * SubTopic objects held by topicsAll. Continue joins the checked ids and posts them with profile
 * fields taken from the launching intent, while back from the topic list finishes with the ids
 * checked under DataHolder's first subject. isSubTopicPickerShown records which pane is visible
 * and decides what back and up do and whether reset shows.
 */
package com.bellevan.exampl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.bellevan.exampl.adapters.FilterSubTopicsSelectionAdapter;
import com.bellevan.exampl.adapters.NotAnswerdAdapter;
import com.bellevan.exampl.adapters.SubjectSelectionAdapter;
import com.bellevan.exampl.api.SubjectService;
import com.bellevan.exampl.api.TutorApi;
import com.bellevan.exampl.api.UserApi;
import com.bellevan.exampl.model.AllOrNone;
import com.bellevan.exampl.model.DataHolder;
import com.bellevan.exampl.model.Store;
import com.bellevan.exampl.model.SubTopic;
import com.bellevan.exampl.model.Subject;
import com.bellevan.exampl.model.Topic;
import com.bellevan.exampl.model.Tutor;
import com.bellevan.exampl.model.TutorApplication;
import com.bellevan.exampl.model.TutorApplicationModel;
import com.bellevan.exampl.model.User;
import com.bellevan.exampl.rest.RestCallback;
import com.bellevan.exampl.subjectmodel.SubjectsResponse;
import com.bellevan.exampl.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Serves as both listeners: onItemClick handles taps on topic rows, and onClick handles the up,
 * reset and continue buttons and the two picker tabs.
 */
public class SelectSkillsActivity extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener {

    SubjectSelectionAdapter adapter;
    NotAnswerdAdapter adapter1;
    List<String> notAnsweredList, noAcceptedList;
    /**
     * ALL is the qtype given to both adapters, to the Topic checks in refreshButtonStates and to
     * the q_type extra of the filter result.
     */
    public static final int ALL = 0;
    public static final int UNANSWERED = 1;
    public static final int NO_ACCEPTED_ANSWER = 2;
    /**
     * notAnswered holds a comma-separated id list that getFilteredIdsForNotAnswer and
     * getFilteredIdsForNoAnswer parse into integers.
     */
    String notAnswered, noAcceptAnswered;
    /**
     * topicsAll holds the topics of all loaded subjects in sorted order; a row position in the
     * topic list is used directly as an index into it.
     */
    List<Topic> topicsAll, subTopicsAll;
    ArrayList<AllOrNone> allornonearray;
    private boolean isSubTopicPickerShown;
    int lastIndex;
    private ListView mSubjectsList;
    private ListView mSubTopicsListview;
    private ProgressDialog progressDialog;
    List<Integer> globalTopicsList = new ArrayList<Integer>();
    /**
     * Replaced by a new adapter each time a topic is opened in the picker.
     */
    private FilterSubTopicsSelectionAdapter subTopicsSelectionAdapter = null;

    /**
     * Assigned in showSubTopicsPicker; refreshButtonStates dereferences them, so it may run only
     * after a picker has been opened.
     */
    private View selectAllButton;
    private View selectNoneButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mView = getLayoutInflater().inflate(R.layout.activity_select_skills, null);
        setContentView(mView);
        Log.d("checked", "onitemclick");
        findViewById(R.id.up).setOnClickListener(this);
        findViewById(R.id.reset).setOnClickListener(this);
        findViewById(R.id.button_continue).setOnClickListener(this);
        // One dialog instance serves the subject load and the select-all step, each setting its
        // own message.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Getting subjects...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pickerState = 1;
        Bundle bundle = getIntent().getExtras();
        // The "from" extra chooses the loader: editTutoring reads the tutor's skills through
        // TutorApi, and no extras at all fetch the full subject list.
        if (bundle != null && bundle.containsKey("from")) {
            if (bundle.getString("from").equals("editTutoring")) {
                topicsAll = new ArrayList<Topic>();
                TutorApi api = new TutorApi(SelectSkillsActivity.this);
                api.setCallback(new RestCallback() {
                    @Override
                    public void success(Object obj) {
                        // The callback result is taken as a JSONObject whose "subjects" array is
                        // parsed the same way as in getSubjectsList.
                        List<Subject> subjectsList = Subject.parseList(((JSONObject) obj).optJSONArray("subjects"));

                        for (Subject subject : subjectsList) {
                            topicsAll.addAll(subject.getTopics());
                            Log.d("subjecttopics", String.valueOf(subject.getTopics()));
                            progressDialog.dismiss();
                        }
                        // Sorting uses Topic's own compareTo; rows are shown in this order, which
                        // is the order onItemClick positions index into.
                        Collections.sort(topicsAll);

                        mSubjectsList = (ListView) findViewById(R.id.subjects_list);
                        adapter = new SubjectSelectionAdapter(SelectSkillsActivity.this, topicsAll, ALL);
                        mSubjectsList.setAdapter(adapter);
                        mSubjectsList.setOnItemClickListener(SelectSkillsActivity.this);
                    }
                });
                api.getTutorSkills();
            }
        } else
            getSubjectsList();
    }

    private void getSubjectsList(){
        // Two indicators run during the load, this dialog and the showProgress one from the base
        // activity, and both callbacks close both.
        progressDialog.show();
        // A fresh list per call keeps a repeated load from appending topics a second time.
        topicsAll = new ArrayList<Topic>();

        SubjectService service = Util.createRetrofit().create(SubjectService.class);
        // The token and installation id are passed as "Token token=<token>" and
        // "installation_identifier=<id>" strings.
        Call<SubjectsResponse> callSubject = service.getSubjects("Token token=" + User.getCurrent(getApplicationContext()).getUserToken(), "installation_identifier=" + Util.getInstallationIdentifier(getApplicationContext()));
        showProgress("Getting subjects...");
        callSubject.enqueue(new retrofit2.Callback<SubjectsResponse>() {
            @Override
            public void onResponse(Call<SubjectsResponse> call, Response<SubjectsResponse> response) {

                try {
                    // The Gson body is written back to JSON text and read as org.json so
                    // Subject.parseList can take it as in the TutorApi path. An error status
                    // leaves body() null; Gson writes "null", JSONObject rejects it with
                    // JSONException, and the list is not built.
                    JSONObject subjectObject = new JSONObject(new Gson().toJson(response.body()));
                    List<Subject> subjectsList = Subject.parseList(subjectObject.optJSONArray("subjects"));

                    for (Subject subject : subjectsList) {
                        topicsAll.addAll(subject.getTopics());
                        Log.d("subjecttopics", String.valueOf(subject.getTopics()));
                        progressDialog.dismiss();
                    }
                    Collections.sort(topicsAll);

                    mSubjectsList = (ListView) findViewById(R.id.subjects_list);
                    adapter = new SubjectSelectionAdapter(SelectSkillsActivity.this, topicsAll, ALL);
                    mSubjectsList.setAdapter(adapter);
                    mSubjectsList.setOnItemClickListener(SelectSkillsActivity.this);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Runs after both a parsed body and a caught JSONException, so the progress shown
                // by showProgress and progressDialog always close once a response arrives, also
                // when no subject came.
                dismissProgress();
                progressDialog.dismiss();
            }

            @Override
            public void onFailure(Call<SubjectsResponse> call, Throwable t) {
                dismissProgress();
                progressDialog.dismiss();
            }
        });
    }
    /**
     * The first setChecked(true) is overwritten right after, so each subtopic ends checked exactly
     * when it is registered.
     */
    private void selectAllReset(List<Topic> toplist){
        for (Topic t : toplist) {
            for (SubTopic s : t.getSubTopics()) {
                s.setChecked(true);
                if (s.isRegistered()) {
                    s.setChecked(true);

                } else {
                    s.setChecked(false);
                }
            }
        }

    }
    /**
     * Flags every subtopic of every topic as not accepted; for subtopic ids 3 and 7 the local
     * string becomes "3,7,".
     */
    private void defaultSelectAllForNoAcceptedAnswer(List<Topic> toplist) {
        String selectedAllNoAcceptedAnswer="";
        for (Topic t : toplist) {
            for (SubTopic s : t.getSubTopics()) {
                s.setNotAcceptedAnswers(true);
                selectedAllNoAcceptedAnswer = selectedAllNoAcceptedAnswer + s.getId() + ",";

            }
        }
    }

    /**
     * Flags every subtopic as not answered, building the same kind of trailing-comma id string as
     * the method above.
     */
    private void defaultSelectAllForUnAnswered(List<Topic> toplist) {
        String selectedAllNotAnswered="";
        for (Topic t : toplist) {
            for (SubTopic s : t.getSubTopics()) {
                s.setNotAnswered(true);
                selectedAllNotAnswered = selectedAllNotAnswered + s.getId() + ",";
            }
        }
    }

    /**
     * Makes each checked flag mirror the registered flag, so a subtopic with isRegistered false
     * ends unchecked.
     */
    private void defaultSelectAll(List<Topic> toplist) {
        for (Topic t : toplist) {
            for (SubTopic s : t.getSubTopics()) {
                if (s.isRegistered()) {
                    s.setChecked(true);
                } else {
                    s.setChecked(false);
                }
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Log.d("topicsall", String.valueOf(position));
        showSubTopicsPicker(position);

    }

    private void showSubTopicsPicker(final int position) {
        // Continue stays hidden while the picker is open; goBack shows it again when returning to
        // the topic list.
        findViewById(R.id.button_continue).setVisibility(View.GONE);
        isSubTopicPickerShown = true;

        Log.d("topicsall", String.valueOf(topicsAll));
        // Relies on the topic list rows following topicsAll order, as set up by the sort and
        // adapter in the loaders.
        final Topic item = topicsAll.get(position);
        selectAllButton = findViewById(R.id.tab_select_all);
        selectNoneButton = findViewById(R.id.tab_select_none);

        View pickerContainer = findViewById(R.id.subtopics_selection);

        pickerContainer.setVisibility(View.VISIBLE);
        findViewById(R.id.topics_selection).setVisibility(View.GONE);

        // bind the buttons
        selectAllButton.setOnClickListener(this);
        selectNoneButton.setOnClickListener(this);

        mSubTopicsListview = (ListView) findViewById(R.id.subtopics_list);
        // The adapter wraps the topic's own subtopic list, so toggles made through it change the
        // SubTopic objects in topicsAll.
        subTopicsSelectionAdapter = new FilterSubTopicsSelectionAdapter(this, item.getSubTopics(), ALL);
        Log.i("theadaptervalues", String.valueOf(subTopicsSelectionAdapter));
        mSubTopicsListview.setAdapter(subTopicsSelectionAdapter);
        mSubTopicsListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int subPosition, long id) {
                Log.d("checked", "onitemclick");
                // The subtopic is looked up again through topicsAll, taking subPosition as an
                // index into the topic's subtopic list in row order.
                SubTopic subItem = topicsAll.get(position).getSubTopics().get(subPosition);
                if (!subItem.isChecked()) {
                    subItem.setChecked(true);
                    // The topic's registered flag follows the last tap only: unchecking one of
                    // three checked subtopics sets it false while two stay checked.
                    item.setRegistered(true);
                    refreshButtonStates(item, ALL);
                    subTopicsSelectionAdapter.notifyDataSetChanged();
                    Log.d("checked", "notchecked");
                } else {
                    subItem.setChecked(false);
                    item.setRegistered(false);
                    refreshButtonStates(item, ALL);
                    subTopicsSelectionAdapter.notifyDataSetChanged();
                    progressDialog.dismiss();
                    Log.d("checked", "checked");
                }
            }
        });
        // Sets the tab highlights for the topic's state at the moment it is opened.
        refreshButtonStates(item, ALL);
        Log.d("checked", "checked");
    }

    /**
     * Both tabs are first greyed out, then at most one is lit: all checked lights select-all, none
     * checked lights select-none, and 3 of 5 checked leaves both grey.
     */
    private void refreshButtonStates(Topic item, int qtype) {
        selectAllButton.setBackgroundResource(R.drawable.bg_filter_tab_disabled);
        selectNoneButton.setBackgroundResource(R.drawable.bg_filter_tab_disabled);
        if (item.areAllSubTopicsChecked(qtype)) {
            selectAllButton.setBackgroundResource(R.drawable.bg_filter_tab_enabled);
        } else if (item.getNoOfCheckedSubTopics(qtype) == 0) {
            selectNoneButton.setBackgroundResource(R.drawable.bg_filter_tab_enabled);
        }

        // The reset button only appears on the topic list, so reset never rebuilds subtopic lists
        // under an open picker.
        if (isSubTopicPickerShown) {
            findViewById(R.id.reset).setVisibility(View.GONE);
        } else {
            findViewById(R.id.reset).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Static, so the value is shared by every instance of this activity in the process; onCreate
     * sets it back to 1.
     */
    static int pickerState = 1;

    /**
     * Reset here checks every subtopic and flags each as not answered and not accepted, in three
     * passes over topicsAll with a list refresh after each.
     */
    private void selectAllReset() {
        for (int j = 0; j < topicsAll.size(); j++) {
            // Each topic gets a new ArrayList holding the same SubTopic objects in the same order,
            // installed through setSubTopics.
            List<SubTopic> mSubTopics = new ArrayList<>();
            for (int i = 0; i < topicsAll.get(j).getSubTopics().size(); i++) {
                SubTopic subItem = topicsAll.get(j).getSubTopics().get(i);
                subItem.setChecked(true);
                mSubTopics.add(subItem);
            }
            topicsAll.get(j).setSubTopics(mSubTopics);
        }
        adapter.notifyDataSetChanged();


        /*UnAnswered*/
        String selectedAllNotAnswered="";
        for (int j = 0; j < topicsAll.size(); j++) {
            List<SubTopic> mSubTopics = new ArrayList<>();
            for (int i = 0; i < topicsAll.get(j).getSubTopics().size(); i++) {
                SubTopic subItem = topicsAll.get(j).getSubTopics().get(i);
                subItem.setNotAnswered(true);
                selectedAllNotAnswered = selectedAllNotAnswered + subItem.getId() + ",";
                mSubTopics.add(subItem);
            }
            topicsAll.get(j).setSubTopics(mSubTopics);
        }
        adapter.notifyDataSetChanged();
        /*No Accepted Answer*/

        String selectedAllNoAcceptedAnswer="";
        for (int j = 0; j < topicsAll.size(); j++) {
            List<SubTopic> mSubTopics = new ArrayList<>();
            for (int i = 0; i < topicsAll.get(j).getSubTopics().size(); i++) {
                SubTopic subItem = topicsAll.get(j).getSubTopics().get(i);
                subItem.setNotAcceptedAnswers(true);
                selectedAllNoAcceptedAnswer = selectedAllNoAcceptedAnswer + subItem.getId() + ",";

                mSubTopics.add(subItem);
            }
            topicsAll.get(j).setSubTopics(mSubTopics);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Works on whatever list the picker's adapter holds; onClick has already set the tab
     * backgrounds, so no refreshButtonStates call is made and the topic's registered flag is left
     * as it was.
     */
    private void selectAll() {

        FilterSubTopicsSelectionAdapter subTopicsAdapter = (FilterSubTopicsSelectionAdapter) mSubTopicsListview.getAdapter();

        progressDialog.setMessage("Loading...");
        progressDialog.show();

        List<SubTopic> subTopics = subTopicsAdapter.getItems();
        for (SubTopic subTopic : subTopics) {
            subTopic.setChecked(true);
            subTopicsAdapter.notifyDataSetChanged();
            progressDialog.dismiss();
        }

        subTopicsAdapter.notifyDataSetChanged();
    }

    /**
     * Unchecks every subtopic of the open topic; tab backgrounds are set by onClick before this
     * runs.
     */
    private void selectNone() {

        FilterSubTopicsSelectionAdapter subTopicsAdapter = (FilterSubTopicsSelectionAdapter) mSubTopicsListview.getAdapter();

        List<SubTopic> subTopics = subTopicsAdapter.getItems();
        for (SubTopic subTopic : subTopics) {
            subTopic.setChecked(false);
            subTopicsAdapter.notifyDataSetChanged();
        }
        subTopicsAdapter.notifyDataSetChanged();
    }

    /**
     * Ids come from the subtopics of DataHolder's first subject rather than from topicsAll, so
     * they reflect checks made here only where those are the same objects; an empty subject list
     * gives an empty result.
     */
    private ArrayList<Integer> getFilteredIds() {
        ArrayList<Integer> filtered_subjects_ids = new ArrayList<>();
        if (DataHolder.getInstance().getSubjectsList().size() > 0) {
            Subject subject = DataHolder.getInstance().getSubjectsList().get(0);
            List<Topic> l = subject.getTopics();

            for (Topic item : l) {
                List<SubTopic> subItem = item.getSubTopics();
                for (SubTopic subs : subItem) {
                    if (subs.isChecked()) {
                        filtered_subjects_ids.add(subs.getId());
                    }

                }
            }
        }
        return filtered_subjects_ids;
    }

    /**
     * Splits on commas with any surrounding spaces and parses each part: "4, 9,12" gives [4, 9,
     * 12]. A trailing comma adds nothing because String.split drops trailing empty strings, and a
     * non-numeric part throws NumberFormatException.
     */
    private ArrayList<Integer> getFilteredIdsForNotAnswer() {
        ArrayList<Integer> filtered_subjects_ids_notanswer = new ArrayList<>();
        if (!TextUtils.isEmpty(notAnswered)) {
            {

                List<String> items = Arrays.asList(notAnswered.split("\\s*,\\s*"));

                if (items.size() > 0) {

                    for (int i = 0; i < items.size(); i++) {
                        filtered_subjects_ids_notanswer.add(Integer.parseInt(items.get(i)));
                    }
                }
            }

        }
        return filtered_subjects_ids_notanswer;
    }

    @Override
    public void onClick(final View v) {

        switch (v.getId()) {
            case R.id.up:
                goBack();
                break;
            case R.id.reset:
                reset();
                break;
            case R.id.tab_select_all:
                // The tapped tab is lit and the other greyed directly, without consulting the
                // topic's counts.
                v.setBackgroundResource(R.drawable.bg_filter_tab_enabled);
                findViewById(R.id.tab_select_none).setBackgroundResource(R.drawable.bg_filter_tab_disabled);
                selectAll();
                break;
            case R.id.tab_select_none:
                v.setBackgroundResource(R.drawable.bg_filter_tab_enabled);
                findViewById(R.id.tab_select_all).setBackgroundResource(R.drawable.bg_filter_tab_disabled);
                selectNone();
                break;
            case R.id.button_continue:
                // Joins each topic's checked ids with commas and skips topics that return an empty
                // string, so no ",," appears. Topics returning "4,5" and "9" give "4,5,9," before
                // the trim below. Before the topics are shown there is no adapter and nothing is
                // selected.
                List<Topic> selectedTopics = adapter != null ? adapter.getItems() : new ArrayList<Topic>();
                StringBuffer checkedSubTopics = new StringBuffer();
                for (Topic topic : selectedTopics) {
                    if (!TextUtils.isEmpty(topic.getCheckedSubTopicsIDs(ALL)))
                        checkedSubTopics.append(topic.getCheckedSubTopicsIDs(ALL) + ",");

                }

                String checked = checkedSubTopics.toString();

                if (checked.length() > 0 && checked.substring(checked.length() - 1).equals(","))
                    checked = checked.substring(0, checked.length() - 1);


                // After the trailing comma is cut, "4,5,9," has become "4,5,9"; any non-blank
                // result is sent, and an empty one shows the alert below.
                if (checked.trim().length() > 0) {
                    Bundle bundle = getIntent().getExtras();
                    // The same "from" check as in onCreate picks the update endpoint over the
                    // submit endpoint.
                    if (bundle != null && bundle.containsKey("from") && bundle.getString("from").equals("editTutoring")) {
                        submitTutorApplication(checked, "editTutoring");
                    } else {
                        submitTutorApplication(checked, "");
                    }

                } else {
                    AlertDialog.Builder skillSelectionAlert = new AlertDialog.Builder(SelectSkillsActivity.this);
                    // The OK handler does nothing more than the default dismissal of the dialog.
                    skillSelectionAlert.setTitle("Please select atleast one skill..");
                    skillSelectionAlert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    skillSelectionAlert.show();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Logs the "key" entry of the "mypref" preferences, then splits the stored not-answered filter
     * into strings on commas.
     */
    public void selectedQuestions(SubTopic subTopic) {
        SharedPreferences sharedpref = getSharedPreferences("mypref", Context.MODE_PRIVATE);
        sharedpref.edit();
        String channel = sharedpref.getString("key", "");
        Log.d("channel", channel);

        Store store = new Store(getApplicationContext());
        String notAnswered = store.getKeyFilterNotAnswered();

        List<String> notAnsweredList = null;
        if (!TextUtils.isEmpty(notAnswered)) {
            notAnsweredList = Arrays.asList(notAnswered.split("\\s*,\\s*"));
        }


        // List.contains compares with subTopic.equals against each String, so the toast depends on
        // how SubTopic defines equals.
        if (notAnsweredList != null && notAnsweredList.contains(subTopic)) {
            Toast.makeText(getApplicationContext(), "value", Toast.LENGTH_SHORT).show();
        }

    }

    private void reset() {
        // Before the topics are shown there is nothing to reset.
        if (adapter != null) selectAllReset();

    }

    /**
     * Up and back both lead here: from the picker they return to the topic list, and from the
     * topic list they finish through applyFilter.
     */
    private void goBack() {
        if (isSubTopicPickerShown) {
            isSubTopicPickerShown = false;
            findViewById(R.id.subtopics_selection).setVisibility(View.GONE);
            findViewById(R.id.topics_selection).setVisibility(View.VISIBLE);
            // Redraws the topic rows so counts or marks derived from subtopic flags reflect
            // changes made in the picker.
            adapter.notifyDataSetChanged();
            findViewById(R.id.button_continue).setVisibility(View.VISIBLE);

        } else {
            // apply filter
            applyFilter();
        }
        // Shows reset only when the topic list is the visible pane, matching refreshButtonStates.
        if (isSubTopicPickerShown) {
            findViewById(R.id.reset).setVisibility(View.GONE);
        } else {
            findViewById(R.id.reset).setVisibility(View.VISIBLE);
        }

    }

    /**
     * A result is set only when the subject list was built and has at least one row; otherwise the
     * activity finishes without one and the caller sees Android's default RESULT_CANCELED.
     */
    private void applyFilter() {

        if (mSubjectsList != null) {
            if (mSubjectsList.getCount() > 0)
                setResult(Activity.RESULT_OK, new Intent().putIntegerArrayListExtra("filtered_subject_ids", getFilteredIds()).putExtra("q_type", ALL));
        }
        finish();
    }

    /**
     * Parses notAnswered exactly as getFilteredIdsForNotAnswer does.
     */
    private ArrayList<Integer> getFilteredIdsForNoAnswer() {
        ArrayList<Integer> filtered_subjects_ids_notanswer = new ArrayList<>();
        if (!TextUtils.isEmpty(notAnswered)) {
            {

                List<String> items = Arrays.asList(notAnswered.split("\\s*,\\s*"));

                if (items.size() > 0) {

                    for (int i = 0; i < items.size(); i++) {
                        filtered_subjects_ids_notanswer.add(Integer.parseInt(items.get(i)));
                    }
                }
            }

        }
        return filtered_subjects_ids_notanswer;
    }

    /**
     * skills must be a comma-separated list of integers, as built by the continue handler; the
     * other fields come from the launching intent's extras.
     */
    private void submitTutorApplication(String skills, String from) {
        Intent intent = getIntent();
        Tutor newTutor = new Tutor();
        newTutor.setHomeCity(intent.getStringExtra("homeCity"));
        newTutor.setAboutMe(intent.getStringExtra("aboutMe"));
        newTutor.setExperience(intent.getStringExtra("experience"));
        newTutor.setHighestDegree(intent.getStringExtra("highestDegree"));
        newTutor.setSchool(intent.getStringExtra("school"));
        // "4, 5,9" splits into three parts that are trimmed and parsed to [4, 5, 9]; an empty part
        // would throw NumberFormatException.
        String[] skillsList = skills.split(",");
        int[] tutorsSkills = new int[skillsList.length];

        for (int i = 0; i < skillsList.length; i++) {
            String value = skillsList[i].trim();
            tutorsSkills[i] = Integer.parseInt(value);
        }
        newTutor.setSelectedSkills(tutorsSkills);

        ArrayList<Integer> skillArray = new ArrayList<>();
        for (int aTutorsSkills : tutorsSkills) {
            skillArray.add(aTutorsSkills);
        }
        final TutorApplicationModel tutorApplicationModel = new TutorApplicationModel();
        tutorApplicationModel.setSkills(skillArray);


        TutorApplication application = new TutorApplication();
        application.setHomeCity(intent.getStringExtra("homeCity"));
        application.setBio(intent.getStringExtra("aboutMe"));
        // The "experience" extra must hold a decimal integer, or Integer.parseInt throws
        // NumberFormatException before any request is made.
        application.setExperience(Integer.parseInt(intent.getStringExtra("experience")));
        application.setHighestDegree(intent.getStringExtra("highestDegree"));
        application.setSchoolAttended(intent.getStringExtra("school"));
        tutorApplicationModel.setTutorApplication(application);

        APIService service = Util.createRetrofit().create(APIService.class);
        showProgress("Loading..");
        // from picks the update or the submit endpoint. Retrofit calls onResponse for every HTTP
        // response, error status codes included, so only a successful reply leads to
        // showApplicationSent. A refused one, or a network or conversion failure, just closes the
        // progress.
        if (from.equals("editTutoring")) {
            Call<Void> callSubject = service.updateTutorApplication("Token token=" + User.getCurrent(getApplicationContext()).getUserToken(), "installation_identifier=" + Util.getInstallationIdentifier(getApplicationContext()), tutorApplicationModel);
            callSubject.enqueue(new retrofit2.Callback<Void>() {
                @Override
                public void onResponse(Call<Void> call, Response<Void> response) {
                    if (response.isSuccessful()) showApplicationSent();
                    dismissProgress();
                }

                @Override
                public void onFailure(Call<Void> call, Throwable t) {
                    dismissProgress();
                }
            });
        } else {
            Call<Void> callSubject = service.submitTutorApplication("Token token=" + User.getCurrent(getApplicationContext()).getUserToken(), "installation_identifier=" + Util.getInstallationIdentifier(getApplicationContext()), tutorApplicationModel);
            callSubject.enqueue(new retrofit2.Callback<Void>() {
                @Override
                public void onResponse(Call<Void> call, Response<Void> response) {
                    if (response.isSuccessful()) showApplicationSent();
                    dismissProgress();
                }

                @Override
                public void onFailure(Call<Void> call, Throwable t) {
                    dismissProgress();
                }
            });
        }
    }


    @Override
    public void onBackPressed() {

        goBack();
    }

    /**
     * Reads the same "from" extra as onCreate to decide where to go once the server accepted the
     * application.
     */
    private void showApplicationSent() {
        if (getIntent().getExtras().containsKey("from") && getIntent().getExtras().getString("from").equals("editTutoring")) {
            Intent i = new Intent(this, TutorProfileActivity.class);
            // FLAG_ACTIVITY_CLEAR_TOP removes activities above an existing TutorProfileActivity in
            // the task, so the user lands on that profile instead of a second copy.
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.putExtra("userID", User.getCurrent(getApplicationContext()).getId());
            startActivity(i);
            finish();
        } else {
            // Replaces the whole content view with the confirmation screen, so views looked up
            // from the selection layout are no longer shown.
            mView = getLayoutInflater().inflate(R.layout.view_info_tutor_application_sent, null);
            setContentView(mView);
            findViewById(R.id.button_ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // OK reloads the user's details, stores them and refreshes the drawer before
                    // opening the tutoring panel, so that screen starts from the updated account.
                    UserApi api = new UserApi(SelectSkillsActivity.this);
                    api.setCallback(new RestCallback() {
                        @Override
                        public void success(Object obj) {
                            JSONObject data = ((JSONObject) obj);
                            Log.d(".Exampl", "refreshTutorOption() data = " + data.toString());
                            User u = User.getCurrent(SelectSkillsActivity.this);
                            // Only the "user" object of the reply is stored on the current user.
                            u.saveDetails(data.optJSONObject("user"));
                            refreshDrawerList(u);
                            Intent intent = new Intent(SelectSkillsActivity.this, TutoringPanelActivity.class);
                            intent.putExtra("userID", User.getCurrent(getApplicationContext()).getId());
                            startActivity(intent);
                            finish();
                        }
                    });
                    api.getDetailsNow(User.getCurrent(SelectSkillsActivity.this).getId());
                }
            });
        }

    }
}
