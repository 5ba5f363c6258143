/*
 * Relays HTTP requests through the CloudProxy plugin to a local HttpServer and checks both ends.
 * The server records the last request's method, body and its Origin, Referer and X-Token headers.
 * It answers 404 with "no such order" for /missing and 201 with "created" otherwise, always adding
 * X-Reply. Each request goes out through AppHarness with a base64 body. The relayed answer is
 * checked for status, lower-cased headers and a base64 body.
 */
package com.drarira.chudai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CloudProxyTest {

    private HttpServer server;
    /**
     * Keys are overwritten on every request, so this holds only the most recent request.
     */
    private final Map<String, String> received = new HashMap<>();
    private AppHarness h;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port; request() reads the real one back from
        // getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            received.put("method", ex.getRequestMethod());
            received.put("body", new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            for (String name : new String[] {"Origin", "Referer", "X-Token"}) {
                received.put(name, ex.getRequestHeaders().getFirst(name));
            }
            boolean missing = ex.getRequestURI().getPath().equals("/missing");
            byte[] body = (missing ? "no such order" : "created").getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().add("X-Reply", "yes");
            // With HttpServer a length of 0 means chunked encoding, so the 404 arrives with
            // Transfer-Encoding while the 201 carries a fixed Content-Length; the tests check that
            // neither header is relayed.
            ex.sendResponseHeaders(missing ? 404 : 201, missing ? 0 : body.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(body); }
        });
        server.start();
        h = AppHarness.launch();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private JSONObject request(String method, String path, String body) throws Exception {
        // Every request carries the same origin and an X-Token header, and its body is
        // base64-encoded because that is the form the plugin is sent.
        return h.call("CloudProxy", "request", new JSONObject()
                .put("url", "http://127.0.0.1:" + server.getAddress().getPort() + path)
                .put("method", method).put("origin", "https://app.drarira.com")
                .put("headers", new JSONObject().put("X-Token", "t-1"))
                .put("body", b64(body)));
    }

    private static String b64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void relaysARequestAndItsAnswer() throws Exception {
        JSONObject answer = request("POST", "/orders", "{\"n\":1}");

        assertEquals("{\"n\":1}", received.get("body"));
        assertEquals("https://app.drarira.com", received.get("Origin"));
        // Only the origin was passed, yet the server must see it as Origin and, with a trailing
        // slash, as Referer.
        assertEquals("https://app.drarira.com/", received.get("Referer"));
        assertEquals("t-1", received.get("X-Token"));
        assertEquals(201, answer.getInt("status"));
        // Relayed header names come back in lower case, so "X-Reply" is read as "x-reply".
        assertEquals("yes", answer.getJSONObject("headers").getString("x-reply"));
        assertEquals(b64("created"), answer.getString("bodyB64"));

        // An empty url makes the call fail with "empty-url"; send and await are used because
        // call() would throw on success false.
        JSONObject empty = h.await(h.send("CloudProxy", "request", new JSONObject().put("url", "")));
        assertFalse(empty.getBoolean("success"));
        assertEquals("empty-url", empty.getJSONObject("error").getString("message"));
    }

    @Test
    public void relaysErrorsWithTheirBodyAndDropsLengthHeaders() throws Exception {
        JSONObject answer = request("POST", "/missing", "x");
        assertEquals(404, answer.getInt("status"));
        assertEquals(b64("no such order"), answer.getString("bodyB64"));
        JSONObject headers = answer.getJSONObject("headers");
        assertFalse(headers.has("transfer-encoding"));
        assertFalse(headers.has("content-length"));
        // The original-case key must not appear next to the lower-cased one.
        assertFalse(headers.has("X-Reply"));
        assertEquals("yes", headers.getString("x-reply"));

        assertEquals(201, request("POST", "/orders", "abc").getInt("status"));
        // A GET still given a body reaches the server with an empty body, and its answer carries
        // no content-length either.
        assertFalse(request("GET", "/orders", "ignored").getJSONObject("headers").has("content-length"));
        assertEquals("GET", received.get("method"));
        assertEquals("", received.get("body"));
    }
}
