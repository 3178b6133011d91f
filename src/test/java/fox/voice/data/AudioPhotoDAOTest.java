/*
 * Checks that AudioPhotoDAO keeps a recording's picture in the .images folder beside it, named
 * after the recording's full file name plus .jpg, and that rename and delete act on those
 * pictures.
 */
package fox.voice.data;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class AudioPhotoDAOTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A renamed recording takes its picture along; one without a picture leaves no trace. */
    @Test
    public void renameMovesThePicture() throws Exception {
        File images = tmp.newFolder(".images");
        File a = new File(tmp.getRoot(), "a.mp3");
        new File(images, "a.mp3.jpg").createNewFile();

        // a.mp3 itself never exists, so the picture is found from the recording's name alone.
        AudioPhotoDAO.renameImageFile(a, new File(tmp.getRoot(), "b.mp3"));
        assertArrayEquals(new String[] {"b.mp3.jpg"}, images.list());

        // c.wav has no picture, so the call must neither fail nor touch the picture already there.
        AudioPhotoDAO.renameImageFile(new File(tmp.getRoot(), "c.wav"), new File(tmp.getRoot(), "d.wav"));
        assertArrayEquals(new String[] {"b.mp3.jpg"}, images.list());
    }

    /** Deleting removes only the pictures of the given recordings. */
    @Test
    public void deleteRemovesThePictures() throws Exception {
        File images = tmp.newFolder(".images");
        for (String name : new String[] {"a.mp3.jpg", "a.wav.jpg", "b.wav.jpg", "c.wav.jpg"}) {
            new File(images, name).createNewFile();
        }
        AudioPhotoDAO.deleteAudioImage(new File(tmp.getRoot(), "a.mp3"));
        AudioPhotoDAO.deleteAudioImages(new File[] {new File(tmp.getRoot(), "b.wav"), new File(tmp.getRoot(), "c.wav")});
        // a.wav.jpg survives although it shares the base name a with a.mp3, because pictures are
        // matched by the full name, extension included.
        assertArrayEquals(new String[] {"a.wav.jpg"}, images.list());
    }
}
