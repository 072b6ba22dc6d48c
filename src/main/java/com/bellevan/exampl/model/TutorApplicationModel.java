package com.bellevan.exampl.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * JSON body of the tutor application calls (APIService): the chosen sub-topic ids and the
 * application, {"skills":[ids], "tutor_application":{home_city, experience, highest_degree,
 * school_attended, bio}}.
 */
public class TutorApplicationModel {

    @SerializedName("skills")
    @Expose
    private List<Integer> skills = null;
    @SerializedName("tutor_application")
    @Expose
    private TutorApplication tutorApplication;

    public void setSkills(List<Integer> skills) {
        this.skills = skills;
    }

    public void setTutorApplication(TutorApplication tutorApplication) {
        this.tutorApplication = tutorApplication;
    }
}
