/*
 * Carries a tutor's profile fields on top of User and reads and writes them as JSON under the same
 * keys: school_attended, id, highest_degree, experience, home_city and bio. parseJson fills the
 * fields from a JSON object, and toString renders them back as a JSON string, so the two
 * round-trip. selectedSkills is set only through its setter and appears in neither.
 */
package com.bellevan.exampl.model;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Tutor extends User {
    private int id;
    private String experience;
    private String highestDegree;
    private String school, homeCity, aboutMe;
    private int[] selectedSkills;



    /**
     * Each text getter returns "" for a null or empty value, so these getters never return null.
     */
    public String getHomeCity() {
        return TextUtils.isEmpty(this.homeCity)?"":this.homeCity;
    }

    public String getAboutMe() {
        return TextUtils.isEmpty(this.aboutMe)?"":this.aboutMe;
    }

    public String getExperience() {
        return TextUtils.isEmpty(this.experience)?"":this.experience;
    }

    public String getHighestDegree() {
        return TextUtils.isEmpty(this.highestDegree)?"":this.highestDegree;
    }

    public String getSchool() {
        return TextUtils.isEmpty(this.school)?"":this.school;
    }

    public void setHomeCity(String homeCity) {
        this.homeCity = homeCity;
    }

    public void setAboutMe(String aboutMe) {
        this.aboutMe = aboutMe;
    }

    public void setExperience(String experience) {
        this.experience = experience;
    }

    public void setHighestDegree(String highestDegree) {
        this.highestDegree = highestDegree;
    }

    public void setSchool(String school) {
        this.school = school;
    }

    /**
     * A null object gives a Tutor with every field at its default. For missing keys, optString
     * yields "" and optInt yields 0.
     */
    public static Tutor parseJson(JSONObject obj) { Tutor u = new Tutor();
        if (obj != null) {
                u.school = obj.optString("school_attended");
                u.id = obj.optInt("id");
                u.highestDegree = obj.optString("highest_degree");
                u.experience = obj.optString("experience");
                u.homeCity = obj.optString("home_city");
                u.aboutMe = obj.optString("bio");
        }
        return u;
    }

    @Override
    public String toString() {
        JSONObject application = new JSONObject();
        // A JSONException from put is caught and printed, and the keys added before it stay in the
        // output.
        try {
            application.put("school_attended",school);
            application.put("id",id);
            application.put("highest_degree",highestDegree);
            application.put("experience",experience);
            application.put("home_city",homeCity);
            application.put("bio", aboutMe);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return application.toString();
    }

    public int[] getSelectedSkills() {
        return selectedSkills;
    }

    public void setSelectedSkills(int[] selectedSkills) {
        this.selectedSkills = selectedSkills;
    }
}
