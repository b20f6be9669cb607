/*
 * Opens HTTP connections through a ConfigConnection and wraps each one in an ApiResponse that owns
 * the connection and one stream. get and head accept only status 200; on any other status they
 * disconnect and throw. Otherwise they return a response whose close() disconnects and closes the
 * input stream. post returns a response that exposes an output stream, gzip-compressed for event
 * uploads. That request is completed only in close(), which reads the status and body, stores the
 * body and throws HttpStatusException for 300 or above. notifyListener passes a response's type
 * and stored body to the registered RejectionListener.
 */
package com.brasario.px.mobile;

import android.text.TextUtils;

import com.brasario.px.mobile.internal.PxUtils;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.zip.GZIPOutputStream;

public class NetworkClient {

    final ConfigConnection connectionFactory;
    /**
     * Optional; while it is null, notifyListener does nothing.
     */
    private RejectionListener listener;

    NetworkClient(ConfigConnection connectionFactory) {
        this.connectionFactory = connectionFactory;
    }

    public interface RejectionListener {
        void onRejected(ApiResponse.RequestType type, String response);
    }

    /**
     * Callers must close it to release the connection, and for uploads, to actually finish the
     * request.
     */
    public static abstract class ApiResponse implements Closeable {
        public final RequestType type;
        public final HttpURLConnection connection;
        public final InputStream inputStream;
        public final OutputStream outputStream;
        /**
         * Filled only by an upload response's close(); it stays null for get and head responses.
         */
        public String responseBody;

        ApiResponse(RequestType type,
                    HttpURLConnection connection,
                    InputStream inputStream,
                    OutputStream outputStream) {

            // Refused because close() always disconnects this connection.
            if (connection == null) {
                throw new IllegalArgumentException("connection == null");
            }

            this.type = type;
            this.connection = connection;
            this.inputStream = inputStream;
            this.outputStream = outputStream;
            this.responseBody = null;
        }

        public enum RequestType {
            ENGAGEMENT_RENDER_JS,
            SETTINGS,
            FETCH_ENGAGEMENTS,
            SYNC_ENGAGEMENTS,
            UPLOAD_EVENTS,
            EDITOR
        }

        @Override
        public void close() throws IOException {
            // The base version only disconnects; each subclass also closes the stream it holds.
            connection.disconnect();
        }
    }

    // Carries the HTTP status code of a failed request; 400–499 counts as a client error
    static class HttpStatusException extends IOException {
        final int statusCode;

        HttpStatusException(int statusCode, String statusMessage, String body) {
            // E.g. "HTTP 404: Not Found. Response: " followed by the body.
            super("HTTP " + statusCode + ": " + statusMessage + ". Response: " + body);
            this.statusCode = statusCode;
        }

        boolean isClientError() {
            // E.g. 404 counts as a client error, while 302 and 503 do not.
            return statusCode >= 400 && statusCode < 500;
        }
    }

    private static ApiResponse openResponse(ApiResponse.RequestType type,
                                            HttpURLConnection connection) throws IOException {
        return new ApiResponse(type, connection, PxUtils.getResponseStream(connection), null) {
            @Override
            public void close() throws IOException {
                // The connection is disconnected before the input stream is closed.
                super.close();
                inputStream.close();
            }
        };
    }

    private static ApiResponse openUploadResponse(ApiResponse.RequestType type,
                                                  HttpURLConnection connection) throws IOException {
        final OutputStream out;
        // post sets this header for event uploads; any other request is sent uncompressed.
        if (TextUtils.equals("gzip", connection.getRequestProperty("Content-Encoding"))) {
            out = new GZIPOutputStream(connection.getOutputStream());
        } else {
            out = connection.getOutputStream();
        }
        return new ApiResponse(type, connection, null, out) {
            @Override
            public void close() throws IOException {
                try {
                    // Asking for the response code ends the upload, so the body is finished first;
                    // a gzip stream writes its trailer only when closed.
                    outputStream.close();
                    int httpResponseCode = connection.getResponseCode();

                    // Read the response body, or note why it could not be read
                    String messageContent;
                    try {
                        InputStream messageStream = PxUtils.getResponseStream(connection);
                        messageContent = PxUtils.readStreamToString(messageStream);
                    } catch (IOException exception) {
                        // A read failure is stored as an explanatory message in place of the body.
                        messageContent = "Could not read response body for rejected message: " +
                                exception.toString();
                    } catch (Throwable t) {
                        // Any other failure leaves the body null.
                        messageContent = null;
                    }

                    // Stored before the status check so notifyListener still has the body after
                    // close() throws.
                    this.responseBody = messageContent;

                    // Redirect statuses (3xx) are also treated as failures, not only 4xx and 5xx.
                    if (httpResponseCode >= 300) {
                        throw new HttpStatusException(httpResponseCode,
                                connection.getResponseMessage(),
                                messageContent);
                    }
                } finally {
                    // Runs even when reading or the status check throws, so the connection is
                    // always released.
                    super.close();
                    outputStream.close();
                }
            }
        };
    }

    public ApiResponse head(String urlString, ApiResponse.RequestType requestType) throws IOException {
        HttpURLConnection connection = connectionFactory.openConnection(urlString);
        connection.setRequestMethod("HEAD");
        // Asking for the response code sends the request.
        int responseCode = connection.getResponseCode();

        // Any other status, including 204 or a redirect, is turned into an IOException.
        if (responseCode != 200) {
            connection.disconnect();
            throw new IOException("HTTP " + responseCode + ": " + connection.getResponseMessage());
        }
        return openResponse(requestType, connection);
    }

    public void notifyListener(ApiResponse response) {
        if (this.listener != null) {
            // Passes the stored body, which is null unless close() has run on an upload response.
            this.listener.onRejected(response.type, response.responseBody);
        }
    }

    public void setListener(RejectionListener listener) {
        this.listener = listener;
    }


    public ApiResponse get(String urlString,
                           ApiResponse.RequestType requestType) throws IOException {

        HttpURLConnection connection = connectionFactory.openConnection(urlString);
        int responseCode = connection.getResponseCode();

        if (responseCode != 200) {
            connection.disconnect();
            throw new IOException("HTTP " + responseCode + ": " + connection.getResponseMessage());
        }
        return openResponse(requestType, connection);
    }


    public ApiResponse post(String urlString,
                            ApiResponse.RequestType requestType) throws IOException {

        HttpURLConnection conn = connectionFactory.openPostConnection(urlString);
        // Event batches are sent gzip-compressed; openUploadResponse compresses when it sees this.
        if (requestType == ApiResponse.RequestType.UPLOAD_EVENTS) {
            // Has to be set before openUploadResponse asks for the output stream, because request
            // properties can't change once the connection is open.
            conn.setRequestProperty("Content-Encoding", "gzip");
        }
        return openUploadResponse(requestType, conn);
    }
}
