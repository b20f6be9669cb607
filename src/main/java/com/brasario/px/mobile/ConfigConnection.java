/*
 * Opens HttpURLConnections against a normalized base URL, applying the stored connect and read
 * timeouts and a JSON content type. The setters return this so they can be chained, and they must
 * run before a connection is opened because openConnection reads the fields at that moment.
 */
package com.brasario.px.mobile;

import android.os.Build;
import android.text.TextUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

class ConfigConnection {
    /**
     * The %s placeholder is left for the caller to format, while the platform, SDK level and OS
     * release are fixed when the class loads.
     */
    static final String CONFIG_PATH =  "/rte/v2/mobile/config?apiKey=%s&p=ANDROID&pv=" + Build.VERSION.SDK_INT + "&sdk=1.5.2&r="
            + Build.VERSION.RELEASE;
    String baseUrl;
    private final String apiKey;
    private int connectTimeout;
    private int readTimeout;

    ConfigConnection(String apiKey) {
        this.apiKey = apiKey;
        // Until setBaseUrl runs, the base is the key exactly as given, with no scheme added and no
        // slash trimmed.
        baseUrl = apiKey;
    }

    ConfigConnection setConnectTimeout(long timeout) {
        // The long is cast to int; a timeout that is never set stays 0, which HttpURLConnection
        // treats as no timeout.
        connectTimeout = (int) timeout;
        return this;
    }

    protected HttpURLConnection openConnection(String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(!path.startsWith("http") ? baseUrl + path : path).openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setDoInput(true);
        return connection;
    }

    ConfigConnection setReadTimeout(long timeout) {
        readTimeout = (int) timeout;
        return this;
    }

    HttpURLConnection openPostConnection(String path) throws IOException {
        HttpURLConnection connection = openConnection(path);
        connection.setDoOutput(true);
        // A chunk length of 0 selects the default chunk size, so the body streams without a known
        // Content-Length.
        connection.setChunkedStreamingMode(0);
        return connection;
    }

    ConfigConnection setBaseUrl(String baseUrl) {
        if(TextUtils.isEmpty(baseUrl))
            baseUrl = apiKey;
        if(!baseUrl.startsWith("http"))
            baseUrl = "https://" + baseUrl;
        if(baseUrl.endsWith("/"))
            baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
        this.baseUrl = baseUrl;
        return this;
    }
}
