/*
 * Stand-in for the app's API server (AppConfig.apiBaseUrl, statBaseUrl and the other hosts it fixes), which can't be
 * had here: a plain HTTP server on 127.0.0.1 that answers each request path with the JSON that the run or test gave
 * it for that path (404 with an empty object for any other path), and records every request it received so that a
 * test can check what the app sent. start() points the app at it through the "jdxk.server" system property, which
 * AppConfig reads when it loads.
 */
package apistub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ApiServer {

    /** One request as the server received it. */
    public static class Request {
        public String method;
        public String path;
        public final Map<String, String> query = new LinkedHashMap<>();
        public final Map<String, String> form = new LinkedHashMap<>();
        public final Map<String, String> headers = new LinkedHashMap<>();
        /** The raw body, for requests that send JSON rather than a form. */
        public String body;

        /** A parameter from the query or the form body. */
        public String param(String name) {
            return query.containsKey(name) ? query.get(name) : form.get(name);
        }

        @Override
        public String toString() {
            return method + " " + path + " query=" + query + " form=" + form;
        }
    }

    private static HttpServer server;
    private static final Map<String, String> answers = new ConcurrentHashMap<>();
    private static final List<Request> requests = new ArrayList<>();

    /** Starts the server once per JVM and points the app at it; returns its base URL. */
    public static synchronized String start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", ApiServer::handle);
            server.start();
            System.setProperty("jdxk.server", url());
        }
        return url();
    }

    public static String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The JSON answer for a path such as /api/popups. */
    public static void answer(String path, String json) {
        answers.put(path, json);
    }

    /** Loads the answers from a folder: the file api/popups.json answers the path /api/popups. */
    public static void load(File folder) throws IOException {
        load(folder, folder);
    }

    private static void load(File root, File dir) throws IOException {
        File[] files = dir.listFiles();
        if (files == null) {
            throw new IOException("no folder " + dir);
        }
        for (File f : files) {
            if (f.isDirectory()) {
                load(root, f);
            } else if (f.getName().endsWith(".json")) {
                String rel = root.toURI().relativize(f.toURI()).getPath();
                answer("/" + rel.substring(0, rel.length() - ".json".length()),
                        new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
            }
        }
    }

    /** Forgets every answer and every recorded request. */
    public static void reset() {
        answers.clear();
        synchronized (requests) {
            requests.clear();
        }
    }

    public static List<Request> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** The last request received for a path, or null. */
    public static Request last(String path) {
        List<Request> all = requests();
        for (int i = all.size() - 1; i >= 0; i--) {
            if (all.get(i).path.equals(path)) {
                return all.get(i);
            }
        }
        return null;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Request r = new Request();
        r.method = exchange.getRequestMethod();
        r.path = exchange.getRequestURI().getPath();
        parse(exchange.getRequestURI().getRawQuery(), r.query);
        for (Map.Entry<String, List<String>> h : exchange.getRequestHeaders().entrySet()) {
            r.headers.put(h.getKey().toLowerCase(), h.getValue().get(0));
        }
        r.body = read(exchange.getRequestBody());
        String type = r.headers.get("content-type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            parse(r.body, r.form);
        }
        synchronized (requests) {
            requests.add(r);
        }
        String json = answers.get(r.path);
        byte[] out = (json == null ? "{}" : json).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(json == null ? 404 : 200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private static void parse(String s, Map<String, String> into) throws UnsupportedEncodingException {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            bytes.write(buf, 0, n);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }
}
