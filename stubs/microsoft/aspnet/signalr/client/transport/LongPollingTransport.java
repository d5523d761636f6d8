/*
 * Plain stand-in for the SignalR Java client (replacement written from its callers in this tree):
 * the long-polling transport. It makes the plain HTTP(S) requests of HubConnection with
 * HttpURLConnection (on the caller's thread) and writes its lines to the given logger.
 */
package microsoft.aspnet.signalr.client.transport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import microsoft.aspnet.signalr.client.LogLevel;
import microsoft.aspnet.signalr.client.Logger;

public class LongPollingTransport {
    private static final int CONNECT_TIMEOUT_MS = 15000;
    // Longer than the time the server holds a poll open.
    private static final int READ_TIMEOUT_MS = 40000;
    private final Logger logger;

    public LongPollingTransport(Logger logger) {
        this.logger = logger;
    }

    public void log(String message) {
        logger.log(message, LogLevel.Information);
    }

    public String get(String url) throws IOException {
        return request("GET", url, null);
    }

    public String post(String url, String body) throws IOException {
        return request("POST", url, body);
    }

    private String request(String method, String url, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int code = connection.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException(method + " " + url + " answered " + code);
        }
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
