/*
 * Shows one question with its answers and their replies in a scroll view, and handles what the
 * user can do with them: play audio, open images and video, accept or flag answers, flag questions
 * and replies, comment, answer, and start, accept, reject or cancel a live help request. A factory
 * method fills mQuestion and mLiveRequest; onCreateView reads the argument flags and calls
 * updateView, which draws the question and then updateAnswers, which draws each answer and then
 * calls updateReplies for it. Rows use this fragment as their click listener and carry their
 * Answer, Reply or media URL in the view tag, so onClick works from the view id and the tag.
 * Server callbacks either rebuild the rows or set a result code on the host activity and finish
 * it. Every play button shares one MediaPlayer and one elapsed-seconds Timer.
 */
package com.bellevan.exampl.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.braintreepayments.api.dropin.BraintreePaymentActivity;
import com.braintreepayments.api.dropin.Customization;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.bellevan.exampl.AnswerQuestionsPagerActivity;
import com.bellevan.exampl.AskOrAnswerActivity;
import com.bellevan.exampl.AskQuestionsActivity;
import com.bellevan.exampl.ChatTranscriptActivity;
import com.bellevan.exampl.ChooseHelpActivity;
import com.bellevan.exampl.R;
import com.bellevan.exampl.TutorProfileActivity;
import com.bellevan.exampl.api.AnswerService;
import com.bellevan.exampl.api.QuestionApi;
import com.bellevan.exampl.api.QuestionService;
import com.bellevan.exampl.api.TutorApi;
import com.bellevan.exampl.api.UserApi;
import com.bellevan.exampl.model.Answer;
import com.bellevan.exampl.model.DataHolder;
import com.bellevan.exampl.model.LiveChatRequest;
import com.bellevan.exampl.model.Question;
import com.bellevan.exampl.model.Reply;
import com.bellevan.exampl.model.Store;
import com.bellevan.exampl.model.User;
import com.bellevan.exampl.response.AnswerResponse;
import com.bellevan.exampl.response.QuestionResponse;
import com.bellevan.exampl.rest.RestCallback;
import com.bellevan.exampl.rest.RestErrorCallback;
import com.bellevan.exampl.util.AnnotationUtils;
import com.bellevan.exampl.util.ExamplConstants;
import com.bellevan.exampl.util.ImageLoaderUtil;
import com.bellevan.exampl.util.Util;
import com.bellevan.exampl.video.VideoPlayerActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Serves as the click listener for every row and as the completion and error listener for the
 * shared audio player, so one player and one set of callbacks serve all play buttons.
 */
public class QPageFragment extends Fragment implements OnClickListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	/**
	 * The answer the user chose to comment on; reply() sets it and getSelectedAnswer exposes it,
	 * because the compose screen's result goes to the host activity rather than to this fragment.
	 */
	private Answer mSelectedAnswer;
	/**
	 * Set when the accept dialog is confirmed and cleared at the end of the next updateAnswers
	 * run.
	 */
	private boolean mAcceptedJustNow;
	/**
	 * Sent as the "is_reply" extra to the compose screen; set together with mIsAnswer before
	 * reply() or answer() runs.
	 */
	private boolean mIsReply;
	private boolean mIsAnswer;
	/**
	 * These request codes are passed to the host activity's startActivityForResult, so the host's
	 * onActivityResult receives the results.
	 */
	public final static int ANSWER_REQUEST_CODE = 204;
	public final static int REPLY_REQUEST_CODE = 207;
	public final static int TO_PAID_REQUEST_CODE = 209;
	/**
	 * Set as the host activity's result after a question, answer or reply is flagged, or after a
	 * live request is cancelled.
	 */
	public final static int RESULT_CODE_EDITED = -8;
	/**
	 * True on the question detail screen; there the answer button is hidden and an accepted
	 * answer's JSON goes back as the activity result.
	 */
	private boolean mIsQDetail;
	private LayoutInflater mInflater;
	private ScrollView mView;
	private Question mQuestion;
	/**
	 * The container that updateAnswers clears and refills with answer, reply and spacer rows.
	 */
	private LinearLayout mScrollViewContent;
	private FragmentActivity mActivity;
	/**
	 * The play button pressed last, and the one before it; playPause resets the earlier one when a
	 * different clip is chosen.
	 */
	private ImageButton mPlayPauseButton;
	private ImageButton mPrevPlayPauseButton;
	private MediaPlayer mPlayer;
	/**
	 * The audio URL that mPlayer was loaded with; playPause compares it with the pressed button's
	 * tag to decide between toggling and switching clips.
	 */
	private String mPrev;
	private boolean mIsQSnapshot;
	private TextView mPlayDurationView;
	private TextView mPrevPlayDurationView;
	/**
	 * Counts elapsed playback seconds for the label; startPlayTimer builds a new Timer on each
	 * start because a cancelled Timer cannot be scheduled again.
	 */
	private Timer mPlayTimer;
	private int mPlaySeconds;
	private ProgressDialog mProgress;
	private boolean isTutorSideLiveRequest;
	private LiveChatRequest mLiveRequest;
	private FirebaseAnalytics mFirebaseAnalytics;
	/**
	 * Id of the reply whose flag request is running; updateReplies skips that reply in the pager
	 * activity, and flagReply sets it to -1 once the response arrives.
	 */
	private int mFlaggedReplyId;
	private boolean isStudentSideLiveRequest;
	/**
	 * Whether the paid-upgrade prompt may show; onCreateView works it out from the arguments and
	 * updateView applies it.
	 */
	boolean isShow;

	/**
	 * The fields are set on the instance itself rather than through arguments, so the caller
	 * supplies the flag arguments separately; the live request is taken from the question when
	 * there is one.
	 */
	public static final QPageFragment newInstance(Question question) {
		QPageFragment f = new QPageFragment();
		f.mQuestion = question;
		if (question != null) {
			f.mLiveRequest = question.getLiveRequest();
		}
		return f;
	}

	/**
	 * Here the question comes from the live request, so liveRequest must not be null.
	 */
	public static final QPageFragment newInstance(LiveChatRequest liveRequest) {
		QPageFragment f = new QPageFragment();
		f.mLiveRequest = liveRequest;
		f.mQuestion = liveRequest.getQuestion();
		return f;
	}

	/**
	 * Reads the flags from the arguments, sets up the prompts, the tutor accept/pass bar and the
	 * live chat summary, then draws the question through updateView. It also fills the asker's
	 * avatar and opens their profile on tap.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		mInflater = inflater;
		mView = (ScrollView) inflater.inflate(R.layout.view_question, container, false);

		mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());

		// Without arguments both the upgrade button and the paid prompt are hidden and isShow is
		// false; with arguments they are shown unless "completed" is true.
		if (getArguments() != null) {
			mIsQDetail = getArguments().getBoolean("is_qdetail", false);
			mIsQSnapshot = getArguments().getBoolean("is_snapshot", false);
			isTutorSideLiveRequest = getArguments().getBoolean("tutor_side_live_request", false);
			isStudentSideLiveRequest = getArguments().getBoolean("student_live_request", false);

			Log.d(".Exampl", "QPageFragment:\n" +
					"mIsQDetail = " + mIsQDetail + "\n" +
					"mIsQSnapshot = " + mIsQSnapshot + "\n" +
					"isTutorSideLiveRequest = " + isTutorSideLiveRequest + "\n" +
					"isStudentSideLiveRequest = " + isStudentSideLiveRequest);
			if (mLiveRequest != null) {
				Log.d(".Exampl", "Detailed Live Request = " + mLiveRequest.toString());
			}
			mView.findViewById(R.id.connectWithATutor).setVisibility(View.VISIBLE);
			mView.findViewById(R.id.paid_prompt).setVisibility(View.VISIBLE);
			isShow=true;
			if (getArguments().containsKey("completed") && getArguments().getBoolean("completed", false)) {
				mView.findViewById(R.id.connectWithATutor).setVisibility(View.GONE);
				mView.findViewById(R.id.paid_prompt).setVisibility(View.GONE);
				isShow=false;
			}
		} else {
			mView.findViewById(R.id.connectWithATutor).setVisibility(View.GONE);
			mView.findViewById(R.id.paid_prompt).setVisibility(View.GONE);
			isShow=false;
		}
		if (mQuestion != null) {
			Log.d(".Exampl", "Question showing = " + mQuestion.toString());
		}

		mActivity = getActivity();
		mScrollViewContent = (LinearLayout) mView.findViewById(R.id.content_answer_reply);
		View accept_pass_layout = mView.findViewById(R.id.accept_pass_layout);
		// The accept/pass bar shows only to a tutor looking at a request that is still pending or
		// in progress; its time-left fields stay hidden here.
		accept_pass_layout.setVisibility(isTutorSideLiveRequest && mLiveRequest.isPendingOrInProgress() ? View.VISIBLE : View.GONE);
		if (isTutorSideLiveRequest && mLiveRequest.isPendingOrInProgress()) {
			accept_pass_layout.findViewById(R.id.accept).setOnClickListener(this);
			accept_pass_layout.findViewById(R.id.pass).setOnClickListener(this);
			accept_pass_layout.findViewById(R.id.time_left_title).setVisibility(View.GONE);
			accept_pass_layout.findViewById(R.id.time_left_text_info).setVisibility(View.GONE);
		}

		RelativeLayout live_answered_view = (RelativeLayout) mView.findViewById(R.id.live_answered_layout);
		live_answered_view.setVisibility(View.GONE);
		// The finished live chat summary names the other party: a current user who asked the
		// question sees the tutor's name, anyone else sees the asker's name. The rating is a
		// string parsed with Float.parseFloat, which throws on text that is not a number.
		if (isStudentSideLiveRequest || mLiveRequest != null) {
			if (mLiveRequest.isLiveAnswered() && mLiveRequest.getQuestion() != null) {
				live_answered_view.setVisibility(View.VISIBLE);
				((TextView) live_answered_view.findViewById(R.id.chat_with_user)).setText("Live Chat with " +
						(User.getCurrent(mActivity).getId() == mLiveRequest.getQuestion().getUser().getId() ?
								mLiveRequest.getTutor().getFullName() : mLiveRequest.getQuestion().getUser().getFullName()));
				((TextView) live_answered_view.findViewById(R.id.chat_duration))
						.setText(Util.parseDuration(mLiveRequest.getTotalChatDuration()));
				((RatingBar) live_answered_view.findViewById(R.id.chat_tutor_rating))
						.setRating(Float.parseFloat(mLiveRequest.getRating()));
				live_answered_view.findViewById(R.id.chat_transcript).setOnClickListener(this);
			}
		}
		if (mView != null && mQuestion != null) updateView();

		// For a tutor with an open request, a spacer as tall as the accept/pass bar goes at the
		// end of the content. measure(0, 0) measures the bar with no size limits so it has a
		// height before layout. The scroll to the bottom is posted so it runs after the spacer has
		// been laid out.
		if (mView != null && isTutorSideLiveRequest && mLiveRequest.isPendingOrInProgress()) {
			final View empty = mInflater.inflate(R.layout.view_invalid, null);
			accept_pass_layout.measure(0, 0);
			empty.setMinimumHeight(accept_pass_layout.getMeasuredHeight());
			mScrollViewContent.addView(empty);
			mScrollViewContent.post(new Runnable() {
				@Override
				public void run() {
					mView.fullScroll(View.FOCUS_DOWN);
				}
			});
		}


		if (mView.findViewById(R.id.cancel) != null) {
			mView.findViewById(R.id.cancel).setVisibility(View.GONE);
		}

		ProgressBar progressBar = (ProgressBar) mView.findViewById(R.id.progressBar);
		// With an avatar URL the image loads while the spinner shows; with none the spinner is
		// hidden at once.
		if (!Util.isEmpty(mQuestion.getUser().getAvatar())) {
			ImageLoaderUtil.displayImage(((ImageView) mView.findViewById(R.id.photo)), progressBar, mQuestion.getUser().getAvatar());
		} else {
			progressBar.setVisibility(View.GONE);
		}
		// Tapping the asker's header opens the profile screen for the asker's user id.
		mView.findViewById(R.id.profileDetailLayout).setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				Intent intent = new Intent(getActivity(), TutorProfileActivity.class);
				mQuestion.getUser().getId();
				intent.putExtra("userID", mQuestion.getUser().getId());
				startActivity(intent);
			}
		});

		return mView;
	}

	/**
	 * release() stops playback and frees the player before the reference is dropped; the play
	 * timer stops with it.
	 */
	@Override public void onDestroy() {
		cancelTimer();
		if (mPlayer != null) {
			mPlayer.release();
			mPlayer = null;
		}
		super.onDestroy();
	}

	public Question getQuestion() {
		return mQuestion;
	}

	public Answer getSelectedAnswer() {
		return mSelectedAnswer;
	}


	/**
	 * Starts the paid live help path: it asks the server for a payment client token and, when the
	 * reply has "client_token", opens the payment screen. The flow then goes through
	 * onActivityResult, authorize and postLiveQuestion. A reply without the token does nothing.
	 */
	private void initLiveHelp() {

		UserApi api = new UserApi(getActivity());
		final Store local_store = new Store(getActivity());
		// The store's notified flag is cleared before a new live request is made.
		local_store.setNotified(false);

		local_store.isAppRunningFirstTimeAfterInstall();

		api.setCallback(new RestCallback() {
			@Override
			public void success(Object obj) {
				JSONObject data = (JSONObject) obj;
				Log.i(".Exampl", "Client token received");
				if (data.has("client_token")) {
					showBrainTreePayment(data.optString("client_token"));
				}
			}
		});
		api.getBraintreeClientToken();
	}

	/**
	 * Opens the Braintree drop-in payment screen with request code 100, which onActivityResult
	 * looks for. The token and the button customization go in as extras under the drop-in's own
	 * extra keys.
	 */
	private void showBrainTreePayment(String client_token) {
		Customization customization = new Customization.CustomizationBuilder()
				.submitButtonText("Authorize")
				.build();

		final Intent intent = new Intent(getActivity(), BraintreePaymentActivity.class);
		intent.putExtra("com.braintreepayments.api.dropin.EXTRA_CLIENT_TOKEN", client_token);
		intent.putExtra("com.braintreepayments.api.dropin.EXTRA_CUSTOMIZATION", customization);
		startActivityForResult(intent, 100);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A paid billing result: the nonce is authorized with the server, then the request is posted.
		if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
			authorize(data.getStringExtra("com.braintreepayments.api.dropin.EXTRA_PAYMENT_METHOD_NONCE"));
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Sends the payment nonce to the server. Success posts the live question; failure shows a card
	 * error dialog, and no question is posted.
	 */
	private void authorize(String paymentMethodNonce) {
		UserApi api = new UserApi(getActivity());
		api.setCallback(new RestCallback() {
			@Override
			public void success(Object obj) {
				postLiveQuestion();
			}
		});
		api.setErrorCallback(new RestErrorCallback() {
			@Override
			public void error(String message) {
				Util.showInfoDialog(getActivity(), "Authorization Failed!", "Please check your card details and try again.", null);
			}
		});
		api.authorize(paymentMethodNonce, "");
	}

	/**
	 * Fills the question header, text, image, audio and video controls, the status line and the
	 * answer button, then draws the answers. It relies on mView, mActivity and mQuestion being set
	 * first, which onCreateView does.
	 */
	private void updateView() {
		// Show LiveHelp...
		View promptPaid = mView.findViewById(R.id.paid_prompt);
		// The upgrade prompt and button are hidden when the question is already a live chat,
		// belongs to someone else, or is a snapshot. Otherwise the prompt text is bold up to and
		// including its first '?': for "Need help now? Go live", indexOf gives 13, so characters 0
		// to 14 are bold.
		if (mQuestion.isLiveChat() || !isLoggedInUserQuestion() || mIsQSnapshot) {
			promptPaid.setVisibility(View.GONE);
			mView.findViewById(R.id.connectWithATutor).setVisibility(View.GONE);
		} else {
			promptPaid.setVisibility(View.VISIBLE);
			String prompt = mActivity.getString(R.string.text_community_to_paid);
			SpannableString spannedText = new SpannableString(mActivity.getString(R.string.text_community_to_paid));
			spannedText.setSpan(new StyleSpan(Typeface.BOLD), 0, prompt.indexOf("?") + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			((TextView) mView.findViewById(R.id.to_paid_text)).setText(spannedText);
		}
		// The prompt's final visibility follows isShow, whatever the check above chose; the
		// upgrade button keeps the visibility set above.
		if (isShow) {
			promptPaid.setVisibility(View.VISIBLE);

		}else{
			promptPaid.setVisibility(View.GONE);
		}
		// Opened with "from" set to "tutoringPannel", the paid prompt is hidden whatever was
		// decided above.
		if (getArguments()!=null&&getArguments().containsKey("from")&&getArguments().getString("from").equals("tutoringPannel")) {
			mView.findViewById(R.id.paid_prompt).setVisibility(View.GONE);
		}
		// The upgrade button logs the event, marks the question as being upgraded so
		// postLiveQuestion upgrades it rather than posting a new one, and then takes the paid or
		// the free path according to AskOrAnswerActivity.isPaymentAllow.
		mView.findViewById(R.id.connectWithATutor).setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				mFirebaseAnalytics.logEvent("Live_Chat_Request_Created", null);
				isUpgradingCommunityQuestion = true;
				if (!isUpgradingCommunityQuestion) {
					mQuestion.setType("LiveChat");
				}

				if(AskOrAnswerActivity.isPaymentAllow){
					initLiveHelp();
				}else {
					initLiveHelpWithOutPayment();
				}
			}
		});

		TextView estimatedWaitTime = (TextView) mView.findViewById(R.id.estimated_wait_time);
		estimatedWaitTime.setText("");
		estimatedWaitTime.setVisibility(View.GONE);

		mView.findViewById(R.id.mins).setVisibility(View.GONE);

		// Question...
		final RelativeLayout qHeader = (RelativeLayout) mView.findViewById(R.id.q_header);
		qHeader.setVisibility(View.VISIBLE);

		// Only the username is underlined: cutting 6 characters removes " asks:", so "ann asks:"
		// (9 chars) is underlined from 0 to 3.
		SpannableString content = new SpannableString(mQuestion.getUser().getUsername() + " asks:");
		content.setSpan(new UnderlineSpan(), 0, content.length() - 6, 0);
		((TextView) mView.findViewById(R.id.username_question)).setText(content);

		TextView subject = (TextView) mView.findViewById(R.id.subject_question);
		subject.setText(mQuestion.getTopicSubTopicName());

		final ImageButton qFlag = (ImageButton) mView.findViewById(R.id.q_flag);
		final RelativeLayout flag_holder = (RelativeLayout) mView.findViewById(R.id.q_flag_holder);
		qFlag.setOnClickListener(this);
		flag_holder.setOnClickListener(this);
		promptPaid.setOnClickListener(this);
		mView.findViewById(R.id.cancel).setOnClickListener(this);

		// The measured header height is 0 until layout has run, so the flag holder's height is set
		// in a posted runnable. This makes the flag's touch area as tall as the header and pins it
		// to the right.
		qFlag.post(new Runnable() {
			@Override
			public void run() {
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, qHeader.getMeasuredHeight());
				params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
				flag_holder.setLayoutParams(params);
			}
		});
		qFlag.setVisibility(View.VISIBLE);
		flag_holder.setVisibility(View.VISIBLE);

		TextView status = (TextView) mView.findViewById(R.id.status);
		// The status shows "Answers N" with the part from the first space bold (for "Answers 3", "
		// 3"). A live chat that was answered but has no answers shows "Completed" instead.
		if (mQuestion.hasAnswer() || (mQuestion.isLiveChat() && mQuestion.isLiveAnswered())) {
			status.setVisibility(View.VISIBLE);
			String text = "Answers " + mQuestion.getAnswersList().size();
			SpannableString string = new SpannableString(text);
			string.setSpan(new StyleSpan(Typeface.BOLD), text.indexOf(" "), text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			status.setText(mQuestion.hasAnswer() ? string : "Completed");
		} else {
			status.setVisibility(View.GONE);
		}

		final RelativeLayout imageLayout = (RelativeLayout) mView.findViewById(R.id.image_question_layout);
		String url = mQuestion.getImageUrl();

		// The image URL goes in the tag so onClick can open the full-size image; with an empty URL
		// a placeholder shows instead.
		setImageBitmap(imageLayout, url);
		imageLayout.findViewById(R.id.image_question).setOnClickListener(this);
		imageLayout.findViewById(R.id.image_question).setTag(url);

		((TextView) mView.findViewById(R.id.comment_question)).setText(mQuestion.getBody());
		mView.findViewById(R.id.comment_question).setVisibility(Util.isEmpty(mQuestion.getBody()) ? View.GONE : View.VISIBLE);

		ImageButton playButton = (ImageButton) mView.findViewById(R.id.button_play);
		// playPause reads the audio URL from the button tag, and the button_play video twin does
		// the same with the video URL.
		playButton.setTag(mQuestion.getAudioUrl());
		playButton.setOnClickListener(this);
		mView.findViewById(R.id.audio_annotation_question).setVisibility(Util.isEmpty(mQuestion.getAudioUrl()) ? View.GONE : View.VISIBLE);

		ImageButton playButtonVideo = (ImageButton) mView.findViewById(R.id.button_play_video);
		playButtonVideo.setTag(mQuestion.getVideoUrl());
		playButtonVideo.setOnClickListener(this);
		mView.findViewById(R.id.video_annotation_question).setVisibility(Util.isEmpty(mQuestion.getVideoUrl()) ? View.GONE : View.VISIBLE);


		View answer_button = mView.findViewById(R.id.answer);
		answer_button.setOnClickListener(this);
		answer_button.setVisibility(!mIsQSnapshot && !isTutorSideLiveRequest && !isStudentSideLiveRequest && mLiveRequest == null && !isLoggedInUserQuestion() ? View.VISIBLE : View.GONE);

		// Whatever the line above chose, the final visibility follows mIsQDetail alone: hidden on
		// the detail screen, shown everywhere else.
		if (mIsQDetail) {
			answer_button.setVisibility(View.GONE);
		} else {
			answer_button.setVisibility(View.VISIBLE);
		}

		// Without answers, the rows are left alone and only the separator is hidden.
		if (mQuestion.hasAnswer()) {
			updateAnswers();
		} else {
			mView.findViewById(R.id.answer_separator).setVisibility(View.GONE);
		}
	}

	/**
	 * The free live help path posts the question at once, after clearing the store's notified
	 * flag, with no payment step.
	 */
	private void initLiveHelpWithOutPayment() {

		UserApi api = new UserApi(getActivity());
		final Store local_store = new Store(getActivity());
		local_store.setNotified(false);

		postLiveQuestion();

	}

	/**
	 * Picks between upgradeToLiveRequest and postQuestion in postLiveQuestion; the upgrade button
	 * sets it to true.
	 */
	private boolean isUpgradingCommunityQuestion = false;

	/**
	 * Creates the live request on the server. On success the annotation cache is cleared,
	 * mQuestion is replaced by the server's copy, the returned live request is linked back to that
	 * question, and the confirmation shows even if no live request came back yet. A failure only
	 * shows a dialog.
	 */
	private void postLiveQuestion() {
		Log.i(".Exampl", "postLiveQuestion()");
		QuestionApi api = new QuestionApi(getActivity());
		api.setCallback(new RestCallback() {
			@Override
			public void success(Object obj) {
				Log.i(".Exampl", "Live Question created = " + obj);
				AnnotationUtils.clearAnnotationsCache();
				JSONObject data = (JSONObject) obj;
				mQuestion = Question.parseJson(data.optJSONObject("question"));
				LiveChatRequest liveRequest = mQuestion.getLiveRequest();
				if (liveRequest != null) {
					liveRequest.setQuestion(mQuestion);
				} else {
					Log.i(".Exampl", "Live Request waiting for tutor assignment..");
				}
				showLiveRequestConfirmation(liveRequest);
			}
		});
		api.setErrorCallback(new RestErrorCallback() {
			@Override
			public void error(String message) {
				Log.i(".Exampl", "Error while upgrading: " + message);
				// A "multiple" error tells of the pending request. Any other failure says the request
				// failed, so the user can try again.
				if (message.contains("multiple")) {
					Util.showInfoDialog(getActivity(),
							"Can't Request Live Help",
							"Sorry, you already have a pending request for Live Help. Please try later.",
							null);
				} else {
					Util.showInfoDialog(getActivity(),
							"Can't Request Live Help",
							"Sorry, your request for Live Help could not be sent. Please try again.",
							null);
				}
			}
		});

		// An upgrade sends the existing question; otherwise the question is marked "LiveChat" and
		// posted as new.
		if (isUpgradingCommunityQuestion) {
			Log.d("Exampl", "Updgrading question");
			api.upgradeToLiveRequest(mQuestion);


		} else {
			Log.d("Exampl", "Posting live request");
			mQuestion.setType("LiveChat");
			api.postQuestion(mQuestion);
		}
	}

	/**
	 * Shows a full-screen translucent confirmation with the topic, text, image and video of the
	 * new request. Pressing OK stores the request in DataHolder as both pending and current (when
	 * there is one), sets RESULT_OK and finishes the host activity.
	 */
	private void showLiveRequestConfirmation(final LiveChatRequest liveRequest) {
		View v = getActivity().getLayoutInflater().inflate(R.layout.info_live_request_confirmation, null);
		v.findViewById(R.id.button_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (liveRequest != null) {
					DataHolder.getInstance().setPendingLiveRequest(liveRequest);
					DataHolder.getInstance().setCurrentLiveChatRequest(liveRequest);
				}
				getActivity().setResult(Activity.RESULT_OK);
				getActivity().finish();
			}
		});
		((TextView) v.findViewById(R.id.topic_subtopic)).setText(mQuestion.getTopicSubTopicName().replace(", ", " / "));
		// The topic line changes ", " to " / ", so "Math, Algebra" reads "Math / Algebra"; an
		// empty body hides the text view.
		if (Util.isEmpty(mQuestion.getBody())) {
			((TextView) v.findViewById(R.id.question_text)).setVisibility(View.GONE);
		} else {
			((TextView) v.findViewById(R.id.question_text)).setVisibility(View.VISIBLE);
			((TextView) v.findViewById(R.id.question_text)).setText(mQuestion.getBody());
		}
		if (!Util.isEmpty(mQuestion.getImageUrl())) {
			ImageLoaderUtil.displayImage(((ImageView) v.findViewById(R.id.question_image)), (ProgressBar) v.findViewById(R.id.progressbar), mQuestion.getImageUrl());
		} else {
			// With no image, the view is sized to a square of the screen width and gets the
			// placeholder after the new layout params are applied.
			final ImageView image_question = ((ImageView) v.findViewById(R.id.question_image));
			image_question.setLayoutParams(new RelativeLayout.LayoutParams(Util.getScreenWidth(mActivity), Util.getScreenWidth(mActivity)));
			image_question.post(new Runnable() {
				@Override
				public void run() {
					image_question.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_placeholder));
				}
			});
		}
		View mvideo_annotation_question = v.findViewById(R.id.video_annotation_question);
		if (!Util.isEmpty(mQuestion.getVideoUrl())) {
			v.findViewById(R.id.button_play_video).setOnClickListener(new OnClickListener() {
				@Override public void onClick(View view) {
					Intent intent = new Intent(getActivity(), VideoPlayerActivity.class);
					intent.putExtra("videoUrl", mQuestion.getVideoUrl());
					startActivity(intent);
				}
			});
		} else {
			mvideo_annotation_question.setVisibility(View.GONE);
		}
		// Finally...
		final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Translucent_NoTitleBar);

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(v);
		// The dialog is shown in a posted runnable and only if the activity is not finishing,
		// because the network callback may arrive while the activity is closing.
		mView.post(new Runnable() {
			@Override public void run() {
				if (!getActivity().isFinishing()) {
					dialog.show();
				}
			}
		});
	}

	/**
	 * Clears the container and rebuilds every answer row, each followed by its reply rows. It runs
	 * on first draw and again after an accept or flag response swaps an answer in mQuestion.
	 * removeAllViewsInLayout removes the children without asking for a layout pass; the addView
	 * calls that follow request one.
	 */
	public void updateAnswers() {
		mScrollViewContent.removeAllViewsInLayout();
		List<Answer> answersList = mQuestion.getAnswersList();
		if (answersList == null) return;
		for (final Answer answer : answersList) {
			// In the pager activity, answers marked flagged are left out, so a flagged answer
			// disappears on the next rebuild there.
			if (answer.isFlagged() && mActivity instanceof AnswerQuestionsPagerActivity) continue;
			// A gap goes before each answer whose position, found with indexOf, is above 0; the
			// first answer gets none.
			if (answersList.indexOf(answer) > 0) mScrollViewContent.addView(mInflater.inflate(R.layout.view_gap, null));
			View v = mInflater.inflate(R.layout.view_answers_replies, null);

			TextView userName = ((TextView) v.findViewById(R.id.username));
			RelativeLayout answeredUserProfile = (RelativeLayout) v.findViewById(R.id.answeredUserProfile);
			// The suffix "  answered:" is 11 characters and 10 are cut, so the underline covers
			// the username plus one space: for "bo  answered:" (13 chars) it covers characters 0
			// to 3, "bo ".
			SpannableString content = new SpannableString(answer.getUser().getUsername() + "  answered:");
			content.setSpan(new UnderlineSpan(), 0, content.length() - 10, 0);
			userName.setText(content);
			ProgressBar progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
			String mAvatar = answer.getUser().getAvatar();
			if (!Util.isEmpty(mAvatar)) {
				ImageLoaderUtil.displayImage(((ImageView) v.findViewById(R.id.photo)), progressBar, mAvatar);
			} else {
				progressBar.setVisibility(View.GONE);
			}
			((TextView) v.findViewById(R.id.when)).setText(Util.getTimeDiff(answer.getCreatedAt()));
			final ImageButton flag_answer = (ImageButton) v.findViewById(R.id.flag);
			final RelativeLayout flag_holder = (RelativeLayout) v.findViewById(R.id.flag_holder);
			final RelativeLayout answer_header = (RelativeLayout) v.findViewById(R.id.answer_header);
			flag_answer.setOnClickListener(this);
			flag_holder.setOnClickListener(this);
			answeredUserProfile.setOnClickListener(new OnClickListener() {
				@Override public void onClick(View v) {
					Intent intent = new Intent(mActivity, TutorProfileActivity.class);
					intent.putExtra("userID", answer.getUser().getId());
					mActivity.startActivity(intent);
				}
			});
			// The Answer goes in the tags so onClick can tell an answer's flag from a reply's
			// flag, which shares the same view ids.
			flag_answer.setTag(answer);
			flag_holder.setTag(answer);

			flag_answer.post(new Runnable() {
				@Override
				public void run() {
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, answer_header.getMeasuredHeight());
					params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
					flag_holder.setLayoutParams(params);
				}
			});
			v.findViewById(R.id.status).setVisibility(answer.isAccepted() ? View.VISIBLE : View.GONE);
			// In snapshot mode the flag icon is hidden and its holder stays visible.
			flag_answer.setVisibility(mIsQSnapshot ? View.GONE : View.VISIBLE);
			flag_holder.setVisibility(View.VISIBLE);

			// The answer image layout is hidden when there is no URL, after setImageBitmap has
			// made it visible with a placeholder.
			final RelativeLayout imageLayout = (RelativeLayout) v.findViewById(R.id.answer_image);
			String url = answer.getImageUrl();
			setImageBitmap(imageLayout, url);
			imageLayout.setVisibility(Util.isEmpty(url) ? View.GONE : View.VISIBLE);
			imageLayout.findViewById(R.id.image).setOnClickListener(this);
			imageLayout.findViewById(R.id.image).setTag(url);

			((TextView) v.findViewById(R.id.comment)).setText(answer.getBody());
			v.findViewById(R.id.comment).setVisibility(Util.isEmpty(answer.getBody()) ? View.GONE : View.VISIBLE);

			ImageButton playButton = (ImageButton) v.findViewById(R.id.button_play);
			playButton.setTag(answer.getAudioUrl());
			playButton.setOnClickListener(this);
			v.findViewById(R.id.audio_annotation_parent).setVisibility(Util.isEmpty(answer.getAudioUrl()) ? View.GONE : View.VISIBLE);
			v.setId(answer.getId());

			ImageButton playButtonVideo = (ImageButton) v.findViewById(R.id.button_play_video);
			playButtonVideo.setTag(answer.getVideoUrl());
			playButtonVideo.setOnClickListener(this);
			v.findViewById(R.id.video_annotation_parent).setVisibility(Util.isEmpty(answer.getVideoUrl()) ? View.GONE : View.VISIBLE);
			v.setId(answer.getId());


			// Only the asker sees Accept, and only on answers not yet accepted. Colours: an
			// accepted answer gets a green background and white text; if another answer is
			// accepted, a white background and indigo text; otherwise an indigo background and
			// white text.
			TextView accept = ((TextView) v.findViewById(R.id.accept_answer));
			accept.setVisibility(isLoggedInUserQuestion() && !answer.isAccepted() ? View.VISIBLE : View.GONE);
			accept.setBackgroundColor(mActivity.getResources().getColor(answer.isAccepted() ? R.color.button_bg_green : mQuestion.hasAcceptedAnswer() ? android.R.color.white : R.color.button_bg_indigo));
			accept.setTextColor(mActivity.getResources()
					.getColor(answer.isAccepted() ? android.R.color.white : mQuestion.hasAcceptedAnswer() ? R.color.button_bg_indigo : android.R.color.white));
			accept.setOnClickListener(this);
			accept.setTag(answer);

			mScrollViewContent.addView(v);

			// Replies are added right after their answer in the same flat container, so their
			// order follows the answers.
			updateReplies(answer);
		}

		if (mAcceptedJustNow) {
			mAcceptedJustNow = false;
		}
	}

	/**
	 * Adds a row for each reply of the answer, using the answer row layout with a grey flag and no
	 * accepted badge. In the pager activity the reply whose flag request is running is skipped, so
	 * it vanishes when flagReply rebuilds the list.
	 */
	private void updateReplies(final Answer answer) {
		List<Reply> repliesList = answer.getReplies();
		if (repliesList == null) return;
		for (final Reply reply : repliesList) {
			if (mFlaggedReplyId == reply.getId() && mActivity instanceof AnswerQuestionsPagerActivity) continue;
			View v = mInflater.inflate(R.layout.view_answers_replies, null);

			((TextView) v.findViewById(R.id.username)).setText(reply.getUser().getUsername() + " commented:");
			((TextView) v.findViewById(R.id.when)).setText(Util.getTimeDiff(reply.getCreatedAt()));
			final ImageButton flag_answer = (ImageButton) v.findViewById(R.id.flag);
			final RelativeLayout flag_holder = (RelativeLayout) v.findViewById(R.id.flag_holder);
			final RelativeLayout answer_header = (RelativeLayout) v.findViewById(R.id.answer_header);
			flag_answer.setBackgroundResource(R.drawable.selector_flag_grey);
			flag_answer.setOnClickListener(this);
			flag_holder.setOnClickListener(this);
			flag_answer.setTag(reply);
			flag_holder.setTag(reply);

			flag_answer.post(new Runnable() {
				@Override
				public void run() {
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, answer_header.getMeasuredHeight());
					params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
					flag_holder.setLayoutParams(params);
				}
			});
			flag_answer.setVisibility(mIsQSnapshot ? View.GONE : View.VISIBLE);
			flag_holder.setVisibility(View.VISIBLE);

			v.findViewById(R.id.status).setVisibility(View.GONE);


			final RelativeLayout imageLayout = (RelativeLayout) v.findViewById(R.id.answer_image);
			String url = reply.getImageUrl();
			setImageBitmap(imageLayout, url);
			imageLayout.setVisibility(Util.isEmpty(url) ? View.GONE : View.VISIBLE);
			imageLayout.findViewById(R.id.image).setOnClickListener(this);
			imageLayout.findViewById(R.id.image).setTag(url);

			((TextView) v.findViewById(R.id.comment)).setText(reply.getBody());
			v.findViewById(R.id.comment).setVisibility(Util.isEmpty(reply.getBody()) ? View.GONE : View.VISIBLE);

			ImageButton playButton = (ImageButton) v.findViewById(R.id.button_play);
			playButton.setTag(reply.getAudioUrl());
			playButton.setOnClickListener(this);
			v.findViewById(R.id.audio_annotation_parent).setVisibility(Util.isEmpty(reply.getAudioUrl()) ? View.GONE : View.VISIBLE);
			v.setId(reply.getId());

			ImageButton playButtonVideo = (ImageButton) v.findViewById(R.id.button_play_video);
			playButtonVideo.setTag(reply.getVideoUrl());
			playButtonVideo.setOnClickListener(this);
			v.findViewById(R.id.video_annotation_parent).setVisibility(Util.isEmpty(reply.getVideoUrl()) ? View.GONE : View.VISIBLE);
			v.setId(reply.getId());

			mScrollViewContent.addView(v);
		}
	}

	/**
	 * Depends on the layout's child order: child 0 is the ImageView and child 1 the ProgressBar.
	 * Both branches size the image to a square of the screen width and make the layout visible. An
	 * empty URL hides the spinner and shows the placeholder; otherwise the loader runs in a posted
	 * runnable, after the new size has been applied.
	 */
	private void setImageBitmap(final RelativeLayout imageLayout, final String url) {
		if (Util.isEmpty(url)) {
			imageLayout.setVisibility(View.VISIBLE);

			final ImageView image_question = (ImageView) imageLayout.getChildAt(0);
			image_question.setLayoutParams(new RelativeLayout.LayoutParams(Util.getScreenWidth(mActivity), Util.getScreenWidth(mActivity)));
			((ProgressBar) imageLayout.getChildAt(1)).setVisibility(View.GONE);
			image_question.post(new Runnable() {
				@Override public void run() {
					image_question.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_placeholder));
				}
			});
		} else {
			imageLayout.setVisibility(View.VISIBLE);
			final ProgressBar progressBar = (ProgressBar) imageLayout.getChildAt(1);
			final ImageView image_question = (ImageView) imageLayout.getChildAt(0);
			image_question.setLayoutParams(new RelativeLayout.LayoutParams(Util.getScreenWidth(mActivity), Util.getScreenWidth(mActivity)));
			image_question.post(new Runnable() {
				@Override public void run() {
					ImageLoaderUtil.displayImage(image_question, progressBar, url);
				}
			});
		}
	}

	/**
	 * False when there is no question, no question user or no logged-in user; otherwise the user
	 * ids are compared.
	 */
	private boolean isLoggedInUserQuestion() {
		User current_user = User.getCurrent(mActivity);
		return mQuestion != null && mQuestion.getUser() != null && current_user != null && current_user.getId() == mQuestion.getUser().getId();
	}

	/**
	 * Ignores an answer already accepted. Once the user confirms, it sends the accept call with
	 * the token and installation headers. The response body is turned back into JSON with Gson and
	 * replaces the answer at its place in the list, found with indexOf, before the rows are
	 * rebuilt. On the detail screen that JSON is also returned as the activity result.
	 */
	private void acceptAnswer(View v) {
		final Answer answer = (Answer) v.getTag();
		if (answer.isAccepted()) return;

		Util.showInfoDialogWithYesNo(mActivity,
				"Accept this answer?",
				"This shows your appreciation for the person who took the time and trouble to help you out.",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						AnswerService service = Util.createRetrofit().create(AnswerService.class);
						Call<AnswerResponse> call = service.accept("Token token=" + User.getCurrent(getActivity().getApplicationContext()).getUserToken(),
								"installation_identifier=" + Util.getInstallationIdentifier(getActivity().getApplicationContext()),
								answer.getId());
						showProgress("Accepting answer...");
						call.enqueue(new Callback<AnswerResponse>() {
							@Override public void onResponse(Call<AnswerResponse> call, Response<AnswerResponse> response) {
								String data = new Gson().toJson(response.body());
								try {
									mQuestion.getAnswersList().set(mQuestion.getAnswersList().indexOf(answer), Answer.parseJson(new JSONObject(data).optJSONObject("answer")));
									updateAnswers();
									if (mIsQDetail) mActivity.setResult(Activity.RESULT_OK, new Intent().putExtra("accepted_answer", data.toString()));
									mFirebaseAnalytics.logEvent("Community_Answer_Accepted", null);
								} catch (JSONException e) {
									e.printStackTrace();
								}
								// The progress dialog is closed on success, on a JSON error and on
								// network failure, so it does not stay open.
								dismissProgress();
							}

							@Override public void onFailure(Call<AnswerResponse> call, Throwable throwable) {
								dismissProgress();
							}
						});
						mAcceptedJustNow = true;
					}
				});
	}

	/**
	 * Opens the compose screen to comment on an answer, with its display image, its annotation
	 * layers when it has them, its id and the whole question as a string. The host activity starts
	 * it, so the result arrives there with REPLY_REQUEST_CODE.
	 */
	private void reply(Answer answer) {
		mSelectedAnswer = answer;

		Intent intent = new Intent(mActivity, AskQuestionsActivity.class);
		intent.putExtra("is_reply", mIsReply);
		intent.putExtra("is_answer", mIsAnswer);
		if (answer.hasAnnotation()) {
			intent.putExtra("annotated_image_url_photo", answer.getPhotoImageUrl());
			intent.putExtra("annotated_image_url_drawn", answer.getDrawnImageUrl());
		}
		intent.putExtra("image_url_display", answer.getImageUrl());
		intent.putExtra("id", answer.getId());
		intent.putExtra("question", mQuestion.toString());
		mActivity.startActivityForResult(intent, REPLY_REQUEST_CODE);
	}

	/**
	 * Opens the compose screen to answer the question, with the same extras as reply() but for the
	 * question. The analytics event is logged when the screen opens, not when an answer is sent.
	 */
	private void answer() {
		Intent intent = new Intent(mActivity, AskQuestionsActivity.class);
		intent.putExtra("is_reply", mIsReply);
		intent.putExtra("is_answer", mIsAnswer);
		if (mQuestion.hasAnnotation()) {
			intent.putExtra("annotated_image_url_photo", mQuestion.getPhotoImageUrl());
			intent.putExtra("annotated_image_url_drawn", mQuestion.getDrawnImageUrl());
		}
		intent.putExtra("image_url_display", mQuestion.getImageUrl());
		intent.putExtra("id", mQuestion.getId());
		intent.putExtra("question", mQuestion.toString());
		mActivity.startActivityForResult(intent, ANSWER_REQUEST_CODE);
		mFirebaseAnalytics.logEvent("Community_Question_Answered", null);
	}

	/**
	 * Lets a tutor flag a live request. On success the server's copy replaces mLiveRequest, its
	 * status is set to "Request timeout", and it keeps the earlier question if the response has
	 * none. It is stored as the selected request, the host result is set to -9 and the host
	 * finishes. A failure is only logged.
	 */
	private void flagLiveRequest() {
		TutorApi api = new TutorApi(mActivity);
		api.setCallback(new RestCallback() {
			@Override
			public void success(Object obj) {
				JSONObject data = (JSONObject) obj;
				Log.d(".Exampl", "Live request flagged success = " + data.toString());
				Question previousQuestion = mLiveRequest.getQuestion();
				mLiveRequest = LiveChatRequest.parseJson(data);
				mLiveRequest.setStatus("Request timeout");
				if (mLiveRequest.getQuestion() == null) {
					mLiveRequest.setQuestion(previousQuestion);
				}
				mFirebaseAnalytics.logEvent("Community_Question_Flaged", null);
				DataHolder.getInstance().setSelectedLiveChatRequest(mLiveRequest);
				mActivity.setResult(-9);
				mActivity.finish();
			}
		});
		api.setErrorCallback(new RestErrorCallback() {
			@Override
			public void error(String message) {
				Log.e(".Exampl", "Error flagging live request: " + message);
			}
		});
		api.flagLiveRequest(mLiveRequest);
	}


	/**
	 * Flags the question. Any HTTP response, error codes included, takes the question out of the
	 * pager's list and sets RESULT_CODE_EDITED. A non-empty error body is read line by line and
	 * passed to showErr. A network failure does nothing.
	 */
	private void flagQuestion() {
		QuestionService service = Util.createRetrofit().create(QuestionService.class);
		Call<QuestionResponse> call = service.markFlag("Token token=" + User.getCurrent(getActivity().getApplicationContext()).getUserToken(),
				"installation_identifier=" + Util.getInstallationIdentifier(getActivity().getApplicationContext()),
				mQuestion.getId());
		call.enqueue(new Callback<QuestionResponse>() {
			@Override
			public void onResponse(Call<QuestionResponse> call, Response<QuestionResponse> response) {
				if (mActivity instanceof AnswerQuestionsPagerActivity) ((AnswerQuestionsPagerActivity) mActivity).removeCurrentFromList();
				mActivity.setResult(RESULT_CODE_EDITED);
				mFirebaseAnalytics.logEvent("Community_Question_Flaged", null);

				if (response.errorBody() != null && !TextUtils.isEmpty(response.errorBody().toString())) {
					try {

						BufferedReader reader = null;
						StringBuilder sb = new StringBuilder();
						if (response.body() != null) {
							reader = new BufferedReader(new InputStreamReader(response.errorBody().byteStream()));
						} else if (response.errorBody() != null) {
							reader = new BufferedReader(new InputStreamReader(response.errorBody().byteStream()));
						}
						String line;
						try {
							while ((line = reader.readLine()) != null) {
								sb.append(line);
							}
						} catch (IOException e) {
							e.printStackTrace();
						}

						Log.d("response", sb.toString());
						showErr(sb.toString());
					} catch (Exception e) {
						e.printStackTrace();

					}
				}


			}


			@Override
			public void onFailure(Call<QuestionResponse> call, Throwable throwable) {
			}
		});
	}

	/**
	 * Creates one non-cancellable dialog on first use and reuses it, updating the message each
	 * time. It shows only if it is not already showing and the activity is not finishing.
	 */
	public void showProgress(String text) {
		if (mProgress == null) {
			mProgress = new ProgressDialog(getActivity());
			mProgress.setCancelable(false);
		}
		mProgress.setMessage(text);
		if (mProgress != null && !mProgress.isShowing() && !getActivity().isFinishing()) {
			mProgress.show();
		}
	}

	/**
	 * Only closes the dialog while the activity is not finishing, the same guard showProgress
	 * uses.
	 */
	public void dismissProgress() {
		if (mProgress != null && mProgress.isShowing() && !getActivity().isFinishing()) {
			mProgress.dismiss();
		}
	}

	/**
	 * Flags an answer. In the pager activity a returned body replaces the answer and rebuilds the
	 * rows, and updateAnswers then drops the answer if it is now flagged. The error body, if any,
	 * is read and passed to showErr. The progress dialog closes on every path.
	 */
	private void flagAnswer(final Answer answer) {
		AnswerService service = Util.createRetrofit().create(AnswerService.class);

		Call<AnswerResponse> call = service.markFlag("Token token=" + User.getCurrent(getActivity().getApplicationContext()).getUserToken(),
				"installation_identifier=" + Util.getInstallationIdentifier(getActivity().getApplicationContext()),
				answer.getId());
		showProgress("Flagging answer...");
		call.enqueue(new Callback<AnswerResponse>() {
			@Override public void onResponse(Call<AnswerResponse> call, Response<AnswerResponse> response) {
				if (mActivity instanceof AnswerQuestionsPagerActivity) {
					try {
						if (response.body() != null) {

							JSONObject data = new JSONObject(new Gson().toJson(response.body()));
							mQuestion.getAnswersList().set(mQuestion.getAnswersList().indexOf(answer), Answer.parseJson(data.optJSONObject("answer")));
							updateAnswers();
							mActivity.setResult(RESULT_CODE_EDITED);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				if (response.errorBody() != null && !TextUtils.isEmpty(response.errorBody().toString())) {
					try {

						BufferedReader reader = null;
						StringBuilder sb = new StringBuilder();
						if (response.body() != null) {
							reader = new BufferedReader(new InputStreamReader(response.errorBody().byteStream()));
						} else if (response.errorBody() != null) {
							reader = new BufferedReader(new InputStreamReader(response.errorBody().byteStream()));
						}
						String line;
						try {
							while ((line = reader.readLine()) != null) {
								sb.append(line);
							}
						} catch (IOException e) {
							e.printStackTrace();
						}

						Log.d("response", sb.toString());
						showErr(sb.toString());
					} catch (Exception e) {
						e.printStackTrace();

					}
				}
				dismissProgress();
			}
			@Override public void onFailure(Call<AnswerResponse> call, Throwable throwable) {
				dismissProgress();
			}
		});
	}

	/**
	 * Saves the reply id before the call so the rebuild after the response leaves that reply out.
	 * The request goes to the answer flag endpoint through a Retrofit built here from the base URL
	 * with a Gson converter. After any response it rebuilds the rows in the pager, clears the id
	 * to -1 and sets RESULT_CODE_EDITED.
	 */
	private void flagReply(Reply reply) {
		mFlaggedReplyId = reply.getId();
		Retrofit retrofit = new Retrofit.Builder().baseUrl(ExamplConstants.BASE_URL).addConverterFactory(GsonConverterFactory.create()).build();
		AnswerService service = retrofit.create(AnswerService.class);
		Call<AnswerResponse> call = service.markFlag("Token token=" + User.getCurrent(getActivity().getApplicationContext()).getUserToken(),
				"installation_identifier=" + Util.getInstallationIdentifier(getActivity().getApplicationContext()),
				reply.getId());
		showProgress("Flagging");
		call.enqueue(new Callback<AnswerResponse>() {
			@Override public void onResponse(Call<AnswerResponse> call, Response<AnswerResponse> response) {
				if (mActivity instanceof AnswerQuestionsPagerActivity) updateAnswers();
				mFlaggedReplyId = -1;
				mActivity.setResult(RESULT_CODE_EDITED);

				if (response.errorBody() != null && !TextUtils.isEmpty(response.errorBody().toString())) {
					try {

						BufferedReader reader = null;
						StringBuilder sb = new StringBuilder();
						if (response.body() != null) {
							reader = new BufferedReader(new InputStreamReader(response.errorBody().byteStream()));
						} else if (response.errorBody() != null) {
							reader = new BufferedReader(new InputStreamReader(response.errorBody().byteStream()));
						}
						String line;
						try {
							while ((line = reader.readLine()) != null) {
								sb.append(line);
							}
						} catch (IOException e) {
							e.printStackTrace();
						}

						Log.d("response", sb.toString());
						showErr(sb.toString());
					} catch (Exception e) {
						e.printStackTrace();

					}
				}
				dismissProgress();
			}

			@Override public void onFailure(Call<AnswerResponse> call, Throwable throwable) {
				dismissProgress();
			}
		});
	}

	/**
	 * Shows a dialog only when the parsed error has a "user" key, as "User " plus its message;
	 * other keys are ignored.
	 */
	private void showErr(String errorText) {
		HashMap<String, String> err = Util.parseError(errorText);
		if (err.containsKey("user")) {
			Util.showInfoDialog(mActivity, "Error", "User " + err.get("user"), new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
		}
	}

	/**
	 * Uses a throwaway player just to read the clip length for the label. It is released as soon
	 * as the duration is known. An empty URL or null view leaves the label untouched.
	 */
	private void setDuration(final View v, String audioUrl) {
		if (v == null || Util.isEmpty(audioUrl)) return;
		final MediaPlayer player = new MediaPlayer();
		try {
			player.setDataSource(audioUrl);
			player.prepareAsync();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException argE) {
			argE.printStackTrace();
		}
		// The listeners are set after prepareAsync, which is in time because preparation finishes
		// later. An error goes to this fragment's onError, which resets the throwaway player.
		player.setOnPreparedListener(new OnPreparedListener() {
			@Override public void onPrepared(MediaPlayer mp) {
				Log.d(".Exampl", "duration = " + mp.getDuration());
				((TextView) v).setText(Util.getTimeHMMSS(mp.getDuration()));
				mp.release();
			}
		});
		player.setOnErrorListener(this);
	}

	/**
	 * Plays, pauses or switches clips for mPlayPauseButton. If a player exists for a different
	 * URL, the old button is reset, its label gets its full duration back, and the player is
	 * released. With no player, a new one loads the tag URL and starts when prepared, counting
	 * from 0. Otherwise it toggles pause and resume. Example: tap A, tap A again (pause), tap B (A
	 * reset, B loads).
	 */
	private void playPause() {
		if (mPlayer != null && !TextUtils.isEmpty(mPrev) && !mPrev.equalsIgnoreCase((String) mPlayPauseButton.getTag())) {
			resetPlayButton(mPrevPlayPauseButton);
			setDuration(mPrevPlayDurationView, (String) mPrevPlayPauseButton.getTag());
			mPlayer.release();
			mPlayer = null;
		}
		if (mPlayer == null) {
			mPlayer = new MediaPlayer();
			mPrev = (String) mPlayPauseButton.getTag();
			try {
				mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mPlayer.setDataSource(mPrev);
				mPlayer.prepareAsync();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException argE) {
				argE.printStackTrace();
			}
			mPlayer.setOnPreparedListener(new OnPreparedListener() {
				@Override public void onPrepared(MediaPlayer mp) {
					mPlayer.start();
					mPlaySeconds = 0;
					startPlayTimer();
					mPlayPauseButton.setImageResource(android.R.drawable.ic_media_pause);
				}
			});
			mPlayer.setOnCompletionListener(this);
			mPlayer.setOnErrorListener(this);
		} else if (mPlayer.isPlaying()) {
			mPlayer.pause();
			cancelTimer();
			mPlayPauseButton.setImageResource(R.drawable.ic_play);
		} else {
			mPlayer.start();
			startPlayTimer();
			mPlayPauseButton.setImageResource(android.R.drawable.ic_media_pause);
		}
		// The pressed button and its label become the previous ones, so the next press on a
		// different clip can reset them.
		mPrevPlayPauseButton = mPlayPauseButton;
		mPrevPlayDurationView = mPlayDurationView;
	}

	/**
	 * Ticks 50 ms after starting and then once a second. The TimerTask runs on the Timer's own
	 * thread, so the label is updated through runOnUiThread. Each tick adds one to mPlaySeconds
	 * and shows "00:" plus two digits, so the seventh tick shows "00:07".
	 */
	private void startPlayTimer() {
		mPlayTimer = new Timer();
		TimerTask task = new TimerTask() {
			@Override public void run() {
				mActivity.runOnUiThread(new Runnable() {
					@Override public void run() {
						mPlayDurationView.setText("00:" + String.format("%02d", ++mPlaySeconds));
					}
				});
			}
		};
		mPlayTimer.schedule(task, 50, 1000);
	}

	/**
	 * Resets the given button's icon and the second counter, stops playback if it is running, and
	 * cancels the timer. The player itself is kept.
	 */
	private void resetPlayButton(ImageButton playPauseButton) {
		if (playPauseButton != null) playPauseButton.setImageResource(R.drawable.ic_play);
		if (mPlayer != null && mPlayer.isPlaying()) mPlayer.stop();
		mPlaySeconds = 0;
		cancelTimer();
	}

	/**
	 * Cancels but keeps the Timer reference; startPlayTimer makes a new one because a cancelled
	 * Timer cannot be scheduled again.
	 */
	private void cancelTimer() {
		if (mPlayTimer != null) mPlayTimer.cancel();
	}

	/**
	 * When the clip ends, the current button and counter return to their idle state.
	 */
	@Override public void onCompletion(MediaPlayer mp) {
		resetPlayButton(mPlayPauseButton);
	}

	/**
	 * Serves both the shared player and the duration players. reset() puts the player back in the
	 * idle state, and returning true marks the error as handled, so onCompletion is not called for
	 * it.
	 */
	@Override public boolean onError(MediaPlayer mp, int what, int extra) {
		mp.reset();
		return true;
	}

	/**
	 * Runs on the view id; answer and reply rows share ids, so the tag tells them apart or carries
	 * the URL to open.
	 */
	@Override public void onClick(final View v) {
		switch (v.getId()) {
			case R.id.image:
			case R.id.image_question:
				// An empty image tag, as with the placeholder, opens nothing.
				if (!Util.isEmpty((String) v.getTag())) Util.showImage(mActivity, (String) v.getTag());
				break;
			case R.id.cancel:
				new AlertDialog.Builder(mActivity).setTitle("Cancel Request")
						.setMessage("Are you sure you want to cancel the request?")
						.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								cancelLiveChatRequest();
							}
						})
						.setNegativeButton(android.R.string.cancel, null).show();
				break;
			case R.id.button_play_video:
				Intent intent = new Intent(getActivity(), VideoPlayerActivity.class);
				intent.putExtra("videoUrl", (String) v.getTag());
				startActivity(intent);
				break;
			case R.id.chat_transcript:
				showChatTranscript();
				break;
			case R.id.q_flag_holder:
			case R.id.q_flag:
				showQEllipsisMenu();
				break;
			case R.id.flag_holder:
			case R.id.flag:
				// An answer's flag opens a menu with Comment and Flag; a reply's flag offers only
				// Flag. The item position selects the action.
				if (v.getTag() instanceof Answer) {
					final Answer answer = (Answer) v.getTag();
					new AlertDialog.Builder(mActivity)
							.setTitle("Answer")
							.setItems(new String[] { "Comment", "Flag as Inappropriate" }, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									switch (which) {
										case 0:    // Reply
											mIsReply = true;
											mIsAnswer = false;
											reply(answer);
											FirebaseAnalytics.getInstance(getActivity()).logEvent("Community_Answer_Comment", null);
											break;
										case 1:    // Flag
											flagAnswer(answer);
											break;
									}
									dialog.dismiss();
								}
							}).setNeutralButton(android.R.string.cancel, null).show();
				} else if (v.getTag() instanceof Reply) {
					final Reply reply = (Reply) v.getTag();
					new AlertDialog.Builder(mActivity)
							.setTitle("Comment")
							.setItems(new String[] { "Flag as Inappropriate" }, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									switch (which) {
										case 0:    // Flag
											flagReply(reply);
											break;
									}
									dialog.dismiss();
								}
							})
							.setNeutralButton(android.R.string.cancel, null).show();
				}
				break;
			case R.id.button_play:
				// The running timer is cancelled before the button and label change, so two timers
				// never count at once when another clip is picked.
				cancelTimer();
				mPlayPauseButton = (ImageButton) v;
				// The duration label is taken as the second child of the play button's parent, so
				// the audio layouts must keep that order.
				mPlayDurationView = (TextView) ((ViewGroup) v.getParent()).getChildAt(1);
				playPause();
				break;
			case R.id.accept_answer:
				acceptAnswer(v);
				break;
			case R.id.answer:
				mIsAnswer = true;
				mIsReply = false;
				answer();
				break;
			// Opens the paid help chooser through the host activity, with the question's media
			// URLs, body, subject id and id, using TO_PAID_REQUEST_CODE.
			case R.id.paid_prompt:
				mActivity.startActivityForResult(new Intent(mActivity, ChooseHelpActivity.class)
								.putExtra("community_to_paid", true)
								.putExtra("audio_url", mQuestion.getAudioUrl())
								.putExtra("video_url", mQuestion.getVideoUrl())
								.putExtra("video_thumbnail", mQuestion.getVideoThumbnail())
								.putExtra("photo_image", mQuestion.getPhotoImageUrl())
								.putExtra("drawn_image", mQuestion.getDrawnImageUrl())
								.putExtra("composite_image", mQuestion.getCompositeImageUrl())
								.putExtra("body", mQuestion.getBody())
								.putExtra("subject_id", mQuestion.getSubject().getId())
								.putExtra("id", mQuestion.getId()),
						TO_PAID_REQUEST_CODE);
				break;
			case R.id.pass:
				new AlertDialog.Builder(mActivity).setTitle("Reject")
						.setMessage("Are you sure you want to reject this question?")
						.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								rejectRequest();
								mFirebaseAnalytics.logEvent("Live_Chat_Request_Rejected", null);
							}
						})
						.setNegativeButton(android.R.string.cancel, null).show();
				break;
			// Accept runs at once, while Pass asks for confirmation first.
			case R.id.accept:
				acceptRequest();
				break;
		}
	}

	/**
	 * A tutor with a live request gets only "Flag as Inappropriate", so item 0 flags the live
	 * request. Everyone else gets Flag (item 0, which flags the question) and Answer (item 1).
	 */
	private void showQEllipsisMenu() {
		new AlertDialog.Builder(mActivity)
				.setTitle("Question")
				.setNeutralButton(android.R.string.cancel, null)
				.setItems(isTutorSideLiveRequest ?
						new String[] { "Flag as Inappropriate" } : new String[] { "Flag as Inappropriate", "Answer" }, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case 0:
								if (isTutorSideLiveRequest) {
									flagLiveRequest();
								} else {
									flagQuestion();
								}
								break;
							case 1:    // Answer
								mIsAnswer = true;
								mIsReply = false;
								answer();
								break;
						}
						dialog.dismiss();
					}
				}).show();
	}

	/**
	 * The transcript screen gets the live request as its string form.
	 */
	private void showChatTranscript() {
		startActivity(new Intent(mActivity, ChatTranscriptActivity.class).putExtra("live_chat_request", mLiveRequest.toString()));
	}

	/**
	 * Does nothing without a live request. On success it shows the cancelled banner and sets
	 * RESULT_CODE_EDITED without finishing; no error callback is set.
	 */
	private void cancelLiveChatRequest() {
		if (mLiveRequest != null) {
			QuestionApi api = new QuestionApi(mActivity);
			api.setCallback(new RestCallback() {
				@Override
				public void success(Object obj) {
					JSONObject data = (JSONObject) obj;
					Log.d(".Exampl", "Cancelled live request = " + data.toString());
					showCancelledBanner();
					mActivity.setResult(RESULT_CODE_EDITED);
				}
			});
			api.cancelLiveRequest(mLiveRequest);
		}
	}

	/**
	 * Reuses the banner with a disabled background and hides the cancel button, so the cancel
	 * cannot be started twice.
	 */
	private void showCancelledBanner() {
		mView.findViewById(R.id.cancel).setVisibility(View.GONE);
		((TextView) mView.findViewById(R.id.banner_title)).setText("Request Cancelled");
		((TextView) mView.findViewById(R.id.wait_time)).setText("Live Help Session Cancelled");
		mView.findViewById(R.id.banner_layout).setBackgroundColor(getResources().getColor(R.color.bg_disabled));
		mView.findViewById(R.id.banner_layout).setVisibility(View.VISIBLE);
	}

	/**
	 * On success the server's live request replaces mLiveRequest, is marked "accepted", and gets
	 * the current time as its session start. It keeps the earlier question if the response has
	 * none. It is then stored as selected, with its conversation id, RESULT_OK is set, the host
	 * finishes, and the selected request also becomes the current one. Any failure finishes with
	 * result -10.
	 */
	private void acceptRequest() {
		TutorApi api = new TutorApi(mActivity);
		api.setCallback(new RestCallback() {
			@Override
			public void success(Object obj) {
				JSONObject data = (JSONObject) obj;
				Log.d(".Exampl", "Live request accepted = " + data.toString());
				Question previousQuestion = mLiveRequest.getQuestion();
				mLiveRequest = LiveChatRequest.parseJson(data);
				mLiveRequest.setStatus("accepted");
				mLiveRequest.setSessionStartTime(Util.getDate(System.currentTimeMillis(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));
				if (mLiveRequest.getQuestion() == null) {
					mLiveRequest.setQuestion(previousQuestion);
				}
				// Set current live request
				DataHolder.getInstance().setSelectedLiveChatRequest(mLiveRequest);
				DataHolder.getInstance().setLayerConversationId(mLiveRequest.getLayerConversationId());
				mActivity.setResult(Activity.RESULT_OK);
				mActivity.finish();
				DataHolder.getInstance().setCurrentLiveChatRequest(DataHolder.getInstance().getSelectedLiveChatRequest());
				mFirebaseAnalytics.logEvent("Live_Chat_Request_Accepted", null);
			}
		});
		api.setErrorCallback(new RestErrorCallback() {
			@Override
			public void error(String message) {
				Log.d("Exampl", "Accept live request failed: " + message);
				// A server error shaped like {"errors":{"message":...}} is shown as a toast while
				// the fragment is attached; other error text is ignored.
				if (isAdded()) {
					try {
						JSONObject dataError = new JSONObject(message);
						dataError = dataError.getJSONObject("errors");
						String error_message = dataError.getString("message");
						Toast.makeText(getActivity(), error_message, Toast.LENGTH_SHORT).show();
					} catch (JSONException e) {
					}
				}
				mActivity.setResult(-10);
				mActivity.finish();
			}
		});
		api.acceptRequest(mLiveRequest);
	}

	/**
	 * Follows the same steps as acceptRequest, but the request is marked "Request timeout" and the
	 * host finishes with -9. Any failure finishes with -10, after a toast if the error can be
	 * parsed.
	 */
	private void rejectRequest() {
		TutorApi api = new TutorApi(mActivity);
		api.setCallback(new RestCallback() {
			@Override
			public void success(Object obj) {
				JSONObject data = (JSONObject) obj;
				Log.d(".Exampl", "Live request rejected = " + data.toString());
				Question previousQuestion = mLiveRequest.getQuestion();
				mLiveRequest = LiveChatRequest.parseJson(data);
				mLiveRequest.setStatus("Request timeout");
				if (mLiveRequest.getQuestion() == null) {
					mLiveRequest.setQuestion(previousQuestion);
				}
				DataHolder.getInstance().setSelectedLiveChatRequest(mLiveRequest);
				mActivity.setResult(-9);
				mActivity.finish();
			}
		});
		api.setErrorCallback(new RestErrorCallback() {
			@Override
			public void error(String message) {
				Log.d("Exampl", "Pass live request failed: " + message);
				if (isAdded()) {
					try {
						JSONObject dataError = new JSONObject(message);
						dataError = dataError.getJSONObject("errors");
						String error_message = dataError.getString("message");
						Toast.makeText(getActivity(), error_message, Toast.LENGTH_SHORT).show();
					} catch (JSONException e) {
					}
				}
				mActivity.setResult(-10);
				mActivity.finish();
			}
		});
		api.rejectRequest(mLiveRequest);
	}
}
