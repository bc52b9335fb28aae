package com.Telnezo.songs.safouanee;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * An HTTP server on 127.0.0.1 for the download tests, and a recorder of local broadcasts.
 */
final class LocalServer {
    private final HttpServer server;
    /** The Accept header of the last request. */
    volatile String accept;
    /** When set, run between the two halves of a body. */
    volatile Runnable midway;

    LocalServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        // The support library's LocalBroadcastManager is a singleton that outlives a test's
        // application: start each test with a new one.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /** Answers path with the code, content type and body; returns its URL. */
    String serve(String path, int code, String type, byte[] body) {
        server.createContext(path, exchange -> {
            accept = exchange.getRequestHeaders().getFirst("Accept");
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(code, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body, 0, body.length / 2);
            out.flush();
            if (midway != null) {
                midway.run();
            }
            out.write(body, body.length / 2, body.length - body.length / 2);
            exchange.close();
        });
        return url(path);
    }

    /** The URL of path on this server. */
    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    void stop() {
        server.stop(0);
    }

    /** Collects the local broadcasts of the given actions in the order they come. */
    static List<Intent> record(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        List<Intent> got = new ArrayList<>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, filter);
        return got;
    }
}
