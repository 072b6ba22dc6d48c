package com.bellevan.exampl.responses;

import com.bellevan.exampl.subjectmodel.Subject;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Reply to GET v1/tutor/skills: {"subjects":[...]}, the same subjects tree as GET v1/subjects.
 */
public class TutoSkills {

    @SerializedName("subjects")
    @Expose
    private List<Subject> subjects = null;

}
