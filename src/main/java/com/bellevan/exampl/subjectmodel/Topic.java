package com.bellevan.exampl.subjectmodel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One topic of a subject, as model.Topic.parseList reads it back. model.Topic needs sub_topics to
 * be present.
 */
public class Topic {

    @SerializedName("id")
    @Expose
    private int id;
    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("sub_topics")
    @Expose
    private List<SubTopic_> subTopics = null;

}
