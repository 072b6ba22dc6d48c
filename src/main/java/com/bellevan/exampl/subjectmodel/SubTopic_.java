package com.bellevan.exampl.subjectmodel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * One sub-topic, as model.SubTopic.parseJson reads it back. price and estimated_wait_time are
 * kept as text (a JSON number is read as its text). registered is a primitive so it is always
 * written back, because the filtered parser reads it with getBoolean.
 */
public class SubTopic_ {

    @SerializedName("id")
    @Expose
    private int id;
    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("price")
    @Expose
    private String price;
    @SerializedName("estimated_wait_time")
    @Expose
    private String estimatedWaitTime;
    @SerializedName("tutor_available")
    @Expose
    private boolean tutorAvailable;
    @SerializedName("registered")
    @Expose
    private boolean registered;
    @SerializedName("tutored")
    @Expose
    private boolean tutored;

}
