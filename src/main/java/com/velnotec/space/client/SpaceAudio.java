package com.velnotec.space.client;

import org.json.JSONObject;

/**
 * A recording uploaded to Space. Its length and format come from the metadata the app sent with
 * it (FileMetaInfo.toJSON), which the service hands back untouched as "meta".
 */
public class SpaceAudio {
    private String tiny;
    private String filename;
    private float length;
    private String audioSetting;
    private String url;
    private String mp3Url;
    private String coverUrl;
    private int ratingCount;
    private int ratingScore;

    /**
     * Reads an item of a listing: tiny, filename, url, mp3_url, cover_url (absent without a
     * cover), rating_count, rating_score and meta.
     */
    static SpaceAudio fromJSON(JSONObject item) {
        SpaceAudio audio = fromResult(item);
        audio.filename = item.optString("filename");
        audio.readMeta(item.optJSONObject("meta"));
        return audio;
    }

    /**
     * The upload answer names the new item and its URLs; the name and metadata are the task's.
     */
    public static SpaceAudio fromTaskResult(UploadTask task, JSONObject result) {
        SpaceAudio audio = fromResult(result);
        audio.filename = task.audio.getName();
        audio.readMeta(task.json);
        return audio;
    }

    private static SpaceAudio fromResult(JSONObject obj) {
        SpaceAudio audio = new SpaceAudio();
        audio.tiny = obj.optString("tiny");
        audio.url = obj.optString("url");
        audio.mp3Url = obj.optString("mp3_url");
        audio.coverUrl = obj.has("cover_url") ? obj.optString("cover_url") : null;
        audio.ratingCount = obj.optInt("rating_count");
        audio.ratingScore = obj.optInt("rating_score");
        return audio;
    }

    private void readMeta(JSONObject meta) {
        if (meta != null) {
            length = (float) meta.optDouble("length", 0);
            audioSetting = meta.optString("format");
        }
    }

    /**
     * The "result" field of a service answer: "ok", or what went wrong, e.g.
     * UploadingQueue.OUT_OF_QUOTA_ERROR. Null when there is none.
     */
    public static String getResultCode(JSONObject result) {
        return result.optString("result", null);
    }

    public String getTiny() {
        return tiny;
    }

    public String getFilename() {
        return filename;
    }

    /**
     * Seconds.
     */
    public float getLength() {
        return length;
    }

    public String getAudioSetting() {
        return audioSetting;
    }

    /**
     * The recording's web page.
     */
    public String getUrl() {
        return url;
    }

    public String getMP3Url() {
        return mp3Url;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public int getRatingCount() {
        return ratingCount;
    }

    public int getRatingScore() {
        return ratingScore;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SpaceAudio && tiny.equals(((SpaceAudio) o).tiny);
    }

    @Override
    public int hashCode() {
        return tiny.hashCode();
    }
}
