package fox.voice.audiorecorder;

import android.app.Activity;
import android.content.ComponentName;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import fox.voice.audiorecorder.service.RecorderService;
import fox.voice.data.MetadataDAO;
import fox.voice.utils.Constants;

import java.io.File;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** Steps the Recorder-page tests share. */
final class RecorderPageSteps {

    private RecorderPageSteps() {
    }

    /**
     * The system's part of the page's startService + bindService: the service is created and its
     * binder handed to the page. The microphone gives a tone.
     */
    static RecorderService provideRecorderService() {
        RecorderService service = Robolectric.buildService(RecorderService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), RecorderService.class), service.onBind(null));
        AppTestSupport.feedTone(440, 8000);
        return service;
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Records about ms with the big button; returns the file once the page shows it and has its row. */
    static File record(Activity activity, long ms) throws InterruptedException {
        // The metadata DB is made first: polling it below while the recorder creates it would open
        // it twice at once, and both opens would create the tables.
        MetadataDAO dao = new MetadataDAO(activity);
        dao.listTags();
        View button = activity.findViewById(R.id.actionImage);
        button.performClick();
        AppTestSupport.settle(ms);
        button.performClick();
        File file = new File(Constants.STORAGE_FOLDER_FILE, text(activity, R.id.fileNameText));
        View seekBar = activity.findViewById(R.id.seekBar);
        AppTestSupport.await(10000, () -> seekBar.getVisibility() == View.VISIBLE && dao.findMetaInfo(file.getAbsolutePath()) != null);
        return file;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static int icon(Activity activity, int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }
}
