/*
 * Queues tutor-side requests through the ExamplApi base class: tutor check-in and check-out,
 * application and profile submission, paging through live chat requests and acting on single
 * requests. Each method first sets up the pending request with a loading message, a cache policy
 * or form parameters, and then makes exactly one get, post, put or delete call with a relative
 * path. That verb call comes last. Parameters added after it would not belong to the request it
 * sends.
 */
package com.bellevan.exampl.api;

import android.app.Activity;

import com.bellevan.exampl.model.LiveChatRequest;
import com.bellevan.exampl.model.Tutor;
import com.bellevan.exampl.model.User;

/**
 * API for all tutor related API calls
 * It is all based on {@link ExamplApi}
 *
 */
public class TutorApi extends ExamplApi {

    /**
     * Kept so that submitApplication can look up the stored current user; the base class receives
     * the same activity.
     */
    private Activity mContext;

    /**
     * Public constructor that initializes the parent class also.
     *
     * @param context calling context
     */
    public TutorApi(Activity context) {
        super(context);
        mContext = context;
    }

	// API CALLS BEGIN HERE

	public void checkin() {
		setLoadingMessage("Checking In...");
		post("/tutor/session");
	}

	public void checkOut() {
		setLoadingMessage("Checking Out...");
		delete("/tutor/session");
	}

	public void submitApplication(Tutor tutor) {
		setLoadingMessage("Submitting...");
		addParameter("tutor_application[home_city]", tutor.getHomeCity());
		addParameter("tutor_application[experience]", tutor.getExperience());
		addParameter("tutor_application[highest_degree]", tutor.getHighestDegree());
		addParameter("tutor_application[school_attended]", tutor.getSchool());
		addParameter("tutor_application[bio]", tutor.getAboutMe());
		// Reads the institution from the current stored user rather than from the Tutor argument.
		// updateTutorDetails sends the same five fields without it.
		addParameter("tutor_application[institution_id]", User.getCurrent(mContext).getInstitutionID());
		post("/tutor_applications");
	}

	public void updateTutorDetails(Tutor tutor) {
		setLoadingMessage("Submitting...");
		addParameter("tutor_application[home_city]", tutor.getHomeCity());
		addParameter("tutor_application[experience]", tutor.getExperience());
		addParameter("tutor_application[highest_degree]", tutor.getHighestDegree());
		addParameter("tutor_application[school_attended]", tutor.getSchool());
		addParameter("tutor_application[bio]", tutor.getAboutMe());
		// Sends the application fields to the profile endpoint with PUT, not to
		// /tutor_applications.
		put("/users/profile");
	}

	/**
	 * Requests the page given by the caller with a page size fixed at 10, so page 3 asks for
	 * "?page=3&per_page=10"; getActiveRequests and getAnsweredRequests build the same query.
	 */
	public void getPendingRequests(int page) {
		// A null message is passed for background list loads.
		setLoadingMessage(null);
		setCachePolicy(2);
		get("/tutor/live_chat_requests/pending?page=" + page + "&per_page=" + 10);
	}

	public void getActiveRequests(int page) {
		setLoadingMessage(null);
		setCachePolicy(2);
		get("/tutor/live_chat_requests/active?page=" + page + "&per_page=" + 10);
	}

	/**
	 * Unlike the other list calls, this one takes no paging parameters.
	 */
	public void getAcceptedRequests() {
		setLoadingMessage(null);
		setCachePolicy(2);
		get("/tutor/live_chat_requests/accepted");
	}

	public void getAnsweredRequests(int page) {
		// A loading message is shown only when loading further pages: page 1 passes null, while
		// page 2 shows "Getting More Questions...".
		setLoadingMessage((page != 1) ? "Getting More Questions..." : null);
		setCachePolicy(2);
		get("/tutor/live_chat_requests/answered?page=" + page + "&per_page=" + 10);
	}

	/**
	 * Accepting and rejecting are sent as GET requests built from the request's id.
	 */
	public void acceptRequest(LiveChatRequest q) {
		setLoadingMessage("Accepting...");
		setCachePolicy(2);
		get("/tutor/live_chat_requests/" + q.getId() + "/accept");
	}

	public void rejectRequest(LiveChatRequest q) {
		setLoadingMessage("Rejecting...");
		setCachePolicy(2);
		get("/tutor/live_chat_requests/" + q.getId() + "/reject");
	}

	/**
	 * No loading message is set here or in markAsUnread.
	 */
	public void markAsRead(LiveChatRequest lr) {
		setCachePolicy(2);
		get("/tutor/live_chat_requests/" + lr.getId() + "/mark_as_read");
	}

	public void markAsUnread(LiveChatRequest lr) {
		setCachePolicy(2);
		get("/tutor/live_chat_requests/" + lr.getId() + "/mark_as_unread");
	}

	public void flagLiveRequest(LiveChatRequest lr) {
		setLoadingMessage("Flagging...");
		// The path uses the id of the request's question, not the id of the live chat request, and
		// is sent with PUT.
		put("/questions/" + lr.getQuestion().getId() + "/flag");
	}

	public void getTutorSkills() {
		setLoadingMessage("Getting skills...");
		setCachePolicy(2);
		get("/tutor/skills");
	}
}
