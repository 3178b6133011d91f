package fox.voice.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class ImageUtils {
	/**
	 * Same as loadImage(path, maxWidth, maxHeight, false).
	 */
	public static Bitmap loadImage(String path, int maxWidth, int maxHeight) {
		return loadImage(path, maxWidth, maxHeight, false);
	}

	/**
	 * Decodes the image so it fits within maxWidth x maxHeight, keeping its aspect ratio. Without
	 * exact, it is only subsampled by a power of two, so it may come out up to half the size. With
	 * exact, it is then scaled so its limiting side equals the bound (a 600x400 image in 300x300
	 * gives 300x200, and so does a 150x100 one). Returns null when the file cannot be decoded.
	 */
	public static Bitmap loadImage(String path, int maxWidth, int maxHeight, boolean exact) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		int width = opts.outWidth;
		int height = opts.outHeight;
		if (width <= 0 || height <= 0) {
			return null;
		}

		float scale = Math.min((float) maxWidth / width, (float) maxHeight / height);
		int targetWidth = Math.max(1, Math.round(width * scale));
		int targetHeight = Math.max(1, Math.round(height * scale));

		int sample = 1;
		if (exact) {
			// Largest power of two that still leaves at least the target size to scale from.
			while (width / (sample * 2) >= targetWidth && height / (sample * 2) >= targetHeight) {
				sample *= 2;
			}
		} else {
			// Smallest power of two that makes the image fit.
			while ((width + sample - 1) / sample > maxWidth || (height + sample - 1) / sample > maxHeight) {
				sample *= 2;
			}
		}

		opts = new BitmapFactory.Options();
		opts.inSampleSize = sample;
		Bitmap bm = BitmapFactory.decodeFile(path, opts);
		if (bm == null || !exact || (bm.getWidth() == targetWidth && bm.getHeight() == targetHeight)) {
			return bm;
		}

		Bitmap scaled = Bitmap.createScaledBitmap(bm, targetWidth, targetHeight, true);
		if (scaled != bm) {
			bm.recycle();
		}
		return scaled;
	}
}
