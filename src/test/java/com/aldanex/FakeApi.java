package com.aldanex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The tests' server on this machine: it records each form post, with its path under "path", and
 * answers with the status and reply that the test set. APIConstant is pointed at it.
 */
public class FakeApi {
    public static final BlockingQueue<Map<String, String>> posts = new LinkedBlockingQueue<>();
    public static volatile int status;
    public static volatile String reply;
    private static HttpServer server;

    public static synchronized void start() throws IOException {
        posts.clear();
        status = 200;
        reply = "{\"status\":\"success\",\"balance\":\"5.00\"}";
        if (server != null)
            return;
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            Map<String, String> post = new HashMap<>();
            post.put("path", exchange.getRequestURI().getPath());
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), "UTF-8").split("&")) {
                String[] keyValue = pair.split("=", 2);
                if (keyValue.length == 2)
                    post.put(keyValue[0], URLDecoder.decode(keyValue[1], "UTF-8"));
            }
            posts.add(post);
            byte[] body = reply.getBytes("UTF-8");
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.setProperty("aldanex.api.base", "http://localhost:" + server.getAddress().getPort() + "/");
    }

    /** Runs the main looper until no progress overlay shows. */
    public static void idleUntilReply() throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (isWaiting()) {
            assertTrue("no reply from the server", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    private static boolean isWaiting() {
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing() && dialog.findViewById(R.id.txtPleaseWait) != null)
                return true;
        return false;
    }

    /** Waits for the reply to the last request and returns the post that the server got. */
    public static Map<String, String> awaitPost() throws InterruptedException {
        idleUntilReply();
        return posts.poll();
    }
}
