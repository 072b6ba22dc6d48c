/*
 * Models a topic parsed from JSON together with its sub-topics, plus two flags, registered and
 * tutored, that only their setters change. parseList and parseListWithFilter build topics from a
 * JSON array and pass each "sub_topics" array to the matching SubTopic parser. The counting,
 * joining and all-checked methods take a type selector over the sub-topics: 0 tests isChecked, 1
 * tests isNotAnswered and 2 tests isNotAcceptedAnswers, and other values select nothing. They
 * iterate subTopics, so a parser or setSubTopics must set it first.
 */
package com.bellevan.exampl.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Topic implements Comparable {
    public boolean registered;
    public boolean tutored;

    public boolean isTutored() {
        return tutored;
    }

    public void setTutored(boolean tutored) {
        this.tutored = tutored;
    }

    @Expose
    @SerializedName("id")
    protected int id;

    @Expose
    @SerializedName("name")
    protected String name;

    @Expose
    @SerializedName("sub_topics")
    private List<SubTopic> subTopics = null;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public List<SubTopic> getSubTopics() {
        return subTopics;
    }

    public void setSubTopics(List<SubTopic> subTopics) {
        this.subTopics = subTopics;
    }

    public static List<Topic> parseList(JSONArray array) {
        ArrayList<Topic> topicsList = new ArrayList<>();
        Topic s;
        JSONObject data;
        // A null array, as when the key is absent, yields an empty list rather than null.
        if (array != null)
            for (int i = 0; i < array.length(); i++) {
                data = array.optJSONObject(i);
                s = new Topic();
                s.id = data.optInt("id");
                s.name = data.optString("name");
                s.subTopics = SubTopic.parseSubtopicList(data.optJSONArray("sub_topics"));
                topicsList.add(s);
            }
        return topicsList;
    }

    public static List<Topic> parseListWithFilter(JSONArray array) {
        ArrayList<Topic> topicsList = new ArrayList<>();
        Topic s;
        JSONObject data;
        if (array != null)
            for (int i = 0; i < array.length(); i++) {
                data = array.optJSONObject(i);
                s = new Topic();
                s.id = data.optInt("id");
                s.name = data.optString("name");
                s.subTopics = SubTopic.parseSubtopicListWithFilter(data.optJSONArray("sub_topics"));
                topicsList.add(s);
            }
        return topicsList;
    }

    /**
     * True when the type's count equals the number of sub-topics. An empty sub-topic list
     * therefore gives true for types 0 to 2, and any other type gives false.
     */
    public boolean areAllSubTopicsChecked(int type) {
        boolean flag = true;
        switch (type) {
            case 0:
                flag = getNoOfCheckedSubTopics(0) == subTopics.size();
                break;
            case 1:
                flag = getNoOfCheckedSubTopics(1) == subTopics.size();
                break;
            case 2:
                flag = getNoOfCheckedSubTopics(2) == subTopics.size();
                break;
            default:
                flag = false;
                break;
        }
        return flag;
    }

    /**
     * Counts the sub-topics that pass the selected test; an unknown type returns 0.
     */
    public int getNoOfCheckedSubTopics(int type) {
        int n = 0;
        switch (type) {
            case 0:
                for (SubTopic s : subTopics) {
                    if (s.isChecked()) n++;
                }
                break;
            case 1:
                for (SubTopic s : subTopics) {
                    if (s.isNotAnswered()) n++;
                }
                break;
            case 2:
                for (SubTopic s : subTopics) {
                    if (s.isNotAcceptedAnswers()) n++;
                }
                break;
            default:
                break;
        }

        return n;
    }

    /**
     * Appends "name, " for each selected sub-topic, then removes the final comma.
     */
    public String getCheckedSubTopics(int type) {
        String subtopics = "";
        switch (type) {
            case 0:
                for (SubTopic s : subTopics) {
                    if (s.isChecked()) subtopics += "" + s.getName() + ", ";
                }
                break;
            case 1:
                for (SubTopic s : subTopics) {
                    if (s.isNotAnswered()) subtopics += "" + s.getName() + ", ";
                }
                break;
            case 2:
                for (SubTopic s : subTopics) {
                    if (s.isNotAcceptedAnswers()) subtopics += "" + s.getName() + ", ";
                }
                break;
            default:
                break;
        }

        // Example: A and B selected give "A, B, ", which is trimmed to "A, B," and cut to "A, B".
        // With nothing selected the result stays "".
        subtopics = subtopics.trim();
        if (subtopics.length() > 0 && subtopics.substring(subtopics.length() - 1).equals(","))
            subtopics = subtopics.substring(0, subtopics.length() - 1);

        return subtopics;
    }

    /**
     * Joins the ids of sub-topics whose isChecked is true, using the same trailing-comma trim; ids
     * 3 and 7 give "3, 7".
     */
    public String getCheckedSubTopicsIDs(int type) {
        String subtopics = "";

        for (SubTopic s : subTopics) {
            if (s.isChecked()) subtopics += "" + s.getId() + ", ";
        }

        subtopics = subtopics.trim();
        if (subtopics.length() != 0 && subtopics.length() > 0) {
            if (subtopics.substring(subtopics.length() - 1).equals(","))
                subtopics = subtopics.substring(0, subtopics.length() - 1);
        }

        return subtopics;
    }

    @Override
    public int compareTo(Object o) {
        // Orders topics by name with String.compareTo, which is case-sensitive. Any object that is
        // not a Topic compares as equal.
        if (o instanceof Topic) {
            Topic s = (Topic) o;
            return this.name.compareTo(s.getName());
        }
        return 0;
    }

    public boolean isRegistered() {
        return registered;
    }

    public void setRegistered(boolean registered) {
        this.registered = registered;
    }
}
