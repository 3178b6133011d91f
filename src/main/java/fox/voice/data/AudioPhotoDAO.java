package fox.voice.data;

import android.graphics.Bitmap;

import fox.voice.utils.ImageUtils;

import java.io.File;

/**
 * A recording's picture is a JPEG in the hidden .images folder beside it, named after the
 * recording: /rec/a.mp3 has /rec/.images/a.mp3.jpg.
 */
public class AudioPhotoDAO {
	/**
	 * The picture's path, whether or not it exists; the folder is not created.
	 */
	public static File prepareAudioFile(File audio) {
		return new File(new File(audio.getParentFile(), ".images"), audio.getName() + ".jpg");
	}

	/**
	 * The picture scaled to fit within width x height, or null when there is none.
	 */
	public static Bitmap loadAudioImage(File audio, int width, int height) {
		File image = prepareAudioFile(audio);
		if (!image.isFile()) {
			return null;
		}
		return ImageUtils.loadImage(image.getAbsolutePath(), width, height);
	}

	public static void deleteAudioImage(File audio) {
		prepareAudioFile(audio).delete();
	}

	public static void deleteAudioImages(File[] audios) {
		for (File audio : audios) {
			deleteAudioImage(audio);
		}
	}

	/**
	 * Moves the picture along with a renamed recording; nothing happens when there is none.
	 */
	public static void renameImageFile(File oldAudio, File newAudio) {
		File oldImage = prepareAudioFile(oldAudio);
		if (oldImage.exists()) {
			oldImage.renameTo(prepareAudioFile(newAudio));
		}
	}
}
