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
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

/**
 * The protocol of PugpigAuthorisation (sign_in, verify_subscription, renew_token,
 * receipt_postback_googleplay under the provider's base_url) and of GooglePlayAuthorisation
 * (POST verify_subscription under the store's base_url). Requests are routed by the last path
 * segment, so any base path works. It starts knowing no account and no voucher code: sign-in (form
 * fields "email" and "password", or "code") is refused with &lt;error message="..."/&gt; until a
 * test's own call ({@link #addAccount}, {@link #addVoucher}) adds one. Each sign-in or renewal issues
 * a new token; the ones it replaces verify as "stale", so the app renews them. A store receipt never
 * makes anything active: store checks stay with the store.
 * OAuth2 PKCE (KGOAuth2PKCELoginProvider): GET "authorize" or "register" stands for the web page on
 * which the account holder signs in: where a test's own call ({@link #signInOnWeb}) signed an added
 * account in there, it redirects (302) to redirect_uri with a one-time code bound to the
 * code_challenge (S256), otherwise with error=access_denied; POST "token" exchanges code +
 * code_verifier, or a refresh_token, for {"access_token", "refresh_token"} (an account token as
 * above), anything else gets 400 invalid_grant.
 */
public final class SignInServer {
    /** What tests have added, for every server in this JVM: email -> account, and voucher codes. */
    private static final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private static final Set<String> vouchers = ConcurrentHashMap.newKeySet();
    /** The account signed in on the PKCE web page, or null. */
    private static volatile String webAccount;

    /** Token -> email or voucher code (the token's prefix tells which); the current token of each. */
    private final Map<String, String> issued = new HashMap<>();
    private final Map<String, String> current = new HashMap<>();
    /** PKCE: code -> {code_challenge, email}, and refresh token -> email. */
    private final Map<String, String[]> codes = new HashMap<>();
    private final Map<String, String> refreshTokens = new HashMap<>();
    private int counter;

    private static final class Account {
        final String password;
        final Map<String, String> attributes;
        volatile boolean active = true;

        Account(String password, Map<String, String> attributes) {
            this.password = password;
            this.attributes = attributes;
        }
    }

    /** A test's own call: the account can sign in, its subscription active, with these user attributes (scheme -> term). */
    public static void addAccount(String email, String password, Map<String, String> attributes) {
        accounts.put(email, new Account(password, new HashMap<>(attributes)));
    }

    /** A test's own call: an added account's subscription becomes active or inactive. */
    public static void setActive(String email, boolean active) {
        accounts.get(email).active = active;
    }

    /** A test's own call: the voucher code can be redeemed. */
    public static void addVoucher(String code) {
        vouchers.add(code);
    }

    /** A test's own call: the reader signs in on the PKCE web page as this added account (null: nobody does). */
    public static void signInOnWeb(String email) {
        webAccount = email;
    }

    public static void main(String[] args) throws Exception {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 8088);
        System.out.println("Sign-in stand-in: http://127.0.0.1:" + port + "/ (knows no account and no voucher code)");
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

    /**
     * Only redirect_uri and code_challenge are read: client_id, response_type and
     * code_challenge_method are not checked, and state is not copied to the redirect, where an
     * OAuth2 server returns it unchanged.
     */
    private String authorize(Map<String, String> params) {
        String redirect = params.get("redirect_uri"), challenge = params.get("code_challenge");
        if (redirect == null || challenge == null) return null;
        String email = webAccount, separator = redirect.contains("?") ? "&" : "?";
        if (email == null || !accounts.containsKey(email)) return redirect + separator + "error=access_denied";
        // A code stays valid until it is exchanged, with no expiry, where OAuth2 codes are
        // short-lived.
        String code = "code-" + (++counter);
        codes.put(code, new String[]{challenge, email});
        return redirect + separator + "code=" + code;
    }

    private String token(Map<String, String> params) {
        String email;
        if ("authorization_code".equals(params.get("grant_type"))) {
            String[] code = codes.remove(params.get("code"));
            // The verifier is always checked as S256, so a plain challenge never matches, and
            // redirect_uri is not compared with the one given to authorize.
            if (code == null || params.get("code_verifier") == null || !code[0].equals(s256(params.get("code_verifier")))) return null;
            email = code[1];
        } else if (!"refresh_token".equals(params.get("grant_type")) || (email = refreshTokens.remove(params.get("refresh_token"))) == null) {
            return null;
        }
        String refresh = "refresh-" + (++counter);
        refreshTokens.put(refresh, email);
        // No expires_in is sent and the access token has no lifetime, where an OAuth2 server
        // usually states how long it lasts.
        return "{\"access_token\":\"" + issue("account", email) + "\",\"refresh_token\":\"" + refresh + "\",\"token_type\":\"Bearer\"}";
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
                    String code = params.get("code");
                    return vouchers.contains(code) ? tokenElement("voucher", code) : error("This voucher code is not valid.");
                }
                String email = params.get("email");
                Account account = email != null ? accounts.get(email) : null;
                return account != null && account.password.equals(params.get("password")) ? tokenElement("account", email) : error("The email address or password is not recognised.");
            case "verify_subscription":
                if (params.containsKey("receipt")) {
                    return "<subscription state=\"inactive\" message=\"Store receipts are not verified by this server.\"/>";
                }
                if (token == null || !issued.containsKey(token)) {
                    return "<subscription state=\"inactive\" message=\"Unknown sign-in.\"/>";
                }
                String subject = issued.get(token);
                if (!token.equals(current.get(subject))) {
                    return "<subscription state=\"stale\"/>";
                }
                if (!token.startsWith("account")) {
                    return "<subscription state=\"active\" message=\"Voucher " + subject + "\"/>";
                }
                Account signedIn = accounts.get(subject);
                String userinfo = signedIn.attributes.entrySet().stream()
                        .map(attribute -> "<category scheme=\"" + attribute.getKey() + "\" term=\"" + attribute.getValue() + "\"/>").collect(Collectors.joining());
                return "<subscription state=\"" + (signedIn.active ? "active" : "inactive") + "\" message=\"Signed in as " + subject + "\">"
                        + (userinfo.isEmpty() ? "" : "<userinfo>" + userinfo + "</userinfo>") + "</subscription>";
            case "renew_token":
                return token != null && issued.containsKey(token) ? tokenElement(token.substring(0, token.indexOf('-')), issued.get(token)) : error("Your session has expired. Please sign in again.");
            case "receipt_postback_googleplay":
                // The receipt is taken, but it grants nothing: the account keeps what it has
                return token != null && token.startsWith("account") && token.equals(current.get(issued.get(token))) ? "<receipt state=\"received\"/>" : error("Please sign in before linking a subscription.");
            default:
                return null;
        }
    }

    private String tokenElement(String kind, String subject) {
        return "<token>" + issue(kind, subject) + "</token>";
    }

    /** A new token of the kind ("account" or "voucher") for the email or code; the one it replaces turns stale. */
    private String issue(String kind, String subject) {
        String token = kind + "-" + (++counter);
        issued.put(token, subject);
        current.put(subject, token);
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
