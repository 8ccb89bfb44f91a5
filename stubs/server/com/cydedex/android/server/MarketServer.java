// Test-side stand-in for the market server: answers every request the app sends, computed from
// catalogue.json. Start it in-process (new MarketServer(0)) and point the JVM's HTTP proxy at it.
package com.cydedex.android.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MarketServer {

    static final String API = "/request_v9.php";

    /** An error reply: {"error_code":N,"error_msg":"..."}. */
    static class ApiError extends RuntimeException {
        final int mCode;

        ApiError(int code, String msg) {
            super(msg);
            mCode = code;
        }
    }

    /** A reply that is not JSON. */
    static class Blob {
        final int mStatus;
        final String mType;
        final byte[] mBytes;

        Blob(int status, String type, byte[] bytes) {
            mStatus = status;
            mType = type;
            mBytes = bytes;
        }
    }

    private final Replies mReplies = new Replies();
    private final Comments mComments = new Comments(mReplies);
    private final Gson mGson = new GsonBuilder().disableHtmlEscaping().create();
    private final HttpServer mServer;
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();
    private final List<String> mRequestLog = Collections.synchronizedList(new ArrayList<String>());
    private volatile CountDownLatch mDownloadGate;

    public MarketServer(int port) {
        try {
            mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        mServer.setExecutor(mExecutor);
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
    }

    public void start() {
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
        mExecutor.shutdownNow();
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    /** The host every URL in the data points at (any host reaches this server through the proxy). */
    public String getHost() {
        return mReplies.mHost;
    }

    /** Sends the JVM's plain HTTP (HttpURLConnection) through this server. */
    public void useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(getPort()));
        System.clearProperty("http.nonProxyHosts");
    }

    public void clearProxy() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /** Path and decoded query of every request so far, in order (a POST's form body follows the query). */
    public List<String> getRequestLog() {
        synchronized (mRequestLog) {
            return new ArrayList<String>(mRequestLog);
        }
    }

    public void clearRequestLog() {
        mRequestLog.clear();
    }

    /** Items per page of every paged list (20 by default). */
    public void setPageSize(int pageSize) {
        mReplies.mPageSize = pageSize;
    }

    /** What check_update_self offers: versionCode (name "<versionCode>.0") and whether it is forced. */
    public void setSelfUpdate(int versionCode, boolean force) {
        mReplies.mSelfVersionCode = versionCode;
        mReplies.mSelfForce = force;
    }

    /** A slow network: until the gate opens, APKs and patches stop after half their bytes (null: no hold). */
    public void holdDownloads(CountDownLatch gate) {
        mDownloadGate = gate;
    }

    /** The APK the server sends for a catalogue package at one of its versions, or for this client. */
    public byte[] getApkBytes(String packageName, int versionCode) {
        byte[] apk = mReplies.apk(packageName, versionCode);
        if (apk == null) {
            throw new IllegalArgumentException("no APK " + packageName + " " + versionCode);
        }
        return apk;
    }

    // ------------------------------------------------------------------- transport

    private void serve(HttpExchange exchange) throws IOException {
        try {
            URI uri = exchange.getRequestURI();
            String path = uri.getPath() == null ? "/" : uri.getPath();
            Map<String, List<String>> params = new LinkedHashMap<String, List<String>>();
            parseForm(uri.getRawQuery(), params);
            String body = "";
            if ("POST".equals(exchange.getRequestMethod())) {
                body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
                parseForm(body, params);
            }
            String query = uri.getRawQuery() == null ? "" : decode(uri.getRawQuery());
            if (body.length() > 0) {
                query = query.length() > 0 ? query + "&" + decode(body) : decode(body);
            }
            mRequestLog.add(query.length() > 0 ? path + "?" + query : path);

            Object reply;
            try {
                reply = route(path, params);
            } catch (ApiError e) {
                Map<String, Object> error = new LinkedHashMap<String, Object>();
                error.put("error_code", e.mCode);
                error.put("error_msg", e.getMessage());
                reply = error;
            }
            if (reply instanceof Blob) {
                sendBlob(exchange, (Blob) reply);
            } else {
                send(exchange, 200, "application/json; charset=utf-8",
                        asciiOnly(mGson.toJson(reply)).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    /** Binary replies honour "Range: bytes=N-" so a paused download can resume. */
    private void sendBlob(HttpExchange exchange, Blob blob) throws IOException {
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (blob.mStatus == 200 && range != null && range.startsWith("bytes=") && range.endsWith("-")) {
            int from = Integer.parseInt(range.substring(6, range.length() - 1).trim());
            if (from > 0 && from < blob.mBytes.length) {
                byte[] rest = new byte[blob.mBytes.length - from];
                System.arraycopy(blob.mBytes, from, rest, 0, rest.length);
                exchange.getResponseHeaders().set("Content-Range",
                        "bytes " + from + "-" + (blob.mBytes.length - 1) + "/" + blob.mBytes.length);
                send(exchange, 206, blob.mType, rest);
                return;
            }
        }
        send(exchange, blob.mStatus, blob.mType, blob.mBytes);
    }

    private void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(bytes.length));
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        CountDownLatch gate = mDownloadGate;
        int half = gate != null && type.startsWith("application/") && !type.contains("json") ? bytes.length / 2 : 0;
        if (half > 0) {
            // one more byte after 600 ms, as the client records progress every 500 ms
            out.write(bytes, 0, half);
            out.flush();
            try {
                Thread.sleep(600);
                out.write(bytes, half++, 1);
                out.flush();
                gate.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }
        out.write(bytes, half, bytes.length - half);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void parseForm(String form, Map<String, List<String>> params) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            List<String> values = params.get(name);
            if (values == null) {
                values = new ArrayList<String>();
                params.put(name, values);
            }
            values.add(value);
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    /** JSON with every non-ASCII character escaped, so the reply reads the same in any charset. */
    private static String asciiOnly(String json) {
        StringBuilder sb = new StringBuilder(json.length());
        for (int i = 0; i < json.length(); i++) {
            char c = json.charAt(i);
            if (c < 0x80) {
                sb.append(c);
            } else {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }

    static String param(Map<String, List<String>> params, String name) {
        List<String> values = params.get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    static String param(Map<String, List<String>> params, String name, String def) {
        String value = param(params, name);
        return value == null ? def : value;
    }

    static int intParam(Map<String, List<String>> params, String name, int def) {
        try {
            return Integer.parseInt(param(params, name).trim());
        } catch (Exception e) {
            return def;
        }
    }
    // ------------------------------------------------------------------- routing

    private Object route(String path, Map<String, List<String>> p) throws Exception {
        if (API.equals(path)) {
            return api(param(p, "op", ""), p);
        } else if ("/api/ajax.php".equals(path)) {
            return mComments.count(param(p, "type", ""), p);
        } else if (path.startsWith("/icon/")) {
            return new Blob(200, "image/png", mReplies.png(path, 72, 72));
        } else if (path.startsWith("/banner/")) {
            return new Blob(200, "image/png", mReplies.png(path, 480, 200));
        } else if (path.startsWith("/shot/")) {
            return mReplies.screenshot(path);
        } else if (path.startsWith("/apk/") || path.startsWith("/patch/") || path.startsWith("/data/")) {
            try {
                return mReplies.download(path);
            } catch (NumberFormatException e) {
                return notFound();
            }
        } else if ("/article/show.php".equals(path)) {
            return mReplies.articlePage(param(p, "id", ""), param(p, "bgcolor", "ffffff"),
                    param(p, "fontcolor", "222222"));
        } else if ("/analytics.php".equals(path)) {
            return new HashMap<String, Object>();
        } else if ("/".equals(path)) {
            return html(200, "<h1>应用市场</h1>");
        }
        return notFound();
    }

    private Object api(String op, Map<String, List<String>> p) throws Exception {
        int page = Math.max(1, intParam(p, "page", 1));
        switch (op) {
            case "bangdan_list":
                return mReplies.rankList(param(p, "orderby", ""), page);
            case "app_list":
                return mReplies.appList(param(p, "nodeid"), param(p, "tag_id"), page);
            case "category":
                return mReplies.categories();
            case "app_search":
                return mReplies.search(param(p, "keywords", "").trim(), param(p, "table_flag", "apps"), page);
            case "app_info":
                return mReplies.appInfo(param(p, "index_id"), param(p, "package"));
            case "get_relate_apps":
                return mReplies.relateApps(param(p, "index_id", ""));
            case "app_update":
                return mReplies.updates(param(p, "apps_package", ""));
            case "increment_update":
                return mReplies.patches(param(p, "apps_package_info", ""));
            case "check_update_self":
                return mReplies.selfUpdate();
            case "article_list":
                return mReplies.articleList(page);
            case "article_info":
                return mReplies.articleDetail(param(p, "article_id", ""));
            case "get_relate_articles":
                return mReplies.relateArticles(param(p, "index_id", ""));
            case "homepage":
                return mReplies.homePage();
            case "guess_like":
                return mReplies.guessLike();
            case "all_tag":
                return mReplies.allTags();
            case "zhuanti_info":
                return mReplies.topic(param(p, "index_id", ""));
            case "get_extrac_config":
                return mReplies.config();
            case "movement":
                return mReplies.push(intParam(p, "movement_id", 0));
            case "comments":
                return mComments.comments("app_" + param(p, "index_id", ""), p, page, false);
            case "article_comments":
                return mComments.comments("article_" + param(p, "article_id", ""), p, page, true);
            case "comment_replys":
                return mComments.comment(param(p, "comment_id", ""));
            default:
                throw new ApiError(1001, "no interface " + op);
        }
    }

    static Blob html(int status, String body) {
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width\"></head><body>" + body + "</body></html>";
        return new Blob(status, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    static Blob notFound() {
        return html(404, "<h1>404</h1>");
    }
}
