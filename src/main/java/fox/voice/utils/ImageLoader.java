package fox.voice.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads pictures into ImageViews off the UI thread. A local path is decoded directly; an http(s)
 * URL is downloaded once into the FileCache and decoded from there. When nothing can be loaded the
 * view keeps what it shows.
 */
public class ImageLoader {
	/**
	 * Pictures are decoded to fit this square.
	 */
	private static final int IMAGE_SIZE = 256;

	private Activity activity;
	private FileCache fileCache;
	private ExecutorService executor = Executors.newFixedThreadPool(3);

	/**
	 * The latest request of each view; a recycled list row drops the results of older requests.
	 */
	private Map<ImageView, String> requests = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());

	public ImageLoader(Activity activity, FileCache fileCache) {
		this.activity = activity;
		this.fileCache = fileCache;
	}

	public void displayImage(final String pathOrUrl, final ImageView view) {
		requests.put(view, pathOrUrl);
		if (pathOrUrl == null) {
			return;
		}

		executor.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bm = loadBitmap(pathOrUrl);
				if (bm == null) {
					return;
				}
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (pathOrUrl.equals(requests.get(view))) {
							view.setImageBitmap(bm);
						}
					}
				});
			}
		});
	}

	private Bitmap loadBitmap(String pathOrUrl) {
		File file;
		if (pathOrUrl.startsWith("http://") || pathOrUrl.startsWith("https://")) {
			file = fileCache.getFile(pathOrUrl);
			if (!file.exists()) {
				try {
					download(pathOrUrl, file);
				} catch (IOException e) {
					Log.w(ImageLoader.class.getSimpleName(), "download failed: " + pathOrUrl, e);
					return null;
				}
			}
		} else {
			file = new File(pathOrUrl);
		}

		if (!file.exists()) {
			return null;
		}
		return ImageUtils.loadImage(file.getAbsolutePath(), IMAGE_SIZE, IMAGE_SIZE);
	}

	/**
	 * Writes to a temporary file first, so an interrupted download never stays in the cache.
	 */
	private static void download(String url, File target) throws IOException {
		File tmp = new File(target.getPath() + ".tmp");
		HttpURLConnection conn = HttpClientUtils.open(url);
		try {
			InputStream is = conn.getInputStream();
			OutputStream os = new FileOutputStream(tmp);
			try {
				byte[] buffer = new byte[4096];
				int n;
				while ((n = is.read(buffer)) != -1) {
					os.write(buffer, 0, n);
				}
			} finally {
				os.close();
				is.close();
			}
			if (!tmp.renameTo(target)) {
				throw new IOException("cannot move download to " + target);
			}
		} finally {
			conn.disconnect();
			tmp.delete();
		}
	}
}
