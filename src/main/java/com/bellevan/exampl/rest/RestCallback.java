/*
 * Receives a successful reply: a JSONObject, a JSONArray, a String or null.
 */
package com.bellevan.exampl.rest;

public interface RestCallback {
    public void success(Object obj);
}
