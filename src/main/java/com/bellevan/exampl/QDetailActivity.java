/*
 * Shows one question inside a QPageFragment, choosing its source from the launching intent: a
 * deep-link URI, a question_id extra, a live request held in DataHolder, or a JSON "question"
 * string. Sources that need the server go through getQuestion, which fetches the question and then
 * calls updateView. The other sources call updateView directly. updateView chooses what the
 * fragment is built from, copies the launch flags into its arguments and adds it to
 * frag_container. Results from compose screens come back through onActivityResult, which updates
 * the fragment's answers and marks the result as edited for the caller.
 */
package com.bellevan.exampl;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.bellevan.exampl.api.QuestionApi;
import com.bellevan.exampl.fragments.QPageFragment;
import com.bellevan.exampl.model.Answer;
import com.bellevan.exampl.model.DataHolder;
import com.bellevan.exampl.model.LiveChatRequest;
import com.bellevan.exampl.model.Question;
import com.bellevan.exampl.model.Reply;
import com.bellevan.exampl.rest.RestCallback;
import com.bellevan.exampl.util.AnnotationUtils;
import com.bellevan.exampl.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class QDetailActivity extends BaseActivity implements View.OnClickListener {

	private QPageFragment qPage;
	private Question mQuestion;
	private View mLogo;
	/**
	 * Set when the intent carries a data URI. updateView then passes from=tutoringPannel to the
	 * page.
	 */
	private boolean isFromDeppLink;	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mView = getLayoutInflater().inflate(R.layout.activity_qdetail, null);
		setContentView(mView);

		View up = findViewById(R.id.up);
		up.setVisibility(View.VISIBLE);
		up.setOnClickListener(this);
		findViewById(R.id.back).setOnClickListener(this);
		mLogo = findViewById(R.id.logo);
		if(getIntent()!=null){
			Uri uri = getIntent().getData();
			if(uri!=null){
				Log.d(".Exampl", "deeplink uri = " + uri.toString());
				isFromDeppLink = true;
				// the question id is made of the digits in the link path; a path without any
				// names no question and the screen closes.
				String digits = uri.getPath().replaceAll("[^0-9]", "");
				// For example, a path "/q/42/view" reduces to "42" and fetches question 42.
				if (digits.isEmpty())
					finish();
				else
					getQuestion(Integer.parseInt(digits));
			}else{
				// -1 marks a missing extra, so only a supplied id triggers a fetch.
				int qID = getIntent().getIntExtra("question_id", -1);
			if (qID != -1) {
				getQuestion(qID);
			} else{
				// On the tutor side, the question is fetched again using the id of the live
				// request selected in DataHolder, and the title is shown.
				if (getIntent().getBooleanExtra("tutor_side_live_request", false)) {
					findViewById(R.id.title).setVisibility(View.VISIBLE);
					getQuestion(DataHolder.getInstance().getSelectedLiveChatRequest().getQuestion().getId());
				}else if(getIntent().getBooleanExtra("student_live_request", false)){
					// On the student side, the pending live request's question is used as held,
					// with no fetch.
					mQuestion = DataHolder.getInstance().getPendingLiveRequest().getQuestion();
					 updateView();
				} else {
					JSONObject question = null;
					try {
						question = new JSONObject(getIntent().getStringExtra("question"));
							mQuestion = Question.parseJson(question);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					 updateView();
					}
				}
			}			
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// The annotation cache is cleared only when the screen is really finishing and was not
		// opened as a snapshot. A pause that keeps the activity alive keeps the cache.
		if (isFinishing() && getIntent() != null && !getIntent().hasExtra("is_snapshot")) {
			AnnotationUtils.clearAnnotationsCache();
		}
	}
	
	@Override
	public void onBackPressed() {
		// When the intent has just_posted_community, ProfileActivity opens on its questions tab
		// before the default back handling closes this screen.
		showProfileQuestionsTab();
		super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		JSONObject json = null;
		// Only the compose screens' results carry "data"; the page's billing result goes on to it via super.
		if (resultCode == RESULT_OK && intent != null && intent.hasExtra("data")) {
			try {
				json = new JSONObject(intent.getStringExtra("data"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Results that arrive before the page exists are parsed but not applied.
			if (qPage != null) {
				// A reply request returns a new reply to the selected answer, and an answer request
				// returns a new answer. Either one marks the result as edited for the caller.
				if (requestCode == QPageFragment.REPLY_REQUEST_CODE) {
					Reply reply = Reply.parseJson(json);
					qPage.getSelectedAnswer().updateRepliesList(reply);
					setResult(QPageFragment.RESULT_CODE_EDITED);
				} else if (requestCode == QPageFragment.ANSWER_REQUEST_CODE) {
					Answer a = Answer.parseJson(json);
					qPage.getQuestion().putToAnswersList(a);
					setResult(QPageFragment.RESULT_CODE_EDITED);
				}
				// The page redraws its answers for any result that carries data, whatever the
				// request code.
				qPage.updateAnswers();
			}
		} else if (resultCode == RESULT_OK && requestCode == QPageFragment.TO_PAID_REQUEST_CODE) {
			setResult(QPageFragment.RESULT_CODE_EDITED);
			finish();
		}
		// super is always called, so the fragment also receives the result.
		super.onActivityResult(requestCode, resultCode, intent);
	}

	private void showProfileQuestionsTab() {
		if (getIntent() != null && getIntent().getBooleanExtra("just_posted_community", false)) {
			startActivity(new Intent(this, ProfileActivity.class).putExtra("show_questions_tab", true));
		}
	}

	/**
	 * The spinner is shown before the request and hidden when the question arrives. mQuestion is
	 * replaced by the server copy.
	 */
	private void getQuestion(int qID) {
		final View spinner = findViewById(R.id.progress_spinner);
		QuestionApi api = new QuestionApi(this);
		api.setCallback(new RestCallback() {
			@Override
			public void success(Object data) {
				JSONObject json = (JSONObject) data;
				mQuestion = Question.parseJson(json.optJSONObject("question"));
				spinner.setVisibility(View.GONE);
				// For a tutor opening a live request that the student has already closed, only a
				// dialog is shown. Dismissing it closes the screen, and no page is built.
				if (getIntent().getBooleanExtra("tutor_side_live_request", false) && mQuestion.isLiveChat() && mQuestion.getLiveRequest().isClosed()) {
					Util.showInfoDialog(QDetailActivity.this, "Oops!", "Live Request no longer exists! Closed by student.", new DialogInterface.OnClickListener() {						
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							QDetailActivity.this.finish();
						}
					});
				}else{
					updateView();
				}				
				
			}
		});
		spinner.setVisibility(View.VISIBLE);
		api.getQuestion(qID);
	}

	/**
	 * The launch flags take precedence over the question's own live-chat state when choosing what
	 * the page is built from.
	 */
	private void updateView() {
		if (getIntent().getBooleanExtra("tutor_side_live_request", false)) {
			qPage = QPageFragment.newInstance(DataHolder.getInstance().getSelectedLiveChatRequest());
        } else if (getIntent().getBooleanExtra("student_live_request", false)) {
        	qPage = QPageFragment.newInstance(DataHolder.getInstance().getPendingLiveRequest());
        } else if (mQuestion.isLiveChat() && mQuestion.getLiveRequest() != null) {
        	LiveChatRequest lr = mQuestion.getLiveRequest();
        	if (lr != null) {
        		lr.setQuestion(mQuestion); 
        	}
			qPage = QPageFragment.newInstance(lr);
		} else {
            qPage = QPageFragment.newInstance(mQuestion);
        }
        Bundle extra = new Bundle();
        // Only the presence of "is_snapshot" is checked, not its value. It shows the logo and
        // flags the page as a snapshot; otherwise the page is flagged as is_qdetail.
        if (getIntent() != null && getIntent().hasExtra("is_snapshot")) {
			mLogo.setVisibility(View.VISIBLE);
			extra.putBoolean("is_snapshot", true);
		} else {
			mLogo.setVisibility(View.GONE);
			extra.putBoolean("is_qdetail", true);
		}
        if (getIntent() != null && getIntent().getBooleanExtra("tutor_side_live_request", false)) {
        	extra.putBoolean("tutor_side_live_request", true);
        } else if (getIntent() != null && getIntent().getBooleanExtra("student_live_request", false)) {
		    extra.putBoolean("student_live_request", true);
        }
        extra.putBoolean("completed", getIntent().getBooleanExtra("completed", false));
        if(getIntent()!=null && getIntent().getExtras()!=null && getIntent().getExtras().containsKey("from") && "tutoringPannel".equals(getIntent().getExtras().getString("from")) ){
        	extra.putString("from","tutoringPannel");
        }
        // A deep link forces from=tutoringPannel even when the intent set no "from".
        if(isFromDeppLink){
        	extra.putString("from","tutoringPannel");
        }
		qPage.setArguments(extra);
		// The page is added rather than replaced, so each call to updateView places another page
		// in the container.
		getSupportFragmentManager().beginTransaction().add(R.id.frag_container, qPage).commit();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The up, username and back views all share the same exit path.
		case R.id.up:
		case R.id.username:
		case R.id.back:
			showProfileQuestionsTab();
			finish();
			break;
		}

	}

}
