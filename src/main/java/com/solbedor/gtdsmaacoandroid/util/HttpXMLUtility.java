package com.solbedor.gtdsmaacoandroid.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HTTP calls of the vehicle screens. The VIS service takes a JSON POST to its base URL plus the
 * method name, carrying the NGP credentials and the key/value parameters; Edmunds takes a GET of a
 * full URL. Both answer JSON. The base URLs come from the system properties gtd.vis.url and
 * gtd.edmunds.url, pointing at this machine by default.
 */
public class HttpXMLUtility {

    public static final String VIS_API_URL = System.getProperty("gtd.vis.url", "http://localhost:8092/vis/");
    public static final String EDMUNDS_API_URL = System.getProperty("gtd.edmunds.url", "http://localhost:8092/edmunds/");

    private static final int TIMEOUT_MS = 20000;

    /**
     * Posts {"Username", "Password", "Params"} to baseUrl + method and returns the JSON answer.
     */
    public static JSONObject secureLoadData(String baseUrl, String method, JSONArray params) throws IOException, JSONException {
        JSONObject body = new JSONObject();
        body.put("Username", GlobalVariables.ngpUsername);
        body.put("Password", GlobalVariables.ngpPassword);
        body.put("Params", params);
        byte[] bytes = body.toString().getBytes("UTF-8");

        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + method).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setFixedLengthStreamingMode(bytes.length);
            OutputStream out = connection.getOutputStream();
            out.write(bytes);
            out.close();
            return new JSONObject(readBody(connection));
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Gets an Edmunds URL (spaces, as in a model name, are sent encoded); null when the call fails
     * or the answer is not JSON.
     */
    public static JSONObject callEdmunds(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url.replace(" ", "%20")).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            return new JSONObject(readBody(connection));
        } catch (Exception e) {
            return null;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    private static String readBody(HttpURLConnection connection) throws IOException {
        int status = connection.getResponseCode();
        if (status != HttpURLConnection.HTTP_OK)
            throw new IOException("HTTP " + status + " from " + connection.getURL());
        InputStream in = connection.getInputStream();
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0)
                bytes.write(buffer, 0, n);
            return bytes.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
