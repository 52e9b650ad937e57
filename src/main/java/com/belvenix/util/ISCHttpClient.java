package com.belvenix.util;

import com.belvenix.log.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * <code>ISCHttpClient</code> fetches documents over http(s).
 */
public class ISCHttpClient {

    private static Logger log = new Logger(ISCHttpClient.class.getName());

    private boolean warnOnStatusNotOk = false;

    /** Whether a response status other than 2xx is logged as a warning. */
    public ISCHttpClient warnOnStatusNotOk(boolean warn) {
        warnOnStatusNotOk = warn;
        return this;
    }

    /** The body of a GET of <code>url</code>, or null if the request fails or the status is not 2xx. */
    public InputStream GET(String url) throws Exception {
        try {
            HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
            connection.setRequestMethod("GET");
            int status = connection.getResponseCode();
            // Integer division groups statuses by hundreds: 204 / 100 = 2 passes, 304 / 100 = 3
            // returns null.
            if (status / 100 != 2) {
                if (warnOnStatusNotOk) log.warn("GET " + url + " returned status " + status);
                // No body will be read, so the connection is released here.
                connection.disconnect();
                return null;
            }
            // The caller owns this stream and must close it.
            return connection.getInputStream();
        } catch (IOException e) {
            // Failures are logged whether or not warnOnStatusNotOk is set.
            log.warn("GET " + url + " failed", e);
            return null;
        }
    }
}
