package com.velnotec.space.client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calls of the Space service. Every call names its user by the access token of the sign-in; the
 * answers are JSON objects whose "result" is "ok" or what went wrong.
 */
public class SpaceAPI {
    static final String SERVICE_URL = "http://portal.example/api/space/";
    static final int TIMEOUT_MS = 30000;

    /**
     * Opens SERVICE_URL + call with the token and the given query (each part starting with '&').
     */
    static HttpURLConnection open(String call, String accessToken, String query) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(SERVICE_URL + call + "?access_token="
                + URLEncoder.encode(accessToken, "UTF-8") + query).openConnection();
        conn.setConnectTimeout(TIMEOUT_MS);
        conn.setReadTimeout(TIMEOUT_MS);
        return conn;
    }

    /**
     * The answer's JSON, also on an error status, where the service says what went wrong.
     */
    static JSONObject readJSON(HttpURLConnection conn) throws IOException, JSONException {
        int status = conn.getResponseCode();
        InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
        if (in == null)
            throw new IOException("HTTP " + status + " without an answer");
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try {
            byte[] b = new byte[8192];
            int n;
            while ((n = in.read(b)) > 0)
                buf.write(b, 0, n);
        } finally {
            in.close();
        }
        return new JSONObject(buf.toString("UTF-8"));
    }

    /**
     * One page (1-based) of the user's uploads. order 0 lists the newest first, 1 by file name.
     * Null when the service can't be reached or does not answer "ok".
     */
    public static SpaceList<SpaceAudio> listAudio(String accessToken, int page, int pageSize, int order) {
        try {
            HttpURLConnection conn = open("list", accessToken,
                    "&page=" + page + "&page_size=" + pageSize + "&order=" + order);
            try {
                JSONObject res = readJSON(conn);
                if (!"ok".equals(SpaceAudio.getResultCode(res)))
                    return null;
                JSONArray items = res.getJSONArray("data");
                ArrayList<SpaceAudio> data = new ArrayList<SpaceAudio>();
                for (int i = 0; i < items.length(); i++)
                    data.add(SpaceAudio.fromJSON(items.getJSONObject(i)));
                return new SpaceList<SpaceAudio>(data, res.getInt("page"), res.getInt("pages"),
                        res.getInt("quota"), res.getInt("used"), res.getBoolean("locked"));
            } finally {
                conn.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The answer has "result" ("ok", or e.g. "not found"), and "quota" and "used" after the
     * deletion. When the service can't be reached, "result" holds the error instead.
     */
    public static JSONObject deleteAudio(String accessToken, String tiny) {
        try {
            HttpURLConnection conn = open("delete", accessToken, "&tiny=" + URLEncoder.encode(tiny, "UTF-8"));
            try {
                conn.setRequestMethod("POST");
                return readJSON(conn);
            } finally {
                conn.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
            JSONObject res = new JSONObject();
            try {
                res.put("result", e.toString());
            } catch (JSONException ignored) {
            }
            return res;
        }
    }
}
