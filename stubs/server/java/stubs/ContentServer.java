// Stand-in for the content server: serves the files of the content set (stubs/content) over HTTPS on localhost.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves GET and HEAD for the files under the content root (system property "stubs.content",
 * default "stubs/content", read on every request), with ETag/Last-Modified, If-None-Match (304)
 * and single byte ranges. TLS uses a self-made certificate for localhost kept in a PKCS12 file
 * (system property "stubs.keystore", default "target/stubs/localhost.p12"); the JVM that runs the
 * app trusts the same file as its trust store.
 */
public final class ContentServer {
    public static final String PASSWORD = "stubs-localhost";
    private static final Map<String, String> TYPES = Map.ofEntries(
            Map.entry("html", "text/html; charset=utf-8"), Map.entry("json", "application/json; charset=utf-8"),
            Map.entry("css", "text/css; charset=utf-8"), Map.entry("js", "application/javascript; charset=utf-8"),
            Map.entry("txt", "text/plain; charset=utf-8"), Map.entry("png", "image/png"), Map.entry("jpg", "image/jpeg"),
            Map.entry("pdf", "application/pdf"), Map.entry("wav", "audio/wav"), Map.entry("mp3", "audio/mpeg"),
            Map.entry("zip", "application/zip"));
    private static final DateTimeFormatter HTTP_DATE =
            DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).withZone(ZoneOffset.UTC);
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

    public static void main(String[] args) throws Exception {
        HttpsServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8443);
        System.out.println("Content stand-in: https://localhost:" + server.getAddress().getPort() + "/ serving " + contentRoot().toAbsolutePath());
    }

    public static HttpsServer start(int port) throws Exception {
        File keystore = new File(System.getProperty("stubs.keystore", "target/stubs/localhost.p12"));
        if (!keystore.exists()) {
            keystore.getAbsoluteFile().getParentFile().mkdirs();
            Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
                    "-keystore", keystore.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD).inheritIO().start();
            if (keytool.waitFor() != 0) throw new IOException("keytool failed for " + keystore);
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keystore)) {
            keys.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", ContentServer::serve);
        SignInServer.install(server, "/auth/");
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    private static Path contentRoot() {
        return Paths.get(System.getProperty("stubs.content", "stubs/content")).toAbsolutePath().normalize();
    }

    private static void serve(HttpExchange exchange) throws IOException {
        try (exchange) {
            String method = exchange.getRequestMethod();
            Path root = contentRoot();
            Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            if (!method.equals("GET") && !method.equals("HEAD")) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            if (!file.startsWith(root) || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] body = Files.readAllBytes(file);
            CRC32 crc = new CRC32();
            crc.update(body);
            String etag = "\"" + Long.toHexString(crc.getValue()) + "-" + body.length + "\"";
            String name = file.getFileName().toString();
            var headers = exchange.getResponseHeaders();
            headers.set("Content-Type", TYPES.getOrDefault(name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US), "application/octet-stream"));
            headers.set("ETag", etag);
            // Last-Modified is sent, but If-Modified-Since is never read: a request that carries
            // only a date always gets the full 200, where an HTTP server answers 304 for an
            // unchanged file.
            headers.set("Last-Modified", HTTP_DATE.format(Instant.ofEpochMilli(Files.getLastModifiedTime(file).toMillis())));
            headers.set("Cache-Control", "no-cache");
            headers.set("Accept-Ranges", "bytes");
            // Only an exact match of the whole header counts, so a list of ETags, a W/ weak form
            // or * gets 200, where an HTTP server answers 304 when any listed ETag matches.
            if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
                exchange.sendResponseHeaders(304, -1);
                return;
            }
            int status = 200, from = 0, to = body.length - 1;
            String range = exchange.getRequestHeaders().getFirst("Range");
            Matcher m = range != null ? RANGE.matcher(range) : null;
            // Only one range is served: a header with several, such as bytes=0-9,20-29, fails the
            // pattern and gets the whole file with 200 rather than a multipart answer, and
            // If-Range is never read.
            if (m != null && m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty())) {
                if (m.group(1).isEmpty()) {
                    from = Math.max(0, body.length - Integer.parseInt(m.group(2)));
                } else {
                    from = Integer.parseInt(m.group(1));
                    if (!m.group(2).isEmpty()) to = Math.min(to, Integer.parseInt(m.group(2)));
                }
                if (from > to) {
                    headers.set("Content-Range", "bytes */" + body.length);
                    exchange.sendResponseHeaders(416, -1);
                    return;
                }
                status = 206;
                headers.set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
            }
            if (method.equals("HEAD")) {
                headers.set("Content-Length", Integer.toString(to - from + 1));
                exchange.sendResponseHeaders(status, -1);
                return;
            }
            exchange.sendResponseHeaders(status, to - from + 1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body, from, to - from + 1);
            }
        }
    }
}
