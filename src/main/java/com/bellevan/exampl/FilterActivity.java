/*
 * Lets the user choose which sub-topics filter the question list, under one of three question
 * types: all, unanswered and no accepted answer. The subjects are fetched from the server and
 * their topics are merged into one sorted list. Tapping a topic opens a picker for its sub-topics.
 * In ALL mode each toggle sends a register or deregister request and updates the sub-topic's
 * checked and registered flags. In the other two modes the choice is saved through Store as a
 * comma-separated id string. Backing out of the topic list returns the chosen ids and the question
 * type as the activity result, then finishes.
 */
package com.bellevan.exampl;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.appindexing.Thing;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.gson.Gson;
import com.bellevan.exampl.adapters.FilterSubTopicsSelectionAdapter;
import com.bellevan.exampl.adapters.NotAnswerdAdapter;
import com.bellevan.exampl.adapters.SubjectSelectionAdapter;
import com.bellevan.exampl.api.SubjectApi;
import com.bellevan.exampl.api.SubjectService;
import com.bellevan.exampl.model.AllOrNone;
import com.bellevan.exampl.model.DataHolder;
import com.bellevan.exampl.model.Store;
import com.bellevan.exampl.model.SubTopic;
import com.bellevan.exampl.model.Subject;
import com.bellevan.exampl.model.Topic;
import com.bellevan.exampl.model.User;
import com.bellevan.exampl.subjectmodel.SubjectsResponse;
import com.bellevan.exampl.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class FilterActivity extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener {

	/**
	 * Question-type codes held in mQType and returned as the "q_type" extra. selectQType also
	 * paints the ALL tab for -1.
	 */
	public static final int ALL = 0;
	public static final int UNANSWERED = 1;
	public static final int NO_ACCEPTED_ANSWER = 2;

	/**
	 * Tab views whose backgrounds show the current mQType; selectQType repaints all three
	 * together.
	 */
	private View mTabAllQuestions;
	private View mTabUnanswered;
	private View mTabNoAcceptedAnswer;

	/**
	 * Topic list, looked up only when the subjects response is parsed. It holds either the
	 * selection adapter or a per-topic summary adapter, depending on the tab.
	 */
	private ListView mSubjectsList;
	private ListView mSubTopicsListview;

	/**
	 * Assigned in showSubTopicsPicker, so refreshButtonStates may only run after a topic has been
	 * opened.
	 */
	private View selectAllButton;
	private View selectNoneButton;

	/**
	 * True while the sub-topic picker is visible. goBack uses it to choose between returning to
	 * the topic list and finishing with a result.
	 */
	private boolean isSubTopicPickerShown;
	/**
	 * Currently selected question type
	 */
	private int mQType;

	/**
	 * Scratch counters for the tab summaries, reset for each topic. subTopicCount ends equal to
	 * the topic's sub-topic count.
	 */
	int checkedCount;
	int uncheckedCount;
	int subTopicCount;

	private ProgressDialog progressDialog;

	private GoogleApiClient client;

	private Store store;

	static int initialized = 0;

	/**
	 * topicsAll is the flattened, sorted topic list. Both list adapters and the picker index it by
	 * row position, so its order must match the rows shown.
	 */
	List<Topic> subTopicsAll;
	List<Integer> globalTopicsList = new ArrayList<Integer>();
	List<String> notAnsweredList;
	List<Topic> topicsAll;
	List<String> noAcceptedList;

	/**
	 * Last id strings read from Store by the unanswered and no-accepted tab handlers.
	 */
	String notAnswered;
	String noAcceptAnswered;

	/**
	 * One summary entry per topic, in topicsAll order, handed to NotAnswerdAdapter.
	 * onlycheckedsubtopics collects the names of one topic at a time and is cleared after each
	 * topic.
	 */
	ArrayList<AllOrNone> allornonearray;
	ArrayList<String> onlycheckedsubtopics;

	SubjectSelectionAdapter adapter;
	NotAnswerdAdapter summaryAdapter;


	/**
	 * Wires the tabs, up and reset to onClick, paints the tabs from the type saved in DataHolder,
	 * then starts the subjects fetch. mQType is then set to ALL and the tabs repainted with ALL
	 * enabled, so the screen opens in ALL mode. Retrofit delivers the response on the main thread
	 * after onCreate returns, so the response handler sees ALL.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Used only for the ALL tab's background at the end of this method.
		int disabledTabBackground = R.drawable.bg_filter_tab_disabled;
		super.onCreate(savedInstanceState);

		mView = getLayoutInflater().inflate(R.layout.activity_filter, null);
		setContentView(mView);
		Log.d("checked", "onitemclick");
		store = new Store(getApplicationContext());
		mTabAllQuestions = findViewById(R.id.tab_all_questions);
		mTabUnanswered = findViewById(R.id.tab_unanswered);
		mTabNoAcceptedAnswer = findViewById(R.id.tab_no_accepted_answer);

		mTabAllQuestions.setOnClickListener(this);
		mTabUnanswered.setOnClickListener(this);
		mTabNoAcceptedAnswer.setOnClickListener(this);
		findViewById(R.id.up).setOnClickListener(this);
		findViewById(R.id.reset).setOnClickListener(this);
		// Spinner reused by the subjects fetch and by the ALL-mode register and deregister
		// requests, alongside BaseActivity's showProgress and dismissProgress.
		progressDialog = new ProgressDialog(FilterActivity.this);
		progressDialog.setMessage("Getting subjects...");
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// Posted so it runs after layout, when measured heights exist. Every tab gets the tallest
		// height as its minimum: for heights 40, 56 and 48, h goes 40 to 56 and stays at 56.
		mTabNoAcceptedAnswer.post(new Runnable() {

			@Override
			public void run() {
				int h = mTabAllQuestions.getMeasuredHeight();
				// Only works to increase height.
				if (h <= mTabUnanswered.getMeasuredHeight()) {
					h = mTabUnanswered.getMeasuredHeight();
				}
				if (h <= mTabNoAcceptedAnswer.getMeasuredHeight()) {
					h = mTabNoAcceptedAnswer.getMeasuredHeight();
				}
				mTabAllQuestions.setMinimumHeight(h);
				mTabUnanswered.setMinimumHeight(h);
				mTabNoAcceptedAnswer.setMinimumHeight(h);
			}
		});

		// Only affects the first tab painting; mQType is overwritten with ALL a few steps later.
		mQType = DataHolder.getInstance().getFilterQType();
		selectQType();

		initialized = 1;

		getSubjectsList();

		// App Indexing client, connected in onStart and disconnected in onStop.
		client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
		mQType = ALL;
		mTabNoAcceptedAnswer.setBackgroundResource(R.drawable.bg_filter_tab_disabled);
		mTabUnanswered.setBackgroundResource(R.drawable.bg_corners_rounded_disabled);

		mTabAllQuestions.setBackgroundResource((mQType == ALL || mQType == -1) ? R.drawable.bg_filter_tab_enabled
				: disabledTabBackground);
	}

	private FilterSubTopicsSelectionAdapter subTopicsSelectionAdapter = null;

	/**
	 * Each call starts a new topicsAll and, on success, binds a new SubjectSelectionAdapter.
	 * goBack in ALL mode uses this to reload the registered state from the server. Requests carry
	 * the user token and the installation identifier as header strings.
	 */
	private void getSubjectsList() {

		progressDialog.show();
		Log.d("getsubjectlist", "looppppppppp");
		topicsAll = new ArrayList<Topic>();
		showProgress("Getting subjects...");

		final SubjectService service = Util.createRetrofit().create(SubjectService.class);

		Call<SubjectsResponse> call;

		call = service.getSubjects("Token token=" + User.getCurrent(getApplicationContext()).getUserToken(),
				"installation_identifier=" + Util.getInstallationIdentifier(getApplicationContext()));
		call.enqueue(new retrofit2.Callback<SubjectsResponse>() {
			@Override
			public void onResponse(Call<SubjectsResponse> call, Response<SubjectsResponse> response) {

				try {
					// The Retrofit body is turned back into JSON with Gson so Subject.parseList
					// can read its "subjects" array. A null body serialises to "null", which
					// JSONObject rejects with JSONException, as does a body without the array. The
					// list then stays unbound and only the progress is dismissed.
					List<Subject> subjects = Subject.parseList(new JSONObject(new Gson().toJson(response.body())).getJSONArray("subjects"));
					// Topics are appended subject by subject, so a subject with no topics adds
					// nothing.
					for(Subject subject: subjects){
						topicsAll.addAll(subject.getTopics());
						Log.d("subjecttopics",String.valueOf(subject.getTopics()));
						progressDialog.dismiss();
						
					}

					// Sorting happens before the adapter is bound, so row positions equal
					// topicsAll indices for onItemClick.
					Collections.sort(topicsAll);
					
					// The default marking depends on the type current when the response arrives.
					// ALL mirrors each sub-topic's registration; the other two mark every
					// sub-topic and store the full id list.
					mSubjectsList = (ListView) findViewById(R.id.subjects_list);
					adapter = new SubjectSelectionAdapter(FilterActivity.this, topicsAll, mQType);
					mSubjectsList.setAdapter(adapter);
					mSubjectsList.setOnItemClickListener(FilterActivity.this);
					if(mQType==ALL)
					defaultSelectAll(topicsAll);
					else if(mQType==UNANSWERED)
					defaultSelectAllForUnAnswered(topicsAll);
					else if (mQType==NO_ACCEPTED_ANSWER)
					defaultSelectAllForNoAcceptedAnswer(topicsAll);
					

				} catch (JSONException e) {
					e.printStackTrace();
				}

				// Runs after both success and a caught JSONException, so the spinner never stays
				// up after a response.
				progressDialog.dismiss();
				dismissProgress();
			}

			@Override
			public void onFailure(Call<SubjectsResponse> call, Throwable t) {
				// On failure topicsAll stays empty and no adapter is bound.
				progressDialog.dismiss();
				dismissProgress();
			}
		});


	}
	
	/**
	 * Marks every sub-topic and stores an id string that grows topic by topic; the last write
	 * holds every id. Topics A(3,5) and B(7) store "3,5," and then "3,5,7,". The trailing comma is
	 * harmless because String.split drops trailing empty pieces.
	 */
	private void defaultSelectAllForNoAcceptedAnswer(List<Topic> Topics) {
		String listString = "";
		for (Topic t : Topics) {
			for (SubTopic s : t.getSubTopics()) {
				s.setNotAcceptedAnswers(true);
				listString += s.getId()+",";
			}
			store.setFilterNoAcceptedAnswer(listString);
		}
		
	}

	/**
	 * Same as the no-accepted variant, but for the unanswered flag and its stored string.
	 */
	private void defaultSelectAllForUnAnswered(List<Topic> topics) {
		String listString = "";
		for (Topic t : topics) {
			for (SubTopic s : t.getSubTopics()) {
				s.setNotAnswered(true);
				listString += s.getId()+",";
			}
			store.setFilterNotAnswered(listString);
		}
		
	}

	/**
	 * In ALL mode "checked" means registered on the server, so the flags are copied from each
	 * sub-topic's registration.
	 */
	private void defaultSelectAll(List<Topic> Topics) {
		mQType = ALL;
		for(Topic t: Topics){
			for(SubTopic s: t.getSubTopics()){
				if(s.isRegistered()){
					s.setChecked(true);
				}else{
					s.setChecked(false);
				}
			}
		}
		
	}

	/**
	 * position is a row of mSubjectsList and is used directly as an index into topicsAll.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

		Log.d("topicsall",String.valueOf(position));
		showSubTopicsPicker(position);

	}

	/**
	 * Swaps the topic list for the sub-topic picker and binds an adapter over the topic's own
	 * sub-topic list. Flags changed here and in the click handler therefore appear once the
	 * adapter is notified. In the two stored-list modes, each flag is first rebuilt from the
	 * stored id string.
	 */
	private void showSubTopicsPicker(final int position) {
		isSubTopicPickerShown = true;
		Log.d("topicsall",String.valueOf(topicsAll));
		final Topic item = topicsAll.get(position);
		selectAllButton = findViewById(R.id.tab_select_all);
		selectNoneButton = findViewById(R.id.tab_select_none);

		findViewById(R.id.subtopics_selection).setVisibility(View.VISIBLE);
		findViewById(R.id.topics_selection).setVisibility(View.GONE);

		selectAllButton.setOnClickListener(this);
		selectNoneButton.setOnClickListener(this);

		mSubTopicsListview = (ListView) findViewById(R.id.subtopics_list);
		if (mQType == ALL) {

			subTopicsSelectionAdapter = new FilterSubTopicsSelectionAdapter(this, item.getSubTopics(), mQType);
			Log.i("theadaptervalues", String.valueOf(subTopicsSelectionAdapter));
		} else if (mQType == UNANSWERED) {

			List<SubTopic> subTopics = item.getSubTopics();
			for (int i = 0; i < subTopics.size(); i++) {
				// changeFlag marks the ids found in the stored string. It is cleared first so
				// flags from an earlier opening don't carry over.
				subTopics.get(i).setChangeFlag(false);
				Log.d("subtopici", String.valueOf(subTopics.get(i)));
			}

			String notAnswered = store.getKeyFilterNotAnswered();

			// Keeps a copy of the stored unanswered string under "key" in "mypref";
			// selectedQuestions reads it back.
			SharedPreferences sharedpref = getSharedPreferences("mypref", Context.MODE_PRIVATE);

			SharedPreferences.Editor editor = sharedpref.edit();
			editor.putString("key", notAnswered);

			editor.commit();

			List<String> notAnsweredList = null;
			// The regex also trims spaces around commas, so " 3 , 5 ," yields "3" and "5".
			if (!TextUtils.isEmpty(notAnswered))
				notAnsweredList = Arrays.asList(notAnswered.split("\\s*,\\s*"));

			if (notAnsweredList != null && notAnsweredList.size() > 0) {
				for (int i = 0; i < notAnsweredList.size(); i++) {
					for (int k = 0; k < subTopics.size(); k++) {
						// The emptiness test keeps an empty piece from reaching Integer.parseInt.
						// A non-numeric piece would still throw NumberFormatException. Stored
						// "3,7," with sub-topics 3 and 5 marks only 3.
						if (!TextUtils.isEmpty(notAnsweredList.get(i)) && subTopics.get(k).getId() == Integer.parseInt(notAnsweredList.get(i))) {
							Log.i("thesubtopicsvalue", String.valueOf(subTopics.get(k).getId()));
							Log.i("thesubtopicsvalue", String.valueOf(Integer.parseInt(notAnsweredList.get(i))));
							Log.i(
									"thesubtopicsvalue",
									String.valueOf(!TextUtils.isEmpty(notAnsweredList.get(i))
											&& subTopics.get(k).getId() == Integer.parseInt(notAnsweredList.get(i))));
							subTopics.get(k).setNotAnswered(true);
							subTopics.get(k).setChangeFlag(true);
						}
					}
				}
			} else {
				Log.i("thesubtopicslist", String.valueOf(notAnsweredList));
				for (int j = 0; j < subTopics.size(); j++) {
					subTopics.get(j).setNotAnswered(false);
				}

			}
			// changeFlag decides the final state: a sub-topic whose id is not in the stored string
			// ends up false, even if it was set before.
			for (int j = 0; j < subTopics.size(); j++) {
				if (subTopics.get(j).isChangeFlag()) {
					subTopics.get(j).setNotAnswered(true);
				} else {
					subTopics.get(j).setNotAnswered(false);
				}
			}
			subTopicsSelectionAdapter = new FilterSubTopicsSelectionAdapter(this, topicsAll.get(position).getSubTopics(), mQType);
		} else if (mQType == NO_ACCEPTED_ANSWER) {
			List<SubTopic> subTopics = item.getSubTopics();
			for (int i = 0; i < subTopics.size(); i++) {
				subTopics.get(i).setChangeFlag(false);
			}

			String noAcceptAnswered = store.getKeyFilterNoAcceptedAnswered();
			List<String> noAcceptedanswersList = null;
			if (!TextUtils.isEmpty(noAcceptAnswered))
				noAcceptedanswersList = Arrays.asList(noAcceptAnswered.split("\\s*,\\s*"));

			if (noAcceptedanswersList != null && noAcceptedanswersList.size() > 0) {
				for (int i = 0; i < noAcceptedanswersList.size(); i++) {
					for (int k = 0; k < subTopics.size(); k++) {
						if (!TextUtils.isEmpty(noAcceptedanswersList.get(i)) && subTopics.get(k).getId() == Integer.parseInt(noAcceptedanswersList.get(i))) {
							subTopics.get(k).setNotAcceptedAnswers(true);
							subTopics.get(k).setChangeFlag(true);

						}
					}
				}
			} else {
				for (int j = 0; j < subTopics.size(); j++) {
					subTopics.get(j).setNotAcceptedAnswers(false);
				}
			}
			for (int j = 0; j < subTopics.size(); j++) {
				if (subTopics.get(j).isChangeFlag()) {
					subTopics.get(j).setNotAcceptedAnswers(true);
				} else {
					subTopics.get(j).setNotAcceptedAnswers(false);
				}
			}
			subTopicsSelectionAdapter = new FilterSubTopicsSelectionAdapter(this, topicsAll.get(position).getSubTopics(), mQType);

		}

		// i indexes the open topic's sub-topics. position comes from the enclosing call, so the
		// handler always edits the topic that was opened.
		mSubTopicsListview.setAdapter(subTopicsSelectionAdapter);
		mSubTopicsListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int i, long id) {
				Log.d("checked", "onitemclick");
				// ALL mode toggles the server registration. The flags change only in onResponse,
				// so after a failed request the row keeps its old state.
				if (mQType == ALL) {

					final SubTopic subItem = topicsAll.get(position).getSubTopics().get(i);
					new SubjectApi(FilterActivity.this);
					if (!subItem.isChecked()) {
						final SubjectService service = Util.createRetrofit().create(SubjectService.class);

						Call<Void> call;

						call = service.register("Token token=" + User.getCurrent(getApplicationContext()).getUserToken(),
								"installation_identifier=" + Util.getInstallationIdentifier(getApplicationContext()),subItem.getId());
							
						showProgress("Loading...");
						call.enqueue(new retrofit2.Callback<Void>() {
							@Override
							public void onResponse(Call<Void> call, Response<Void> response) {
								subItem.setChecked(true);
								subItem.setRegistered(true);
								refreshButtonStates(item, mQType);
								subTopicsSelectionAdapter.notifyDataSetChanged();
								dismissProgress();

							}

							@Override
							public void onFailure(Call<Void> call, Throwable t) {

								dismissProgress();
							}
						});
						Log.d("checked", "notchecked");
					} else {

						// Only the deregister path shows the shared spinner; both of its callbacks
						// dismiss it.
						progressDialog.setMessage("Loading...");
						progressDialog.show();

						final SubjectService service = Util.createRetrofit().create(SubjectService.class);

						Call<Void> call;

						call = service.deregister("Token token=" + User.getCurrent(getApplicationContext()).getUserToken(),
								"installation_identifier=" + Util.getInstallationIdentifier(getApplicationContext()),subItem.getId());
						showProgress("Loading...");

						call.enqueue(new retrofit2.Callback<Void>() {
							@Override
							public void onResponse(Call<Void> call, Response<Void> response) {
								subItem.setChecked(false);
								subItem.setRegistered(false);
								refreshButtonStates(item, mQType);
								subTopicsSelectionAdapter.notifyDataSetChanged();
								progressDialog.dismiss();
								dismissProgress();

							}

							@Override
							public void onFailure(Call<Void> call, Throwable t) {
								progressDialog.dismiss();
								dismissProgress();
							}
						});

						Log.d("checked", "checked");
					}
				} else if (mQType == UNANSWERED) {

					final SubTopic subItem = topicsAll.get(position).getSubTopics().get(i);
					subItem.setNotAnswered(!subItem.isNotAnswered());
					refreshButtonStates(topicsAll.get(position), mQType);

					subTopicsSelectionAdapter.notifyDataSetChanged();

					String notAnswered = store.getKeyFilterNotAnswered();
					if (!TextUtils.isEmpty(notAnswered)) {
						List<String> notAnsweredList = Arrays.asList(notAnswered.split("\\s*,\\s*"));
						Set set = new HashSet(notAnsweredList);
						if (subItem.isNotAnswered()) {
							set.add("" + subItem.getId());
						} else {
							set.remove("" + subItem.getId());
						}
						Iterator iter = set.iterator();
						String listString = "";
						while (iter.hasNext()) {
							listString += (iter.next() + ",");
						}
						store.setFilterNotAnswered(listString);
					} else {
						// With nothing stored, the tapped id is written on its own, whatever the
						// new flag.
						store.setFilterNotAnswered(subItem.getId() + ",");
					}

				} else if (mQType == NO_ACCEPTED_ANSWER) {

					// Mirrors the unanswered branch, using the no-accepted flag and its stored
					// string.
					final SubTopic subItem = topicsAll.get(position).getSubTopics().get(i);
					subItem.setNotAcceptedAnswers(!subItem.isNotAcceptedAnswers());
					refreshButtonStates(topicsAll.get(position), mQType);
					subTopicsSelectionAdapter.notifyDataSetChanged();

					String noAcceptAnswered = store.getKeyFilterNoAcceptedAnswered();
					if (!TextUtils.isEmpty(noAcceptAnswered)) {
						List<String> noAcceptedList = Arrays.asList(noAcceptAnswered.split("\\s*,\\s*"));
						Set set = new HashSet(noAcceptedList);
						if (subItem.isNotAcceptedAnswers()) {
							set.add("" + subItem.getId());
						} else {
							set.remove("" + subItem.getId());
						}
						Iterator iter = set.iterator();
						String listString = "";
						while (iter.hasNext()) {
							listString += (iter.next() + ",");
						}
						store.setFilterNoAcceptedAnswer(listString);
					} else {
						store.setFilterNoAcceptedAnswer(subItem.getId() + ",");
					}

				}
			}
		});
		// Sets the Select all / Select none highlight for the topic as it opens.
		refreshButtonStates(item, mQType);
		Log.d("checked", "checked");

	}

	/**
	 * Resets both buttons, then highlights Select all when Topic reports every sub-topic checked
	 * for qtype, or Select none when it reports zero. A mixed topic highlights neither. Reset is
	 * hidden while the picker shows.
	 */
	private void refreshButtonStates(Topic item, int qtype) {

		selectAllButton.setBackgroundResource(R.drawable.bg_filter_tab_disabled);
		selectNoneButton.setBackgroundResource(R.drawable.bg_filter_tab_disabled);

		if (item.areAllSubTopicsChecked(qtype)) {
			selectAllButton.setBackgroundResource(R.drawable.bg_filter_tab_enabled);
		} else if (item.getNoOfCheckedSubTopics(qtype) == 0) {
			selectNoneButton.setBackgroundResource(R.drawable.bg_filter_tab_enabled);
		}

		if (isSubTopicPickerShown)
			findViewById(R.id.reset).setVisibility(View.GONE);
		else
			findViewById(R.id.reset).setVisibility(View.VISIBLE);

	}

	/**
	 * Runs from the reset button, which is visible only on the topic list, and turns on every
	 * sub-topic of every topic for the current mode. In ALL mode it also fills the unanswered and
	 * no-accepted strings. It sends one register request per sub-topic without waiting for the
	 * replies.
	 */
	private void selectAllReset() {

		if (mQType == ALL) {
			
			for (int i = 0; i < topicsAll.size(); i++) {
				// Each topic's sub-topic list is replaced by a new list holding the same SubTopic
				// objects.
				List<SubTopic> mSubTopics = new ArrayList<SubTopic>();

				for (int j = 0; j < topicsAll.get(i).getSubTopics().size(); j++) {
					final SubTopic sub = topicsAll.get(i).getSubTopics().get(j);
					// Checked locally before the request is sent; a failed request does not undo
					// it.
					sub.setChecked(true);


					final SubjectService service = Util.createRetrofit().create(SubjectService.class);

					Call<Void> call;

					call = service.register("Token token=" + User.getCurrent(getApplicationContext()).getUserToken(),
							"installation_identifier=" + Util.getInstallationIdentifier(getApplicationContext()),sub.getId());
					showProgress("Loading...");
					call.enqueue(new retrofit2.Callback<Void>() {
						@Override
						public void onResponse(Call<Void> call, Response<Void> response) {
						
							dismissProgress();

						}

						@Override
						public void onFailure(Call<Void> call, Throwable t) {
							
							dismissProgress();
						}
					});
					mSubTopics.add(sub);

				}
				topicsAll.get(i).setSubTopics(mSubTopics);
			}

			adapter.notifyDataSetChanged();

			// The string is built across all topics, so it ends with every id: topics A(3,5) and
			// B(7) give "3,5,7,".
			String listString = "";
			for (int i = 0; i < topicsAll.size(); i++) {
				List<SubTopic> mSubTopics = new ArrayList<SubTopic>();

				for (int j = 0; j < topicsAll.get(i).getSubTopics().size(); j++) {
					SubTopic sub = topicsAll.get(i).getSubTopics().get(j);
					sub.setNotAnswered(true);
					listString += sub.getId() + ",";
					mSubTopics.add(sub);
				}
				topicsAll.get(i).setSubTopics(mSubTopics);

			}
			adapter.notifyDataSetChanged();

			store.setFilterNotAnswered(listString);

			listString = "";
			for (int i = 0; i < topicsAll.size(); i++) {
				List<SubTopic> mSubTopics = new ArrayList<SubTopic>();

				for (int j = 0; j < topicsAll.get(i).getSubTopics().size(); j++) {
					SubTopic sub = topicsAll.get(i).getSubTopics().get(j);
					sub.setNotAcceptedAnswers(true);
					listString += sub.getId() + ",";
					mSubTopics.add(sub);
				}
				topicsAll.get(i).setSubTopics(mSubTopics);
			}
			adapter.notifyDataSetChanged();
			store.setFilterNoAcceptedAnswer(listString);

		} else if (mQType == UNANSWERED) {
			String listString = "";
			for (int i = 0; i < topicsAll.size(); i++) {
				List<SubTopic> mSubTopics = new ArrayList<SubTopic>();

				for (int j = 0; j < topicsAll.get(i).getSubTopics().size(); j++) {
					SubTopic sub = topicsAll.get(i).getSubTopics().get(j);
					sub.setNotAnswered(true);
					listString += sub.getId() + ",";
					mSubTopics.add(sub);
				}
				topicsAll.get(i).setSubTopics(mSubTopics);

			}
			adapter.notifyDataSetChanged();

			store.setFilterNotAnswered(listString);
			// The tab's summaries are what shows, so they are rebuilt from the new stored list.
			onClick(findViewById(R.id.tab_unanswered));

		} else if (mQType == NO_ACCEPTED_ANSWER) {

			String listString = "";
			for (int i = 0; i < topicsAll.size(); i++) {
				List<SubTopic> mSubTopics = new ArrayList<SubTopic>();

				for (int j = 0; j < topicsAll.get(i).getSubTopics().size(); j++) {
					SubTopic sub = topicsAll.get(i).getSubTopics().get(j);
					sub.setNotAcceptedAnswers(true);
					listString += sub.getId() + ",";
					mSubTopics.add(sub);
				}
				topicsAll.get(i).setSubTopics(mSubTopics);
			}
			adapter.notifyDataSetChanged();
			store.setFilterNoAcceptedAnswer(listString);
			// Re-runs the tab handler so the summary list reflects the new stored string.
			onClick(findViewById(R.id.tab_no_accepted_answer));

		}

	}

	/**
	 * Applies to the open topic only, taking its sub-topics from the picker's adapter. In ALL mode
	 * it sends one register request per sub-topic. Each response redraws the list and dismisses
	 * the spinner, whether or not the others have returned.
	 */
	@SuppressWarnings("unchecked")
	private void selectAll() {

		if (mQType == ALL) {
			final FilterSubTopicsSelectionAdapter subTopicsAdapter = (FilterSubTopicsSelectionAdapter) mSubTopicsListview.getAdapter();
			progressDialog.setMessage("Loading...");
			progressDialog.show();
			for (final SubTopic sub : subTopicsAdapter.getItems()) {
				sub.setChecked(true);


				final SubjectService service = Util.createRetrofit().create(SubjectService.class);

				Call<Void> call;

				call = service.register("Token token=" + User.getCurrent(getApplicationContext()).getUserToken(),
						"installation_identifier=" + Util.getInstallationIdentifier(getApplicationContext()),sub.getId());
				showProgress("Loading...");
				call.enqueue(new retrofit2.Callback<Void>() {
					@Override
					public void onResponse(Call<Void> call, Response<Void> response) {
						subTopicsAdapter.notifyDataSetChanged();
						progressDialog.dismiss();
						dismissProgress();

					}

					@Override
					public void onFailure(Call<Void> call, Throwable t) {
						progressDialog.dismiss();
						dismissProgress();
					}
				});

			}

		} else if (mQType == UNANSWERED) {

			// This topic's ids are added to those stored for the other topics, each once.
			String listString = store.getKeyFilterNotAnswered();
			final FilterSubTopicsSelectionAdapter subTopicsAdapter = (FilterSubTopicsSelectionAdapter) mSubTopicsListview.getAdapter();
			for (SubTopic sub : subTopicsAdapter.getItems()) {
				sub.setNotAnswered(true);
				// Prefixing a comma to both sides matches whole ids only. Stored "13,5," with id 3
				// gives ",13,5,", which lacks ",3,", so 3 is appended to give "13,5,3,".
				if (!("," + listString).contains("," + sub.getId() + ","))
					listString += sub.getId() + ",";
			}
			store.setFilterNotAnswered(listString);

			subTopicsAdapter.notifyDataSetChanged();

		} else if (mQType == NO_ACCEPTED_ANSWER) {

			// Same merge for the no-accepted string: ids already stored for other topics are kept,
			// and each new id is added once.
			String listString = store.getKeyFilterNoAcceptedAnswered();
			final FilterSubTopicsSelectionAdapter subTopicsAdapter = (FilterSubTopicsSelectionAdapter) mSubTopicsListview.getAdapter();
			for (SubTopic sub : subTopicsAdapter.getItems()) {
				sub.setNotAcceptedAnswers(true);
				if (!("," + listString).contains("," + sub.getId() + ","))
					listString += sub.getId() + ",";
			}
			store.setFilterNoAcceptedAnswer(listString);

			subTopicsAdapter.notifyDataSetChanged();

		}

	}

	/**
	 * Turns off every sub-topic of the open topic. In ALL mode this sends one deregister request
	 * per sub-topic. In the other modes only this topic's ids leave the stored list.
	 */
	private void selectNone() {
		if (mQType == ALL) {
			progressDialog.setMessage("Loading...");
			progressDialog.show();
			final FilterSubTopicsSelectionAdapter subTopicsAdapter = (FilterSubTopicsSelectionAdapter) mSubTopicsListview.getAdapter();
			new SubjectApi(FilterActivity.this);
			for (SubTopic sub : subTopicsAdapter.getItems()) {
				// Unchecked locally at once, before the deregister reply arrives.
				sub.setChecked(false);

				final SubjectService service = Util.createRetrofit().create(SubjectService.class);

				Call<Void> call;

				call = service.deregister("Token token=" + User.getCurrent(getApplicationContext()).getUserToken(),
						"installation_identifier=" + Util.getInstallationIdentifier(getApplicationContext()),sub.getId());
				showProgress("Loading...");
				call.enqueue(new retrofit2.Callback<Void>() {
					@Override
					public void onResponse(Call<Void> call, Response<Void> response) {
						subTopicsAdapter.notifyDataSetChanged();
						progressDialog.dismiss();
						dismissProgress();

					}

					@Override
					public void onFailure(Call<Void> call, Throwable t) {
						progressDialog.dismiss();
						dismissProgress();
					}
				});

			}

		} else if (mQType == UNANSWERED) {

			final FilterSubTopicsSelectionAdapter subTopicsAdapter = (FilterSubTopicsSelectionAdapter) mSubTopicsListview.getAdapter();
			// The leading comma lets the first id match ",id,". Stored "3,5,7," becomes ",3,5,7,";
			// removing 5 gives ",3,7,", and substring(1) stores "3,7,". An empty stored string
			// stays empty.
			String listString = "," + store.getKeyFilterNotAnswered();
			for (SubTopic sub : subTopicsAdapter.getItems()) {
				sub.setNotAnswered(false);
				listString = listString.replace("," + sub.getId() + ",", ",");
			}
			store.setFilterNotAnswered(listString.substring(1));
			subTopicsAdapter.notifyDataSetChanged();

		} else if (mQType == NO_ACCEPTED_ANSWER) {
			final FilterSubTopicsSelectionAdapter subTopicsAdapter = (FilterSubTopicsSelectionAdapter) mSubTopicsListview.getAdapter();
			String listString = "," + store.getKeyFilterNoAcceptedAnswered();
			for (SubTopic sub : subTopicsAdapter.getItems()) {
				sub.setNotAcceptedAnswers(false);
				listString = listString.replace("," + sub.getId() + ",", ",");
			}
			store.setFilterNoAcceptedAnswer(listString.substring(1));
			subTopicsAdapter.notifyDataSetChanged();

		}

	}

	/**
	 * The ids of the checked sub-topics of every topic shown.
	 */
	private ArrayList<Integer> getFilteredIds() {
		ArrayList<Integer> filtered_subjects_ids = new ArrayList<Integer>();
		// Returns an empty list if no subjects were loaded. In ALL mode the in-memory checked
		// flags are the source.
		if (topicsAll != null) {
			for (Topic t : topicsAll) {
				for (SubTopic sub : t.getSubTopics()) {
					if (sub.isChecked())
						filtered_subjects_ids.add(sub.getId());
				}
			}
		}
		return filtered_subjects_ids;
	}

	/**
	 * Turns the stored unanswered string into ids. Trailing empty pieces are dropped by split, but
	 * an empty inner piece ("3,,5") or a non-numeric one makes parseInt throw
	 * NumberFormatException.
	 */
	private ArrayList<Integer> getFilteredIdsForNotAnswer() {
		ArrayList<Integer> filtered_subjects_ids_notanswer = new ArrayList<Integer>();
		String notAnswered = store.getKeyFilterNotAnswered();
		if (!TextUtils.isEmpty(notAnswered)) {
			List<String> notAnsweredList = Arrays.asList(notAnswered.split("\\s*,\\s*"));
			if (notAnsweredList.size() > 0) {
				for (int i = 0; i < notAnsweredList.size(); i++) {
					filtered_subjects_ids_notanswer.add(Integer.parseInt(notAnsweredList.get(i)));
				}

			}
		}
		return filtered_subjects_ids_notanswer;
	}

	/**
	 * Each tab handler stores the chosen type in DataHolder and rebinds mSubjectsList. The up,
	 * reset, select-all and select-none buttons route here too.
	 */
	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.up:
			goBack();
			break;

		case R.id.reset:
			reset();
			break;

		// In ALL mode the topic list shows the selection adapter with the in-memory flags.
		case R.id.tab_all_questions:
			mQType = ALL;
			selectQType();
			DataHolder.getInstance().setFilterQType(mQType);
			adapter = new SubjectSelectionAdapter(this, topicsAll, mQType);
			mSubjectsList.setAdapter(adapter);
			adapter.notifyDataSetChanged();
			break;

		// Builds one summary per topic from the stored unanswered string and shows it in place of
		// the topic list.
		case R.id.tab_unanswered:
			
			mQType = UNANSWERED;
			selectQType();
			DataHolder.getInstance().setFilterQType(mQType);

			notAnswered = store.getKeyFilterNotAnswered();
			Log.d("aaanotanswerd", notAnswered);
			Log.d("aaatopicsAll", String.valueOf(topicsAll));
			subTopicsAll = null;
			notAnsweredList = null;
			allornonearray = new ArrayList<AllOrNone>();
			onlycheckedsubtopics = new ArrayList<String>();

			// Per topic: "All", "None" or the names of the selected sub-topics
			if (TextUtils.isEmpty(notAnswered)) {
				for (int i = 0; i < topicsAll.size(); i++) {
					Log.d("aaasubtopsize", String.valueOf(topicsAll.get(i).getSubTopics().size()));
					allornonearray.add(new AllOrNone("None"));
				}
				
			} else if (!TextUtils.isEmpty(notAnswered)) {
				notAnsweredList = Arrays.asList(notAnswered.split("\\s*,\\s*"));
				for (int i = 0; i < topicsAll.size(); i++) {
					Log.d("aaasubtopsize", String.valueOf(topicsAll.get(i).getSubTopics().size()));
					// Each sub-topic adds to checkedCount or uncheckedCount. Sub-topics 3 "A", 5
					// "B" and 7 "C" with "3,7," stored give 2 and 1, so the summary is "A\tC\t". A
					// topic without sub-topics matches 0 == 0 and shows "All".
					checkedCount = 0;
					uncheckedCount = 0;
					subTopicCount = 0;
					while (subTopicCount < topicsAll.get(i).getSubTopics().size()) {
						
						SubTopic sub = topicsAll.get(i).getSubTopics().get(subTopicCount);
						Log.d("aaasub", String.valueOf(sub.getId()));
						if (( notAnsweredList).contains(String.valueOf(sub.getId()))) {
							checkedCount++;
							onlycheckedsubtopics.add(sub.getName());
						} else if (!(notAnsweredList).contains(String.valueOf(sub.getId()))) {
							uncheckedCount++;
						}
						
							
						for(int k=0;k<notAnsweredList.size();k++){
								if(String.valueOf(sub.getId())==notAnsweredList.get(k).toString()){
									Toast.makeText(getApplicationContext(), "valueof k", Toast.LENGTH_LONG).show();
									Log.d("aaasub", String.valueOf(sub.getId()));
								}
							}
						subTopicCount++;

					}
						
					String listString = "";

					if (checkedCount == subTopicCount) {

						allornonearray.add(new AllOrNone("All"));
						onlycheckedsubtopics.clear();

					} else if (uncheckedCount == subTopicCount) {

						allornonearray.add(new AllOrNone("None"));
						onlycheckedsubtopics.clear();
					} else {
						for (String s : onlycheckedsubtopics) {
							listString += s + "\t";
						}

						allornonearray.add(new AllOrNone(listString));
						onlycheckedsubtopics.clear();
					}

				}
				
			}
			
			
			// The summary adapter set right after this replaces it, so only the summary adapter
			// stays on the list.
			adapter = new SubjectSelectionAdapter(this, topicsAll, mQType);
			mSubjectsList.setAdapter(adapter);
			adapter.notifyDataSetChanged();

			summaryAdapter = new NotAnswerdAdapter(this, topicsAll, allornonearray, mQType);

			mSubjectsList.setAdapter(summaryAdapter);
			Log.d("msubjectslist", String.valueOf(mSubjectsList));
			summaryAdapter.notifyDataSetChanged();

			break;

		// Same summary build, from the stored no-accepted string.
		case R.id.tab_no_accepted_answer:
			mQType = NO_ACCEPTED_ANSWER;
			selectQType();
			DataHolder.getInstance().setFilterQType(mQType);

			noAcceptAnswered = store.getKeyFilterNoAcceptedAnswered();

			subTopicsAll = null;
			notAnsweredList = null;
			allornonearray = new ArrayList<AllOrNone>();
			onlycheckedsubtopics = new ArrayList<String>();

			if (TextUtils.isEmpty(noAcceptAnswered)) {
				for (int i = 0; i < topicsAll.size(); i++) {
					Log.d("aaasubtopsize", String.valueOf(topicsAll.get(i).getSubTopics().size()));
					allornonearray.add(new AllOrNone("None"));
				}
				

			} else if (!TextUtils.isEmpty(noAcceptAnswered)) {
				noAcceptedList = Arrays.asList(noAcceptAnswered.split("\\s*,\\s*"));

				for (int i = 0; i < topicsAll.size(); i++) {
					Log.d("aaasubtopsize", String.valueOf(topicsAll.get(i).getSubTopics().size()));
					checkedCount = 0;
					uncheckedCount = 0;
					subTopicCount = 0;
					while (subTopicCount < topicsAll.get(i).getSubTopics().size()) {
						SubTopic sub = topicsAll.get(i).getSubTopics().get(subTopicCount);
						Log.d("aaasub", String.valueOf(sub.getId()));
						if ((noAcceptedList).contains(String.valueOf(sub.getId()))) {
							checkedCount++;
							onlycheckedsubtopics.add(sub.getName());
						} else if (!(noAcceptedList).contains(String.valueOf(sub.getId()))) {
							uncheckedCount++;
						}
						subTopicCount++;

					}

					String listString = "";
					if (checkedCount == subTopicCount) {

						allornonearray.add(new AllOrNone("All"));
						onlycheckedsubtopics.clear();

					} else if (uncheckedCount == subTopicCount) {

						allornonearray.add(new AllOrNone("None"));
						onlycheckedsubtopics.clear();
					} else {
						for (String s : onlycheckedsubtopics) {
							listString += s + "\t";
						}

					allornonearray.add(new AllOrNone(listString));
					onlycheckedsubtopics.clear();
					}

				}

			}

			
			summaryAdapter = new NotAnswerdAdapter(this, topicsAll, allornonearray, mQType);

			mSubjectsList.setAdapter(summaryAdapter);
			summaryAdapter.notifyDataSetChanged();
			break;
		// The button is highlighted before the change is applied; refreshButtonStates is not
		// called here.
		case R.id.tab_select_all:
			v.setBackgroundResource(R.drawable.bg_filter_tab_enabled);
			findViewById(R.id.tab_select_none).setBackgroundResource(R.drawable.bg_filter_tab_disabled);

			selectAll();
			break;
		case R.id.tab_select_none:
			v.setBackgroundResource(R.drawable.bg_filter_tab_enabled);
			findViewById(R.id.tab_select_all).setBackgroundResource(R.drawable.bg_filter_tab_disabled);
			selectNone();

			break;
		default:
			break;
		}
	}

	/**
	 * Logs the string saved by showSubTopicsPicker and builds the stored unanswered id list. It
	 * shows a toast only when List.contains matches the given sub-topic against those strings.
	 */
	public void selectedQuestions(SubTopic subtopic) {

		SharedPreferences sharedpref = getSharedPreferences("mypref", Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = sharedpref.edit();
		String channel = sharedpref.getString("key", "");
		Log.d("channel", channel);

		Store store = new Store(getApplicationContext());
		String notAnswered = store.getKeyFilterNotAnswered();
		List<String> notAnsweredList = null;
		if (!TextUtils.isEmpty(notAnswered))
			notAnsweredList = Arrays.asList(notAnswered.split("\\s*,\\s*"));

		if (notAnsweredList != null && notAnsweredList.contains(subtopic)) {
			Toast.makeText(getApplicationContext(), "value", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Reset re-selects everything for the current mode.
	 */
	private void reset() {

		selectAllReset();
	}

	/**
	 * From the picker, returns to the topic list and refreshes it: ALL reloads from the server,
	 * and the other modes rebuild their summary through the tab handler. From the topic list,
	 * applies the filter and finishes. The system back key comes here as well.
	 */
	private void goBack() {
		if (isSubTopicPickerShown) {
			isSubTopicPickerShown = false;
			findViewById(R.id.subtopics_selection).setVisibility(View.GONE);
			findViewById(R.id.topics_selection).setVisibility(View.VISIBLE);
			if (mQType == ALL) {
				getSubjectsList();


			} else if (mQType == UNANSWERED) {
				View v = findViewById(R.id.tab_unanswered);
				onClick(v);
			} else if (mQType == NO_ACCEPTED_ANSWER) {
				View v = findViewById(R.id.tab_no_accepted_answer);
				onClick(v);
			}

		} else {
			applyFilter();
		}
		if (isSubTopicPickerShown)
			findViewById(R.id.reset).setVisibility(View.GONE);
		else
			findViewById(R.id.reset).setVisibility(View.VISIBLE);
		return;
	}

	/**
	 * Sets a result only when the list is bound and has rows; otherwise the activity finishes
	 * without calling setResult. ALL returns the in-memory checked ids; the other modes return the
	 * ids from their stored strings.
	 */
	private void applyFilter() {

		if (mQType == ALL) {
			if (mSubjectsList != null && mSubjectsList.getCount() > 0)
				setResult(RESULT_OK, new Intent().putIntegerArrayListExtra("filtered_subject_ids", getFilteredIds()).putExtra("q_type", mQType));

		} else if (mQType == UNANSWERED) {
			if (mSubjectsList != null && mSubjectsList.getCount() > 0)
				setResult(RESULT_OK,
						new Intent().putIntegerArrayListExtra("filtered_subject_ids", getFilteredIdsForNotAnswer()).putExtra("q_type", mQType));
		} else if (mQType == NO_ACCEPTED_ANSWER) {
			if (mSubjectsList != null && mSubjectsList.getCount() > 0)
				setResult(RESULT_OK,
						new Intent().putIntegerArrayListExtra("filtered_subject_ids", getFilteredIdsForNoAcceptedAnswer()).putExtra("q_type", mQType));
		}
		finish();
	}

	/**
	 * Same parsing as the unanswered variant, applied to the stored no-accepted string.
	 */
	private ArrayList<Integer> getFilteredIdsForNoAcceptedAnswer() {
		ArrayList<Integer> filtered_subjects_ids_noaccepted = new ArrayList<Integer>();
		String noAcceptAnswered = store.getKeyFilterNoAcceptedAnswered();
		if (!TextUtils.isEmpty(noAcceptAnswered)) {
			List<String> noAcceptedList = Arrays.asList(noAcceptAnswered.split("\\s*,\\s*"));
			if (noAcceptedList.size() > 0) {
				for (int i = 0; i < noAcceptedList.size(); i++) {
					filtered_subjects_ids_noaccepted.add(Integer.parseInt(noAcceptedList.get(i)));
				}

			}
		}
		return filtered_subjects_ids_noaccepted;
	}

	/**
	 * Exactly one tab is highlighted, and -1 counts as ALL.
	 */
	private void selectQType() {
		mTabAllQuestions.setBackgroundResource((mQType == ALL || mQType == -1) ? R.drawable.bg_filter_tab_enabled : R.drawable.bg_filter_tab_disabled);
		mTabUnanswered.setBackgroundResource((mQType == UNANSWERED) ? R.drawable.bg_filter_tab_enabled : R.drawable.bg_filter_tab_disabled);
		mTabNoAcceptedAnswer.setBackgroundResource((mQType == NO_ACCEPTED_ANSWER) ? R.drawable.bg_filter_tab_enabled : R.drawable.bg_filter_tab_disabled);
	}

	/**
	 * Routes back presses through goBack, so leaving the topic list returns the filter result.
	 */
	@Override
	public void onBackPressed() {
		goBack();
	}

	/**
	 * Builds the App Indexing view action for this screen.
	 */
	public Action getIndexApiAction() {
		Thing object = new Thing.Builder().setName("Filter Page")
				.setUrl(Uri.parse("http://[ENTER-YOUR-URL-HERE]"))
				.build();
		return new Action.Builder(Action.TYPE_VIEW).setObject(object).setActionStatus(Action.STATUS_TYPE_COMPLETED).build();
	}

	/**
	 * The client is connected before indexing starts. onStop ends indexing before disconnecting,
	 * so both calls use a connected client.
	 */
	@Override
	public void onStart() {
		super.onStart();
		client.connect();
		AppIndex.AppIndexApi.start(client, getIndexApiAction());
	}

	@Override
	public void onStop() {
		super.onStop();
		AppIndex.AppIndexApi.end(client, getIndexApiAction());
		client.disconnect();
	}
}
