/*
 * Persists and restores the signed-in user's profile, session flags, payment methods and server
 * configuration in the key-value store inherited from Store, and converts users to and from the
 * JSON the server sends. Most stored keys are the numeric user id followed by a suffix constant,
 * so an instance needs its id set, by getCurrent, save, saveDetails or parseDetails, before store
 * reads and writes reach the right entries. getCurrent rebuilds a User from the id saved by
 * saveCurrentLoggedInUser; save and saveDetails copy parsed JSON into fields and then write them
 * back; delete removes the same keys plus some global ones. Live chat state, counts and payment
 * data are read from the store on each call rather than cached in fields.
 */
package com.bellevan.exampl.model;

import android.content.Context;
import android.util.Log;

import com.bellevan.exampl.util.Crypto;
import com.bellevan.exampl.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Setters that make no store call, such as setFullName or setInstitutionName, change memory only;
 * those values reach the store at the next saveToStore through save or saveDetails. The preference
 * setters further down write through at once.
 */
public class User extends Store {
	private static final String KEY_REMAINING_FREE_MIN = "_remaining_free_minutes";
	private static final String KEY_USER_PENDING_COUNT_TUTOR = "_pending_count_tutor";
	private static final String KEY_IS_TUTOR_CHECKED_IN = "_is_tutor_checked_in";
	/**
	 * Boolean flag for a running chat, distinct from KEY_USER_LIVE_CHAT_IN_PROGRESS, which holds
	 * the chat's JSON text.
	 */
	private static final String KEY_USER_IS_CHAT_IN_PROGRESS = "_live_chat_in_progress";
	private static final String KEY_USER_PAYMENT_METHOD_TOKEN_LAST_USED = "_payment_method_token_last_used";
	private static final String KEY_USER_PAYMENT_METHOD = "_payment_method";
	private static final String KEY_USER_EVENTS_UNREAD_COUNT = "_unread_count";
	private static final String KEY_USER_LIVE_CHAT_ACCEPTED_ID = "_live_chat_accepted_qid";
	private static final String KEY_USER_LIVE_CHAT_IN_PROGRESS = "_live_chat_obj";
	private static final String KEY_USER_IS_CHAT_ACCEPTED = "_live_chat_accepted";
	private static final String KEY_USER_TUTOR_SCREEN_INFO = "_tutor_info";
	/**
	 * Global key without an id prefix that holds the id of the signed-in user; getCurrent reads it
	 * and delete removes it.
	 */
	private static final String LOGGED_IN_USER = "CURRENT_LOGGED_IN_USER_ID";
	private static final String KEY_USER_PUSHTOKEN = "_pushToken";
	private static final String KEY_PUSH_NOTIFICATIONS_ENABLED = "_push_enabled";

	private static final String KEY_USERNAME = "_username";
	private static final String KEY_NAME = "_name";
	private static final String KEY_EMAIL = "_email";
	private static final String KEY_ID = "_id";
	private static final String KEY_USER_TOKEN = "_userToken";
	private static final String KEY_IS_TUTOR = "_is_tutor";

	private static final String KEY_AVATAR = "_avatar";
	private static final String KEY_RATING = "_rating";

	private static final String KEY_SWIPE_LEFT_INFO_SHOWN = "_swipe_left_info__shown";
	private static final String KEY_INVITE_FRIENDS_SHOWN = "_invite_friends_shown";
	private static final String KEY_IS_EMAIL_VERIFIED = "_email_verified";

	// CONFIGS SETTINGS
	private static final String KEY_PUSHER_URL = "_pusher_url";
	/**
	 * These three config keys are written only by saveConfig and read back by getCurrent;
	 * saveToStore does not touch them.
	 */
	private static final String KEY_AWS_S3_BUCKET = "_aws_s3_bucket";
	private static final String KEY_AWS_ACCESS_KEY_ID = "_aws_access_key_id";
	private static final String KEY_AWS_SECRET_ACCESS_KEY = "_aws_secret_access_key";

	private String fbAuthToken;
	private String userToken;
	private String email;
	private String username;
	/**
	 * Held in memory only; saveToStore writes no password key.
	 */
	private String password;
	private String name;
	private String avatar_url;
	private String rating;
	private String pushToken;
	private String pusherUrl;
	private String awsS3BucketName;
	private String awsAccessKeyId;
	private String awsSecretAccessKey;
	private String remaining_free_mins;
	private String chat_app_token;
	private String chat_websocket_url;
	private String chat_sever_url;
	private String description;
	private String button_text;
	private String institutionName;
	private String institutionID;
	private Tutor tutorApplication;

	/**
	 * Stays 0 until set, so store calls on a fresh instance use keys such as "0_unread_count".
	 */
	private int id;
	private boolean tutorScreenInfo;
	private boolean pushNotificationsEnabled;
	private boolean inviteFriendsShown;
	private boolean swipeLeftInfoShown;
	private boolean isTutor;
	private boolean isTutorCheckedIn;
	private boolean isEmailVerified;
	private int chat_app_id;

	public User() {
		super();
	}

	

	/**
	 * Store-backed constructor; parseJson instead uses the no-argument one, which receives no
	 * Context.
	 */
	public User(Context c) {
		super(c);
	}

	public User(Context c, String email, String password) {
		this(c);

		this.email = email;
		this.password = password;
	}

	public int getId() {
		return this.id;
	}

	public String getUserToken() {
		return this.userToken;
	}

	/**
	 * Null becomes the empty string so callers need no null check; hasPushToken tests the raw
	 * field instead.
	 */
	public String getPushToken() {
		return (this.pushToken != null) ? this.pushToken : "";
	}

	public void setFullName(String fullName) {
		this.name = fullName;
	}

	public String getFullName() {
		return this.name;
	}

	public String getEmail() {
		return this.email;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getUsername() {
		return this.username;
	}

	public String getPassword() {
		return this.password;
	}

	public String getPusherUrl() {
		return this.pusherUrl;
	}

	public String getAwsAccessKeyId() {
		return this.awsAccessKeyId;
	}

	public String getAwsSecretAccessKey() {
		return this.awsSecretAccessKey;
	}

	public String getAwsS3BucketName() {
		return this.awsS3BucketName;
	}

	/**
	 * Creates an empty Tutor on first call, so the result is never null; until this runs or
	 * parseJson sets it, getObj leaves tutor_application out.
	 */
	public Tutor getTutorApplication() {
		if (this.tutorApplication == null) {
			this.tutorApplication = new Tutor();
		}

		return this.tutorApplication;
	}

	public String getAvatar() {
		return this.avatar_url;
	}

	public String getTutorRating() {
		return this.rating;
	}

	/**
	 * Empty rating gives 0; otherwise the text is parsed, e.g. "4.5" gives 4.5f, and non-numeric
	 * text throws NumberFormatException.
	 */
	public float getRating() {
		return (Util.isEmpty(this.rating)) ? 0f : Float
				.parseFloat(this.rating);
	}

	public String getFacebookAuthToken() {
		return this.fbAuthToken;
	}

	public boolean isPushNotificationsEnabled() {
		return this.pushNotificationsEnabled;
	}

	public boolean isInviteFriendsShown() {
		return this.inviteFriendsShown;
	}

	public boolean isSwipeLeftInfoShown() {
		return this.swipeLeftInfoShown;
	}

	public boolean isTutor() {
		return this.isTutor;
	}

	public boolean isTutorScreenInfoShown() {
		return this.tutorScreenInfo;
	}

	/**
	 * Read from the store on every call; false when the key was never written.
	 */
	public boolean isLiveChatInProgress() {
		return getStore().getBoolean(
				this.id + User.KEY_USER_IS_CHAT_IN_PROGRESS, false);
	}

	public boolean isLiveChatAccepted() {
		return getStore().getBoolean(this.id + User.KEY_USER_IS_CHAT_ACCEPTED,
				false);
	}

	/**
	 * Returns -1 when no accepted chat id has been stored.
	 */
	public int getLiveChatAcceptedId() {
		return getStore().getInt(this.id + User.KEY_USER_LIVE_CHAT_ACCEPTED_ID,
				-1);
	}

	/**
	 * An absent key falls back to "{}"; text saved by saveLiveChatInProgress that is not valid
	 * JSON makes the JSONObject constructor throw here.
	 */
	public LiveChatRequest getLiveChatInProgress() throws JSONException {
		JSONObject lrObj = new JSONObject(getStore().getString(
				this.id + User.KEY_USER_LIVE_CHAT_IN_PROGRESS,
				new JSONObject().toString()));

		return LiveChatRequest.parseJson(lrObj);
	}

	/**
	 * Stores the string as given, with no parsing.
	 */
	public void saveLiveChatInProgress(String livechatObj) {
        Log.d(".Exampl", "Saving live chat session in progress...");
		getStoreEditor().putString(
				this.id + User.KEY_USER_LIVE_CHAT_IN_PROGRESS,
				livechatObj).commit();
	}

	public void setLiveChatInProgress(boolean inProgress) {
		getStoreEditor().putBoolean(
				this.id + User.KEY_USER_IS_CHAT_IN_PROGRESS, inProgress)
				.commit();
	}

	/**
	 * Flag and id go in one commit so they are written together.
	 */
	public void setLiveChatAccepted(boolean isAccepted, int qId) {
		getStoreEditor().putBoolean(
				this.id + User.KEY_USER_IS_CHAT_ACCEPTED, isAccepted)
				.putInt(this.id + User.KEY_USER_LIVE_CHAT_ACCEPTED_ID, qId)
				.commit();
	}

	public void setFacebookAuthToken(String token) {
		this.fbAuthToken = token;
	}

	/**
	 * Updates the field and the store together; the three shown-flag setters below follow the same
	 * pattern.
	 */
	public void setPushNotificationsEnabled(boolean pushNotificationsEnabled) {
		this.pushNotificationsEnabled = pushNotificationsEnabled;

		getStoreEditor()
				.putBoolean(this.id + User.KEY_PUSH_NOTIFICATIONS_ENABLED,
						pushNotificationsEnabled).commit();
	}

	public void setInviteFriendsShown(boolean shown) {
		this.inviteFriendsShown = shown;

		getStoreEditor()
				.putBoolean(this.id + User.KEY_INVITE_FRIENDS_SHOWN,
						this.inviteFriendsShown).commit();
	}

	public void setSwipeLeftInfoShown(boolean shown) {
		this.swipeLeftInfoShown = shown;

		getStoreEditor()
				.putBoolean(this.id + User.KEY_SWIPE_LEFT_INFO_SHOWN,
						this.swipeLeftInfoShown).commit();
	}

	public void setTutorScreenInfoShown(boolean shown) {
		this.tutorScreenInfo = shown;

		getStoreEditor()
				.putBoolean(this.id + User.KEY_USER_TUTOR_SCREEN_INFO,
						this.tutorScreenInfo).commit();
	}

	/**
	 * Value written by saveUnreadCount; 0 when never stored.
	 */
	public int getUnreadCount() {
		return getStore().getInt(this.id + User.KEY_USER_EVENTS_UNREAD_COUNT,
				0);
	}

	public int getTutotPendingCount() {
		return getStore().getInt(this.id + User.KEY_USER_PENDING_COUNT_TUTOR,
				0);
	}
	
	public String getInstitutionName() {
		return this.institutionName;
	}
	
	public void setInstitutionName(String name) {
		this.institutionName = name;
	}
	
	public String getInstitutionID() {
		return this.institutionID;
	}
	
	public void setInstitutionID(String code) {
		this.institutionID = code;
	}

	/**
	 * Returns null when no logged-in id is stored (the -1 default); otherwise every field is
	 * loaded from keys prefixed with that id, e.g. id 42 reads "42_email".
	 */
	public static User getCurrent(Context c) {
		User u = new User(c);
		int id = u.getStore().getInt(User.LOGGED_IN_USER, -1);

		if (id == -1) {
			u = null;
		} else {
			u.id = id;
			u.name = u.getStore().getString(id + User.KEY_NAME, "");
			u.username = u.getStore().getString(id +  User.KEY_USERNAME, "");
            u.email = u.getStore().getString(id + User.KEY_EMAIL, "");
            // saveToStore writes the token through Crypto.encrypt, so it is passed through
            // Crypto.decrypt here.
            u.userToken = Crypto.decrypt(u.getStore()
					.getString(id + User.KEY_USER_TOKEN, ""));
			u.pushToken = u.getStore().getString(
					id + User.KEY_USER_PUSHTOKEN, "");
			u.avatar_url = u.getStore().getString(id + User.KEY_AVATAR,
					"");
			u.pusherUrl = u.getStore().getString(
					id + User.KEY_PUSHER_URL, "");
			u.awsS3BucketName = u.getStore().getString(
					id + User.KEY_AWS_S3_BUCKET, "");
			u.awsAccessKeyId = u.getStore().getString(
					id + User.KEY_AWS_ACCESS_KEY_ID, "");
			u.awsSecretAccessKey = u.getStore().getString(
					id + User.KEY_AWS_SECRET_ACCESS_KEY,
					"");
			u.pushNotificationsEnabled = u.getStore().getBoolean(
					id +
							User.KEY_PUSH_NOTIFICATIONS_ENABLED, false);
			u.inviteFriendsShown = u.getStore().getBoolean(
					id + User.KEY_INVITE_FRIENDS_SHOWN, false);
			u.swipeLeftInfoShown = u.getStore().getBoolean(
					id + User.KEY_SWIPE_LEFT_INFO_SHOWN,
					false);
			u.isTutor = u.getStore().getBoolean(id + User.KEY_IS_TUTOR,
					false);
			u.isTutorCheckedIn = u.getStore().getBoolean(
					id +
							User.KEY_IS_TUTOR_CHECKED_IN, false);
			u.tutorScreenInfo = u.getStore().getBoolean(
					id +
							User.KEY_USER_TUTOR_SCREEN_INFO,
					false);
			// Rating and remaining minutes default to null rather than ""; getRating and
			// hasFreeMinutes both check them with Util.isEmpty before parsing.
			u.rating = u.getStore().getString(id + User.KEY_RATING,
					null);
			u.isEmailVerified = u.getStore().getBoolean(
					id +
							User.KEY_IS_EMAIL_VERIFIED, false);
			u.remaining_free_mins = u.getStore().getString(
					id + User.KEY_REMAINING_FREE_MIN, null);
			// These keys use literal suffixes; the chat ones have no underscore, so id 42 gives
			// "42chat_app_id" next to "42_institution_code".
			u.institutionID = u.getStore().getString(
					id + "_institution_code", "");
			u.institutionName = u.getStore().getString(
					id + "_institution_name", "");
			u.description = u.getStore().getString(
					id + "_description", "");
			u.button_text = u.getStore().getString(
					id + "_button_text", "");
			// Chat values come from saveConfig, not saveToStore.
			u.chat_app_id = u.getStore().getInt(
					id + "chat_app_id", 0);
			u.chat_app_token = u.getStore().getString(
					id + "chat_app_token", "");
			u.chat_sever_url = u.getStore().getString(
					id + "chat_app_server_url", "");
			u.chat_websocket_url = u.getStore().getString(
					id + "chat_websocket_url", "");
		}

		return u;
	}

	/**
	 * A null result from Crypto.decrypt yields an empty object; decrypted text that is not JSON
	 * throws JSONException.
	 */
	public JSONObject getPaymentMethod() throws JSONException {
		String payment_method = Crypto.decrypt(getStore().getString(
				this.id + User.KEY_USER_PAYMENT_METHOD, ""));

        if (payment_method == null) {
            return new JSONObject();
        } else {
            return new JSONObject(payment_method);
        }
    }

	/**
	 * Returns the text "{}" when Crypto.decrypt yields null, otherwise the token last passed to
	 * savePaymentMethod.
	 */
	public String getPaymentMethodTokenLastUsed() {
		String payment_method_token = Crypto.decrypt(getStore().getString(
				this.id + User.KEY_USER_PAYMENT_METHOD_TOKEN_LAST_USED, ""));

        if (payment_method_token == null) {
            payment_method_token = new JSONObject().toString();
        }

        return payment_method_token;
    }

	/**
	 * Removes this.id's keys plus unprefixed session keys in one commit, so it has to run while id
	 * still holds the user being removed.
	 */
	public void delete() {
		getStoreEditor().remove(this.id + User.KEY_ID)
				.remove(this.id + User.KEY_NAME)
				.remove(this.id + User.KEY_USERNAME)
				.remove(this.id + User.KEY_EMAIL)
				.remove(this.id + User.KEY_USER_TOKEN)
				.remove(this.id + User.KEY_USER_PUSHTOKEN)
				.remove(this.id + User.KEY_AVATAR)
				.remove(this.id + User.KEY_PUSHER_URL)
				.remove(this.id + User.KEY_AWS_S3_BUCKET)
				.remove(this.id + User.KEY_AWS_ACCESS_KEY_ID)
				.remove(this.id + User.KEY_AWS_SECRET_ACCESS_KEY)
				.remove(this.id + User.KEY_PUSH_NOTIFICATIONS_ENABLED)
				.remove(this.id + User.KEY_INVITE_FRIENDS_SHOWN)
				.remove(this.id + User.KEY_SWIPE_LEFT_INFO_SHOWN)
				.remove(this.id + User.KEY_IS_TUTOR)
				.remove(this.id + User.KEY_IS_TUTOR_CHECKED_IN)
				.remove(this.id + User.KEY_USER_PAYMENT_METHOD)
				.remove(
						this.id + User.KEY_USER_PAYMENT_METHOD_TOKEN_LAST_USED)
				.remove(this.id + User.KEY_USER_LIVE_CHAT_IN_PROGRESS)
				.remove(this.id + User.KEY_USER_IS_CHAT_IN_PROGRESS)
				.remove(this.id + User.KEY_USER_IS_CHAT_ACCEPTED)
				.remove(this.id + User.KEY_USER_LIVE_CHAT_ACCEPTED_ID)
				.remove(this.id + User.KEY_USER_TUTOR_SCREEN_INFO)
				.remove(this.id + User.KEY_RATING)
				.remove(this.id + User.KEY_IS_EMAIL_VERIFIED)
				.remove(this.id + "chat_app_id")
				.remove(this.id + "chat_app_token")
				.remove(this.id + "chat_app_server_url")
				.remove(this.id + "chat_websocket_url")
				.remove(User.LOGGED_IN_USER)
				.remove("session_start_time")
				.remove("registration_required")
				.remove("time_before_background")
				.remove("timer_before_background")
				.remove("layer_last_image_url")
				.remove("layer_view_launched")
				.remove("layer_last_msg_at")
				.remove(User.KEY_REMAINING_FREE_MIN)
				.remove(this.id + "_institution_code")
				.remove(this.id + "_institution_name")
				.remove(this.id + "_description")
				.remove(this.id + "_button_text")
				.commit();
	}

	/**
	 * False for both null and empty tokens, unlike getPushToken, which hides null.
	 */
	public boolean hasPushToken() {
		return !Util.isEmpty(this.pushToken);
	}

	/**
	 * Expects {"user_token":{"token","push_token","user":{...}}}; parseDetails sets id before
	 * saveToStore, so fields are written under the new id. Without "user_token", the current
	 * fields are still written.
	 */
	public void save(JSONObject data) {
		JSONObject object;

		object = data.optJSONObject("user_token");
		if (object != null) {
			this.userToken = object.optString("token");
			this.pushToken = object.optString("push_token");

			User.parseDetails(this, object.optJSONObject("user"));
		}

		saveToStore();
	}

	/**
	 * Takes the user object directly, without the user_token wrapper that save expects, and writes
	 * it back.
	 */
	public void saveDetails(JSONObject data) {
		User.parseDetails(this, data);

		saveToStore();
	}

	/**
	 * Writes profile fields only; config, chat settings, preference flags and payment data have
	 * their own save methods. The user token passes through Crypto.encrypt first.
	 */
	private void saveToStore() {
		getStoreEditor().putInt(this.id + User.KEY_ID, this.id)
				.putString(this.id + User.KEY_NAME, this.name)
				.putString(this.id + User.KEY_USERNAME, this.username)
				.putString(this.id + User.KEY_EMAIL, this.email)
				.putString(this.id + User.KEY_USER_TOKEN,
						Crypto.encrypt(this.userToken))
				.putString(this.id + User.KEY_USER_PUSHTOKEN,
						this.pushToken)
				.putBoolean(this.id + User.KEY_IS_TUTOR,
						this.isTutor)
				.putBoolean(this.id + User.KEY_IS_TUTOR_CHECKED_IN,
						this.isTutorCheckedIn)
				.putString(this.id + User.KEY_AVATAR, this.avatar_url)
				.putString(this.id + User.KEY_RATING, this.rating)
				.putBoolean(this.id + User.KEY_IS_EMAIL_VERIFIED,
						this.isEmailVerified)
				.putString(this.id + User.KEY_REMAINING_FREE_MIN,
						this.remaining_free_mins)
				.putString(this.id + "_institution_code", this.institutionID)
				.putString(this.id + "_institution_name", this.institutionName)
				.putString(this.id + "_description", this.description)
				.putString(this.id + "_button_text", this.button_text)
				.commit();
	}

	/**
	 * getCurrent finds a user only after this has stored its id; saveToStore does not set it.
	 */
	public void saveCurrentLoggedInUser(int id) {
		getStoreEditor().putInt(User.LOGGED_IN_USER, id).commit();
	}

	/**
	 * A null token marks registration as required and is stored as null.
	 */
	public void savePushToken(String push_token) {
		setGCMRegistrationRequired(push_token == null);
		this.pushToken = push_token;

		getStoreEditor().putString(this.id + User.KEY_USER_PUSHTOKEN,
				this.pushToken).commit();
	}

	/**
	 * data must contain "pusher", "aws" and "chat" objects, as each optJSONObject result is used
	 * without a null check. "payment" is a global key without an id prefix.
	 */
	public void saveConfig(JSONObject data) {
		getStoreEditor()
				.putString(this.id + User.KEY_PUSHER_URL,
						data.optJSONObject("pusher").optString("url"))
				.putString(this.id + User.KEY_AWS_S3_BUCKET,
						data.optJSONObject("aws").optString("s3_bucket"))
				.putString(
						this.id + User.KEY_AWS_ACCESS_KEY_ID,
						data.optJSONObject("aws").optString("access_key_id"))
				.putString(
						this.id + User.KEY_AWS_SECRET_ACCESS_KEY,
						data.optJSONObject("aws")
								.optString("secret_access_key"))
				.putInt(this.id + "chat_app_id",
						data.optJSONObject("chat").optInt("app_id"))
				.putString(this.id + "chat_app_token",
						data.optJSONObject("chat").optString("app_token"))
				.putString(this.id + "chat_app_server_url",
						data.optJSONObject("chat").optString("server_url"))
				.putString(this.id + "chat_websocket_url",
						data.optJSONObject("chat").optString("websocket_url"))
				.putBoolean("payment", data.optBoolean("payment"))
				.commit();
	}

	/**
	 * Negative counts are ignored, e.g. -1 leaves the stored count as it was.
	 */
	public void saveUnreadCount(int count) {
		if (count >= 0) {
			getStoreEditor()
					.putInt(this.id + User.KEY_USER_EVENTS_UNREAD_COUNT, count)
					.commit();
		}
	}

	public void saveTutorPendingCount(int count) {
		if (count >= 0) {
			getStoreEditor()
					.putInt(this.id + User.KEY_USER_PENDING_COUNT_TUTOR, count)
					.commit();
		}
	}

	/**
	 * Payment methods form one map keyed by nonce; an existing {"a":"t1"} plus ("b","t2") becomes
	 * {"a":"t1","b":"t2"} with last-used "t2", and a repeated nonce replaces its token. Both
	 * values are encrypted and committed together.
	 */
	public void savePaymentMethod(String nonce, String token) throws JSONException {
        JSONObject paymentMethod = this.getPaymentMethod();

		paymentMethod.put(nonce, token);

		getStoreEditor()
				.putString(this.id + User.KEY_USER_PAYMENT_METHOD,
						Crypto.encrypt(paymentMethod.toString()))
				.putString(
						this.id + User.KEY_USER_PAYMENT_METHOD_TOKEN_LAST_USED,
						Crypto.encrypt(token)).commit();
	}
	
	/**
	 * A null institution leaves the fields unchanged; missing keys become "".
	 */
	private static void parseInstitution(User u, JSONObject institution){
		if(institution != null){
			u.institutionID = institution.optString("id");
			u.institutionName = institution.optString("name");
			u.description = institution.optString("description");
			u.button_text = institution.optString("button_text");
		}
	}

	/**
	 * Updates an existing instance in memory without writing to the store; also maps is_available
	 * to isTutorCheckedIn. Missing keys give id 0, empty strings and false, and tutorApplication
	 * is left as it was.
	 */
	public static void parseDetails(User u, JSONObject data) {
		if (data != null) {
			u.id = data.optInt("id");
			u.username = data.optString("username");
			u.email = data.optString("email");
			u.name = data.optString("full_name");
			u.isTutor = data.optBoolean("is_tutor");
			u.isTutorCheckedIn = data.optBoolean("is_available");
			u.avatar_url = data.optString("avatar");
			u.rating = data.optString("rating");
			u.isEmailVerified = data.optBoolean("email_verified");
			u.remaining_free_mins = data.optString("remaining_free_minutes");
			parseInstitution(u, data.optJSONObject("institution"));
			Log.i("message2", String.valueOf(data));
		}
	}

	/**
	 * Returns null for null input; otherwise a User with no Context, and tutorApplication is
	 * always set.
	 */
	public static User parseJson(JSONObject obj) {
		User user = null;

		if (obj != null) {
			user = new User();
			user.id = obj.optInt("id");
			user.username = obj.optString("username");
			user.name = obj.optString("full_name");
			user.email = obj.optString("email");
			user.isTutor = obj.optBoolean("is_tutor");
			user.avatar_url = obj.optString("avatar");
			user.rating = obj.optString("rating");
			user.isEmailVerified = obj.optBoolean("email_verified");

			if (obj.has("tutor_application")) {
				user.tutorApplication = Tutor.parseJson(obj
                        .optJSONObject("tutor_application"));
            } else {
                user.tutorApplication = new Tutor();
            }

            // Without this key remaining_free_mins stays null, so hasFreeMinutes is false.
            if (obj.has("remaining_free_minutes")) {
                user.remaining_free_mins = obj.optString("remaining_free_minutes");
            }

			parseInstitution(user, obj.optJSONObject("institution"));
		}

		return user;
	}

	/**
	 * A JSONException is caught and logged, so the object may come back partly filled.
	 */
	public JSONObject getObj() {
		JSONObject user = new JSONObject();

		try {
			user.put("id", this.id);
			user.put("username", this.username);
			user.put("email", this.email);
			user.put("full_name", this.name);
			user.put("is_tutor", this.isTutor);
			user.put("avatar", this.avatar_url);
			user.put("rating", this.rating);
			user.put("email_verified", this.isEmailVerified);
			user.put("remaining_free_minutes", this.remaining_free_mins);

			// The Tutor is serialized by its toString and parsed back, so that text has to be
			// valid JSON.
			if (this.tutorApplication != null) {
				user.put("tutor_application",
                        new JSONObject(this.tutorApplication.toString()));
            }

			// Written as a flat id, while parseJson reads institution data from a nested
			// "institution" object.
			user.put("institution_id", this.institutionID);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return user;
	}

	/**
	 * Gives the same JSON text as getObj.
	 */
	@Override
	public String toString() {
		return getObj().toString();
	}

	public boolean hasFreeMinutes() {
		return !Util.isEmpty(this.remaining_free_mins);
	}

	/**
	 * Parses the stored text, e.g. "15" gives 15; empty gives 0, and a non-integer such as "2.5"
	 * throws NumberFormatException.
	 */
	public int getRemainingFreeMinutes() {
		return (hasFreeMinutes()) ? Integer.parseInt(this.remaining_free_mins) : 0;
	}

	public int getChat_app_id() {
		return chat_app_id;
	}

	public void setChat_app_id(int chat_app_id) {
		this.chat_app_id = chat_app_id;
	}

	public String getChat_app_token() {
		return chat_app_token;
	}

	public void setChat_app_token(String chat_app_token) {
		this.chat_app_token = chat_app_token;
	}

	public String getChat_sever_url() {
		return chat_sever_url;
	}

	public void setChat_sever_url(String chat_sever_url) {
		this.chat_sever_url = chat_sever_url;
	}

	public String getChat_websocket_url() {
		return chat_websocket_url;
	}

	public void setChat_websocket_url(String chat_websocket_url) {
		this.chat_websocket_url = chat_websocket_url;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getButton_text() {
		return button_text;
	}

	public void setButton_text(String button_text) {
		this.button_text = button_text;
	}

	public boolean isEmailVerified() {
		return isEmailVerified;
	}

	public void setEmailVerified(boolean emailVerified) {
		isEmailVerified = emailVerified;
	}
}
