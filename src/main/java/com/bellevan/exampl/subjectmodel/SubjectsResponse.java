package com.bellevan.exampl.subjectmodel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Body of GET v1/subjects. Callers turn it back into JSON and read "subjects" with
 * model.Subject.parseList, so every key here keeps the server's name.
 */
public class SubjectsResponse {

    @SerializedName("subjects")
    @Expose
    private List<Subject> subjects = null;

}
