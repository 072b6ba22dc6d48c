package com.bellevan.exampl.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Reply to PUT v1/events/{id}/read: {"event":{...}}, the event as now stored.
 */
public class EventResponsePUT {

    @SerializedName("event")
    @Expose
    private Event event;

    public Event getEvent() {
        return event;
    }
}
