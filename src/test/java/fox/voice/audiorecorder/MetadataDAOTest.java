/*
 * Tests MetadataDAO against the app database. Each file name inside the storage folder maps to one
 * row, and later writes find that row by name and keep stored values they do not supply. Names
 * outside the folder are refused. A row's tags are replaced whole, tags are shared between files,
 * and deleting a row removes its tag links and any tag no file uses any more.
 */
package fox.voice.audiorecorder;

import fox.voice.data.FileMetaInfo;
import fox.voice.data.MetadataDAO;
import fox.voice.data.TagData;
import fox.voice.utils.Constants;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class MetadataDAOTest {

    /**
     * The folder is set as the storage folder before each put, because the DAO accepts only names
     * inside it.
     */
    private final File folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "rec");
    private final String a = new File(folder, "a.wav").getAbsolutePath();
    private final MetadataDAO dao = new MetadataDAO(RuntimeEnvironment.getApplication());

    /**
     * An id of -1 means the row is unknown and is found by name. Each tag is created with the
     * "typed" kind, the created-at time is always 1000, and the result is the row id, or -1 when
     * refused.
     */
    private int put(int id, String name, float length, String author, String... tags) {
        Constants.STORAGE_FOLDER_FILE = folder;
        TagData[] data = new TagData[tags.length];
        for (int i = 0; i < tags.length; i++) {
            data[i] = TagData.create(tags[i], null, "typed");
        }
        return dao.putFileMetaInfo(id, name, data, null, null, length, 1000L, author, null, null, null, null);
    }

    private static String texts(TagData[] tags) {
        StringBuilder sb = new StringBuilder();
        for (TagData tag : tags) {
            sb.append(tag.getText());
        }
        return sb.toString();
    }

    @Test
    public void oneRowPerNameInsideTheStorageFolder() {
        int id = put(-1, a, 2.5f, "me");
        // the same name with the id unknown finds the row; no length and no author keep theirs
        assertEquals(id, put(-1, a, 0f, null));
        assertEquals(id, dao.findFileMetaId(a));
        FileMetaInfo meta = dao.findMetaInfo(a);
        assertEquals(a, meta.getFileName());
        assertEquals(2.5f, meta.getLengthSec(), 0f);
        assertEquals(1000L, meta.getCreatedAt());
        assertEquals("me", meta.getAuthor());

        // ".../rec.wav" begins with the folder path ".../rec" as a string but lies beside the
        // folder, not in it, so it is refused.
        String outside = folder.getPath() + ".wav";
        assertEquals(-1, put(-1, outside, 1f, null));
        assertEquals(-1, dao.findFileMetaId(outside));
        assertNull(dao.findMetaInfo(outside));
    }

    @Test
    public void tagsAreReplacedAndGoWithTheRow() {
        String b = new File(folder, "b.wav").getAbsolutePath();
        int id = put(-1, a, 1f, null, "x", "y");
        put(-1, b, 1f, null, "y");
        // The tags are replaced by z, y, z. The duplicate z is stored once, and the row's tags
        // read back as "yz".
        put(id, a, 1f, null, "z", "y", "z");
        assertEquals("yz", texts(dao.fillTags(new FileMetaInfo(), id)));
        // x is linked to no file any more; y, shared by both files, is one tag
        assertEquals("yz", texts(dao.listTags()));
        // Tags are listed y first, so index 0 is the tag shared by both files.
        int y = dao.listTags()[0].getDbId();
        assertEquals(2, dao.listFiles(y).length);

        // Deleting a drops its tag links. z, used by no other file, disappears, while y stays for
        // b.
        dao.deleteFileMetaInfo(a);
        assertNull(dao.findMetaInfo(a));
        assertEquals(0, dao.fillTags(new FileMetaInfo(), id).length);
        assertEquals("y", texts(dao.listTags()));
        assertEquals(b, dao.listFiles(y)[0].getFileName());
    }
}
