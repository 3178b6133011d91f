/*
 * Supplies the main pager's pages: the recorder at position 0, the file list at 1 and, after
 * reload(true), a Space page at 2. Each fragment is created on first request and cached in a
 * field, so later calls return the same instance. saveState returns null and restoreState does
 * nothing, so the adapter keeps no pager state across recreation.
 */
package fox.voice.audiorecorder.page;

import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

public class MainPagerAdapter extends FragmentStatePagerAdapter {

	private RecorderPageFragment recorder;
	private FileListPageFragment files;
	private SpacePageFragment space;
	
	private boolean spaceSupported = false;
	
	public MainPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	public void reload(boolean spaceOn) {
		spaceSupported = spaceOn;
		this.notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		// Two fixed pages, plus one when Space is on: 2 when off, 3 when on.
		return 2 + (spaceSupported ? 1 : 0);
	}

	
	@Override
	public Fragment getItem(int position) {	
		PageFragment f = null;
	    if (0 == position) {
	    	if (recorder == null) {
	    		recorder = new RecorderPageFragment();
	    	}
	    	f = recorder;
		} else if (1 == position) {
			if (files == null) {
				files = new FileListPageFragment();
			}
			f = files;
		} else {
			if (space == null) {
				space = new SpacePageFragment();
			}
			f = space;
		}
		return f;
	}

	@Override
	public Parcelable saveState() {
		return null;
	}
	
	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
	}
}
