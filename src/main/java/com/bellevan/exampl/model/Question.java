/*
 * Holds one question as parsed from a server JSON object, with its author, answers, subject and
 * live chat request, and can write itself back to JSON through getObj, which toString also uses.
 * Most media getters turn a null or empty URL into "", so callers can test with isEmpty without a
 * null check. The topic name and price lookups do not use the question's own subject data beyond
 * its id; they search the subject list held by DataHolder, so that list must be loaded for them to
 * find a match. The pending, accepted and live-answered flags are never filled by parseJson and
 * change only through their setters.
 */
package com.bellevan.exampl.model;

import android.text.TextUtils;

import com.bellevan.exampl.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Question {

    private User user;
    private int id;
    private String type;
    private String body;
    private String photoImageUrl;
    private String drawnImageUrl;
    private String compositeImageUrl;
    private String audioUrl;
    private String videoUrl;
    private String videoThumbnail;
    private List<Answer> answerList;
    private int flagsCount;
    private String updatedAt;
    private String createdAt;
    private boolean isRead;
    /**
     * Only its id is used by the topic name and price lookups, and that id is compared against
     * both sub-topic ids and subject ids.
     */
    private Subject subject;
    private boolean isPending;
    private boolean isAccepted;
    private boolean isLiveAnswered;
    private LiveChatRequest liveRequest;

    public Question() {
    }

    public int getId() {
        return id;
    }

    public Subject getSubject() {
        return subject;
    }

    public User getUser() {
        return user;
    }

    public void setPending(boolean pending) {
        isPending = pending;
    }

    public void setAccepted(boolean accepted) {
        isAccepted = accepted;
    }

    public void setAnswered(boolean answered) {
        isLiveAnswered = answered;
    }

    public boolean isPending() {
        return isPending;
    }

    public boolean isAccepted() {
        return isAccepted;
    }

    public boolean isLiveAnswered() {
        return isLiveAnswered;
    }

    /**
     * The comparison ignores case, so "LiveChat" also counts, and a null type gives false.
     */
    public boolean isLiveChat() {
        return type != null && type.equalsIgnoreCase("livechat");
    }

    public int getFlagsCount() {
        return flagsCount;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public String getBody() {
        return TextUtils.isEmpty(body) ? "" : body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getAudioUrl() {
        return TextUtils.isEmpty(audioUrl) ? "" : audioUrl;
    }

    public String getType() {
        return type;
    }

    public boolean isRead() {
        return isRead;
    }

    public void setIsRead(boolean isRead) {
        this.isRead = isRead;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Creates an empty Subject first when none is set, so the id can be stored on a question that
     * was never parsed from JSON.
     */
    public void setSubjectId(int subjectId) {
        if (subject == null) {
            subject = new Subject();
        }

        subject.id = subjectId;
    }

    public String getPhotoImageUrl() {
        return TextUtils.isEmpty(photoImageUrl) ? "" : photoImageUrl;
    }

    public String getDrawnImageUrl() {
        return TextUtils.isEmpty(drawnImageUrl) ? "" : drawnImageUrl;
    }

    public String getCompositeImageUrl() {
        return TextUtils.isEmpty(compositeImageUrl) ? "" : compositeImageUrl;
    }

    public void setAudioUrl(String audioUrl) {
        this.audioUrl = audioUrl;
    }

    public void setPhotoImageUrl(String photoImageUrl) {
        this.photoImageUrl = photoImageUrl;
    }

    public void setDrawnImageUrl(String drawnImageUrl) {
        this.drawnImageUrl = drawnImageUrl;
    }

    public void setCompositeImageUrl(String compositeImageUrl) {
        this.compositeImageUrl = compositeImageUrl;
    }

    public boolean hasAnswer() {
        return answerList != null && !answerList.isEmpty();
    }

    /**
     * Loops over answerList without a null check, so the list must be set; hasAnswer tells whether
     * it is.
     */
    public boolean hasAcceptedAnswer() {
        boolean hasIt = false;

        for (Answer a : answerList) {
            if (a.isAccepted()) {
                hasIt = true;
                break;
            }
        }

        return hasIt;
    }

    /**
     * Counts only the composite image, while hasCompositeImage also counts drawn and photo images.
     */
    public boolean hasAnnotation() {
        return !Util.isEmpty(compositeImageUrl);
    }

    public boolean hasAudio() {
        return !Util.isEmpty(audioUrl);
    }

    public List<Answer> getAnswersList() {
        return answerList;
    }

    /**
     * Picks composite, then drawn, then photo: with composite empty and drawn "d.png", the result
     * is "d.png"; with all three empty it is "".
     */
    public String getImageUrl() {
        String imageUrl = getCompositeImageUrl();

        if (Util.isEmpty(imageUrl))
            imageUrl = getDrawnImageUrl();

        if (Util.isEmpty(imageUrl))
            imageUrl = getPhotoImageUrl();

        return imageUrl;
    }

    /**
     * Get the combined name of the question's subtopic and its parent topic
     */
    public String getTopicSubTopicName() {

        // Each subject is first searched through all of its topics' sub-topics for an id equal to
        // this.subject's id, giving "Topic - SubTopic"; only after that is the subject's own id
        // compared. For example, with id 7 on sub-topic "Linear" under topic "Algebra", the result
        // is "Algebra - Linear". Needs this.subject to be non-null.
        List<Subject> subjectsList = DataHolder.getInstance().getSubjectsList();

        if (subjectsList != null) {
            for (Subject subject : subjectsList) {
                for (Topic topic : subject.getTopics()) {
                    for (SubTopic subTopic : topic.getSubTopics()) {
                        if (subTopic.getId() == this.subject.getId()) {
                            return topic.getName() + " - " + subTopic.getName();
                        }
                    }
                }

                if (subject.getId() == this.subject.getId()) {
                    return getTopicSubTopicName(subject);
                }
            }

            // Reached when nothing matched, so the first subject's name is used; with an empty
            // list, get(0) throws IndexOutOfBoundsException.
            return getTopicSubTopicName(subjectsList.get(0));
        }

        return "";
    }


    /**
     * Uses only the first topic and its first sub-topic; a topic with no sub-topics gives a
     * trailing separator, as in "Algebra - ".
     */
    private String getTopicSubTopicName(Subject subject) {
        if (subject.getTopics() == null || subject.getTopics().size() == 0)
            return subject.getName();
        else {
            return subject.getTopics().get(0).getName() + " - " +
                    (subject.getTopics().get(0).getSubTopics() == null ||
                            subject.getTopics().get(0).getSubTopics().size() == 0 ? "" :
                            subject.getTopics().get(0).getSubTopics().get(0).getName());
        }
    }

    /**
     * Uses the same lookup order as getTopicSubTopicName but returns a price. Returns 0 when no
     * subject list is held, or when the subject it falls back to has no topic or sub-topic.
     */
    public double getSubTopicPrice() {
        List<Subject> subjectsList = DataHolder.getInstance().getSubjectsList();
        if (subjectsList != null) {
            for (Subject subject : subjectsList) {
                for (Topic topic : subject.getTopics()) {
                    for (SubTopic subTopic : topic.getSubTopics()) {
                        if (subTopic.getId() == this.subject.getId()) {
                            return subTopic.getPrice();
                        }
                    }
                }

                if (subject.getId() == this.subject.getId()) {
                    return getSubTopicPrice(subject);
                }
            }

            // Falls back to the first subject's price, as getTopicSubTopicName does for the name;
            // an empty list makes get(0) throw.
            return getSubTopicPrice(subjectsList.get(0));
        }

        return 0;
    }

    /**
     * The price of the subject's first topic's first subtopic, or 0 when it has none.
     */
    private double getSubTopicPrice(Subject subject) {
        if (subject.getTopics() == null || subject.getTopics().size() == 0 ||
                subject.getTopics().get(0).getSubTopics() == null || subject.getTopics().get(0).getSubTopics().size() == 0)
            return 0;
        return subject.getTopics().get(0).getSubTopics().get(0).getPrice();
    }

    /**
     * Each answer with the same id as updateAnswer is replaced at its index; set keeps the list
     * size, so the loop goes on. With a null list, or with no matching id, nothing changes.
     */
    public void updateAnswersList(Answer updateAnswer) {
        if (answerList != null) {
            for (Answer a : answerList) {
                if (a.getId() == updateAnswer.getId()) {
                    answerList.set(answerList.indexOf(a), updateAnswer);
                }
            }
        }
    }

    /**
     * Adds the answer to the answers list, creating the list first if it is null
     */
    public void putToAnswersList(Answer answer) {
        if (answerList == null)
            answerList = new ArrayList<>();

        answerList.add(answer);
    }

    /**
     * optJSONObject gives null for an entry that is not an object, and parseJson turns that into a
     * null element in the list; data itself must be non-null.
     */
    public static List<Question> parseJsonList(JSONArray data) {

        ArrayList<Question> qList = new ArrayList<>();

        for (int i = 0; i < data.length(); i++) {
            qList.add(parseJson(data.optJSONObject(i)));
        }

        return qList;
    }

    /**
     * Missing keys fall back to the optX defaults: 0 for ints, "" for strings and false for
     * booleans. Answers, subject and live request are set only when their key exists, and
     * otherwise stay null.
     */
    public static Question parseJson(JSONObject data) {
        if (data == null)
            return null;

        Question q = new Question();
        q.id = data.optInt("id");
        q.user = User.parseJson(data.optJSONObject("user"));
        q.type = data.optString("type");
        q.body = data.optString("body");
        q.photoImageUrl = Util.getImageUrl(data.optString("photo_image"));
        q.drawnImageUrl = Util.getImageUrl(data.optString("drawn_image"));
        q.compositeImageUrl = Util.getImageUrl(data.optString("composite_image"));
        q.audioUrl = Util.getImageUrl(data.optString("audio_clip"));
        q.videoUrl = Util.getImageUrl(data.optString("video_url"));
        q.videoThumbnail = Util.getImageUrl(data.optString("video_thumbnail"));
        q.flagsCount = data.optInt("flags_count");
        q.updatedAt = data.optString("updated_at");
        q.createdAt = data.optString("created_at");
        q.isRead = data.optBoolean("is_read");

        if (data.has("answers"))
            q.answerList = Answer.parseJsonList(data.optJSONArray("answers"));

        if (data.has("subject"))
            q.subject = Subject.parseJson(data.optJSONObject("subject"));

        if (data.has("live_chat_request"))
            q.liveRequest = LiveChatRequest.parseJson(data.optJSONObject("live_chat_request"));

        return q;
    }

    /**
     * Returns its argument unchanged, and null stays null.
     */
    public static com.bellevan.exampl.response.Question parseJson(com.bellevan.exampl.response.Question data) {
        if (data == null)
            return null;

        return data;
    }

    /**
     * Writes the same keys that parseJson reads, but leaves out is_read and the live request. The
     * subject is reduced to id and name; a missing subject or user is left out. On JSONException
     * the partly filled object is returned.
     */
    public JSONObject getObj() {
        JSONObject json = new JSONObject();

        try {
            // add subject json
            if (subject != null) {
                JSONObject subjectJson = new JSONObject();
                subjectJson.put("id", subject.getId());
                subjectJson.put("name", subject.getName());
                json.put("subject", subjectJson);
            }

            // add user json
            if (user != null) {
                // Rebuilds the user from its toString text. If that text is not JSON, the
                // JSONException jumps to the catch, so the answers and all scalar keys written
                // after this point are left out.
                JSONObject userJson = new JSONObject(user.toString());
                json.put("user", userJson);
            }

            // add answers json
            if (answerList != null) {
                JSONArray aList = new JSONArray();

                for (Answer a : answerList) {
                    // Like the user, each answer is rebuilt from its toString text, so one bad
                    // answer drops the rest of the object.
                    JSONObject aObj = new JSONObject(a.toString());
                    aList.put(aObj);
                }

                json.put("answers", aList);
            }

            json.put("id", id);
            // A null field is not stored, because org.json's put with a null value removes the key
            // instead of writing null.
            json.put("body", body);
            json.put("type", type);
            json.put("photo_image", photoImageUrl);
            json.put("drawn_image", drawnImageUrl);
            json.put("composite_image", compositeImageUrl);
            json.put("audio_clip", audioUrl);
            json.put("video_url", videoUrl);
            json.put("video_thumbnail", videoThumbnail);
            json.put("flags_count", flagsCount);
            json.put("updated_at", updatedAt);
            json.put("created_at", createdAt);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;

    }

    @Override
    public String toString() {
        return getObj().toString();
    }

    public LiveChatRequest getLiveRequest() {
        return liveRequest;
    }

    /**
     * True when any one of the three image URLs is non-empty; the getters never return null, so
     * isEmpty is safe here.
     */
    public boolean hasCompositeImage() {
        return !getCompositeImageUrl().isEmpty() ||
                !getDrawnImageUrl().isEmpty() ||
                !getPhotoImageUrl().isEmpty();
    }

    /**
     * Returns the raw field, which can be null for a question not built by parseJson, unlike the
     * image and audio getters.
     */
    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public String getVideoThumbnail() {
        return videoThumbnail;
    }

    public void setVideoThumbnail(String videoThumbnail) {
        this.videoThumbnail = videoThumbnail;
    }
}
