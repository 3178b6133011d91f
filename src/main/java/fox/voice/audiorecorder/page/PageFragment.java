/*
 * Base for the app's pages: each keeps an active flag and an analytics tracker set from outside,
 * must handle key presses, and can look up a file's stored metadata through a fresh DAO on its
 * activity. A single image loader, cached on disk in a hidden folder under the storage folder, is
 * built on first request and then shared by all pages through a static field.
 */
package fox.voice.audiorecorder.page;

import android.view.KeyEvent;

import com.actionbarsherlock.app.SherlockFragment;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import fox.voice.data.FileMetaInfo;
import fox.voice.data.MetadataDAO;
import fox.voice.utils.Constants;
import fox.voice.utils.FileCache;
import fox.voice.utils.ImageLoader;

import java.io.File;

public abstract class PageFragment extends SherlockFragment {

	private static ImageLoader sharedImageLoader;
	
	private boolean active;
	
	private GoogleAnalyticsTracker tracker;
	
	public abstract boolean onKeyDown(int keyCode, KeyEvent event);
	
	public boolean isPageUndetachable() {
		return true;
	}
	
	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public GoogleAnalyticsTracker getTracker() {
		return tracker;
	}

	public void setTracker(GoogleAnalyticsTracker tracker) {
		this.tracker = tracker;
	}
	
	public MetadataDAO createDbHelper() {
		return new MetadataDAO(getActivity());
	}
	
	public FileMetaInfo findFileMeta(File file, boolean fillTags) {
		MetadataDAO dao = this.createDbHelper();
		FileMetaInfo meta = dao.findMetaInfo(file.getAbsolutePath());
		// Tags are filled only when a record was found and the caller asked for them.
		if (meta != null && fillTags) {
			dao.fillTags(meta, meta.getId());
		}
		return meta;
	}
	
	protected FileCache getSharedFileCache() {
		File cache = new File(Constants.STORAGE_FOLDER_FILE, ".cache");
		cache.mkdirs();
		return new FileCache(getActivity(), cache);
	}
	
	public ImageLoader getSharedImageLoader() {
		if (sharedImageLoader == null) {
			sharedImageLoader = new ImageLoader(getActivity(), getSharedFileCache());
		}
		
		return sharedImageLoader;
	}
}
