// Stand-in for the servers the app names and that can't be had here: the portal's payment-requests
// API (https://portal.example/api/admin/payment-requests/<id>/...) and the update host
// (https://app-host.example/...), one HTTPS server for both. Runs reach it through stubs/hosts
// (-Djdk.net.hosts.file) and the trust store that tools/AndroidBuild.java makes for its certificate.
// Start: java stubs/java/stubs/PortalServer.java PORT FILES_FOLDER [ID=TOKEN ...]
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class PortalServer {
    private static final Pattern REVIEW = Pattern.compile("/api/admin/payment-requests/(\\d+)(/.*)?");

    private final HttpsServer server;
    private final Path files;
    /** Pending payment requests by id, with their action tokens. */
    private final Map<Integer, String> tokens = new ConcurrentHashMap<>();
    /** Recorded decisions by request id. */
    private final Map<Integer, String> decisions = new ConcurrentHashMap<>();

    /** Serves on the port with the certificate in keyStore (PKCS12, password changeit). */
    public PortalServer(int port, Path keyStore, Path files, Map<Integer, String> pending) throws Exception {
        this.files = files.toAbsolutePath().normalize();
        tokens.putAll(pending);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(keyStore.toFile())) {
            keys.load(input, "changeit".toCharArray());
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.start();
    }

    /** The decision recorded for a request, or null. */
    public String decision(int requestId) {
        return decisions.get(requestId);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            Matcher review = REVIEW.matcher(exchange.getRequestURI().getPath());
            if (review.matches() && "POST".equals(exchange.getRequestMethod())) {
                review(exchange, Integer.parseInt(review.group(1)), new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            } else if ("GET".equals(exchange.getRequestMethod())) {
                Path file = files.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
                if (!file.startsWith(files) || !Files.isRegularFile(file)) {
                    send(exchange, 404, "application/json", "{\"error\":\"Not found\"}".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, "application/vnd.android.package-archive", Files.readAllBytes(file));
                }
            } else {
                send(exchange, 405, "application/json", "{\"error\":\"Method not allowed\"}".getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    private void review(HttpExchange exchange, int requestId, String body) throws IOException {
        String decision = field(body, "decision"), token = field(body, "token");
        String error;
        int status;
        synchronized (decisions) {
            if (!tokens.containsKey(requestId)) {
                status = 404;
                error = "Payment request " + requestId + " was not found";
            } else if (!tokens.get(requestId).equals(token)) {
                status = 403;
                error = "This payment action link is invalid";
            } else if (decisions.containsKey(requestId)) {
                status = 409;
                error = "This payment request was already " + (decisions.get(requestId).equals("approve") ? "approved" : "denied");
            } else if (!"approve".equals(decision) && !"deny".equals(decision)) {
                status = 400;
                error = "Unknown decision";
            } else {
                decisions.put(requestId, decision);
                status = 200;
                error = null;
            }
        }
        String answer = error == null ? "{\"id\":" + requestId + ",\"decision\":\"" + decision + "\"}" : "{\"error\":\"" + error + "\"}";
        send(exchange, status, "application/json", answer.getBytes(StandardCharsets.UTF_8));
    }

    /** A string field of a flat JSON object, with its escapes undone; null when absent. */
    static String field(String json, String name) {
        Matcher matcher = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        if (!matcher.find()) return null;
        StringBuilder value = new StringBuilder();
        String raw = matcher.group(1);
        for (int index = 0; index < raw.length(); index++) {
            char next = raw.charAt(index);
            if (next != '\\') { value.append(next); continue; }
            next = raw.charAt(++index);
            if (next == 'u') { value.append((char) Integer.parseInt(raw.substring(index + 1, index + 5), 16)); index += 4; }
            else value.append(next == 'n' ? '\n' : next == 't' ? '\t' : next == 'r' ? '\r' : next == 'b' ? '\b' : next == 'f' ? '\f' : next);
        }
        return value.toString();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }

    public static void main(String[] args) throws Exception {
        Map<Integer, String> pending = new ConcurrentHashMap<>();
        for (int index = 2; index < args.length; index++) {
            String[] pair = args[index].split("=", 2);
            pending.put(Integer.parseInt(pair[0]), pair[1]);
        }
        new PortalServer(Integer.parseInt(args[0]), Path.of("target/stubs/server.p12"), Path.of(args[1]).toAbsolutePath(), pending);
        System.out.println("Serving portal.example and app-host.example on port " + args[0]);
    }
}
