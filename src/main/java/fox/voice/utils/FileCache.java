package fox.voice.utils;

import android.content.Context;

import java.io.File;

/**
 * A folder of downloaded files, one per URL.
 */
public class FileCache {
	private File cacheDir;

	/**
	 * Uses dir, or the app's own cache folder when dir is not an existing directory.
	 */
	public FileCache(Context context, File dir) {
		cacheDir = (dir != null && dir.isDirectory()) ? dir : context.getCacheDir();
	}

	/**
	 * The file that holds (or will hold) the download of url; named from the URL's hash.
	 */
	public File getFile(String url) {
		return new File(cacheDir, String.valueOf(url.hashCode()));
	}
}
