/*
 * Carries the configuration reply: pusher, aws and chat are bound as nested objects of their own
 * classes, and payment as a flag. A missing payment key reads as false, and any missing nested
 * object reads as null.
 */
package com.bellevan.exampl.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ConfigurationResponse {
    @SerializedName("pusher")
    @Expose
    private Pusher pusher;
    @SerializedName("aws")
    @Expose
    private Aws aws;
    @SerializedName("payment")
    @Expose
    private boolean payment;
    @SerializedName("chat")
    @Expose
    private Chat chat;

    public Pusher getPusher() {
        return pusher;
    }

    public void setPusher(Pusher pusher) {
        this.pusher = pusher;
    }

    public Aws getAws() {
        return aws;
    }

    public void setAws(Aws aws) {
        this.aws = aws;
    }

    public boolean isPayment() {
        return payment;
    }

    public void setPayment(boolean payment) {
        this.payment = payment;
    }

    public Chat getChat() {
        return chat;
    }

    public void setChat(Chat chat) {
        this.chat = chat;
    }

}
