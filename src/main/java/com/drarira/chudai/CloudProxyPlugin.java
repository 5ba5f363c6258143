/*
 * Sends an HTTP request natively with HttpURLConnection, not through the WebView, and returns the
 * response to JavaScript. request reads the URL, method, optional origin, headers and a base64
 * body from the call, then does all network work on a new thread. The Origin and Referer headers
 * come from origin; other supplied headers are copied except a fixed skip list. For methods other
 * than GET and HEAD, a non-empty body is written. The whole response is buffered, and the call
 * resolves with the status, lowercased first-value headers and a base64 body. Only an empty URL or
 * a thrown exception rejects; HTTP error statuses still resolve.
 */
package com.drarira.chudai;

import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 原生 HTTP 中转：用 HttpURLConnection 发请求，不走浏览器跨域模型。
 * 报文体以 base64 传入和返回。
 */
@CapacitorPlugin(name = "CloudProxy")
public class CloudProxyPlugin extends Plugin {

    @PluginMethod
    public void request(final PluginCall call) {
        // Missing options fall back to these defaults: method GET, no origin, no extra headers and
        // no body.
        final String url = call.getString("url", "");
        final String method = call.getString("method", "GET");
        final String origin = call.getString("origin", "");
        final JSObject headers = call.getObject("headers", new JSObject());
        final String bodyB64 = call.getString("body", "");

        if (url == null || url.isEmpty()) {
            // Rejects before a thread is started, so no connection is attempted.
            call.reject("empty-url");
            return;
        }
        // Each request gets its own unpooled thread, which keeps blocking connect and read calls
        // off the thread that invoked the plugin.
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setRequestMethod(method);
                    // Allows up to 20 s to connect and up to 60 s between reads while the response
                    // is downloaded.
                    conn.setConnectTimeout(20000);
                    conn.setReadTimeout(60000);
                    conn.setInstanceFollowRedirects(true);
                    if (origin != null && !origin.isEmpty()) {
                        conn.setRequestProperty("Origin", origin);
                        // For example, an origin X produces Origin X and Referer X/.
                        conn.setRequestProperty("Referer", origin + "/");
                    }
                    if (headers != null) {
                        Iterator<String> it = headers.keys();
                        while (it.hasNext()) {
                            String k = it.next();
                            if (k == null) continue;
                            // Header names are compared in lowercase, so "ORIGIN" or
                            // "Content-Length" are skipped as well.
                            String kl = k.toLowerCase();
                            // 跳过已单独设置或由连接自行管理的头
                            if (kl.equals("origin") || kl.equals("referer") || kl.equals("host")
                                    || kl.equals("content-length") || kl.equals("connection")) continue;
                            String v = headers.getString(k);
                            if (v != null) conn.setRequestProperty(k, v);
                        }
                    }
                    // The method check is case-sensitive, so only exactly "GET" and "HEAD" skip
                    // the body.
                    if (bodyB64 != null && !bodyB64.isEmpty() && !"GET".equals(method) && !"HEAD".equals(method)) {
                        // Malformed base64 throws IllegalArgumentException, which the outer catch
                        // turns into a rejection.
                        byte[] bytes = Base64.decode(bodyB64, Base64.NO_WRAP);
                        conn.setDoOutput(true);
                        // 长度已知，走定长流式省缓冲
                        conn.setFixedLengthStreamingMode(bytes.length);
                        OutputStream os = conn.getOutputStream();
                        os.write(bytes);
                        os.flush();
                        os.close();
                    }

                    // getResponseCode sends the request and waits for the status line, so it
                    // follows the body write.
                    int status = conn.getResponseCode();
                    // For statuses of 400 and above, the error stream is read. It can be null, in
                    // which case the body comes back empty.
                    InputStream is = (status >= 400) ? conn.getErrorStream() : conn.getInputStream();
                    ByteArrayOutputStream buf = new ByteArrayOutputStream();
                    if (is != null) {
                        byte[] chunk = new byte[8192];
                        int n;
                        while ((n = is.read(chunk)) > 0) buf.write(chunk, 0, n);
                        is.close();
                    }
                    // HttpURLConnection 自动解 gzip，转发时去掉编码与长度类响应头，
                    // 避免前端按原声明再次解码

                    Map<String, List<String>> rawHeaders = conn.getHeaderFields();
                    JSObject respHeaders = new JSObject();
                    if (rawHeaders != null) {
                        // getHeaderFields also lists the status line under a null key, which the
                        // null check below skips.
                        for (Map.Entry<String, List<String>> e : rawHeaders.entrySet()) {
                            String k = e.getKey();
                            if (k == null || e.getValue() == null || e.getValue().isEmpty()) continue;
                            String kl = k.toLowerCase();
                            if (kl.equals("transfer-encoding") || kl.equals("content-encoding")
                                    || kl.equals("content-length")) continue;
                            // Only the first value of each header is kept. Keys are lowercased, so
                            // names that differ only in case collapse into one, and the later one
                            // wins.
                            respHeaders.put(kl, e.getValue().get(0));
                        }
                    }

                    JSObject ret = new JSObject();
                    ret.put("status", status);
                    ret.put("headers", respHeaders);
                    // An empty body is returned as "" instead of encoding zero bytes.
                    ret.put("bodyB64", buf.size() > 0
                            ? Base64.encodeToString(buf.toByteArray(), Base64.NO_WRAP) : "");
                    call.resolve(ret);
                } catch (Exception e) {
                    // Exceptions without a message are reported as "request failed".
                    call.reject(e.getMessage() != null ? e.getMessage() : "request failed");
                } finally {
                    if (conn != null) {
                        // disconnect runs on both success and failure, releasing the connection
                        // after the body has been fully read or the request failed.
                        try { conn.disconnect(); } catch (Exception ignored) { /* ignore */ }
                    }
                }
            }
        }).start();
    }
}
