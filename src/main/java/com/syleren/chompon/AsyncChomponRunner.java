package com.syleren.chompon;

import android.os.Bundle;

import java.io.IOException;
import java.net.MalformedURLException;

/**
 * Runs Chompon requests on a new thread per call and reports the result through a
 * ChomponRequestListener.
 */
public class AsyncChomponRunner {
    protected Chompon chompon;

    public AsyncChomponRunner(Chompon cp) {
        this.chompon = cp;
    }

    /**
     * Runs a GET request against the base URL on a background thread.
     *
     * @param parameters
     *            Key-value pairs of parameters to the request.
     * @param listener
     *            Callback interface for notifying the calling application when
     *            the request has received response or error.
     */
    public void request(Bundle parameters, ChomponRequestListener listener) {
        // A null path means the request goes to the base URL.
        request(null, parameters, "GET", listener);
    }

    /**
     * Runs a request on a background thread and reports the response or
     * error to the listener.
     *
     * @param graphPath
     *            Path appended to the base URL, or null for the base URL.
     * @param parameters
     *            key-value string parameters of the request.
     * @param httpMethod
     *            The HTTP method to use.
     * @param listener
     *            Callback interface for notifying the calling application when
     *            the request has received response or error.
     */

    public void request(final String graphPath, final Bundle parameters,
            final String httpMethod, final ChomponRequestListener listener) {
        // Each call starts its own thread with no pooling or cancel. The listener is called on
        // that thread, never on the UI thread.
        new Thread() {
            @Override
            public void run() {
                try {
                    String resp = chompon.request(graphPath, parameters,
                            httpMethod);
                    // Must be outside of UI code, since this runs on the background thread.
                    listener.onComplete(resp);
                } catch (MalformedURLException e) {
                    listener.onMalformedURLException(e);
                } catch (IOException e) {
                    listener.onIOException(e);
                }
            }
        }.start();
    }

}
