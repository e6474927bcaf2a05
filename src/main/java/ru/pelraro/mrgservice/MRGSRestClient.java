/*
 * Performs one HTTP request per Execute call with HttpURLConnection. Set the timeouts and a
 * destination stream first, call Execute, then read the status code and reason phrase. Each call
 * opens and disconnects its own connection and overwrites the stored status, so the getters
 * reflect only the latest call.
 */
package ru.pelraro.mrgservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * An HTTP request on HttpURLConnection. The body of a successful response is written to the
 * output stream.
 */
public class MRGSRestClient {

    public enum RequestMethod {
        GET
    }

    private final String url;
    private int connectionTimeout;
    private int socketTimeout;
    private OutputStream outputStream;
    private int responseCode;
    /**
     * Holds the reason phrase of every response, successful ones included, not only of failures.
     */
    private String errorMessage;

    public MRGSRestClient(String url) {
        this.url = url;
    }

    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    public void setSocketTimeout(int socketTimeout) {
        this.socketTimeout = socketTimeout;
    }

    public void setOutputStream(OutputStream outputStream) {
        this.outputStream = outputStream;
    }

    public void Execute(RequestMethod method) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(method.name());
            connection.setConnectTimeout(connectionTimeout);
            connection.setReadTimeout(socketTimeout);
            // getResponseCode sends the request. Timeouts that were never set stay 0, which
            // HttpURLConnection treats as waiting without limit.
            responseCode = connection.getResponseCode();
            errorMessage = connection.getResponseMessage();
            // Only statuses below 400 copy the body, so outputStream must be set by then or the
            // write throws NullPointerException. On a 404 the stream stays untouched and only the
            // getters tell the caller what happened.
            if (responseCode < HttpURLConnection.HTTP_BAD_REQUEST) {
                InputStream in = connection.getInputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    outputStream.write(buffer, 0, n);
                }
            }
        } finally {
            // Runs both on success and on IOException; the output stream is neither flushed nor
            // closed here and stays the caller's.
            connection.disconnect();
        }
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
