/*
 * Plain stand-in for the vendor's server (the server that commands the devices), for runs and tests of
 * the app. JDK only; it runs as its own process:
 *
 *   java -cp target/classes server.ServerStandIn [--port 443] [--control 8099] [--data ./server-data]
 *        [--keystore target/hub-tls.p12]
 *
 * - HTTPS on --port (127.0.0.1; key store: the build's PKCS12 file, password changeit) serves:
 *   - the SignalR hub under /signalr/ (the long polling of stubs/microsoft/aspnet/signalr/client):
 *     POST /signalr/connect -> {"ConnectionId":id}; GET /signalr/poll?connectionId=id -> JSON array of the
 *     queued hub messages (held up to 10 s); POST /signalr/send?connectionId=id with {"H","M","A","I"} ->
 *     {"I":id}; POST /signalr/abort?connectionId=id. A connection that has not polled for 30 s is dropped.
 *     The keep-alive: an invocation of "hola" queues {"H":"ConnectionHub","M":"keepAliveFromServer",
 *     "A":[<its first arg>]}. No other answer is built in.
 *   - any other path: the body of DATA/responses/<path> if that file exists, else the file DATA/files/<path>,
 *     else 404.
 * - HTTP on 127.0.0.1:--control: POST /push with a hub message JSON {"M":..,"A":[..]} ("H" is set to
 *   "ConnectionHub" when missing) sends it to every connected app; the answer says to how many.
 *   e.g. curl -d '{"M":"gotInvitation","A":[]}' http://127.0.0.1:8099/push
 * - stdout, one line each, flushed:
 *   LISTENING <port> <control port> <data dir>   once started
 *   CONNECTED <connection id>  /  DISCONNECTED <connection id>
 *   INVOKE <method> <JSON array of args>           each hub invocation the app makes
 *   REQUEST <HTTP method> <path> <status> <body, up to 1000 chars>   each other request
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ServerStandIn {
    private static final long POLL_HOLD_SECONDS = 10;
    private static final long DROP_AFTER_MS = 30000;
    private static final String JSON = "application/json; charset=utf-8";
    private static final PrintStream OUT = newStdout();
    private static final Map<String, Connection> connections = new ConcurrentHashMap<>();
    private static Path responses;
    private static Path files;

    private static class Connection {
        final String id = UUID.randomUUID().toString();
        final BlockingQueue<String> queue = new LinkedBlockingQueue<>();
        volatile long lastSeen = System.currentTimeMillis();
    }

    public static void main(String[] args) throws Exception {
        int port = 443;
        int control = 8099;
        String data = "server-data";
        String keystore = "target/hub-tls.p12";
        for (int i = 0; i < args.length; i += 2) {
            String value = i + 1 < args.length ? args[i + 1] : "";
            switch (args[i]) {
                case "--port": port = Integer.parseInt(value); break;
                case "--control": control = Integer.parseInt(value); break;
                case "--data": data = value; break;
                case "--keystore": keystore = value; break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        responses = Files.createDirectories(Paths.get(data, "responses")).toAbsolutePath().normalize();
        files = Files.createDirectories(Paths.get(data, "files")).toAbsolutePath().normalize();

        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(keystore))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/signalr/", handler(ServerStandIn::hub));
        https.createContext("/", handler(ServerStandIn::rest));
        https.setExecutor(Executors.newCachedThreadPool());
        https.start();

        HttpServer controlServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), control), 0);
        controlServer.createContext("/push", handler(ServerStandIn::push));
        controlServer.setExecutor(Executors.newCachedThreadPool());
        controlServer.start();

        Executors.newSingleThreadScheduledExecutor().scheduleAtFixedRate(ServerStandIn::dropSilentConnections, 5, 5, TimeUnit.SECONDS);
        OUT.println("LISTENING " + port + " " + control + " " + Paths.get(data).toAbsolutePath().normalize());
    }

    private static void hub(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        String id = query != null && query.startsWith("connectionId=") ? query.substring("connectionId=".length()) : "";
        Connection connection = connections.get(id);
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        if (path.equals("/signalr/connect")) {
            Connection added = new Connection();
            connections.put(added.id, added);
            OUT.println("CONNECTED " + added.id);
            reply(exchange, 200, "{\"ConnectionId\":\"" + added.id + "\"}", JSON);
        } else if (connection == null) {
            reply(exchange, 404, "unknown connection\n", "text/plain");
        } else if (path.equals("/signalr/poll")) {
            connection.lastSeen = System.currentTimeMillis();
            List<String> messages = new ArrayList<>();
            String first = connection.queue.poll(POLL_HOLD_SECONDS, TimeUnit.SECONDS);
            if (first != null) {
                messages.add(first);
                connection.queue.drainTo(messages);
            }
            connection.lastSeen = System.currentTimeMillis();
            reply(exchange, 200, "[" + String.join(",", messages) + "]", JSON);
        } else if (path.equals("/signalr/send")) {
            @SuppressWarnings("unchecked")
            Map<String, Object> invocation = (Map<String, Object>) parse(body);
            String method = (String) invocation.get("M");
            List<?> methodArgs = invocation.containsKey("A") ? (List<?>) invocation.get("A") : Collections.emptyList();
            OUT.println("INVOKE " + method + " " + write(methodArgs));
            if ("hola".equals(method)) {
                Map<String, Object> keepAlive = new LinkedHashMap<>();
                keepAlive.put("H", "ConnectionHub");
                keepAlive.put("M", "keepAliveFromServer");
                keepAlive.put("A", Collections.singletonList(methodArgs.isEmpty() ? null : methodArgs.get(0)));
                connection.queue.add(write(keepAlive));
            }
            reply(exchange, 200, write(Collections.singletonMap("I", invocation.get("I"))), JSON);
        } else if (path.equals("/signalr/abort")) {
            if (connections.remove(id) != null) OUT.println("DISCONNECTED " + id);
            reply(exchange, 200, "", "text/plain");
        } else {
            reply(exchange, 404, "not found\n", "text/plain");
        }
    }

    private static void rest(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath().replaceFirst("^/+", "");
        byte[] body = readAll(exchange.getRequestBody());
        Path response = responses.resolve(path).normalize();
        Path file = files.resolve(path).normalize();
        int status = 200;
        if (!path.isEmpty() && response.startsWith(responses) && Files.isRegularFile(response)) {
            reply(exchange, status, Files.readAllBytes(response), JSON);
        } else if (!path.isEmpty() && file.startsWith(files) && Files.isRegularFile(file)) {
            String type = URLConnection.guessContentTypeFromName(file.getFileName().toString());
            reply(exchange, status, Files.readAllBytes(file), type != null ? type : "application/octet-stream");
        } else {
            status = 404;
            reply(exchange, status, "not found\n".getBytes(StandardCharsets.UTF_8), "text/plain");
        }
        String text = new String(body, StandardCharsets.UTF_8).replaceAll("\\s*[\r\n]+\\s*", " ");
        OUT.println("REQUEST " + exchange.getRequestMethod() + " /" + path + " " + status + " "
                + (text.length() > 1000 ? text.substring(0, 1000) + "..." : text));
    }

    private static void push(HttpExchange exchange) throws Exception {
        if (!exchange.getRequestMethod().equals("POST")) {
            reply(exchange, 405, "POST a hub message JSON {\"M\":..,\"A\":[..]}\n", "text/plain");
            return;
        }
        Object message;
        try {
            message = parse(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            message = e;
        }
        if (!(message instanceof Map)) {
            reply(exchange, 400, "not a JSON object: " + message + "\n", "text/plain");
            return;
        }
        Map<String, Object> hubMessage = new LinkedHashMap<>();
        hubMessage.put("H", "ConnectionHub");
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) message).entrySet()) hubMessage.put((String) entry.getKey(), entry.getValue());
        String json = write(hubMessage);
        int sent = 0;
        for (Connection connection : connections.values()) {
            connection.queue.add(json);
            sent++;
        }
        reply(exchange, 200, "pushed to " + sent + " connection(s): " + json + "\n", "text/plain");
    }

    private static void dropSilentConnections() {
        long limit = System.currentTimeMillis() - DROP_AFTER_MS;
        for (Connection connection : connections.values()) {
            if (connection.lastSeen < limit && connections.remove(connection.id) != null) {
                OUT.println("DISCONNECTED " + connection.id);
            }
        }
    }

    private interface Handler {
        void handle(HttpExchange exchange) throws Exception;
    }

    /** Answers 500 with the error when a handler fails, instead of closing the exchange silently. */
    private static HttpHandler handler(Handler handler) {
        return exchange -> {
            try {
                handler.handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    reply(exchange, 500, e + "\n", "text/plain");
                } catch (Exception ignored) {
                    // The answer had already begun.
                }
            } finally {
                exchange.close();
            }
        };
    }

    private static void reply(HttpExchange exchange, int status, String body, String type) throws IOException {
        reply(exchange, status, body.getBytes(StandardCharsets.UTF_8), type);
    }

    private static void reply(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        boolean head = exchange.getRequestMethod().equals("HEAD");
        exchange.sendResponseHeaders(status, head ? -1 : body.length == 0 ? -1 : body.length);
        if (!head && body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
        return bytes.toByteArray();
    }

    private static PrintStream newStdout() {
        try {
            return new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // Minimal JSON: objects are LinkedHashMaps, arrays Lists, numbers kept as written (JsonNumber), strings,
    // booleans and null.

    private static final class JsonNumber {
        final String text;

        JsonNumber(String text) {
            this.text = text;
        }
    }

    static Object parse(String text) {
        int[] at = {0};
        Object value = value(text, at);
        skipSpace(text, at);
        if (at[0] != text.length()) throw new IllegalArgumentException("text after the JSON value at " + at[0]);
        return value;
    }

    private static Object value(String s, int[] at) {
        skipSpace(s, at);
        if (at[0] >= s.length()) throw new IllegalArgumentException("JSON ends early");
        char c = s.charAt(at[0]);
        if (c == '{') {
            Map<String, Object> object = new LinkedHashMap<>();
            at[0]++;
            skipSpace(s, at);
            if (s.charAt(at[0]) == '}') {
                at[0]++;
                return object;
            }
            do {
                skipSpace(s, at);
                String key = string(s, at);
                skipSpace(s, at);
                expect(s, at, ':');
                object.put(key, value(s, at));
                skipSpace(s, at);
            } while (s.charAt(at[0]++) == ',');
            if (s.charAt(at[0] - 1) != '}') throw new IllegalArgumentException("expected } at " + (at[0] - 1));
            return object;
        }
        if (c == '[') {
            List<Object> array = new ArrayList<>();
            at[0]++;
            skipSpace(s, at);
            if (s.charAt(at[0]) == ']') {
                at[0]++;
                return array;
            }
            do {
                array.add(value(s, at));
                skipSpace(s, at);
            } while (s.charAt(at[0]++) == ',');
            if (s.charAt(at[0] - 1) != ']') throw new IllegalArgumentException("expected ] at " + (at[0] - 1));
            return array;
        }
        if (c == '"') return string(s, at);
        for (String word : new String[]{"true", "false", "null"}) {
            if (s.startsWith(word, at[0])) {
                at[0] += word.length();
                return word.equals("null") ? null : Boolean.valueOf(word);
            }
        }
        int start = at[0];
        while (at[0] < s.length() && "+-0123456789.eE".indexOf(s.charAt(at[0])) >= 0) at[0]++;
        if (start == at[0]) throw new IllegalArgumentException("unexpected '" + c + "' at " + start);
        return new JsonNumber(s.substring(start, at[0]));
    }

    private static String string(String s, int[] at) {
        expect(s, at, '"');
        StringBuilder b = new StringBuilder();
        for (char c; (c = s.charAt(at[0]++)) != '"'; ) {
            if (c != '\\') {
                b.append(c);
                continue;
            }
            c = s.charAt(at[0]++);
            switch (c) {
                case 'n': b.append('\n'); break;
                case 'r': b.append('\r'); break;
                case 't': b.append('\t'); break;
                case 'b': b.append('\b'); break;
                case 'f': b.append('\f'); break;
                case 'u': b.append((char) Integer.parseInt(s.substring(at[0], at[0] + 4), 16)); at[0] += 4; break;
                default: b.append(c);
            }
        }
        return b.toString();
    }

    private static void expect(String s, int[] at, char c) {
        if (at[0] >= s.length() || s.charAt(at[0]) != c) throw new IllegalArgumentException("expected " + c + " at " + at[0]);
        at[0]++;
    }

    private static void skipSpace(String s, int[] at) {
        while (at[0] < s.length() && Character.isWhitespace(s.charAt(at[0]))) at[0]++;
    }

    static String write(Object value) {
        if (value == null) return "null";
        if (value instanceof Map) {
            StringJoiner object = new StringJoiner(",", "{", "}");
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                object.add(quote(String.valueOf(entry.getKey())) + ":" + write(entry.getValue()));
            }
            return object.toString();
        }
        if (value instanceof List) {
            StringJoiner array = new StringJoiner(",", "[", "]");
            for (Object element : (List<?>) value) array.add(write(element));
            return array.toString();
        }
        if (value instanceof String) return quote((String) value);
        if (value instanceof JsonNumber) return ((JsonNumber) value).text;
        return String.valueOf(value);
    }

    private static String quote(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            switch (c) {
                case '"': b.append("\\\""); break;
                case '\\': b.append("\\\\"); break;
                case '\n': b.append("\\n"); break;
                case '\r': b.append("\\r"); break;
                case '\t': b.append("\\t"); break;
                default:
                    if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                    else b.append(c);
            }
        }
        return b.append('"').toString();
    }
}
