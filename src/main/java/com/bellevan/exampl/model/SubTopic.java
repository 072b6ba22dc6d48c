/*
 * Holds one sub-topic, built from a JSON object, with its price, wait time and registration flags,
 * plus filter and change flags kept only in memory. The price is kept as text and turned into a
 * number on each read.
 */
package com.bellevan.exampl.model;

import com.bellevan.exampl.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubTopic extends Topic{

    /**
     * Set from "tutored" only when that key is present; otherwise it keeps its default of false.
     */
    protected boolean checked;
    protected String price;
    protected String  estimated_wait_time;
    protected boolean tutor_available;
    protected boolean un_answered;
    protected boolean no_accept;

    /**
     * Starts true and is never set by parseJson, so only the setter changes it.
     */
    private boolean notAnswered = true;

    /**
     * Starts true like notAnswered and is changed only by its setter.
     */
    private boolean notAcceptedAnswers = true;

    private boolean changeFlag;

    public boolean getUnAnswered() {
        return un_answered;
    }

    public void setUnAnswered(boolean unAnswered) {
        this.un_answered = unAnswered;
    }

    public void setNoAccept(boolean noAccept) {
        this.no_accept = noAccept;
    }

    public boolean getNoAccept() {
        return no_accept;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    public double getPrice() {
        // Empty price gives 0; "12.50" gives 12.5; text that is not a number makes parseDouble
        // throw NumberFormatException.
        return Util.isEmpty(price) ? 0 : Double.parseDouble(price);
    }

    public String getEstimateWaitTime() {
        return estimated_wait_time;
    }

    public static List<SubTopic> parseSubtopicList(JSONArray data){
        ArrayList<SubTopic> subTopicsList = new ArrayList<>();

        for (int i = 0; i < data.length(); i++) {
            subTopicsList.add(parseJson(data.optJSONObject(i)));
        }

        return subTopicsList;
    }

    /**
     * Keeps only entries whose "registered" is true. getBoolean throws when the key is missing or
     * not a boolean, and such entries are logged and skipped.
     */
    public static List<SubTopic> parseSubtopicListWithFilter(JSONArray data){
        ArrayList<SubTopic> subTopicsList = new ArrayList<>();

        for (int i = 0; i < data.length(); i++) {
            try {
                if (data.optJSONObject(i).getBoolean("registered"))
                    subTopicsList.add(parseJson(data.optJSONObject(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return subTopicsList;
    }

    /**
     * Needs non-null data; missing keys give 0, "" or false.
     */
    public static SubTopic parseJson(JSONObject data){
        SubTopic st = new SubTopic();
        st.id = data.optInt("id");
        st.name = data.optString("name");
        st.price = data.optString("price");
        st.estimated_wait_time = data.optString("estimated_wait_time");
        st.tutor_available = data.optBoolean("tutor_available");
        st.registered = data.optBoolean("registered");
        st.tutored = data.optBoolean("tutored");

        if (data.has("tutored"))
            st.checked = st.tutored;

        return st;
    }

    public boolean isChecked(){
        return checked;
    }

    public boolean isTutorAvailable(){
        return tutor_available;
    }

    public void setChecked(boolean flag){
        this.checked = flag;
    }

    public boolean isNotAnswered() {
        return notAnswered;
    }

    public void setNotAnswered(boolean notAnswered) {
        this.notAnswered = notAnswered;
    }

    public boolean isNotAcceptedAnswers() {
        return notAcceptedAnswers;
    }

    public void setNotAcceptedAnswers(boolean notAcceptedAnswers) {
        this.notAcceptedAnswers = notAcceptedAnswers;
    }

    public boolean isChangeFlag() {
        return changeFlag;
    }

    public void setChangeFlag(boolean changeFlag) {
        this.changeFlag = changeFlag;
    }
}
