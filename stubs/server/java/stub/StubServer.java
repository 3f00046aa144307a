// Stand-in for the app's backend: the stub program. It starts on 127.0.0.1 the REST server (JDK HttpServer,
// endpoints in Backend), the payment gateway's stand-in pages (they never pay), the chat server (socket.io)
// and S3 (s3mock), prints where each listens, then "STUB READY".
package stub;

import com.adobe.testing.s3mock.S3MockApplication;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads its ports from system properties (18080, 18081 and 18082 by default), loads the shared
 * static backend, and only then starts its servers, because the S3 bucket name comes from the
 * loaded data. Every HTTP path goes through serve, which picks a branch by path prefix; a
 * Backend.Refused becomes a JSON error with its own HTTP code, and any other runtime exception
 * becomes a 400. The REST, payment and chat handlers all use the same backend object, and
 * /stub/reset reloads it in place.
 */
public class StubServer {

    static final String HOST = "127.0.0.1";
    static final String API = "/api/v2.0/";
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    static final Backend backend = new Backend();

    public static void main(String[] args) {
        try {
            start();
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
    }

    static void start() throws Exception {
        int httpPort = Integer.getInteger("stub.http.port", 18080);
        int chatPort = Integer.getInteger("stub.chat.port", 18081);
        int s3Port = Integer.getInteger("stub.s3.port", 18082);
        backend.paymentBase = "http://" + HOST + ":" + httpPort;
        backend.load();

        HttpServer http = HttpServer.create(new InetSocketAddress(HOST, httpPort), 0);
        http.createContext("/", StubServer::serve);
        http.start();
        System.out.println("REST on http://" + HOST + ":" + httpPort + API + " (payment pages under /ccavenue/)");

        startChat(chatPort);
        System.out.println("chat (socket.io) on http://" + HOST + ":" + chatPort + "/");

        String bucket = backend.db.getAsJsonObject("s3").get("bucket").getAsString();
        Map<String, Object> s3 = new HashMap<>();
        s3.put(S3MockApplication.PROP_HTTPS_PORT, s3Port); // served as plain http on HOST; its extra connector takes any port
        s3.put("server.ssl.enabled", false);
        s3.put(S3MockApplication.PROP_HTTP_PORT, S3MockApplication.RANDOM_PORT);
        s3.put(S3MockApplication.PROP_INITIAL_BUCKETS, bucket);
        s3.put(S3MockApplication.PROP_ROOT_DIRECTORY, Files.createTempDirectory("stub-s3").toString());
        s3.put(S3MockApplication.PROP_SILENT, true);
        s3.put("server.address", HOST);
        S3MockApplication.start(s3);
        System.out.println("S3 on http://" + HOST + ":" + s3Port + " bucket " + bucket);
        System.out.println("STUB READY");
    }

    static Map<String, String> params(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return q;
        for (String kv : raw.split("&")) {
            String[] p = kv.split("=", 2);
            q.put(URLDecoder.decode(p[0], StandardCharsets.UTF_8), p.length > 1 ? URLDecoder.decode(p[1], StandardCharsets.UTF_8) : "");
        }
        return q;
    }

    static void serve(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        Map<String, String> q = params(x.getRequestURI().getRawQuery());
        String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        int code = 200;
        String type = "application/json; charset=utf-8";
        String out;
        try {
            if (path.startsWith(API)) {
                JsonObject b = body.isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
                String name = path.substring(API.length()).replace("/", "");
                out = GSON.toJson(backend.call(name, q, b, x.getRequestHeaders().getFirst("x-access-token")));
            } else if (path.equals("/stub/reset")) {
                backend.load();
                out = "{\"status\":200}";
            } else if (path.equals("/stub/sms")) {
                String phone = q.get("phone");
                Map<String, String> m = new LinkedHashMap<>();
                synchronized (backend) {
                    m.put("phone", phone);
                    m.put("text", backend.sms.get(phone));
                    m.put("otp", backend.otps.containsKey(phone) ? backend.otps.get(phone)[0] : null);
                }
                out = GSON.toJson(m);
            } else if (path.startsWith("/ccavenue/")) {
                q.putAll(params(body));
                type = "text/html; charset=utf-8";
                out = paymentPage(path, q);
            } else {
                throw new Backend.Refused(404, 404, "Not found: " + path);
            }
        } catch (Backend.Refused e) {
            code = e.http;
            out = GSON.toJson(error(e.status, e.getMessage()));
        } catch (RuntimeException e) {
            e.printStackTrace();
            code = 400;
            out = GSON.toJson(error(400, "Bad request: " + e));
        }
        byte[] bytes = out.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", type);
        x.getResponseHeaders().set("Cache-Control", "no-cache");
        x.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = x.getResponseBody()) {
            os.write(bytes);
        }
    }

    static JsonObject error(int status, String message) {
        JsonObject r = new JsonObject();
        r.addProperty("status", status);
        r.addProperty("message", message);
        return r;
    }

    /**
     * The payment gateway's stand-in (a billing service: it answers unpaid). /ccavenue/transaction takes the order
     * (order_id, enc_val, redirect_url) and shows a form that returns to redirect_url with order_status=Aborted
     * (Failure for an invalid request); /ccavenue/response shows the order's status as "order_status=<status>".
     */
    static String paymentPage(String path, Map<String, String> q) {
        String orderId = q.getOrDefault("order_id", "");
        if (path.equals("/ccavenue/transaction")) {
            String status = backend.pay(orderId, q.getOrDefault("enc_val", ""));
            String back = q.getOrDefault("redirect_url", backend.paymentBase + "/ccavenue/response");
            return "<html><body><h3>Payment gateway (stand-in)</h3><p>Order " + html(orderId)
                    + ": no payment can be made here.</p><form method=\"get\" action=\"" + html(back) + "\">"
                    + "<input type=\"hidden\" name=\"order_id\" value=\"" + html(orderId) + "\">"
                    + "<input type=\"hidden\" name=\"order_status\" value=\"" + status + "\">"
                    + "<input type=\"submit\" value=\"Return to merchant\"></form></body></html>";
        }
        String status = backend.orderStatus(orderId);
        return "<html><body><h3>Transaction " + status + "</h3><p>order_id=" + html(orderId)
                + "</p><p>order_status=" + status + "</p></body></html>";
    }

    static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    /**
     * The chat server: a client joins the room of its handshake query "room" as "uniqId"; "messages" go to the others
     * in the room and into the store, with a boolean ack to the sender; "joined"/"left" tell the room who came or went.
     */
    static void startChat(int port) {
        Configuration c = new Configuration();
        c.setHostname(HOST);
        c.setPort(port);
        c.getSocketConfig().setReuseAddress(true); // a rerun binds while the last run's connections linger
        SocketIOServer io = new SocketIOServer(c);
        io.addConnectListener(client -> {
            String room = query(client, "room");
            client.joinRoom(room);
            for (SocketIOClient other : io.getRoomOperations(room).getClients())
                if (other != client) client.sendEvent("joined", Collections.singletonMap("user", query(other, "uniqId")));
            io.getRoomOperations(room).sendEvent("joined", client, Collections.singletonMap("user", query(client, "uniqId")));
            backend.joined(room, query(client, "uniqId"));
        });
        io.addDisconnectListener(client -> io.getRoomOperations(query(client, "room"))
                .sendEvent("left", client, Collections.singletonMap("user", query(client, "uniqId"))));
        io.addEventListener("messages", Map.class, (client, data, ack) -> {
            String room = query(client, "room");
            boolean others = io.getRoomOperations(room).getClients().size() > 1;
            JsonObject m = backend.storeMessage(room, query(client, "uniqId"), (String) data.get("msg"), others);
            if (m != null) {
                Map<String, String> relay = new LinkedHashMap<>();
                relay.put("msg", m.get("message").getAsString());
                relay.put("user", m.get("user").getAsString());
                relay.put("_id", m.get("_id").getAsString());
                io.getRoomOperations(room).sendEvent("messages", client, relay);
            }
            if (ack.isAckRequested()) ack.sendAckData(m != null);
        });
        io.start();
    }

    static String query(SocketIOClient client, String name) {
        String v = client.getHandshakeData().getSingleUrlParam(name);
        return v == null ? "" : v;
    }
}
