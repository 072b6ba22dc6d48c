/*
 * Gson fills the one wrapped question from the reply; getQuestion returns it.
 */
package com.bellevan.exampl.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Body of the QuestionService calls: {"question":{...}}.
 */
public class QuestionResponse {

    @SerializedName("question")
    @Expose
    private Question question;

    /**
     * Null when the key is absent.
     */
    public Question getQuestion() {
        return question;
    }

}
