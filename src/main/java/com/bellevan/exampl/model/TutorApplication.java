/*
 * Plain Gson-mapped holder for a tutor application, using the same JSON keys that Tutor writes.
 * Fields marked @Expose take part when Gson is configured to require that annotation. Each
 * accessor reads or writes its field directly, with no defaulting.
 */
package com.bellevan.exampl.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class TutorApplication {

    @SerializedName("home_city")
    @Expose
    private String homeCity;
    /**
     * Experience is an Integer here, so it stays null when the key is absent, whereas Tutor keeps
     * it as text.
     */
    @SerializedName("experience")
    @Expose
    private Integer experience;
    @SerializedName("highest_degree")
    @Expose
    private String highestDegree;

    @SerializedName("school_attended")
    @Expose
    private String schoolAttended;

    @SerializedName("bio")
    @Expose
    private String bio;

    public String getHomeCity() {
        return homeCity;
    }

    public void setHomeCity(String homeCity) {
        this.homeCity = homeCity;
    }

    public Integer getExperience() {
        return experience;
    }

    public void setExperience(Integer experience) {
        this.experience = experience;
    }

    public String getHighestDegree() {
        return highestDegree;
    }

    public void setHighestDegree(String highestDegree) {
        this.highestDegree = highestDegree;
    }

    public String getSchoolAttended() {
        return schoolAttended;
    }

    public void setSchoolAttended(String schoolAttended) {
        this.schoolAttended = schoolAttended;
    }

    public String getBio() {
        return bio;
    }

    public void setBio(String bio) {
        this.bio = bio;
    }
}
