/*
 * Receives the error or status message text of a failed request.
 */
package com.bellevan.exampl.rest;

public interface RestErrorCallback {
    public void error(String error);
}
