package com.bellevan.exampl.subjectmodel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One subject of the subjects tree, as model.Subject.parseJson reads it back.
 */
public class Subject {

    @SerializedName("id")
    @Expose
    private int id;
    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("topics")
    @Expose
    private List<Topic> topics = null;

}
