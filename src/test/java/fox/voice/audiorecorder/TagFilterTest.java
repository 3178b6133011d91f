/*
 * Tests the main screen's tag filter and the MetadataDAO tag queries behind it. The first test
 * writes three wave files into the storage folder, tags two of them and drives the filter dialog
 * from the tagFilter label. The second test uses the DAO alone on the app's files folder. Both
 * store tags through put, which returns the absolute path that later lookups and the sorted paths
 * arrays are compared against.
 */
package fox.voice.audiorecorder;

import android.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import fox.voice.data.FileMetaInfo;
import fox.voice.data.MetadataDAO;
import fox.voice.data.TagData;
import fox.voice.utils.Constants;

import java.io.File;
import java.util.Arrays;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/** Job 13 and the tag queries of MetadataDAO it rests on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class TagFilterTest {

    /**
     * These also serve as expected values: assertArrayEquals and Set.of compare by equals, so tags
     * read back from the database must equal these freshly created objects.
     */
    private final TagData birds = TagData.create("birds", null, "typed");
    private final TagData wind = TagData.create("wind", "http://en.wikipedia.org/wiki/Wind", "wiki");

    @Test
    public void pickedTagShowsOnlyItsFilesAndAllShowsEveryFile() throws Exception {
        MainActivity activity = AppTestSupport.startMain();
        MetadataDAO dao = new MetadataDAO(activity);
        for (String name : new String[] { "a.wav", "b.wav", "c.wav" }) {
            FileListTest.writeWave(Constants.STORAGE_FOLDER_FILE, name, 8000, 2);
        }
        // a.wav gets wind before birds, b.wav only birds, and c.wav none, so the filter rows later
        // prove their own ordering by text rather than insertion order.
        put(dao, "a.wav", wind, birds);
        put(dao, "b.wav", birds);
        ListView files = FileListTest.openFiles(activity, 3);
        TextView filter = (TextView) activity.findViewById(R.id.tagFilter);

        ListView tags = openFilter(filter);
        // The dialog has one row per linked tag plus the leading "All tags" row, which gives three
        // here.
        assertEquals(3, tags.getChildCount());
        assertEquals("All tags", label(tags, 0));
        assertEquals("birds", label(tags, 1));
        assertEquals("wind", label(tags, 2));
        // Position 1 is birds; a.wav and b.wav carry it, so c.wav drops out and two rows remain.
        tags.performItemClick(tags.getChildAt(1), 1, 1);
        FileListTest.waitForRows(activity, 2);
        assertEquals("a.wav", FileListTest.text(files.getChildAt(0), R.id.fileNameText));
        assertEquals("b.wav", FileListTest.text(files.getChildAt(1), R.id.fileNameText));
        assertEquals("birds", filter.getText().toString());

        tags = openFilter(filter);
        // Row 0, "All tags", lifts the filter, so all three files return and the label shows that
        // row's text.
        tags.performItemClick(tags.getChildAt(0), 0, 0);
        FileListTest.waitForRows(activity, 3);
        assertEquals("All tags", filter.getText().toString());
    }

    @Test
    public void tagQueriesFollowTheLinksOfExistingRows() throws Exception {
        // Without an activity, the storage folder is set here so that put builds absolute paths
        // under a real folder.
        Constants.STORAGE_FOLDER_FILE = RuntimeEnvironment.getApplication().getFilesDir();
        MetadataDAO dao = new MetadataDAO(RuntimeEnvironment.getApplication());
        String a = put(dao, "a.wav", wind, birds);
        String b = put(dao, "b.wav", birds);
        put(dao, "c.wav", TagData.create("rain", null, "typed"));
        // Putting an existing name again is expected to replace its tags, leaving rain with no
        // file behind it.
        put(dao, "c.wav");             // rain is no longer linked
        // put returns the path, and deleting that file's meta info leaves sea unlinked, so it must
        // not be listed either.
        dao.deleteFileMetaInfo(put(dao, "d.wav", TagData.create("sea", null, "typed")));

        TagData[] tags = dao.listTags();   // each linked tag once, by text
        assertArrayEquals(new TagData[] { birds, wind }, tags);
        // paths sorts its result, so the order in which listFiles returns the files is not tested.
        assertArrayEquals(new String[] { a, b }, paths(dao.listFiles(tags[0].getDbId())));
        assertArrayEquals(new String[] { a }, paths(dao.listFiles(tags[1].getDbId())));

        FileMetaInfo meta = dao.findMetaInfo(a);
        // Set.of throws on duplicate elements, so a tag returned twice by fillTags fails here as
        // well as a missing one.
        assertEquals(Set.of(wind, birds), Set.of(dao.fillTags(meta, meta.getId())));
        assertEquals(Set.of(wind, birds), Set.of(meta.getTags()));
        meta = dao.findMetaInfo(b);
        assertArrayEquals(new TagData[] { birds }, dao.fillTags(meta, meta.getId()));
    }

    /** Stores the tags of a file as the edit actions do. */
    private static String put(MetadataDAO dao, String name, TagData... tags) {
        FileMetaInfo meta = new FileMetaInfo();
        meta.setFileName(new File(Constants.STORAGE_FOLDER_FILE, name).getAbsolutePath());
        meta.setTags(tags);
        dao.putFileMetaInfo(meta);
        // The file need not exist on disk for the second test; only the path is stored.
        return meta.getFileName();
    }

    private static ListView openFilter(TextView filter) {
        filter.performClick();
        // The click shows the dialog, and the idle lets its list lay out before rows are read.
        AppTestSupport.idle();
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    private static String label(ListView list, int row) {
        // Filter rows are plain TextViews, so the label is the row view's own text.
        return ((TextView) list.getChildAt(row)).getText().toString();
    }

    private static String[] paths(FileMetaInfo[] files) {
        return Arrays.stream(files).map(FileMetaInfo::getFileName).sorted().toArray(String[]::new);
    }
}
