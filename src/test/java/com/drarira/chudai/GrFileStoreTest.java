/*
 * Drives the GrFileStore plugin through AppHarness with put, get, list, info and del over two
 * files, then with a put that has no name. It pins how names are sanitised and that sizes are
 * UTF-8 byte counts. It also checks that info totals agree with the list.
 */
package com.drarira.chudai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GrFileStoreTest {

    private static JSONObject file(String name, String data) throws Exception {
        return new JSONObject().put("name", name).put("data", data);
    }

    @Test
    public void putGetListInfoAndDeleteOfflineFiles() throws Exception {
        AppHarness h = AppHarness.launch();
        // The slash and the space are both stored as underscores, and get with the original name
        // still finds the file.
        JSONObject put = h.call("GrFileStore", "put", file("orders/2026 12.json", "[1,2,3]"));
        assertTrue(put.getBoolean("ok"));
        assertEquals("orders_2026_12.json", put.getString("name"));
        // 7 is the length of "[1,2,3]".
        assertEquals(7, put.getLong("bytes"));
        h.call("GrFileStore", "put", file("note.txt", "离线"));

        JSONObject got = h.call("GrFileStore", "get", new JSONObject().put("name", "orders/2026 12.json"));
        assertTrue(got.getBoolean("ok"));
        assertEquals("[1,2,3]", got.getString("data"));

        JSONArray files = h.call("GrFileStore", "list").getJSONArray("files");
        assertEquals(2, files.length());
        long listed = 0;
        for (int i = 0; i < files.length(); i++) {
            JSONObject f = files.getJSONObject(i);
            listed += f.getLong("bytes");
            // "离线" is two CJK characters of three UTF-8 bytes each, giving 6.
            assertEquals(f.getString("name").equals("note.txt") ? 6 : 7, f.getLong("bytes"));
        }
        JSONObject info = h.call("GrFileStore", "info");
        assertEquals(2, info.getInt("files"));
        assertEquals(listed, info.getLong("bytes"));

        assertTrue(h.call("GrFileStore", "del", new JSONObject().put("name", "note.txt")).getBoolean("ok"));
        JSONObject gone = h.call("GrFileStore", "get", new JSONObject().put("name", "note.txt"));
        // A missing file is a successful call answering ok false with reason notfound, not a call
        // error.
        assertFalse(gone.getBoolean("ok"));
        assertEquals("notfound", gone.getString("reason"));
        assertEquals(1, h.call("GrFileStore", "info").getInt("files"));

        // An empty name fails the whole call, so send and await read the error answer.
        JSONObject unnamed = h.await(h.send("GrFileStore", "put", file("", "x")));
        assertFalse(unnamed.getBoolean("success"));
        assertEquals("name required", unnamed.getJSONObject("error").getString("message"));
    }
}
