package com.bellevan.exampl.subjectmodel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Body of GET v1/sub_topics/{id}. ChooseHelpActivity turns it back into JSON and reads
 * "sub_topic" with model.SubTopic.parseJson.
 */
public class SubTopic {

    @SerializedName("sub_topic")
    @Expose
    private SubTopic_ subTopic;

}
