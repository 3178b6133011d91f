/*
 * Moves bytes and text between streams, files and strings. copyStream does the buffered byte copy
 * that copyStreamToFile builds on. convertStreamToString decodes a stream as UTF-8 into a String,
 * and saveStringToFile writes a string out to a file.
 */
package fox.voice.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;

public class StreamUtils {
	/**
	 * Copies in 1 KB chunks until end of stream and closes neither stream. A read or write error
	 * is thrown to the caller, so a partial copy is not taken for a full one.
	 */
	public static void copyStream(InputStream input, OutputStream output) throws IOException {
		byte[] buffer = new byte[1024];
		int bytesRead;
		while ((bytesRead = input.read(buffer, 0, buffer.length)) != -1) {
			output.write(buffer, 0, bytesRead);
		}
	}

	/**
	 * Takes ownership of the input, which is closed in finally even when opening the file fails.
	 * Close errors are printed, not thrown, so only open and copy errors reach the caller.
	 */
	public static void copyStreamToFile(InputStream is, File f) throws IOException {
		FileOutputStream fos = null;

		try {
			fos = new FileOutputStream(f);
			copyStream(is, fos);
		} finally {
			try {
				is.close();
				if (fos != null) {
					fos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public static void saveStringToFile(String text, File f) throws IOException {
		// FileWriter encodes with the platform default charset, unlike the UTF-8 decoding in
		// convertStreamToString. The writer is closed even if the write fails.
		FileWriter writer = new FileWriter(f);
		try {
			writer.write(text);
		} finally {
			writer.close();
		}
	}

    public static String convertStreamToString(java.io.InputStream is)
            throws java.io.IOException {
        String result;
        // A null stream yields an empty string rather than an exception.
        if (is != null) {
            Writer writer = new StringWriter();

            char[] buffer = new char[1024];
            try {
                Reader reader = new BufferedReader(new InputStreamReader(is,
                        "UTF-8"));
                int n;
                while ((n = reader.read(buffer)) != -1) {
                    writer.write(buffer, 0, n);
                }

            } finally {
                // The caller's stream is closed here on success or failure, so it cannot be read
                // again afterwards.
                is.close();
            }
            result = writer.toString();
        } else {
            result = "";
        }
        return result;
    }
}
