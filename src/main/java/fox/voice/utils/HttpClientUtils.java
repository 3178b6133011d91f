package fox.voice.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpClientUtils {
	static final int TIMEOUT_MS = 30000;

	/**
	 * True when there is an active network that is connected.
	 */
	public static boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		return netInfo != null && netInfo.isConnected();
	}

	/**
	 * Opens an HTTP connection (honouring the JVM proxy settings). Follows redirects on the same
	 * protocol only, as HttpURLConnection does.
	 */
	static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(TIMEOUT_MS);
		conn.setReadTimeout(TIMEOUT_MS);
		return conn;
	}

	/**
	 * Returns the body decoded as UTF-8. An error status throws IOException.
	 */
	public static String doGet(String url) throws IOException {
		HttpURLConnection conn = open(url);
		try {
			return StreamUtils.convertStreamToString(conn.getInputStream());
		} finally {
			conn.disconnect();
		}
	}
}
