/*
 * Test helper that talks to the Parse server's REST interface through HttpURLConnection, sending
 * the master key so that class-level permissions don't limit it. find, create, update and delete
 * map to GET, POST, PUT and DELETE on classes/ paths, all through call. call throws
 * IllegalStateException on any status of 300 or above and otherwise returns the response body as
 * UTF-8 text. holidaySoon and publicCreate build on these, and pointer gives the JSON form Parse
 * uses to reference another object.
 */
package com.solbedor.gtdsmaacoandroid.support;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * What a test reads or writes in the Parse stand-in directly, with the master key: rows the app
 * saved, and rows a test lays out before the app runs.
 */
public final class ParseRest {
    private static final String SERVER = "http://localhost:1337/parse/";

    private ParseRest() {
    }

    /**
     * A null where lists the class unfiltered. Otherwise the JSON is URL-encoded into the query:
     * {"shopId":"shop01"} becomes ?where=%7B%22shopId%22%3A%22shop01%22%7D. No limit is sent, so
     * the server's default page size applies.
     */
    public static JSONArray find(String className, JSONObject where) throws Exception {
        String query = where == null ? "" : "?where=" + URLEncoder.encode(where.toString(), "UTF-8");
        return new JSONObject(call("GET", "classes/" + className + query, null)).getJSONArray("results");
    }

    public static String create(String className, JSONObject row) throws Exception {
        // The server answers a create with the new row's objectId, which is returned for later
        // updates, deletes or pointers.
        return new JSONObject(call("POST", "classes/" + className, row)).getString("objectId");
    }

    public static void update(String className, String objectId, JSONObject changes) throws Exception {
        call("PUT", "classes/" + className + "/" + objectId, changes);
    }

    public static void delete(String className, String objectId) throws Exception {
        call("DELETE", "classes/" + className + "/" + objectId, null);
    }

    /** A holiday of the shop ten days from now, as the shop's calendar would hold it. */
    public static String holidaySoon(String shopId, String occasion) throws Exception {
        // 10L × 24 × 3600 × 1000 = 864000000 ms ahead, computed in long arithmetic. The result is
        // formatted as a plain yyyy-MM-dd string in the JVM's default time zone.
        String date = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US)
                .format(new java.util.Date(System.currentTimeMillis() + 10L * 24 * 3600 * 1000));
        return create("Holiday", new JSONObject().put("shopId", shopId).put("date", date).put("occasion", occasion));
    }

    /** Lets the public create rows of the class, or lets only the master key do so. */
    public static void publicCreate(String className, boolean allowed) throws Exception {
        // Creating and then deleting an empty row makes sure the class exists, because the schema
        // update below needs an existing class.
        delete(className, create(className, new JSONObject()));
        JSONObject everyone = new JSONObject().put("*", true);
        // Only create varies: an empty map grants it to no one, leaving the master key as the only
        // way in. Each other listed operation is granted to everyone through "*".
        JSONObject permissions = new JSONObject().put("create", allowed ? everyone : new JSONObject());
        for (String operation : new String[]{"find", "get", "count", "update", "delete", "addField"})
            permissions.put(operation, everyone);
        call("PUT", "schemas/" + className, new JSONObject().put("classLevelPermissions", permissions));
    }

    public static JSONObject pointer(String className, String objectId) throws Exception {
        return new JSONObject().put("__type", "Pointer").put("className", className).put("objectId", objectId);
    }

    private static String call(String method, String path, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(SERVER + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("X-Parse-Application-Id", "gtdsmaaco");
        connection.setRequestProperty("X-Parse-Master-Key", "gtdsmaaco-master-key");
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
        }
        // getResponseCode sends the request; on failure only the status goes into the exception,
        // and the error body is not read.
        if (connection.getResponseCode() >= 300)
            throw new IllegalStateException(method + " " + path + ": HTTP " + connection.getResponseCode());
        InputStream in = connection.getInputStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // read returns -1 at the end of the stream; the > 0 test stops there, and it also stops on
        // a zero-length read.
        for (int n; (n = in.read(buffer)) > 0; )
            bytes.write(buffer, 0, n);
        in.close();
        return bytes.toString("UTF-8");
    }
}
