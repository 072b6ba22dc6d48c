/*
 * Displays the transcript of one live chat request, passed as JSON in the "live_chat_request"
 * extra. onCreate parses that request and fills the header with the question's image or a
 * placeholder, an optional video button, the topic, the author's name and avatar, and the body.
 * Every resume runs getLayerChatTranscript, which fetches messages on a background thread through
 * getChatMessages and then rebuilds the conversation list in showTranscript. If parsing fails,
 * mLiveRequest stays null, so neither the header nor the transcript is loaded.
 */
package com.bellevan.exampl;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bellevan.exampl.chat.MessageView;
import com.bellevan.exampl.chat.MessagesData;
import com.bellevan.exampl.chat.Util;
import com.bellevan.exampl.model.LiveChatRequest;
import com.bellevan.exampl.model.User;
import com.bellevan.exampl.util.ImageLoaderUtil;
import com.bellevan.exampl.video.VideoPlayerActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the transcript of the live chat request passed in "live_chat_request" under the question it was about, and
 * reloads the messages each time the screen resumes.
 */
public class ChatTranscriptActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Parsed once in onCreate and read by the click handlers and the transcript request; null when
	 * the extra is missing or its JSON cannot be parsed.
	 */
	LiveChatRequest mLiveRequest;
	User userdetail;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mView = this.getLayoutInflater().inflate(
				R.layout.activity_chat_transcript, null);
		super.onCreate(savedInstanceState);
		setContentView(mView);

		findViewById(R.id.up).setOnClickListener(this);

		// Any failure here, such as a missing extra or bad JSON, is only printed, so the rest of
		// onCreate must check mLiveRequest for null.
		try {
			// the live request the caller passes
			mLiveRequest = LiveChatRequest.parseJson(new JSONObject(
					getIntent().getStringExtra("live_chat_request")));
			// A request with no tutor gets a title of a single space rather than a name.
			if (mLiveRequest.getTutor() == null) {
				((TextView) findViewById(R.id.chat_title)).setText(" ");
			} else {
				((TextView) findViewById(R.id.chat_title)).setText("Live chat with "
						+ mLiveRequest.getTutor().getUsername() );
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		if (mLiveRequest != null) {
			if (!Util.isEmpty(mLiveRequest.getQuestion().getImageUrl())) {
				findViewById(R.id.image_question_layout).setVisibility(
						View.VISIBLE);
				final ImageView iQ  = ((ImageView) findViewById(R.id.image_question));
				iQ.setOnClickListener(this);
				ImageLoaderUtil.displayImage(
						iQ,
						(ProgressBar) findViewById(R.id.progressBar),
						mLiveRequest.getQuestion().getImageUrl());
			} else {
				// With no image URL, the layout is still shown, the spinner is hidden and the
				// image view is made square at screen width (1080 wide gives 1080 by 1080); the
				// placeholder is set in a Runnable posted to the view.
				findViewById(R.id.image_question_layout).setVisibility(
						View.VISIBLE);
				((ProgressBar) findViewById(R.id.progressBar))
						.setVisibility(View.GONE);
				final ImageView iQ  = ((ImageView) findViewById(R.id.image_question));
				iQ.setOnClickListener(this);
				iQ.setLayoutParams(new RelativeLayout.LayoutParams(Util.getScreenWidth(this),
						Util.getScreenWidth(this)));
				iQ.post(new Runnable() {
					@Override
					public void run() {
						iQ.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(),R.drawable.ic_placeholder));
					}
				});
			}
			View mvideo_annotation_question = findViewById(R.id.video_annotation_question);
			// The play button is wired only when a video URL exists; otherwise the whole video
			// annotation view is hidden.
			if (!Util.isEmpty(mLiveRequest.getQuestion().getVideoUrl()))
			{
				findViewById(R.id.button_play_video).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						Intent in = new Intent(ChatTranscriptActivity.this, VideoPlayerActivity.class);
						in.putExtra("videoUrl", mLiveRequest.getQuestion().getVideoUrl());
						startActivity(in);
					}
				});
			}
			else
				mvideo_annotation_question.setVisibility(View.GONE);

			((TextView) findViewById(R.id.topic)).setText(mLiveRequest
					.getQuestion().getTopicSubTopicName());
			SpannableString content = new SpannableString(mLiveRequest.getQuestion().getUser().getUsername() + " asks:" );
			// The underline covers only the username: for "ana asks:" the length is 9, minus 6 for
			// " asks:", so characters 0 to 3 are underlined.
			content.setSpan(new UnderlineSpan(), 0, content.length()-((" asks:").length()), 0);
			((TextView) findViewById(R.id.student_name)).setText(content);

			if (Util.isEmpty(mLiveRequest.getQuestion().getBody())) {
				findViewById(R.id.body).setVisibility(View.GONE);
			} else {
				((TextView) findViewById(R.id.body)).setText(mLiveRequest
						.getQuestion().getBody());
			}

			String avatar = mLiveRequest.getQuestion().getUser().getAvatar();
			// This is the same spinner used for the question image, and it is hidden when the
			// author has no avatar.
			ProgressBar progressBar = ((ProgressBar) findViewById(R.id.progressBar));
			if (!com.bellevan.exampl.util.Util.isEmpty(avatar)) {
				ImageLoaderUtil.displayImage(
						((ImageView) findViewById(R.id.photo)),
						progressBar,
						avatar);
			} else {
				progressBar.setVisibility(View.GONE);
			}

			// Tapping the author block opens TutorProfileActivity with the question author's id
			// under "userID".
			findViewById(R.id.profileDetailLayout).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent i = new Intent(ChatTranscriptActivity.this,
									TutorProfileActivity.class);
							i.putExtra("userID", mLiveRequest.getQuestion().getUser().getId());
							startActivity(i);
						}
					}
			);
		}
	}

	@Override
	protected void onResume() {
		// The transcript is fetched again on every resume, not only on first creation.
		super.onResume();

		// get Transcript
		if (mLiveRequest != null)
			getLayerChatTranscript();
	}

	/**
	 * execute() is called before showProgress, but onPostExecute runs on this same main thread
	 * only after this method returns, so dismissProgress cannot run before the dialog is shown.
	 */
	private void getLayerChatTranscript() {
		new AsyncTask<Void, Void, List<MessagesData>>() {

			@Override
			protected List<MessagesData> doInBackground(Void... arg0) {
				return getChatMessages();
			}

			@Override
			protected void onPostExecute(List<MessagesData> messages) {
				super.onPostExecute(messages);
				dismissProgress();
				showTranscript(messages);
			}
		}.execute();

		showProgress("Retrieving transcript...");
	}

	/**
	 * Runs on the AsyncTask's background thread. It builds a GET URL from the current user's chat
	 * server URL, "/messages/", the conversation id and "/list.json?", followed by form-encoded
	 * app_id and app_token (app_id 7 and token "a b" give "app_id=7&app_token=a+b").
	 */
	private List<MessagesData> getChatMessages() {
		List<MessagesData> list = new ArrayList<MessagesData>();
		User user = User.getCurrent(getApplicationContext());
		HttpClient httpclient = new DefaultHttpClient();
		List<BasicNameValuePair> params = new LinkedList<BasicNameValuePair>();

		params.add(new BasicNameValuePair("app_id", Integer.toString(user
				.getChat_app_id())));
		params.add(new BasicNameValuePair("app_token", user
				.getChat_app_token()));

		HttpGet httpGet = new HttpGet(user.getChat_sever_url() + "/messages/"
				+ mLiveRequest.getLayerConversationId() + "/list.json?"
				+ URLEncodedUtils.format(params, "utf-8"));
		// On a protocol, IO or JSON error, the method returns whatever messages were parsed before
		// the failure, possibly none.
		try {
			HttpResponse httpresponse = httpclient.execute(httpGet);
			String result = EntityUtils.toString(httpresponse.getEntity());
			Log.d("Existing messages", result);
			JSONObject mJsonObject = new JSONObject(result);
			Log.d("d", "d");

			// "messages" is read as a string and then parsed again as an array.
			JSONArray jsonArray = new JSONArray(mJsonObject.getString("messages"));
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = (JSONObject) jsonArray.get(i);
				MessagesData messagesModel = new MessagesData();
				// Each field is required: a missing key throws JSONException and stops the loop at
				// that message.
				messagesModel.setId(jsonObject.getInt("id"));
				messagesModel.setMedia_type(jsonObject.getString("media_type"));
				messagesModel.setMedia_url(jsonObject.getString("media_url"));
				messagesModel.setText_content(jsonObject.getString("text_content"));
				messagesModel.setCreated_at(jsonObject.getString("created_at"));
				messagesModel.setUsername(jsonObject.getString("username"));
				// A message whose text_content equals this exact string is parsed but not added to
				// the list.
				if ( !jsonObject.getString("text_content").equals("$£$$ion_£nd£d") )
					list.add(messagesModel);
			}

		} catch (ClientProtocolException e) {
		} catch (IOException e) {
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * Runs on the main thread with the fetched list; views are cleared first, so reloading on
	 * resume does not duplicate entries.
	 */
	private void showTranscript(List<MessagesData> messages) {

		Log.d(".Exampl", "showTranscript()");

		LinearLayout conversationView = (LinearLayout) findViewById(R.id.chat_conversation);

		conversationView.removeAllViews();

		if ((messages != null) && (messages.size() > 0)) {

			Log.d(".Exampl", "No of messages = " + messages.size());

			findViewById(android.R.id.empty).setVisibility(View.GONE);

			// A header view built from the question image URL plus "\n " comes before the chat
			// messages.
			new com.bellevan.exampl.controls.layer.MessageView(this, conversationView, mLiveRequest
					.getQuestion().getImageUrl() + "\n ");

			for (int i = 0; i < messages.size(); i++) {
					addMessageToView(messages.get(i), conversationView);
			}

		} else {
			// A null or empty list shows the empty view instead.
			findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
		}
	}

	private void addMessageToView(MessagesData message,
								  LinearLayout conversationView) {
		// Null entries are skipped; each message becomes a MessageView built with the conversation
		// container.
		if (message != null) {
			new MessageView(this, conversationView, message);
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.up:
				finish();
				break;
			case R.id.image_question:

				// With no image URL, only the placeholder is shown, so a tap on it does nothing.
				if (!Util.isEmpty(mLiveRequest.getQuestion().getImageUrl()))
					Util.showImage(ChatTranscriptActivity.this, mLiveRequest
							.getQuestion().getImageUrl());
				break;
		}
	}
}
