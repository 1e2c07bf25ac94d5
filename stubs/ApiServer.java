// Stand-in for the app's API server (see README): serves the four APIConstant endpoints on this
// machine, keeps each user's counters and balance in memory and answers JSON.
// Run: java stubs/ApiServer.java [port], 8080 by default.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Each request body is split on & and =, then URL-decoded, and the synchronized reply looks up or
 * creates the account for its user_id and updates it according to the endpoint. click_config
 * changes nothing and only reports the counters and balance, while video_task adds to the balance
 * without counting anything. Every answer, including the missing user_id error, is sent with HTTP
 * 200, and the balance is written with two decimals and a dot.
 */
public class ApiServer {
    static class Account {
        int totalImpression, successImpression, failImpression, totalInstall, successInstall, failInstall;
        double balance;
    }

    static final Map<String, Account> accounts = new HashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        for (String endpoint : new String[]{"click_config", "impression", "video_task", "ads_app"})
            server.createContext("/" + endpoint, exchange -> answer(exchange, endpoint));
        server.start();
        System.out.println("API server on http://localhost:" + port + "/");
    }

    static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] keyValue = pair.split("=", 2);
            if (keyValue.length == 2)
                params.put(URLDecoder.decode(keyValue[0], "UTF-8"), URLDecoder.decode(keyValue[1], "UTF-8"));
        }
        return params;
    }

    static synchronized String reply(String endpoint, Map<String, String> params) {
        String userId = params.getOrDefault("user_id", "");
        if (userId.isEmpty())
            return "{\"status\":\"error\",\"message\":\"user_id is required\"}";

        Account account = accounts.computeIfAbsent(userId, id -> new Account());
        String message = null;
        if (endpoint.equals("impression")) {
            account.totalImpression++;
            if ("1".equals(params.get("impression_status"))) {
                account.successImpression++;
                account.balance += 0.05;
                message = "Impression done: 0.05 added.";
            } else {
                account.failImpression++;
                message = "Impression not completed.";
            }
        } else if (endpoint.equals("video_task")) {
            boolean watched = "1".equals(params.get("video_status"));
            if (watched)
                account.balance += 0.10;
            message = watched ? "Video watched: 0.10 added." : "Video not completed.";
        } else if (endpoint.equals("ads_app")) {
            account.totalInstall++;
            if ("1".equals(params.get("click_status"))) {
                account.successInstall++;
                account.balance += 0.20;
                message = "Install done: 0.20 added.";
            } else {
                account.failInstall++;
                message = "Install not completed.";
            }
        }

        return "{\"status\":\"success\"" + (message == null ? "" : ",\"message\":\"" + message + "\"")
                + ",\"balance\":\"" + String.format(Locale.US, "%.2f", account.balance) + "\""
                + ",\"totalImpression\":" + account.totalImpression
                + ",\"successImpression\":" + account.successImpression
                + ",\"failImpression\":" + account.failImpression
                + ",\"totalInstall\":" + account.totalInstall
                + ",\"successInstall\":" + account.successInstall
                + ",\"failInstall\":" + account.failInstall + "}";
    }

    static void answer(HttpExchange exchange, String endpoint) throws IOException {
        byte[] body = reply(endpoint, form(exchange)).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
