package fox.voice.utils;

import android.content.Context;
import android.preference.PreferenceManager;

import fox.voice.audiorecorder.settings.FilePathPreference;

import java.io.File;

public class FileUtils {
	/**
	 * The preference key the settings XML gives FilePathPreference.
	 */
	public static final String PREF_STORAGE_PATH = "setting_storage_path";

	/**
	 * The stored storage path, or the default FilePathPreference shows.
	 */
	public static String getStoragePath(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_STORAGE_PATH, FilePathPreference.getDefault());
	}

	/**
	 * Creates the folder when missing. Returns it when it is a writable directory, otherwise null.
	 */
	public static File prepareWritableFolder(String path) {
		File folder = new File(path);
		if (!folder.exists()) {
			folder.mkdirs();
		}
		if (folder.isDirectory() && folder.canWrite()) {
			return folder;
		}
		return null;
	}
}
