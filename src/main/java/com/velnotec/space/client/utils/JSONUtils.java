/*
 * Stores a JSON array as UTF-8 text in a file and reads it back. The reader sizes its buffer from
 * the file length.
 */
package com.velnotec.space.client.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONException;

public class JSONUtils {

    public static void saveJSONTo(JSONArray array, File f) throws IOException {
        OutputStream out = new FileOutputStream(f);
        try {
            // The file is replaced with the array's full text.
            out.write(array.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /**
     * Null when the file does not exist.
     */
    public static JSONArray loadJSONArrayFromFile(File f) throws IOException, JSONException {
        if (!f.exists())
            return null;
        // The buffer is sized to the file's current length.
        byte[] data = new byte[(int) f.length()];
        InputStream in = new FileInputStream(f);
        try {
            int n = 0;
            // read may return fewer bytes than asked, so it loops; if the stream ends early, only
            // the n bytes read are parsed.
            while (n < data.length) {
                int r = in.read(data, n, data.length - n);
                if (r < 0)
                    break;
                n += r;
            }
            return new JSONArray(new String(data, 0, n, "UTF-8"));
        } finally {
            in.close();
        }
    }
}
