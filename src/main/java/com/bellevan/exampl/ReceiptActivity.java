/*
 * Shows the rating screen after a live chat, starting from the current live chat request in
 * DataHolder. When AskOrAnswerActivity.isPaymentAllow is set, the screen fetches the detailed
 * request. init then shows free minutes and loads currency quotes to display the charges in the
 * device currency. Otherwise the content section is hidden and only rating is offered. The submit
 * button works only while a nonzero rating is chosen. Submitting posts the rating, logs an
 * analytics event and opens the profile on its completed tab.
 */
package com.bellevan.exampl;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.bellevan.exampl.api.CurrencyApi;
import com.bellevan.exampl.api.QuestionApi;
import com.bellevan.exampl.model.DataHolder;
import com.bellevan.exampl.model.LiveChatRequest;
import com.bellevan.exampl.model.User;
import com.bellevan.exampl.rest.RestCallback;
import com.bellevan.exampl.util.Util;

import org.json.JSONObject;

public class ReceiptActivity extends  BaseActivity implements View.OnClickListener{

	private LiveChatRequest mLiveRequest;
	/**
	 * A multiplier of 1 means no quote was applied, so amounts are shown in US dollars.
	 */
	private double mCurrencyConvMultiplier = 1;
	private Button mSubmitButton;
	/**
	 * Holds the last star value chosen and is sent by submitRating.
	 */
	private double mRating;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mView = getLayoutInflater().inflate(R.layout.activity_receipt, null);
		setContentView(mView);

		mSubmitButton = (Button) findViewById(R.id.button_confirm);
		// This request is used for the username directly, or is replaced by the detailed copy from
		// the server.
		mLiveRequest = DataHolder.getInstance().getCurrentLiveChatRequest();
		if(AskOrAnswerActivity.isPaymentAllow){
			getLiveRequest();
		}else{
			((TextView) findViewById(R.id.rate_your_experience)).setText("Awesome!\nThank you for using Exampl\n" +
					"Please show your appreciation by taking time to rate your experience with "+mLiveRequest.getTutor().getUsername()+"!");
			// Without payment, the charge breakdown is hidden. The submit button has no listener
			// until a star is chosen.
			findViewById(R.id.content).setVisibility(View.GONE);

			RatingBar bar = (RatingBar) findViewById(R.id.ratingbar_stars);
			bar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
				@Override
				public void onRatingChanged(RatingBar ratingBar, float v, boolean b) {
					Log.i(".Exampl", "Rating bar changes = " +ratingBar.getRating() + ", v = " + v + ", b = " + b);
					mRating = ratingBar.getRating();
					// Clearing the stars back to 0 disables submit again.
					enableSubmit(ratingBar.getRating() != 0);
				}
			});
		}

	}

	/**
	 * Runs only after the detailed request has replaced mLiveRequest, because it reads the tutor,
	 * the question's user and the charges from it.
	 */
	private void init(){
		((TextView) findViewById(R.id.rate_your_experience)).setText("Awesome!\nThank you for using Exampl\n" +
				"Please show your appreciation by taking time to rate your experience with "+mLiveRequest.getTutor().getUsername()+"!");
		RatingBar bar = (RatingBar) findViewById(R.id.ratingbar_stars);
		bar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

			@Override
			public void onRatingChanged(RatingBar ratingBar, float v, boolean b) {
				Log.i(".Exampl", "Rating bar changes = " +ratingBar.getRating() + ", v = " + v + ", b = " + b);
				mRating = ratingBar.getRating();
				enableSubmit(ratingBar.getRating() != 0);
			}
		});

		User user = mLiveRequest.getQuestion().getUser();
		// The free-minute rows appear only for a user who has free minutes left.
		if (user.hasFreeMinutes()) {
			findViewById(R.id.shadow_4a).setVisibility(View.VISIBLE);
			findViewById(R.id.free_mins).setVisibility(View.VISIBLE);
			TextView rem_free_mins_value = (TextView) findViewById(R.id.remaining_free_mins_value);
			rem_free_mins_value.setVisibility(View.VISIBLE);
			rem_free_mins_value.setText(Integer.toString(user.getRemainingFreeMinutes()));

		}

		// Submit stays disabled until a star is chosen.
		enableSubmit(false);
		getCurrencyConversions();
	}

	private void getLiveRequest() {
		QuestionApi api = new QuestionApi(this);
		api.setCallback(new RestCallback() {
			@Override
			public void success(Object data) {
				Log.i(".Exampl", "Receipt detailed LR = " + data);
				JSONObject json = (JSONObject) data;
				mLiveRequest = LiveChatRequest.parseJson(json);
				init();
			}
		});
		// The detailed request is looked up from the request held in DataHolder.
		api.getDetailedLiveRequest(mLiveRequest);
	}

	private void getCurrencyConversions() {
		CurrencyApi api = new CurrencyApi(this);
		api.setCallback(new RestCallback() {
			@Override
			public void success(Object data) {
				JSONObject json = (JSONObject) data;
				Log.i(".Exampl", "currency response = " + data);
				if (json != null) {
					json = json.optJSONObject("quotes");
					if (json != null) {
						Log.i(".Exampl", "currency con key = " + "USD" + Util.getCurrentDeviceCurrencyCode());
						// The quote key is "USD" followed by the device currency code, for example
						// "USDEUR". A missing quote keeps 1. With a multiplier of 0.9 and a total
						// charge of 20.0, the charged line shows the device symbol and "18.00",
						// and the pre-authorization shows "0.90" for one dollar. With a multiplier
						// of 1, the charged line shows "US $20.00".
						mCurrencyConvMultiplier = json.optDouble("USD" + Util.getCurrentDeviceCurrencyCode(), 1);
						Log.i(".Exampl", "Currency multiplier = " + mCurrencyConvMultiplier);
					}
				}

				((TextView) findViewById(R.id.pre_authorization_value)).setText(
						Util.getCurrentDeviceCurrencySymbol() +" "+ String.format("%.2f", mCurrencyConvMultiplier * 1.0)
				);

				((TextView) findViewById(R.id.void_pre_authorization_value)).setText(
						"-"+ Util.getCurrentDeviceCurrencySymbol() +" "+ String.format("%.2f", mCurrencyConvMultiplier * 1.0)
				);

				((TextView) findViewById(R.id.amount_charged)).setText(
						mCurrencyConvMultiplier != 1 ? Util.getCurrentDeviceCurrencySymbol() +" "+ String.format("%.2f", mCurrencyConvMultiplier *  mLiveRequest.getTotalAmountCharged())
								: "US $" + String.format("%.2f",  mLiveRequest.getTotalAmountCharged())
				);

				((TextView) findViewById(R.id.rate_value)).setText(
						mCurrencyConvMultiplier != 1 ? Util.getCurrentDeviceCurrencySymbol() +" "+ String.format("%.2f",  mCurrencyConvMultiplier * mLiveRequest.getQuestion().getSubTopicPrice())
								: "US $" + String.format("%.2f", mLiveRequest.getQuestion().getSubTopicPrice())
				);

			}
		});
		api.getCurrencyConversions();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.button_confirm:
				submitRating();
				break;
		}
	}

	private void submitRating() {
		// The listener is removed at once, so further taps send nothing while the first submit is
		// in flight.
		mSubmitButton.setOnClickListener(null);
		QuestionApi api = new QuestionApi(this);
		api.setCallback(new RestCallback() {
			@Override
			public void success(Object data) {
				JSONObject json = (JSONObject) data;
				Log.i(".Exampl", "Rating submit response = " + json.toString());
				FirebaseAnalytics.getInstance(ReceiptActivity.this).logEvent("Tutor_Rating", null);
				startActivity(new Intent(ReceiptActivity.this, ProfileActivity.class).putExtra("show_completed_tab", true));
				finish();
			}
		});
		api.submitRating(mLiveRequest, mRating);
	}

	private void enableSubmit(boolean enable) {
		// The listener and the color change together. A disabled button has no listener, so taps
		// on it do nothing.
		mSubmitButton.setOnClickListener(enable ? this : null);
		mSubmitButton.setBackgroundColor(getResources().getColor(enable ? R.color.button_bg_indigo : R.color.bg_disabled));
	}

}
