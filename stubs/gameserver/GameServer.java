// Stand-in for the game's server, on this machine (JDK HttpServer on localhost):
// - POST /game/pay/google/notify answers "success" to a JSON body whose orderId, responseData and
//   signature are set and whose responseData's developerPayload is that orderId, else HTTP 400.
// - GET /user/login answers {"status":0,"content":{"userId","token"}} for a request with userName,
//   appId and auth (a user id per user name, a new token each time), else {"status":1,"message"}.
// Run it alone with: java gameserver.GameServer [port]
package gameserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class GameServer {
    public static final int PORT = 18093;
    private final HttpServer server;
    private final Map<String, String> userIds = new HashMap<>();

    private GameServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/game/pay/google/notify", this::payNotify);
        server.createContext("/user/login", this::login);
        server.start();
    }

    public static GameServer start(int port) throws IOException {
        return new GameServer(port);
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        start(port);
        System.out.println("game server stand-in on http://localhost:" + port);
    }

    private void payNotify(HttpExchange exchange) throws IOException {
        String error = null;
        try {
            JSONObject body = JSON.parseObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String orderId = body.getString("orderId");
            if (orderId == null || body.getString("signature") == null || body.getString("responseData") == null) {
                error = "orderId, responseData and signature are required";
            } else if (!orderId.equals(JSON.parseObject(body.getString("responseData")).getString("developerPayload"))) {
                error = "the purchase is not for order " + orderId;
            }
        } catch (RuntimeException e) {
            error = "bad body: " + e.getMessage();
        }
        answer(exchange, error == null ? 200 : 400, error == null ? "success" : error);
    }

    private synchronized void login(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] keyValue = pair.split("=", 2);
            query.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                    keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
        }
        JSONObject answer = new JSONObject();
        String userName = query.get("userName");
        if (isEmpty(userName) || isEmpty(query.get("appId")) || isEmpty(query.get("auth"))) {
            answer.put("status", 1);
            answer.put("message", "userName, appId and auth are required");
        } else {
            JSONObject content = new JSONObject();
            content.put("userId", userIds.computeIfAbsent(userName, name -> String.valueOf(100000 + userIds.size())));
            content.put("token", UUID.randomUUID().toString());
            answer.put("status", 0);
            answer.put("content", content);
        }
        answer(exchange, 200, answer.toJSONString());
    }

    private static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    private static void answer(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
