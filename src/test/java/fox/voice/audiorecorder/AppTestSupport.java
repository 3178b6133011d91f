package fox.voice.audiorecorder;

import android.app.Activity;
import android.media.AudioRecord;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAudioRecord;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared steps of the job tests: start the main screen as the launcher does, run the main looper,
 * pick an action-bar item by its title, and feed the microphone a tone.
 */
public final class AppTestSupport {

    private AppTestSupport() {
    }

    public static MainActivity startMain() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs background work until the main looper has nothing more to do (bounded). */
    public static void settle(long waitMs) throws InterruptedException {
        long end = System.currentTimeMillis() + waitMs;
        do {
            Thread.sleep(20);
            idle();
        } while (System.currentTimeMillis() < end);
    }

    /** Runs the main looper until the condition holds; fails after ms. */
    public static void await(long ms, BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; !condition.getAsBoolean(); ) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            settle(20);
        }
    }

    /** Builds the options menu the way the action bar does and selects the item with that title. */
    public static boolean selectMenuItem(Activity activity, int titleRes) {
        Menu menu = new RoboMenu(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        String title = activity.getString(titleRes);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (title.contentEquals(item.getTitle())) {
                boolean handled = activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
                idle();
                return handled;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /**
     * Feeds every AudioRecord a sine of the given frequency and peak amplitude (16-bit samples,
     * the same on each channel). Like a microphone, a blocking read returns only once its samples
     * have had the time to arrive.
     */
    public static void feedTone(final double frequency, final int amplitude) {
        ShadowAudioRecord.setSourceProvider(new ShadowAudioRecord.AudioRecordSourceProvider() {
            @Override
            public ShadowAudioRecord.AudioRecordSource get(final AudioRecord record) {
                return new ShadowAudioRecord.AudioRecordSource() {
                    private long frame;

                    private short next(int channel) {
                        double t = (double) (frame / record.getChannelCount()) / record.getSampleRate();
                        frame++;
                        return (short) (amplitude * Math.sin(2 * Math.PI * frequency * t));
                    }

                    private void pace(int samples, boolean isBlocking) {
                        if (isBlocking) {
                            try {
                                Thread.sleep(samples * 1000L / record.getChannelCount() / record.getSampleRate());
                            } catch (InterruptedException e) {
                                Thread.currentThread().interrupt();
                            }
                        }
                    }

                    @Override
                    public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                        for (int i = 0; i < sizeInShorts; i++) {
                            audioData[offsetInShorts + i] = next(i);
                        }
                        pace(sizeInShorts, isBlocking);
                        return sizeInShorts;
                    }

                    @Override
                    public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                        ByteBuffer buffer = ByteBuffer.wrap(audioData, offsetInBytes, sizeInBytes).order(ByteOrder.LITTLE_ENDIAN);
                        for (int i = 0; i < sizeInBytes / 2; i++) {
                            buffer.putShort(next(i));
                        }
                        pace(sizeInBytes / 2, isBlocking);
                        return sizeInBytes - sizeInBytes % 2;
                    }
                };
            }
        });
    }
}
