package com.bellevan.exampl.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Body of the AnswerService calls: {"answer":{...}}. Callers turn it back into JSON and read
 * "answer" with model.Answer.parseJson.
 */
public class AnswerResponse {

    @SerializedName("answer")
    @Expose
    private Answer answer;

}
