/*
 * Builds a multipart body as a chain of streams, so the audio and cover files are read block by
 * block rather than loaded whole. The exact body length is added up before sending, because
 * fixed-length streaming needs it up front. SpaceAPI.open supplies the connection and
 * SpaceAPI.readJSON reads the answer, the same way as for the other calls.
 */
package com.velnotec.space.client;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.net.HttpURLConnection;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class SpaceHelper {

    /**
     * Posts a multipart/form-data body to the service's "upload" call: part "meta" (the JSON),
     * part "audio" (the file, with its name and MIME type) and part "cover" when the cover file
     * exists. The body is streamed with a fixed length, and progress is reported per block sent.
     * Returns the service's answer (see SpaceAudio.fromTaskResult); an error status throws, as
     * does a transport error.
     */
    public static JSONObject uploadAudio(String accessToken, JSONObject json, File audio, String mime,
            File cover, UploadProgressListener listener) throws IOException, JSONException {
        // The same boundary separates the parts in partHead and closes the body in tail.
        String boundary = "----SpaceUpload" + System.currentTimeMillis();
        // Without a cover file, its part is left out of both total and parts.
        boolean hasCover = cover != null && cover.exists();
        // head holds the whole meta part and the audio part's header; the file bytes follow it
        // directly.
        byte[] head = (partHead(boundary, "meta", null, "application/json; charset=UTF-8") + json
                + "\r\n" + partHead(boundary, "audio", audio.getName(), mime)).getBytes("UTF-8");
        byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes("UTF-8");

        Vector<InputStream> parts = new Vector<InputStream>();
        // Example: a 300-byte head, a 1,000,000-byte file and a 40-byte tail give 1,000,340.
        long total = head.length + audio.length() + tail.length;
        parts.add(new ByteArrayInputStream(head));
        parts.add(new FileInputStream(audio));
        if (hasCover) {
            // The leading CRLF ends the audio content before the next boundary.
            byte[] coverHead = ("\r\n" + partHead(boundary, "cover", cover.getName(), "image/jpeg")).getBytes("UTF-8");
            total += coverHead.length + cover.length();
            parts.add(new ByteArrayInputStream(coverHead));
            parts.add(new FileInputStream(cover));
        }
        parts.add(new ByteArrayInputStream(tail));

        InputStream in = new SequenceInputStream(parts.elements());
        HttpURLConnection conn = SpaceAPI.open("upload", accessToken, "");
        try {
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            // The bytes written must match total exactly, so any change to the parts must also
            // change this sum.
            conn.setFixedLengthStreamingMode(total);
            OutputStream out = conn.getOutputStream();
            byte[] b = new byte[8192];
            long done = 0;
            int n;
            // The sequence stream runs through the parts in order; listener gets the running byte
            // count after each block, so it must not be null.
            while ((n = in.read(b)) > 0) {
                out.write(b, 0, n);
                done += n;
                listener.transferred(done, total);
            }
            out.close();
            // readJSON reads the error stream for a status of 400 or more, so the service's reason
            // is still available.
            int status = conn.getResponseCode();
            JSONObject result = SpaceAPI.readJSON(conn);
            // Any status other than 200, including other 2xx codes, is treated as a refusal.
            if (status != HttpURLConnection.HTTP_OK)
                throw new IOException("Space refused the upload (" + status + "): " + SpaceAudio.getResultCode(result));
            return result;
        } finally {
            // Closing the sequence stream also closes any file streams it has not finished.
            in.close();
            conn.disconnect();
        }
    }

    /**
     * The blank line at the end means the part's content follows directly; meta passes a null
     * filename.
     */
    private static String partHead(String boundary, String name, String filename, String type) {
        return "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\""
                + (filename == null ? "" : "; filename=\"" + filename + "\"")
                + "\r\nContent-Type: " + type + "\r\n\r\n";
    }
}
