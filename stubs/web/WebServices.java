/* Replacement for the maker's web services, which can't be had here: update check, CDN signing, APK download, feedback, log-upload token and the log bucket's object store, over HTTPS on the JDK's own server. */
package web;

import static box.fileserver.BoxFileServer.query;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * One HTTPS server on port 443 of an address of this machine for every host name the app calls
 * (runs point those names at it with -Djdk.net.hosts.file). Its folder holds:
 * <ul>
 * <li>versions.properties, the version it offers: {@code seriesId}, {@code version},
 * {@code apk} (a file in the folder), {@code force}, {@code releaseDate}, {@code cdn} (true: the
 * download address needs signing first) and {@code clients} (the client ids given upload
 * tokens, comma-separated);</li>
 * <li>feedback/, one file per feedback received, and oss/&lt;bucket&gt;/&lt;key&gt;, each object stored.</li>
 * </ul>
 */
public class WebServices {
    private final File folder;
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, String> signed = new HashMap<>();
    private HttpsServer server;

    public WebServices(File folder) {
        this.folder = folder;
    }

    /** Serves on [address]:443 with the key in a PKCS12 [keystore]. */
    public WebServices start(String address, File keystore, String password) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            keys.load(in, password.toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(factory.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(address, 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** java web.WebServices address folder keystore password */
    public static void main(String[] args) throws Exception {
        new WebServices(new File(args[1])).start(args[0], new File(args[2]), args[3]);
        System.out.println("web services on https://" + args[0] + ":443, folder " + args[1]);
    }

    private Properties versions() throws IOException {
        Properties versions = new Properties();
        File file = new File(folder, "versions.properties");
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                versions.load(in);
            }
        }
        return versions;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        Properties versions = versions();
        try {
            if (path.endsWith("/app/version/support/series")) {
                String id = versions.getProperty("seriesId", "");
                json(exchange, id.isEmpty() ? "{\"code\":1000,\"data\":[],\"message\":\"ok\"}"
                        : "{\"code\":1000,\"data\":[{\"name\":" + quote(query.getOrDefault("name", ""))
                        + ",\"platform\":\"Android\",\"seriesId\":" + quote(id) + ",\"supportArea\":1}],\"message\":\"ok\"}");
            } else if (path.endsWith("/app/version/support/check")) {
                check(exchange, versions, query);
            } else if (path.endsWith("/app/cdn/auth")) {
                String url = new String(body, StandardCharsets.UTF_8).trim();
                if (url.equals(downloadUrl(versions, "authcdn"))) {
                    String signedUrl = url + "?auth_key=" + UUID.randomUUID();
                    signed.put(signedUrl.substring(signedUrl.indexOf("/apk/")), url);
                    json(exchange, "{\"code\":1000,\"data\":" + quote(signedUrl) + ",\"message\":\"ok\"}");
                } else {
                    json(exchange, "{\"code\":4004,\"data\":null,\"message\":\"unknown address\"}");
                }
            } else if (path.startsWith("/apk/")) {
                apk(exchange, host, versions);
            } else if (path.endsWith("/api/common/feedback")) {
                File feedback = new File(folder, "feedback");
                feedback.mkdirs();
                Files.write(new File(feedback, System.nanoTime() + ".json").toPath(), body);
                json(exchange, "{\"code\":1000,\"message\":\"ok\"}");
            } else if (path.endsWith("/v3/public/oss/token")) {
                token(exchange, versions, query(new String(body, StandardCharsets.UTF_8)));
            } else if (host.endsWith(".aliyuncs.com") && exchange.getRequestMethod().equals("PUT")) {
                putObject(exchange, host, path, body);
            } else {
                send(exchange, 404, "text/plain", new byte[0]);
            }
        } catch (Exception e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private String downloadUrl(Properties versions, String kind) {
        return "https://" + kind + ".meldenix.com/apk/" + versions.getProperty("apk", "");
    }

    /** The offered version when it is newer than the one asked about; no data otherwise. */
    private void check(HttpExchange exchange, Properties versions, Map<String, String> query) throws IOException {
        String offered = versions.getProperty("version", "");
        if (!versions.getProperty("seriesId", "").equals(query.get("seriesId")) || offered.isEmpty()
                || compare(offered, query.getOrDefault("version", "")) <= 0) {
            json(exchange, "{\"code\":1000,\"data\":null,\"message\":\"latest\"}");
            return;
        }
        File apk = new File(folder, versions.getProperty("apk", ""));
        boolean cdn = Boolean.parseBoolean(versions.getProperty("cdn", "false"));
        json(exchange, "{\"code\":1000,\"data\":{\"buildNumber\":" + quote(offered) + ",\"downloadUrl\":"
                + quote(downloadUrl(versions, cdn ? "authcdn" : "download")) + ",\"isForce\":"
                + Boolean.parseBoolean(versions.getProperty("force", "false")) + ",\"releaseDate\":"
                + quote(versions.getProperty("releaseDate", "")) + ",\"softwareSize\":" + quote(String.valueOf(apk.length()))
                + "},\"message\":\"ok\"}");
    }

    /** The APK file; on the signing CDN only through an address that the auth call signed. */
    private void apk(HttpExchange exchange, String host, Properties versions) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String name = path.substring("/apk/".length());
        boolean allowed = !host.startsWith("authcdn.") || signed.containsKey(exchange.getRequestURI().toString());
        File apk = new File(folder, versions.getProperty("apk", ""));
        if (!allowed) {
            send(exchange, 403, "text/plain", new byte[0]);
        } else if (!name.equals(apk.getName()) || !apk.isFile()) {
            send(exchange, 404, "text/plain", new byte[0]);
        } else {
            send(exchange, 200, "application/vnd.android.package-archive", Files.readAllBytes(apk.toPath()));
        }
    }

    /** Short-lived keys for the log bucket, for the client ids the setting names. */
    private void token(HttpExchange exchange, Properties versions, Map<String, String> form) throws IOException {
        String client = form.getOrDefault("clientId", "");
        if (!(("," + versions.getProperty("clients", "") + ",").contains("," + client + ","))) {
            json(exchange, "{\"code\":4001,\"body\":null,\"message\":\"unknown client\"}");
            return;
        }
        String keyId = UUID.randomUUID().toString();
        String securityToken = UUID.randomUUID().toString();
        synchronized (tokens) {
            // Handed-out keys stay valid for the life of the server and never lapse, unlike STS
            // credentials on OSS, which stop working at their Expiration time; the AccessKeySecret
            // sent back is never stored.
            tokens.put(keyId, securityToken);
        }
        json(exchange, "{\"code\":1000,\"body\":{\"AccessKeyId\":" + quote(keyId) + ",\"AccessKeySecret\":"
                + quote(UUID.randomUUID().toString()) + ",\"Expiration\":\"2099-01-01T00:00:00Z\",\"Prefix\":"
                + quote("logs/" + client + "/*") + ",\"RequestId\":" + quote(UUID.randomUUID().toString())
                + ",\"SecurityToken\":" + quote(securityToken) + ",\"status\":\"200\"}}");
    }

    /** Stores an object sent with a key id and security token this server handed out. */
    private void putObject(HttpExchange exchange, String host, String path, byte[] body) throws Exception {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String token = exchange.getRequestHeaders().getFirst("x-oss-security-token");
        String keyId = authorization == null ? "" : authorization.replaceFirst("^OSS ", "").replaceFirst(":.*$", "");
        String known;
        synchronized (tokens) {
            known = tokens.get(keyId);
        }
        // Only the key id and security token are matched; the signature after the colon in
        // Authorization is never checked, whereas OSS recomputes it with the AccessKeySecret and
        // refuses a mismatch with SignatureDoesNotMatch.
        if (known == null || !known.equals(token)) {
            send(exchange, 403, "application/xml", "<Error><Code>AccessDenied</Code></Error>".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String bucket = host.substring(0, host.indexOf('.'));
        File object = new File(new File(new File(folder, "oss"), bucket), URLDecoder.decode(path.substring(1), StandardCharsets.UTF_8));
        object.getParentFile().mkdirs();
        Files.write(object.toPath(), body);
        StringBuilder md5 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(body)) md5.append(String.format("%02X", b));
        exchange.getResponseHeaders().add("ETag", "\"" + md5 + "\"");
        exchange.getResponseHeaders().add("x-oss-request-id", UUID.randomUUID().toString());
        send(exchange, 200, "application/xml", new byte[0]);
    }

    static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? Integer.parseInt(x[i]) : 0, q = i < y.length && !y[i].isEmpty() ? Integer.parseInt(y[i]) : 0;
            if (p != q) return Integer.compare(p, q);
        }
        return 0;
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void json(HttpExchange exchange, String body) throws IOException {
        send(exchange, 200, "application/json", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
