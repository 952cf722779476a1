/*
 * Stand-in for the app maker's notification server (the fixed hosts that sign-in picks), which is
 * not rebuilt. It listens on 127.0.0.1:PORT and serves a folder of RSS feeds:
 *   POST /create_lite_notification  user_id=ID  records the user
 *   POST /update_upgrade_actions    user_id=ID  records the user's upgrade
 *   GET  /rss?user_id=ID            FOLDER/ID.xml for a recorded user, 404 otherwise
 * Run: java stubs/notificationserver/NotificationServer.java PORT FOLDER
 */
package notificationserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class NotificationServer {
    private final HttpServer server;
    private final Set<String> users = ConcurrentHashMap.newKeySet();
    private final Set<String> upgradedUsers = ConcurrentHashMap.newKeySet();

    public NotificationServer(int port, final File feeds) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/create_lite_notification", exchange -> register(exchange, users));
        server.createContext("/update_upgrade_actions", exchange -> register(exchange, upgradedUsers));
        server.createContext("/rss", exchange -> {
            String userId = param(exchange.getRequestURI().getRawQuery());
            File feed = new File(feeds, userId + ".xml");
            if (users.contains(userId) && feed.isFile()) {
                exchange.getResponseHeaders().set("Content-Type", "application/rss+xml; charset=utf-8");
                answer(exchange, 200, Files.readAllBytes(feed.toPath()));
            } else {
                answer(exchange, 404, "unknown user".getBytes("UTF-8"));
            }
        });
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static void register(HttpExchange exchange, Set<String> into) throws IOException {
        String userId = "POST".equals(exchange.getRequestMethod()) ? param(read(exchange.getRequestBody())) : "";
        if (userId.isEmpty()) {
            answer(exchange, 400, "user_id missing".getBytes("UTF-8"));
            return;
        }
        into.add(userId);
        answer(exchange, 200, "ok".getBytes("UTF-8"));
    }

    /** The value of user_id in a form body or query, or "". */
    private static String param(String form) throws IOException {
        for (String pair : (form == null ? "" : form).split("&")) {
            if (pair.startsWith("user_id=")) {
                return URLDecoder.decode(pair.substring(8), "UTF-8");
            }
        }
        return "";
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        NotificationServer server = new NotificationServer(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("notification server on 127.0.0.1:" + server.getPort() + ", feeds in " + args[1]);
    }
}
