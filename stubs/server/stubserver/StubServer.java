/*
 * Stand-in for the two servers the app talks to, which can't be had here: the update source (files
 * under OWNER/REPO/raw/BRANCH/, served from a folder) and the Gitee API v5 calls of LogUploader
 * (issues and their comments, kept in memory; a token other than the one it was started with gets
 * 401). HTTPS on a loopback port, with a certificate made by keytool at start; sslContext() trusts it.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class StubServer {

    /** An issue as the API was sent it, with the bodies of its comments. */
    public static final class Issue {
        public final String number, title, body;
        public final List<String> comments = new ArrayList<>();
        Issue(String number, String title, String body) {
            this.number = number; this.title = title; this.body = body;
        }
    }

    private final File folder;
    private final String token;
    private final List<Issue> issues = new ArrayList<>();
    private HttpsServer server;
    private SSLContext ssl;

    public StubServer(File folder, String token) {
        this.folder = folder;
        this.token = token;
    }

    public StubServer start() throws Exception {
        File ks = File.createTempFile("stub", ".p12");
        ks.delete();
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-keystore", ks.getPath(), "-storetype", "PKCS12", "-storepass", "stubpass",
                "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1").inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("keytool failed");
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(ks)) { store.load(in, "stubpass".toCharArray()); }
        ks.delete();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, "stubpass".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(store);
        ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        if (server != null) server.stop(0);
    }

    public SSLContext sslContext() {
        return ssl;
    }

    /** https://127.0.0.1:PORT */
    public String base() {
        return "https://127.0.0.1:" + server.getAddress().getPort();
    }

    public synchronized List<Issue> issues() {
        return new ArrayList<>(issues);
    }

    private void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = form(ex.getRequestURI().getRawQuery());
            if (path.startsWith("/api/v5/")) {
                if ("POST".equals(ex.getRequestMethod())) {
                    q.putAll(form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
                }
                api(ex, path.substring("/api/v5".length()).split("/"), q);
            } else if (path.matches("/[^/]+/[^/]+/raw/[^/]+/[^/]+")) {
                // Only the last path segment picks the file, so owner, repo and branch are
                // ignored, unlike a real raw host, which serves each repository and branch
                // separately.
                File f = new File(folder, path.substring(path.lastIndexOf('/') + 1));
                if (f.isFile()) send(ex, 200, Files.readAllBytes(f.toPath()));
                else send(ex, 404, "not found");
            } else {
                send(ex, 404, "not found");
            }
        } catch (Throwable t) {
            send(ex, 500, String.valueOf(t));
        }
    }

    /** parts: "", "repos", OWNER, ... */
    private synchronized void api(HttpExchange ex, String[] parts, Map<String, String> q) {
        if (!token.equals(q.get("access_token"))) {
            send(ex, 401, "{\"message\":\"401 Unauthorized: Access token does not exist\"}");
            return;
        }
        String method = ex.getRequestMethod();
        if (parts.length == 4 && parts[3].equals("issues") && method.equals("POST")) {
            // Issue numbers are I1, I2 and so on in creation order, and the repo form field is
            // used only to build html_url, never checked against an existing repository as Gitee
            // does.
            Issue i = new Issue("I" + (issues.size() + 1), q.get("title"), q.get("body"));
            issues.add(i);
            send(ex, 201, json(parts[2] + "/" + q.get("repo"), i));
        } else if (parts.length == 5 && parts[4].equals("issues") && method.equals("GET")) {
            StringBuilder sb = new StringBuilder("[");
            // Lists every stored issue whatever owner and repo the path names, and each issue
            // carries only number, title and html_url, far fewer fields than Gitee returns.
            for (Issue i : issues) sb.append(sb.length() > 1 ? "," : "").append(json(parts[2] + "/" + parts[3], i));
            send(ex, 200, sb.append(']').toString());
        } else if (parts.length == 7 && parts[6].equals("comments") && method.equals("POST")) {
            for (Issue i : issues) {
                if (i.number.equals(parts[5])) {
                    i.comments.add(q.get("body"));
                    // Comment ids count from 1 within each issue, so they repeat across issues,
                    // unlike Gitee's ids, and owner and repo in the path are not checked.
                    send(ex, 201, "{\"id\":" + i.comments.size() + ",\"body\":" + quote(q.get("body")) + "}");
                    return;
                }
            }
            send(ex, 404, "{\"message\":\"Not Found\"}");
        } else {
            send(ex, 404, "{\"message\":\"Not Found\"}");
        }
    }

    private String json(String repo, Issue i) {
        return "{\"number\":" + quote(i.number) + ",\"title\":" + quote(i.title)
                + ",\"html_url\":" + quote(base() + "/" + repo + "/issues/" + i.number) + "}";
    }

    private static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char ch : (s == null ? "" : s).toCharArray()) {
            if (ch == '"' || ch == '\\') sb.append('\\').append(ch);
            else if (ch < 0x20) sb.append(String.format("\\u%04x", (int) ch));
            else sb.append(ch);
        }
        return sb.append('"').toString();
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        for (String kv : raw.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) m.put(URLDecoder.decode(kv.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private static void send(HttpExchange ex, int code, String body) {
        send(ex, code, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, byte[] body) {
        try (OutputStream os = ex.getResponseBody()) {
            ex.sendResponseHeaders(code, body.length);
            os.write(body);
        } catch (Exception ignored) {
        }
    }
}
