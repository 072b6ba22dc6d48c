/*
 * Holds a subject with its id, name and topic list, built from org.json objects. The Gson
 * annotations name the same JSON keys that the manual parsers read. parseList and
 * parseListWithFilter walk an array and hand each element to parseJson or parseJsonWithFilter.
 * Those in turn pass the nested "topics" array to the matching Topic parser. toString relies on
 * getTopicNames, so it needs mTopics set by one of the parsers.
 */
package com.bellevan.exampl.model;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Subject {

    @Expose
    @SerializedName("id")
    protected int id;

    @Expose
    @SerializedName("name")
    protected String name;

    @Expose
    @SerializedName("topics")
    private List<Topic> mTopics = null;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<Topic> getTopics() {
        return mTopics;
    }

    /**
     * Collects topic names in list order. mTopics must be non-null, which holds after either
     * parser because Topic's list parsers return an empty list for an absent array.
     */
    public List<String> getTopicNames() {
        ArrayList<String> topics = new ArrayList<>();
        for (Topic topic: mTopics){
            topics.add(topic.getName());
        }

        return topics;
    }

    public static List<Subject> parseList(JSONArray array) {
        ArrayList<Subject> subjectsList = new ArrayList<>();
        JSONObject data;
        for (int i = 0; i < array.length(); i++) {
            data = array.optJSONObject(i);
            subjectsList.add(parseJson(data));
        }
        return subjectsList;
    }

    public static List<Subject> parseListWithFilter(JSONArray array) {
        ArrayList<Subject> subjectsList = new ArrayList<>();
        JSONObject data;
        for (int i = 0; i < array.length(); i++) {
            data = array.optJSONObject(i);
            subjectsList.add(parseJsonWithFilter(data));
        }
        return subjectsList;
    }

    /**
     * Missing keys give id 0 and name "" through optInt and optString.
     */
    public static Subject parseJson(JSONObject data) {
        Subject s = new Subject();
        s.id = data.optInt("id");
        s.name = data.optString("name");
        s.mTopics = Topic.parseList(data.optJSONArray("topics"));
        return s;
    }

    /**
     * Differs from parseJson only in which Topic parser builds the topics.
     */
    public static Subject parseJsonWithFilter(JSONObject data) {
        Subject s = new Subject();
        s.id = data.optInt("id");
        s.name = data.optString("name");
        s.mTopics = Topic.parseListWithFilter(data.optJSONArray("topics"));
        return s;
    }

    @Override
    public String toString() {
        // Example: name Math with topics Algebra and Geometry gives "Math{Algebra, Geometry}".
        return name + "{" + TextUtils.join(", ", getTopicNames()) + "}";
    }
}
