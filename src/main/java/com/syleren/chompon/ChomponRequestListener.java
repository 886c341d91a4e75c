package com.syleren.chompon;

import java.io.IOException;

/**
 * All callbacks run on the background thread that made the request.
 */
public interface ChomponRequestListener {

    /**
     * Called when a request completes with the given response.
     *
     * Executed by a background thread: do not update the UI in this method.
     *
     * @param response
     *            The request response
     */
    public void onComplete(String response);

    /**
     * Called when a request has a network or request error.
     *
     * Executed by a background thread: do not update the UI in this method.
     *
     * @param e
     *            The IOException thrown
     */
    public void onIOException(IOException e);

    /**
     * Called when a request fails because its URL is malformed.
     *
     * Executed by a background thread: do not update the UI in this method.
     *
     * @param e
     *            The MalformedURLException thrown
     */
    public void onMalformedURLException(Exception e);

}
