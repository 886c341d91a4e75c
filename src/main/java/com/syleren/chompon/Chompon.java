package com.syleren.chompon;

import android.os.Bundle;

import java.io.IOException;
import java.net.MalformedURLException;

/**
 * Builds request URLs from a fixed base URL and delegates the HTTP work to ChomponUtil.
 */
public class Chompon {
    /**
     * The base URL for the Chompon API.  An optional path is appended to it
     * per request.
     */
    public static final String CHOMPON_BASE_URL =
        "https://www.chompon.com/api.php";

    public String request(Bundle parameters)
    throws MalformedURLException, IOException {

        return request(null,parameters,"GET");

    }

    public String request(String graphPath,
            Bundle parameters,
            String httpMethod)
    throws MalformedURLException, IOException {
        
        // The path is appended directly with no separator added, so it must begin with any needed
        // "/" or "?".
        String url = (graphPath != null) ? CHOMPON_BASE_URL+graphPath:CHOMPON_BASE_URL;
        
        return ChomponUtil.openUrl(url, httpMethod, parameters);
	}

}
