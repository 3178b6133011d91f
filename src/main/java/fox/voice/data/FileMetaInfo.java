package fox.voice.data;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

/**
 * One row of file_metadata. An id of -1 means the row is not known yet, so MetadataDAO looks it
 * up by name or inserts it.
 */
public class FileMetaInfo {
	private int id = -1;
	private String fileName;
	private String position;
	private AudioSetting audioSetting;
	private float lengthSec;
	private long createdAt;
	private String author;
	private String album;
	private String fbUserID;
	private String userTiny;
	private String fileTiny;
	private TagData[] tags;

	/**
	 * Metadata for a file without a row: name, format, length estimated from the size, and the
	 * modification time as creation time.
	 */
	public static FileMetaInfo reconstructFromFile(File file, AudioSetting as) {
		FileMetaInfo meta = new FileMetaInfo();
		meta.setFileName(file.getAbsolutePath());
		meta.setAudioSetting(as);
		meta.setLengthSec((float) ((double) file.length() / as.getFileBytePerSecond()));
		meta.setCreatedAt(file.lastModified());
		return meta;
	}

	/**
	 * The metadata sent with an upload: name (without folder), length (seconds), format
	 * (AudioSetting.toString()), created_at (ms), author, album and tags (text, url, type).
	 * Null values are left out.
	 */
	public JSONObject toJSON() {
		JSONObject obj = new JSONObject();
		try {
			if (fileName != null) obj.put("name", new File(fileName).getName());
			obj.put("length", lengthSec);
			if (audioSetting != null) obj.put("format", audioSetting.toString());
			obj.put("created_at", createdAt);
			obj.put("author", author);
			obj.put("album", album);
			JSONArray jsTags = new JSONArray();
			if (tags != null) {
				for (TagData tag : tags) {
					JSONObject jsTag = new JSONObject();
					jsTag.put("text", tag.getText());
					jsTag.put("url", tag.getUrl());
					jsTag.put("type", tag.getType());
					jsTags.put(jsTag);
				}
			}
			obj.put("tags", jsTags);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj;
	}

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	/**
	 * Absolute path.
	 */
	public String getFileName() {
		return fileName;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	public String getPosition() {
		return position;
	}
	public void setPosition(String position) {
		this.position = position;
	}
	public AudioSetting getAudioSetting() {
		return audioSetting;
	}
	public void setAudioSetting(AudioSetting audioSetting) {
		this.audioSetting = audioSetting;
	}
	public float getLengthSec() {
		return lengthSec;
	}
	public void setLengthSec(float lengthSec) {
		this.lengthSec = lengthSec;
	}
	/**
	 * ms since the epoch; below 1 means unset.
	 */
	public long getCreatedAt() {
		return createdAt;
	}
	public void setCreatedAt(long createdAt) {
		this.createdAt = createdAt;
	}
	public String getAuthor() {
		return author;
	}
	public void setAuthor(String author) {
		this.author = author;
	}
	public String getAlbum() {
		return album;
	}
	public void setAlbum(String album) {
		this.album = album;
	}
	public String getFbUserID() {
		return fbUserID;
	}
	public void setFbUserID(String fbUserID) {
		this.fbUserID = fbUserID;
	}
	public String getUserTiny() {
		return userTiny;
	}
	public void setUserTiny(String userTiny) {
		this.userTiny = userTiny;
	}
	public String getFileTiny() {
		return fileTiny;
	}
	public void setFileTiny(String fileTiny) {
		this.fileTiny = fileTiny;
	}
	/**
	 * Null until set or filled by MetadataDAO.fillTags.
	 */
	public TagData[] getTags() {
		return tags;
	}
	public void setTags(TagData[] tags) {
		this.tags = tags;
	}
}
