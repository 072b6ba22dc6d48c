/*
 * Lets the user pick between posting a question to the community for free and asking a tutor for
 * live help, paid or unpaid. onCreate builds a Question from the intent extras. Depending on
 * AskOrAnswerActivity.isPaymentAllow, it then loads either the sub-topic's price, wait time and
 * currency rate, or only the sub-topic. Paid live help runs client token, payment sheet,
 * onActivityResult, authorize and then postLiveQuestion; unpaid live help calls postLiveQuestion
 * at once. A live post opens a confirmation dialog, while a community post finishes and opens the
 * thank-you screen.
 */
package com.bellevan.exampl;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.braintreepayments.api.dropin.BraintreePaymentActivity;
import com.braintreepayments.api.dropin.Customization;
import com.google.gson.Gson;
import com.bellevan.exampl.api.CurrencyApi;
import com.bellevan.exampl.api.QuestionApi;
import com.bellevan.exampl.api.SubjectService;
import com.bellevan.exampl.api.UserApi;
import com.bellevan.exampl.model.DataHolder;
import com.bellevan.exampl.model.LiveChatRequest;
import com.bellevan.exampl.model.Question;
import com.bellevan.exampl.model.Store;
import com.bellevan.exampl.model.User;
import com.bellevan.exampl.rest.RestCallback;
import com.bellevan.exampl.rest.RestErrorCallback;
import com.bellevan.exampl.subjectmodel.SubTopic;
import com.bellevan.exampl.util.AnnotationUtils;
import com.bellevan.exampl.util.ImageLoaderUtil;
import com.bellevan.exampl.util.Util;
import com.bellevan.exampl.video.VideoPlayerActivity;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class ChooseHelpActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Built from intent extras in setQuestion, then replaced by the server's parsed copy after a
	 * successful post, so the dialog and thank-you screen read the server's fields.
	 */
	private Question mQuestion;
	private Button mLiveHelpButton;
	private Button mPostCommunityButton;
	/**
	 * Rate from USD to the device currency. It stays 1 when no matching quote arrives, and a value
	 * of exactly 1 selects the plain US-dollar price text.
	 */
	private double mCurrencyConvMultiplier = 1;
	/**
	 * Set from the community_to_paid extra. Live help then upgrades the existing question instead
	 * of posting a new one, and the question's type is left unchanged on click.
	 */
	private boolean isUpgradingCommunityQuestion = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mView = getLayoutInflater().inflate(R.layout.activity_choose_help, null);
		setContentView(mView);

		findViewById(R.id.up).setOnClickListener(this);

		mLiveHelpButton = (Button) findViewById(R.id.button_live_help);
		mLiveHelpButton.setOnClickListener(this);
		// Enabled only once a sub-topic response parses; in payment mode, also only when a tutor
		// is available.
		mLiveHelpButton.setEnabled(false);

        mPostCommunityButton = (Button) findViewById(R.id.button_post_community);
        mPostCommunityButton.setOnClickListener(this);

		// In upgrade mode the community option is hidden, so live help is the only action left
		// besides going back.
		if (getIntent() != null && getIntent().getBooleanExtra("community_to_paid", false)) {
			isUpgradingCommunityQuestion = true;
			mPostCommunityButton.setVisibility(View.INVISIBLE);
			findViewById(R.id.community_title_image).setVisibility(View.INVISIBLE);
			((TextView)findViewById(R.id.title_community)).setText("Upgrade Your Question");
			((TextView)findViewById(R.id.info_post_community)).
					setText("Get help from a tutor by tapping on \"Get Live help\" below or press back to cancel.");
		}

		// Must come before either load below, because both read the subject from mQuestion.
		setQuestion();

		if (AskOrAnswerActivity.isPaymentAllow) {
			getPriceAndWaitTimeDetails();
		}
		else
			getLiveHelp();

	}

	/**
	 * Unpaid variant of getPriceAndWaitTimeDetails. It sends the same request with the same auth
	 * headers, but blanks every price, wait-time and authorization text and hides the time/price
	 * row.
	 */
	private void getLiveHelp()
	{
		// The payment panel stays hidden until a response arrives; on failure it stays hidden.
		findViewById(R.id.container_payment).setVisibility(View.GONE);
		Retrofit retrofit = Util.createRetrofit();
		SubjectService subjectService = retrofit.create(SubjectService.class);
		Call<SubTopic> call = subjectService.getSubTopicDetails
				("Token token=" + User.getCurrent(getApplicationContext()).getUserToken(),
						"installation_identifier=" + Util.getInstallationIdentifier(getApplicationContext()),
						mQuestion.getSubject().getId());
		showProgress("Getting Topics...");
		call.enqueue(new Callback<SubTopic>() {
			@Override
			public void onResponse(Call<SubTopic> call, Response<SubTopic> response) {
				findViewById(R.id.container_payment).setVisibility(View.VISIBLE);
				try {
					// The Retrofit body goes through Gson into org.json so the model's parseJson
					// can read its sub_topic object. A JSONException skips the rest, leaving live
					// help disabled.
					com.bellevan.exampl.model.SubTopic.parseJson(new JSONObject(new Gson().toJson(response.body())).optJSONObject("sub_topic"));
					findViewById(R.id.spinner).setVisibility(View.GONE);
					mLiveHelpButton.setEnabled(true);

					((TextView) findViewById(R.id.minimum_price)).setText("");
					((TextView) findViewById(R.id.price)).setText("");

					((TextView) findViewById(R.id.estimated_wait_time)).setText("");

					User.getCurrent(ChooseHelpActivity.this);
					findViewById(R.id.info_free_minutes).setVisibility(View.GONE);

					((TextView) findViewById(R.id.subject)).setText(mQuestion.getTopicSubTopicName());

					((TextView) findViewById(R.id.info_live_help)).
							setText("Get immediate help from an expert at a top university." +
									"\nStep by step explanations via real time chat.\n");

					((TextView) findViewById(R.id.info_live_help_authorization)).
							setText("");
					findViewById(R.id.time_price_layout).setVisibility(View.GONE);

				} catch (JSONException e) {
					e.printStackTrace();
				}
				dismissProgress();
			}

			@Override
			public void onFailure(Call<SubTopic> call, Throwable t) {
				dismissProgress();
			}
		});
	}


	/**
	 * Fills the payment panel from s once the currency reply arrives. The quote key is "USD" plus
	 * the device currency code. Example: code EUR with quotes.USDEUR = 0.9 and price 10 gives a
	 * minimum of 5 × 0.9 = 4.50 and a price of 9.00. If that key is missing, the multiplier stays
	 * 1 and the price reads "US $ 10.00".
	 */
	private void getCurrencyConversions(final com.bellevan.exampl.model.SubTopic s) {
		CurrencyApi api = new CurrencyApi(this);
		api.setCallback(new RestCallback() {
			@Override
			public void success(Object obj) {
				JSONObject data = ((JSONObject) obj);
				Log.i(".Exampl", "currency response = " + obj);
				// A null or quote-less reply keeps the previous multiplier, which starts at 1.
				if (data != null) {
					data = data.optJSONObject("quotes");
					if (data != null) {
						Log.i(".Exampl", "currency con key = " + "USD" + Util.getCurrentDeviceCurrencyCode());
						mCurrencyConvMultiplier = data.optDouble("USD" + Util.getCurrentDeviceCurrencyCode(), 1);

						Log.i(".Exampl", "Currency multiplier = " + mCurrencyConvMultiplier);
					}
				}
				// Hidden here rather than in the sub-topic callback, so the spinner covers the gap
				// until this second reply arrives.
				findViewById(R.id.spinner).setVisibility(View.GONE);

				// With no tutor available, the button stays disabled and showBusy replaces the
				// panel with a busy message.
				if (s.isTutorAvailable()) {
					// The wait time keeps only the first space-separated word, so "12 minutes"
					// shows as "12 m". The authorization line shows one unit of the device
					// currency at the current rate.
					mLiveHelpButton.setEnabled(true);
					((TextView) findViewById(R.id.minimum_price)).setText
							(Util.getCurrentDeviceCurrencySymbol() + String.format("%.2f", 5 * mCurrencyConvMultiplier));
					((TextView) findViewById(R.id.price)).setText
							((mCurrencyConvMultiplier != 1) ? Util.getCurrentDeviceCurrencySymbol() + String.format("%.2f", s.getPrice() * mCurrencyConvMultiplier)
							: "US $ " + String.format("%.2f", s.getPrice()));

					((TextView) findViewById(R.id.estimated_wait_time)).setText(s.getEstimateWaitTime().split(" ")[0] + " m");

					User.getCurrent(ChooseHelpActivity.this);
					findViewById(R.id.info_free_minutes).setVisibility(View.GONE);

					((TextView) findViewById(R.id.subject)).setText(mQuestion.getTopicSubTopicName());

					((TextView) findViewById(R.id.info_live_help)).
							setText("Get immediate help from an expert at a top university." +
									"\nStep by step explanations via real time chat." +
									"\nA " + Util.getCurrentDeviceCurrencySymbol() + String.format("%.2f", 5 * mCurrencyConvMultiplier) +
									" minimum applies to every session, with additional minutes beyond the minimum billed at the rate below.");

					((TextView) findViewById(R.id.info_live_help_authorization)).
							setText(Util.getCurrentDeviceCurrencySymbol() + String.format("%.2f", mCurrencyConvMultiplier) + " will be authorized on your card but will be refunded.");
				} else {
					// Hides the price rows and the live help button, so no request can start from
					// this screen.
					showBusy();

					findViewById(R.id.info_free_minutes).setVisibility(View.GONE);
				}
			}
		});
		// The request is sent only after the callback is attached, so the reply always reaches it.
		api.getCurrencyConversions();
	}

	/**
	 * Paid-mode load: fetches the sub-topic and passes the parsed model to getCurrencyConversions,
	 * which does all the UI filling. The progress dialog closes when this reply returns, not when
	 * the currency reply does.
	 */
	private void getPriceAndWaitTimeDetails() {
		Retrofit retrofit = Util.createRetrofit();
		SubjectService subjectService = retrofit.create(SubjectService.class);
		Call<SubTopic> call = subjectService.getSubTopicDetails
				("Token token=" + User.getCurrent(getApplicationContext()).getUserToken(),
						"installation_identifier=" + Util.getInstallationIdentifier(getApplicationContext()),
						mQuestion.getSubject().getId());
		showProgress("Getting Topics...");
		call.enqueue(new Callback<SubTopic>() {
			@Override
			public void onResponse(Call<SubTopic> call, Response<SubTopic> response) {
				findViewById(R.id.container_payment).setVisibility(View.VISIBLE);
				try {
					com.bellevan.exampl.model.SubTopic s = com.bellevan.exampl.model.SubTopic.parseJson(new JSONObject(new Gson().toJson(response.body())).optJSONObject("sub_topic"));
					getCurrencyConversions(s);
				} catch (JSONException e) {
					// On a parse failure no currency lookup is made, and live help stays disabled.
					e.printStackTrace();
				}
				dismissProgress();


			}

			@Override
			public void onFailure(Call<SubTopic> call, Throwable t) {
				dismissProgress();
			}
		});
	}

	@Override
	public void onClick(View view) {

		switch (view.getId()) {
		case R.id.up:

			finish(); // Always finish the activity to go back.
			break;
			// postFree posts only while the community button is enabled; postQuestion disables it,
			// which blocks a second post during a pending request.
			case R.id.button_post_community:
				mQuestion.setType("Community");
				postFree();
				break;

			case R.id.button_live_help:
				// An upgraded question keeps its existing type.
				if (!isUpgradingCommunityQuestion) {
					mQuestion.setType("LiveChat");

				}
				// Uses the same flag as onCreate, so the click path matches the panel that was
				// loaded.
				if(AskOrAnswerActivity.isPaymentAllow)
					initLiveHelp();
				else
					initLiveHelpWithOutPayment();
				break;
		}
	}
	/**
	 * Unpaid path: resets the store's notified flag and posts the live question straight away.
	 */
	private void initLiveHelpWithOutPayment() {
		UserApi api = new UserApi(this);
		Store local_store = new Store(this);
		local_store.setNotified(false);
		postLiveQuestion();

	}
	/**
	 * Paid path: resets the notified flag and asks for a client token. The payment sheet opens
	 * only when the reply contains client_token; otherwise nothing further happens.
	 */
	private void initLiveHelp() {

		UserApi api = new UserApi(this);
		Store local_store = new Store(this);
		local_store.setNotified(false);

		local_store.isAppRunningFirstTimeAfterInstall();

		api.setCallback(new RestCallback() {
            @Override
            public void success(Object obj) {
                JSONObject data = (JSONObject) obj;
                Log.i(".Exampl", "Client token = " + data.toString());
                if (data.has("client_token")) {
                    showBrainTreePayment(data.optString("client_token"));
                }
            }
        });
		api.getBraintreeClientToken();
	}
	/**
	 * Sends either a stored token or the fresh nonce for authorization. On success, it passes the
	 * nonce and the reply's token to savePaymentMethod and then posts the live question, even if
	 * saving throws. On error it shows a dialog and re-enables live help for a retry.
	 */
	private void authorize(final String paymentMethodNonce)
	{
		UserApi api = new UserApi(this);
		api.setCallback(new RestCallback(){
			@Override
			public void success(Object obj) {
				JSONObject data = ((JSONObject)obj);
				if (data != null)
					Log.i(".Exampl","Transaction response = " + data.toString());

				try {
					User.getCurrent(ChooseHelpActivity.this).savePaymentMethod(paymentMethodNonce,data.optString("token"));
				} catch (JSONException e) {
					e.printStackTrace();
				}

				postLiveQuestion();
			}
		});
		api.setErrorCallback(new RestErrorCallback() {
			@Override
			public void error(String data) {

				Log.i(".Exampl", "Failure = " + data);
				Util.showInfoDialog(ChooseHelpActivity.this, "Authorization Failed!",
						"Please check your card details and try again.",null);
				mLiveHelpButton.setEnabled(true);
			}
		});
		// Exactly one of the two values is filled and the other stays empty. If the stored payment
		// methods contain the nonce as a key, the mapped token is sent; otherwise the nonce itself
		// is sent.
		String payment_method_nonce = "",payment_method_token = "";
		try {
			JSONObject paymentMethods = User.getCurrent(ChooseHelpActivity.this).getPaymentMethod();
			if (paymentMethods.has(paymentMethodNonce))
				payment_method_token = paymentMethods.getString(paymentMethodNonce);
			else
				payment_method_nonce = paymentMethodNonce;
		} catch (JSONException e) {
			e.printStackTrace();
		}

		api.authorize(payment_method_nonce, payment_method_token);

		// Disabled while authorization is pending, which blocks a second tap.
		mLiveHelpButton.setEnabled(false);
	}
	/**
	 * For an upgraded community question this calls upgradeToLiveRequest; otherwise it forces type
	 * LiveChat and posts a new question. On success mQuestion becomes the server's copy, and the
	 * question is attached to its live request when there is one.
	 */
	private void postLiveQuestion() {

		Log.i(".Exampl", "postLiveQuestion()");
		QuestionApi api = new QuestionApi(this);
		api.setCallback(new RestCallback() {
			@Override
			public void success(Object obj) {

				Log.i(".Exampl", "Live Question created = " + obj);
				AnnotationUtils.clearAnnotationsCache();

				JSONObject data = ((JSONObject)obj);
				mQuestion = Question.parseJson(data.optJSONObject("question"));
				LiveChatRequest lr = mQuestion.getLiveRequest();

                if (lr != null) {
					lr.setQuestion(mQuestion);
                } else {
					Log.i(".Exampl", "Live Request waiting for tutor assignment..");
				}
				// Shown even when no live request came back; the dialog then stores nothing in
				// DataHolder.
				showLiveRequestConfirmation(lr);
			}
		});
		api.setErrorCallback(new RestErrorCallback() {
			@Override
			public void error(String data) {
				Log.i(".Exampl", "Error while upgrading: " + data);
				// Errors containing "multiple" tell of the pending request. Any other error says the
				// request failed and enables live help again, so the user can retry.
				if (data.contains("multiple")) {
					Util.showInfoDialog(ChooseHelpActivity.this, "Can't Request Live Help",
							"Sorry, you already have a pending request for Live Help. Please try later.",null);
				} else {
					Util.showInfoDialog(ChooseHelpActivity.this, "Can't Request Live Help",
							"Sorry, your request for Live Help could not be sent. Please try again.",null);
					mLiveHelpButton.setEnabled(true);
				}
			}
		});

        if (isUpgradingCommunityQuestion) {
			Log.d("Exampl", "Updgrading question");
			api.upgradeToLiveRequest(mQuestion);
        } else {
			Log.d("Exampl", "Posting live request");
			mQuestion.setType("LiveChat");
			api.postQuestion(mQuestion);
		}
	}

	private void showBusy() {
		findViewById(R.id.border_line_1).setVisibility(View.GONE);
		findViewById(R.id.border_line_2).setVisibility(View.GONE);
		findViewById(R.id.subject).setVisibility(View.GONE);
		findViewById(R.id.time_price_layout).setVisibility(View.GONE);
		findViewById(R.id.info_live_help_authorization).setVisibility(View.GONE);
		mLiveHelpButton.setVisibility(View.GONE);
		((TextView) findViewById(R.id.title_live_help)).setText("Ouch!");
		((TextView) findViewById(R.id.info_live_help)).setText("All our experts are busy helping others. Try again in 30 minutes when it's less crazy.");
	}


	/**
	 * Shows a full-screen translucent summary of the posted question. Its OK button stores a
	 * non-null request as both the pending and the current request in DataHolder, then finishes
	 * with RESULT_OK. The topic separator is rewritten, so "Math, Algebra" shows as "Math /
	 * Algebra".
	 */
	private void showLiveRequestConfirmation(final LiveChatRequest lr) {

		View v = getLayoutInflater().inflate(R.layout.info_live_request_confirmation, null);
		v.findViewById(R.id.button_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
                if (lr != null) {
					DataHolder.getInstance().setPendingLiveRequest(lr);
					DataHolder.getInstance().setCurrentLiveChatRequest(lr);
				}
				setResult(RESULT_OK);
				finish();
			}
		});

		((TextView)v.findViewById(R.id.topic_subtopic)).setText(mQuestion.getTopicSubTopicName().replace(", ", " / "));
		((TextView)v.findViewById(R.id.question_text)).setText(mQuestion.getBody());
		// With no image, the view becomes a square as wide as the screen, and the placeholder is
		// set on a later frame.
		if (!Util.isEmpty(mQuestion.getImageUrl())) {
			ImageLoaderUtil.displayImage((ImageView) v.findViewById(R.id.question_image),
					(ProgressBar) v.findViewById(R.id.progressbar),
					mQuestion.getImageUrl());
		} else {
			final ImageView image_question = ((ImageView)v.findViewById(R.id.question_image));
			image_question.setLayoutParams(new RelativeLayout.LayoutParams(Util.getScreenWidth(getApplicationContext()), Util.getScreenWidth(getApplicationContext())));
			image_question.post(new Runnable() {
				@Override
				public void run() {
					image_question.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_placeholder));
				}
			});
		}

		// With no video, the video area is hidden and the play button gets no listener.
		if (!Util.isEmpty(mQuestion.getVideoUrl())) {
			v.findViewById(R.id.button_play_video).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(ChooseHelpActivity.this, VideoPlayerActivity.class);
					intent.putExtra("videoUrl",mQuestion.getVideoUrl());
					startActivity(intent);
				}
			});
		} else {
			v.findViewById(R.id.video_annotation_question).setVisibility(View.GONE);
		}

		final Dialog dialog = new Dialog(ChooseHelpActivity.this, android.R.style.Theme_Translucent_NoTitleBar);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(v);

		// Shown on a later frame and skipped if the activity is finishing, since showing a dialog
		// for a finishing activity can fail with a bad window token.
		mView.post(new Runnable() {
			@Override
			public void run() {
				if (!ChooseHelpActivity.this.isFinishing())
					dialog.show();
			}
		});
	}
	/**
	 * Request code 100 is the one onActivityResult matches for the payment nonce.
	 */
	private void showBrainTreePayment(String client_token)
	{
		Customization customization = new Customization.CustomizationBuilder()
				.submitButtonText("Authorize")
				.build();
		Intent intent = new Intent(this, BraintreePaymentActivity.class);
		intent.putExtra("com.braintreepayments.api.dropin.EXTRA_CLIENT_TOKEN", client_token);
		intent.putExtra("com.braintreepayments.api.dropin.EXTRA_CUSTOMIZATION", customization);
		startActivityForResult(intent, 100);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A RESULT_OK for request code 200 is passed on to the caller, and the activity finishes.
		if (requestCode == 200 && resultCode == RESULT_OK) {
			setResult(RESULT_OK);
			finish();
		} else if(requestCode == 100 && resultCode == RESULT_OK) {
			// Update your server with the nonce
			String paymentMethodNonce = data.getStringExtra("com.braintreepayments.api.dropin.EXTRA_PAYMENT_METHOD_NONCE");
			// A cancelled or failed payment sheet skips this branch, and live help stays enabled.
			authorize(paymentMethodNonce);
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The enabled state doubles as the pending-post guard.
	 */
	private void postFree() {
		if (mPostCommunityButton.isEnabled()) {
			postQuestion();
		}
	}

	/**
	 * Extras that fail Util.isValidFile become empty strings. A missing subject_id becomes -1. The
	 * id is set only when the extra is present, as it is for an upgraded question.
	 */
	private void setQuestion() {
		Intent data = getIntent();
		if (data != null) {
			mQuestion = new Question();
			mQuestion.setBody(data.getStringExtra("body"));
			mQuestion.setAudioUrl(Util.isValidFile(data.getStringExtra("audio_url"))?data.getStringExtra("audio_url"):"");
			mQuestion.setVideoUrl(Util.isValidFile(data.getStringExtra("video_url"))?data.getStringExtra("video_url"):"");
			mQuestion.setVideoThumbnail(Util.isValidFile(data.getStringExtra("video_thumbnail"))?data.getStringExtra("video_thumbnail"):"");
			mQuestion.setPhotoImageUrl(Util.isValidFile(data.getStringExtra("photo_image"))?data.getStringExtra("photo_image"):"");
			mQuestion.setDrawnImageUrl(Util.isValidFile(data.getStringExtra("drawn_image"))?data.getStringExtra("drawn_image"):"");
			mQuestion.setCompositeImageUrl(Util.isValidFile(data.getStringExtra("composite_image"))?data.getStringExtra("composite_image"):"");
			mQuestion.setSubjectId(data.getIntExtra("subject_id", -1));
			if (data.hasExtra("id")) {
				mQuestion.setId(data.getIntExtra("id", 0));
			}
		}
	}

	/**
	 * Disables the community button until the error callback turns it back on. On success it
	 * passes RESULT_OK to the caller, finishes, and starts the thank-you screen.
	 */
	private void postQuestion() {
		Log.i(".Exampl", "Posting question...");
		mPostCommunityButton.setEnabled(false);
		QuestionApi api = new QuestionApi(this);
		api.setCallback(new RestCallback() {
			@Override
			public void success(Object obj) {
				Log.i(".Exampl", "Community Question created = " + obj);
				AnnotationUtils.clearAnnotationsCache();

				JSONObject data = ((JSONObject)obj);
				mQuestion = Question.parseJson(data.optJSONObject("question"));
				setResult(RESULT_OK);
				finish();

				showThankyouScreen(data.optJSONObject("question"));
			}
		});
		api.setErrorCallback(new RestErrorCallback() {
			@Override
			public void error(String data) {
				mPostCommunityButton.setEnabled(true);
			}
		});
		api.postQuestion(mQuestion);
	}

	/**
	 * Passes the raw question JSON together with the id parsed from the server's reply.
	 */
	private void showThankyouScreen(JSONObject question) {
		Intent i = new Intent(this, ThankyouActivity.class);
		i.putExtra("question_obj", question.toString());
		i.putExtra("id", mQuestion.getId());
		startActivity(i);
	}
}
