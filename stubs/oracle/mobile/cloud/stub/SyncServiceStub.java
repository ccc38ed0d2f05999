// A test stand-in for the REST service: keeps what it is sent in memory and answers from that.
package oracle.mobile.cloud.stub;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * PUT stores a body at a path; POST stores a JSON body at path/id with an id and a self link (201
 * with Location); a multipart POST stores its JSON part so and its file part at path/id/file;
 * X-HTTP-Method-Override: PATCH merges JSON fields; DELETE removes; GET answers a stored body with
 * its ETag (304 when it matches If-None-Match), the JSON children of a path as {"items": [...]},
 * or 404. Given a user, requests without its Basic auth get 401. Listens on 127.0.0.1 only.
 */
public class SyncServiceStub {

    record Entry(String type, byte[] body) { }

    private final Map<String, Entry> store = Collections.synchronizedMap(new LinkedHashMap<>());
    private final AtomicInteger ids = new AtomicInteger();
    private final HttpServer server;
    private final String auth;
    /** What the tests look at: the number of requests and the headers of the last one. */
    public final AtomicInteger requests = new AtomicInteger();
    public volatile Headers lastHeaders;

    /** Port 0 takes a free port; a null user takes any request. */
    public SyncServiceStub(int port, String user, String password) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        auth = (user == null) ? null
                : "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        server.createContext("/", ex -> {
            try {
                handle(ex);
            } catch (Exception e) {
                send(ex, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Stores a body as a PUT would; a null body removes the path. */
    public void put(String path, String type, String body) {
        if (body == null) {
            store.remove(path);
        } else {
            store.put(path, new Entry(type, body.getBytes(StandardCharsets.UTF_8)));
        }
    }

    /** @return the bytes stored at a path, or null */
    public byte[] get(String path) {
        Entry e = store.get(path);
        return (e == null) ? null : e.body();
    }

    private void handle(HttpExchange ex) throws Exception {
        requests.incrementAndGet();
        Headers h = ex.getRequestHeaders();
        lastHeaders = h;
        String path = ex.getRequestURI().getPath();
        byte[] body = ex.getRequestBody().readAllBytes();
        String method = (h.getFirst("X-HTTP-Method-Override") != null) ? h.getFirst("X-HTTP-Method-Override")
                : ex.getRequestMethod();
        String type = (h.getFirst("Content-Type") != null) ? h.getFirst("Content-Type") : "application/octet-stream";
        if (auth != null && !auth.equals(h.getFirst("Authorization"))) {
            send(ex, 401, null, null);
        } else if (method.equals("PUT")) {
            store.put(path, new Entry(type, body));
            send(ex, 200, type, body);
        } else if (method.equals("PATCH")) {
            Entry e = store.get(path);
            if (e == null) {
                send(ex, 404, null, null);
                return;
            }
            JSONObject merged = new JSONObject(new String(e.body(), StandardCharsets.UTF_8));
            JSONObject patch = new JSONObject(new String(body, StandardCharsets.UTF_8));
            for (Iterator<String> keys = patch.keys(); keys.hasNext(); ) {
                String key = keys.next();
                merged.put(key, patch.get(key));
            }
            byte[] out = merged.toString().getBytes(StandardCharsets.UTF_8);
            store.put(path, new Entry(e.type(), out));
            send(ex, 200, e.type(), out);
        } else if (method.equals("POST")) {
            String id = String.valueOf(ids.incrementAndGet());
            String json = new String(body, StandardCharsets.UTF_8);
            if (type.startsWith("multipart/form-data")) {
                String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
                for (String part : new String(body, StandardCharsets.ISO_8859_1).split(boundary)) {
                    int split = part.indexOf("\r\n\r\n");
                    if (split < 0) {
                        continue;
                    }
                    String head = part.substring(0, split);
                    String content = part.substring(split + 4, part.length() - 2);
                    if (head.contains("application/json")) {
                        json = new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                    } else {
                        String partType = head.substring(head.lastIndexOf("Content-Type:") + 13).trim();
                        store.put(path + "/" + id + "/file", new Entry(partType, content.getBytes(StandardCharsets.ISO_8859_1)));
                    }
                }
            }
            String location = getUrl() + path + "/" + id;
            JSONObject created = new JSONObject(json).put("id", id)
                    .put("links", new JSONArray().put(new JSONObject().put("rel", "self").put("href", location)));
            byte[] out = created.toString().getBytes(StandardCharsets.UTF_8);
            store.put(path + "/" + id, new Entry("application/json", out));
            ex.getResponseHeaders().set("Location", location);
            send(ex, 201, "application/json", out);
        } else if (method.equals("DELETE")) {
            send(ex, (store.remove(path) != null) ? 200 : 404, null, null);
        } else {
            Entry e = store.get(path);
            if (e == null) {
                JSONArray items = new JSONArray();
                synchronized (store) {
                    for (Map.Entry<String, Entry> c : store.entrySet()) {
                        String key = c.getKey();
                        if (key.startsWith(path + "/") && key.indexOf('/', path.length() + 1) < 0
                                && c.getValue().type().startsWith("application/json")) {
                            items.put(new JSONObject(new String(c.getValue().body(), StandardCharsets.UTF_8)));
                        }
                    }
                }
                if (items.length() > 0) {
                    e = new Entry("application/json", new JSONObject().put("items", items).toString()
                            .getBytes(StandardCharsets.UTF_8));
                }
            }
            if (e == null) {
                send(ex, 404, null, null);
                return;
            }
            String eTag = "\"" + Integer.toHexString(Arrays.hashCode(e.body())) + "\"";
            ex.getResponseHeaders().set("ETag", eTag);
            send(ex, eTag.equals(h.getFirst("If-None-Match")) ? 304 : 200, e.type(), e.body());
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        if (body == null || status == 304) {
            ex.sendResponseHeaders(status, -1);
        } else {
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(status, body.length);
            ex.getResponseBody().write(body);
        }
        ex.close();
    }

    public static void main(String[] args) throws IOException {
        SyncServiceStub stub = new SyncServiceStub(args.length > 0 ? Integer.parseInt(args[0]) : 8080, null, null);
        System.out.println("Sync service stand-in on " + stub.getUrl());
    }
}
