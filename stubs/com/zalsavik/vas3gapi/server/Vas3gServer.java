// Stand-in for the VAS API server (a game's server with sign-in and operator billing), which
// can't be had here. It listens on 127.0.0.1 and answers each request with the entity set for
// its action; an action with no answer set gets code -1, so operator billing stays unpaid unless
// a test sets a paid answer itself. The SDK's hidden key names and response key are taken from the
// SDK at run time and never shown.
package com.zalsavik.vas3gapi.server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zalsavik.vas3gapi.Vas3gAPIServices;
import com.zalsavik.vas3gapi.util.CryptoUtil;
import com.zalsavik.vas3gapi.util.RequestKey;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class Vas3gServer {

    private static final String NO_ANSWER = "{\"code\":-1,\"message\":\"no answer set\"}";
    private static final String HOST_KEY = "CTZF2.<Q\\L736S\\Q<12E^";
    private static final String TOKEN_KEY = "CU\\F2.<P^L6.7LW";

    private final HttpServer server;
    private final String token = UUID.randomUUID().toString();
    private final Map<String, String> answers = new ConcurrentHashMap<>();
    private final Map<String, String> requests = new ConcurrentHashMap<>();
    private volatile Headers lastHeaders;

    public Vas3gServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Sets the entity (JSON) that the server answers to action. */
    public void answer(String action, String entityJson) {
        answers.put(action, entityJson);
    }

    /** The decrypted request last received for action, or null. */
    public String lastRequest(String action) {
        return requests.get(action);
    }

    /** The headers of the last activateByHeader request. */
    public Headers lastHeaders() {
        return lastHeaders;
    }

    /** The encoded config that Vas3gAPIServices.setConfig takes: this server and its token. */
    public String config() {
        return config(token);
    }

    /** The same config with another token, which this server refuses. */
    public String config(String token) {
        Map<String, String> config = new HashMap<>();
        config.put(decode(HOST_KEY), baseUrl());
        config.put(decode(TOKEN_KEY), token);
        return encode(new JSONObject(config).toString());
    }

    public void stop() {
        server.stop(0);
    }

    /** Runs the SDK's own private decode on an encoded literal. */
    public static String decode(String encoded) {
        return (String) sdk("decode", encoded);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String reply = "";
        try {
            if (exchange.getRequestURI().getPath().endsWith("/activateByHeader")) {
                lastHeaders = exchange.getRequestHeaders();
                if (token.equals(lastHeaders.getFirst("token"))) {
                    reply = answerFor("activateByHeader");
                } else {
                    status = 401;
                }
            } else {
                Map<String, String> form = readForm(exchange.getRequestBody());
                if (token.equals(form.get("token"))) {
                    String request = new CryptoUtil(RequestKey.get()).decrypt(form.get("data"));
                    String action = new JSONObject(request).getString("action");
                    requests.put(action, request);
                    String key = (String) sdk("responseKey");
                    reply = new JSONObject().put("data", new CryptoUtil(key).encrypt(answerFor(action))).toString();
                } else {
                    status = 401;
                }
            }
        } catch (Exception e) {
            status = 400;
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String answerFor(String action) {
        String answer = answers.get(action);
        return answer != null ? answer : NO_ANSWER;
    }

    private static Map<String, String> readForm(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        Map<String, String> form = new HashMap<>();
        for (String pair : bytes.toString("UTF-8").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    // The protocol's encoding, the one that the SDK's decode reverses: each char as three decimal
    // digits, each digit shifted by the same position-dependent offset.
    private static String encode(String plain) {
        StringBuilder encoded = new StringBuilder();
        int index = 0;
        for (char c : plain.toCharArray()) {
            for (char digit : String.format("%03d", (int) c).toCharArray()) {
                encoded.append((char) (digit + (int) (22.0 * Math.sin(index) + 18.0)));
                index++;
            }
        }
        return encoded.toString();
    }

    private static Object sdk(String name, String... args) {
        try {
            Class<?>[] types = new Class<?>[args.length];
            Arrays.fill(types, String.class);
            Method method = Vas3gAPIServices.class.getDeclaredMethod(name, types);
            method.setAccessible(true);
            return method.invoke(null, (Object[]) args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
