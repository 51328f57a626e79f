// Stand-in for the sign-in / subscription server: answers the Pugpig sign-in protocol over plain HTTP on 127.0.0.1.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * The protocol of PugpigAuthorisation (sign_in, verify_subscription, renew_token,
 * receipt_postback_googleplay under the provider's base_url) and of GooglePlayAuthorisation
 * (POST verify_subscription under the store's base_url). Requests are routed by the last path
 * segment, so any base path works. It knows one account (form fields "email" and "password") and
 * one voucher code (form field "code"); anything else is refused with &lt;error message="..."/&gt;.
 * Each sign-in or renewal issues a new token; the ones it replaces verify as "stale", so the app
 * renews them. A store receipt never makes anything active: store checks stay with the store.
 */
public final class SignInServer {
    public static final String USER = "reader@example.com";
    public static final String PASSWORD = "correct-horse";
    public static final String VOUCHER = "READ-FREE-2024";

    /** Token -> "account" or "voucher"; current tokens in {@link #current}, by kind. */
    private final Map<String, String> issued = new HashMap<>();
    private final Map<String, String> current = new HashMap<>();
    private int counter;

    public static void main(String[] args) throws Exception {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 8088);
        System.out.println("Sign-in stand-in: http://127.0.0.1:" + port + "/ (" + USER + " / " + PASSWORD + ", voucher " + VOUCHER + ")");
    }

    /** Starts a server with fresh state on 127.0.0.1 (port 0: any free port) and returns its port. */
    public static int start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        server.createContext("/", new SignInServer()::serve);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server.getAddress().getPort();
    }

    private void serve(HttpExchange exchange) throws IOException {
        try (exchange) {
            Map<String, String> params = form(exchange.getRequestURI().getRawQuery());
            params.putAll(form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            String[] segments = exchange.getRequestURI().getPath().split("/");
            String answer;
            synchronized (this) {
                answer = answer(segments.length > 0 ? segments[segments.length - 1] : "", params);
            }
            byte[] body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + (answer != null ? answer : error("Not found"))).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=utf-8");
            exchange.getResponseHeaders().set("Cache-Control", "no-store");
            exchange.sendResponseHeaders(answer != null ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private String answer(String command, Map<String, String> params) {
        String token = params.get("token");
        switch (command) {
            case "sign_in":
                if (params.containsKey("code")) {
                    return VOUCHER.equals(params.get("code")) ? issue("voucher") : error("This voucher code is not valid.");
                }
                return USER.equals(params.get("email")) && PASSWORD.equals(params.get("password")) ? issue("account") : error("The email address or password is not recognised.");
            case "verify_subscription":
                if (params.containsKey("receipt")) {
                    return "<subscription state=\"inactive\" message=\"Store receipts are not verified by this server.\"/>";
                }
                if (token == null || !issued.containsKey(token)) {
                    return "<subscription state=\"inactive\" message=\"Unknown sign-in.\"/>";
                }
                if (!token.equals(current.get(issued.get(token)))) {
                    return "<subscription state=\"stale\"/>";
                }
                return "account".equals(issued.get(token))
                        ? "<subscription state=\"active\" message=\"Signed in as " + USER + "\"/>"
                        : "<subscription state=\"active\" message=\"Voucher " + VOUCHER + "\"/>";
            case "renew_token":
                return token != null && issued.containsKey(token) ? issue(issued.get(token)) : error("Your session has expired. Please sign in again.");
            case "receipt_postback_googleplay":
                // The receipt is taken, but it grants nothing: the account keeps what it has
                return token != null && token.equals(current.get("account")) ? "<receipt state=\"received\"/>" : error("Please sign in before linking a subscription.");
            default:
                return null;
        }
    }

    private String issue(String kind) {
        String token = kind + "-" + (++counter);
        issued.put(token, kind);
        current.put(kind, token);
        return "<token>" + token + "</token>";
    }

    private static String error(String message) {
        return "<error message=\"" + message + "\"/>";
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> params = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) return params;
        for (String pair : encoded.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }
}
