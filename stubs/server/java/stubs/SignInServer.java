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
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

/**
 * The protocol of PugpigAuthorisation (sign_in, verify_subscription, renew_token,
 * receipt_postback_googleplay under the provider's base_url) and of GooglePlayAuthorisation
 * (POST verify_subscription under the store's base_url). Requests are routed by the last path
 * segment, so any base path works. It knows one account (form fields "email" and "password") and
 * one voucher code (form field "code"); anything else is refused with &lt;error message="..."/&gt;.
 * Each sign-in or renewal issues a new token; the ones it replaces verify as "stale", so the app
 * renews them. A store receipt never makes anything active: store checks stay with the store.
 * OAuth2 PKCE (KGOAuth2PKCELoginProvider): GET "authorize" or "register" stands for the web page on
 * which the account holder signs in: it redirects (302) to redirect_uri with a one-time code bound
 * to the code_challenge (S256); POST "token" exchanges code + code_verifier, or a refresh_token, for
 * {"access_token", "refresh_token"} (an account token as above), anything else gets 400 invalid_grant.
 */
public final class SignInServer {
    public static final String USER = "reader@example.com";
    public static final String PASSWORD = "correct-horse";
    public static final String VOUCHER = "READ-FREE-2024";

    /** Token -> "account" or "voucher"; current tokens in {@link #current}, by kind. */
    private final Map<String, String> issued = new HashMap<>();
    private final Map<String, String> current = new HashMap<>();
    /** PKCE: code -> code_challenge, and the refresh tokens issued. */
    private final Map<String, String> codes = new HashMap<>();
    private final Set<String> refreshTokens = new HashSet<>();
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

    /** Mounts a server with fresh state under path (e.g. "/auth/") of a running server, such as the content stand-in. */
    public static void install(HttpServer server, String path) {
        server.createContext(path, new SignInServer()::serve);
    }

    private void serve(HttpExchange exchange) throws IOException {
        try (exchange) {
            Map<String, String> params = form(exchange.getRequestURI().getRawQuery());
            params.putAll(form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            String[] segments = exchange.getRequestURI().getPath().split("/");
            String command = segments.length > 0 ? segments[segments.length - 1] : "";
            String type = "application/xml; charset=utf-8", body;
            int status = 200;
            synchronized (this) {
                if (command.equals("authorize") || command.equals("register")) {
                    String location = authorize(params);
                    status = location != null ? 302 : 400;
                    body = location != null ? "" : "Missing redirect_uri or code_challenge";
                    if (location != null) exchange.getResponseHeaders().set("Location", location);
                    type = "text/plain; charset=utf-8";
                } else if (command.equals("token")) {
                    body = token(params);
                    status = body != null ? 200 : 400;
                    body = body != null ? body : "{\"error\":\"invalid_grant\"}";
                    type = "application/json; charset=utf-8";
                } else {
                    String answer = answer(command, params);
                    status = answer != null ? 200 : 404;
                    body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + (answer != null ? answer : error("Not found"));
                }
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.getResponseHeaders().set("Cache-Control", "no-store");
            exchange.sendResponseHeaders(status, bytes.length > 0 ? bytes.length : -1);
            if (bytes.length > 0) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            }
        }
    }

    private String authorize(Map<String, String> params) {
        String redirect = params.get("redirect_uri"), challenge = params.get("code_challenge");
        if (redirect == null || challenge == null) return null;
        String code = "code-" + (++counter);
        codes.put(code, challenge);
        return redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code;
    }

    private String token(Map<String, String> params) {
        if ("authorization_code".equals(params.get("grant_type"))) {
            String challenge = codes.remove(params.get("code"));
            if (challenge == null || params.get("code_verifier") == null || !challenge.equals(s256(params.get("code_verifier")))) return null;
        } else if (!"refresh_token".equals(params.get("grant_type")) || !refreshTokens.remove(params.get("refresh_token"))) {
            return null;
        }
        String refresh = "refresh-" + (++counter);
        refreshTokens.add(refresh);
        return "{\"access_token\":\"" + issue("account") + "\",\"refresh_token\":\"" + refresh + "\",\"token_type\":\"Bearer\"}";
    }

    private static String s256(String verifier) {
        try {
            return Base64.getUrlEncoder().withoutPadding().encodeToString(
                    MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private String answer(String command, Map<String, String> params) {
        String token = params.get("token");
        switch (command) {
            case "sign_in":
                if (params.containsKey("code")) {
                    return VOUCHER.equals(params.get("code")) ? tokenElement("voucher") : error("This voucher code is not valid.");
                }
                return USER.equals(params.get("email")) && PASSWORD.equals(params.get("password")) ? tokenElement("account") : error("The email address or password is not recognised.");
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
                return token != null && issued.containsKey(token) ? tokenElement(issued.get(token)) : error("Your session has expired. Please sign in again.");
            case "receipt_postback_googleplay":
                // The receipt is taken, but it grants nothing: the account keeps what it has
                return token != null && token.equals(current.get("account")) ? "<receipt state=\"received\"/>" : error("Please sign in before linking a subscription.");
            default:
                return null;
        }
    }

    private String tokenElement(String kind) {
        return "<token>" + issue(kind) + "</token>";
    }

    private String issue(String kind) {
        String token = kind + "-" + (++counter);
        issued.put(token, kind);
        current.put(kind, token);
        return token;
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
