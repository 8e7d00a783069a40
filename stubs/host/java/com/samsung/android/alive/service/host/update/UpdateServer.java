/*
 * Stand-in for the update server that StubUpdateUtils names (stubUpdateCheck.as and
 * stubDownload.as), which cannot be reached here: a small HTTP server on 127.0.0.1 offering one APK
 * (appId, versionCode, file), answering in the XML that StubRequestTask parses, built from each
 * request. Starting it points the system property alive.update.server at it.
 */
package com.samsung.android.alive.service.host.update;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class UpdateServer {
    public static final String PROPERTY = "alive.update.server";

    private final HttpServer mServer;
    private final List<String> mRequests = new CopyOnWriteArrayList<>();
    private volatile String mAppId;
    private volatile long mVersionCode;
    private volatile File mApk;

    public UpdateServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/stub/stubUpdateCheck.as", exchange -> reply(exchange, updateCheck(query(exchange))));
        mServer.createContext("/stub/stubDownload.as", exchange -> reply(exchange, download(query(exchange))));
        mServer.createContext("/apk/", this::apk);
        mServer.start();
        System.setProperty(PROPERTY, address());
    }

    public String address() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void offer(String appId, long versionCode, File apk) {
        mAppId = appId;
        mVersionCode = versionCode;
        mApk = apk;
    }

    /** Each request received: its path, appId and (for update checks) versionCode. */
    public List<String> requests() {
        return mRequests;
    }

    public void stop() {
        mServer.stop(0);
        System.clearProperty(PROPERTY);
    }

    /** 2 with the offer's versionCode when it is newer than the asked one, 1 when not, 0 for another app. */
    private String updateCheck(Map<String, String> query) {
        String appId = query.get("appId");
        if (!appId.equals(mAppId)) {
            return xml(appId, "0", "No matching application", "");
        }
        if (mVersionCode > Long.parseLong(query.getOrDefault("versionCode", "0"))) {
            return xml(appId, "2", "Update available", "<versionCode>" + mVersionCode + "</versionCode>"
                    + "<contentSize>" + mApk.length() + "</contentSize>");
        }
        return xml(appId, "1", "Update not necessary", "<versionCode>" + mVersionCode + "</versionCode>");
    }

    private String download(Map<String, String> query) {
        String appId = query.get("appId");
        if (!appId.equals(mAppId)) {
            return xml(appId, "0", "No matching application", "");
        }
        return xml(appId, "1", "Download URI", "<versionCode>" + mVersionCode + "</versionCode>"
                + "<contentSize>" + mApk.length() + "</contentSize>"
                + "<downloadURI>" + escape(address() + "/apk/" + mApk.getName()) + "</downloadURI>");
    }

    private static String xml(String appId, String resultCode, String resultMsg, String more) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<result>\n<appInfo><appId>" + escape(appId)
                + "</appId><resultCode>" + resultCode + "</resultCode><resultMsg>" + resultMsg
                + "</resultMsg>" + more + "</appInfo>\n</result>\n";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        query.putIfAbsent("appId", "");
        mRequests.add(exchange.getRequestURI().getPath() + " appId=" + query.get("appId")
                + (query.containsKey("versionCode") ? " versionCode=" + query.get("versionCode") : ""));
        return query;
    }

    private static void reply(HttpExchange exchange, String body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        send(exchange, 200, body.getBytes(StandardCharsets.UTF_8));
    }

    private void apk(HttpExchange exchange) throws IOException {
        mRequests.add(exchange.getRequestURI().getPath());
        File apk = mApk;
        if (apk != null && exchange.getRequestURI().getPath().equals("/apk/" + apk.getName())) {
            exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
            send(exchange, 200, Files.readAllBytes(apk.toPath()));
        } else {
            send(exchange, 404, new byte[0]);
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
