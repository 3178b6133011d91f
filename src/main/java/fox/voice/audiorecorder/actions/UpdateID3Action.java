/*
 * Writes ID3 tags into an MP3 recording: artist and album from settings, the title from the file
 * name, the current year, a comment built from a preference plus the recording's tags, and a
 * scaled copy of the recording's picture as front cover. update returns early for missing input or
 * non-MP3 files, and uses getCommentString and createScaledImage to build its fields. Any
 * exception while tagging is caught and printed, so callers never see a failure.
 */
package fox.voice.audiorecorder.actions;

import android.graphics.Bitmap;
import android.preference.PreferenceManager;

import fox.voice.audiorecorder.settings.PrefSettings;
import fox.voice.data.AudioPhotoDAO;
import fox.voice.data.AudioSetting;
import fox.voice.data.FileMetaInfo;
import fox.voice.data.TagData;
import fox.voice.utils.ImageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagOptionSingleton;
import org.jaudiotagger.tag.images.Artwork;
import org.jaudiotagger.tag.images.ArtworkFactory;

public class UpdateID3Action extends Action {
	private String getCommentString(TagData[] data) {
		// For example, preference "Note" with a wiki tag "bird" and a plain tag "park" yields
		// "Note bird, wiki: <url>\npark\n".
		String strComments = PreferenceManager.getDefaultSharedPreferences(activity).getString("setting_audio_info_comment", "");
		if (data != null) {
			StringBuilder sbRet = new StringBuilder();
			for (TagData tag : data) {
				sbRet.append(tag.getText());
				if (tag.isWiki()) sbRet.append(", wiki: " + tag.getUrl());
				sbRet.append("\n");
			}
			strComments += " " + sbRet.toString();
		}		
		return strComments;
	}
	
	private File createScaledImage(File cover) throws IOException {
		Bitmap bm = ImageUtils.loadImage(cover.getAbsolutePath(), 300, 300, true);
		File tmp = File.createTempFile(".mp3cover", ".jpg");
		
		FileOutputStream fos = new FileOutputStream(tmp);
		
		// An image that fails to load or compress throws here; the stream is closed and the temp
		// file removed all the same.
		boolean bWritten = false;
		try {
			// JPEG quality 50 keeps the embedded cover small.
			bm.compress(Bitmap.CompressFormat.JPEG, 50, fos);
			bWritten = true;
		} finally {
			fos.close();
			if (!bWritten) {
				tmp.delete();
			}
		}
		
		return tmp;
	}
	
	public void update(File f, AudioSetting as, FileMetaInfo meta) {
		// Without metadata or an existing file there is nothing to tag.
		if (meta == null || f == null || !f.exists()) return;
		if (AudioSetting.FileType.MP3 != as.fileType) return;

		try {
			TagOptionSingleton.getInstance().setAndroid(true);
			
			AudioFile metaFile = AudioFileIO.read(f);
			Tag tagData = metaFile.getTagOrCreateDefault();
			tagData.setField(FieldKey.ARTIST, PrefSettings.getAuthorSettings(activity));
			tagData.setField(FieldKey.ALBUM, PrefSettings.getAlbumSettings(activity));
			// Drops the last 4 characters, ".mp3", so "memo.mp3" becomes "memo".
			tagData.setField(FieldKey.TITLE, f.getName().substring(0, f.getName().length() - 4));
			// The year is when the tags are written, not when the recording was made.
			tagData.setField(FieldKey.YEAR, Calendar.getInstance().get(Calendar.YEAR) + "");
			tagData.setField(FieldKey.COMMENT, this.getCommentString(meta.getTags()));
			
			// Old artwork is cleared first so a removed picture also disappears from the file and
			// a new one is not added twice.
			tagData.deleteArtworkField();
			tagData.getArtworkList().clear();
			
			File fImage = AudioPhotoDAO.prepareAudioFile(f);
			if (fImage.exists()) {
				File fTmpImg = createScaledImage(fImage);
				Artwork art = ArtworkFactory.createArtworkFromFile(fTmpImg);
				// 3 = front cover
				art.setPictureType(3);
				tagData.setField(art);
				// The temporary copy is removed after the artwork has been built from it.
				fTmpImg.delete();
			}
			
			metaFile.setTag(tagData);
			
			AudioFileIO.write(metaFile);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
