package fox.voice.data;

import java.util.Arrays;

/**
 * A row of the tags table. type is "typed" for a tag the user typed, "wiki" for a Wikipedia
 * suggestion, which also carries its url.
 */
public class TagData {
	private int dbId;
	private String text;
	private String url;
	private String type;
	private String locale;

	public static TagData create(String text, String url, String type) {
		TagData tag = new TagData();
		tag.text = text;
		tag.url = url;
		tag.type = type;
		return tag;
	}

	public boolean isWiki() {
		return "wiki".equals(type);
	}

	public int getDbId() {
		return dbId;
	}
	public void setDbId(int dbId) {
		this.dbId = dbId;
	}
	public String getText() {
		return text;
	}
	public void setText(String text) {
		this.text = text;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getLocale() {
		return locale;
	}
	public void setLocale(String locale) {
		this.locale = locale;
	}

	/**
	 * The same tag whether it came from the database or the editor: dbId and locale are ignored.
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof TagData)) return false;
		TagData other = (TagData) o;
		return same(text, other.text) && same(url, other.url) && same(type, other.type);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(new Object[] { text, url, type });
	}

	private static boolean same(String a, String b) {
		return (a == null) ? b == null : a.equals(b);
	}
}
