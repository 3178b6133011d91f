package com.velnotec.space.client;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One recording waiting for upload, with the access token of the user who queued it. The
 * uploading flag lives only in memory; the rest is kept on disk through toJSON and fromJSON.
 */
public class UploadTask {
    public String accessToken;
    public JSONObject json;
    public File audio;
    public String mime;
    public File cover;
    public boolean failed;
    public int failedCount;
    public boolean uploading;

    public UploadTask(String accessToken, JSONObject json, File audio, String mime, File cover) {
        this.accessToken = accessToken;
        this.json = json;
        this.audio = audio;
        this.mime = mime;
        this.cover = cover;
    }

    public JSONObject toJSON() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("accessToken", accessToken);
            obj.put("json", json);
            obj.put("audio", audio.getAbsolutePath());
            obj.put("mime", mime);
            if (cover != null)
                obj.put("cover", cover.getAbsolutePath());
            obj.put("failed", failed);
            obj.put("failedCount", failedCount);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return obj;
    }

    /**
     * Null when the recording is no longer there, as there is nothing left to upload.
     */
    public static UploadTask fromJSON(JSONObject obj) throws JSONException {
        File audio = new File(obj.getString("audio"));
        if (!audio.exists())
            return null;
        File cover = obj.has("cover") ? new File(obj.getString("cover")) : null;
        UploadTask task = new UploadTask(obj.getString("accessToken"), obj.getJSONObject("json"),
                audio, obj.getString("mime"), cover);
        task.failed = obj.optBoolean("failed");
        task.failedCount = obj.optInt("failedCount");
        return task;
    }
}
