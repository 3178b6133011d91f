package fox.voice.utils;

import android.os.Build;

import java.io.File;

public class Constants {
	/**
	 * The recordings folder; set once storage is prepared (MainActivity, WidgetService) and null
	 * until then or when the folder cannot be used.
	 */
	public static File STORAGE_FOLDER_FILE;

	/**
	 * The absolute path of STORAGE_FOLDER_FILE, shown to the user.
	 */
	public static String STORAGE_FULL_PATH;

	/**
	 * Whether the Space tab and its actions are on; MainActivity switches it with the setting.
	 */
	public static boolean SPACE_ENABLED;

	/**
	 * True when the device's primary ABI is armeabi-v7a, fast enough to encode MP3 while recording.
	 */
	public static boolean isARM7vA() {
		return "armeabi-v7a".equals(Build.CPU_ABI);
	}
}
