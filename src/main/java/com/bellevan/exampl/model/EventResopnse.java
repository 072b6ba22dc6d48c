/*
 * A Gson model for one page of the events list. It holds the page's events, the page number and
 * the page count, so a caller can tell whether more pages remain.
 */
package com.bellevan.exampl.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A page of GET v1/events: {"events":[...], "current_page":n, "total_pages":n}.
 */
public class EventResopnse {

    /**
     * Stays null when the reply has no events key.
     */
    @SerializedName("events")
    @Expose
    private List<Event> events = null;
    @SerializedName("current_page")
    @Expose
    private int currentPage;
    @SerializedName("total_pages")
    @Expose
    private int totalPages;

    public List<Event> getEvents() {
        return events;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public int getTotalPages() {
        return totalPages;
    }
}
