/*
 * Plays the PCM data of a wave file through an AudioTrack in stream mode, on a background thread,
 * from a chosen millisecond offset. play turns the offset into a frame-aligned byte position, sets
 * the playing flag and starts the thread. The thread opens the device, skips the header and
 * offset, then writes fixed-size chunks while playing is true, reporting progress and
 * visualisation data to the listener. end clears the flag, tells the listener and releases the
 * track on both the normal and the error path. stop clears the flag and waits for the thread, and
 * init must come before play because every step reads the setting.
 */
package fox.voice.device;

import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import fox.voice.data.AudioSetting;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;

public class WavePlayer implements Player {

    private AudioSetting setting;
    private DeviceListener deviceListener;
    private File fileWave;
    /**
     * Used both as the AudioTrack buffer size and as the size of each read from the file.
     */
    private int playBufSize;
    /**
     * Byte position within the data section: the start offset at first, then advanced by each
     * read.
     */
    private int nRead;
    private volatile boolean playing;

    private PlayerThread activePlayer;
    private AudioTrack audioTrack;


    @Override
    public void init(AudioSetting setting) {
        this.setting = setting;
        this.playBufSize = setting.outBufferSize;
    }

    @Override
    public AudioSetting getSetting() {
        return setting;
    }

    public void setSetting(AudioSetting setting) {
        this.setting = setting;
    }

    @Override
    public boolean isPlaying() {
        return playing;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    @Override
    public void play(File f) {
        play(f, 0);
    }

    @Override
    public void play(File f, int ms) {
        this.fileWave = f;
        // The long cast keeps the product from overflowing int for long offsets; for example,
        // 88200 bytes per second and 1500 ms give 132300.
        this.nRead = (int) ((long) setting.getBytePerSecond() * ms / 1000);
        int nAligned = setting.byteRate * setting.channelCount;
        if (this.nRead % nAligned != 0) {
            // Rounds down to a whole multiple of the frame size; for example, 441 bytes with a
            // frame size of 2 becomes 440.
            this.nRead = (this.nRead / nAligned) * nAligned;
        }

        // Set before the thread starts, so the loop condition already holds when it runs.
        playing = true;
        activePlayer = new PlayerThread();
        activePlayer.start();
    }

    @Override
    public DeviceListener getDeviceListener() {
        return deviceListener;
    }

    @Override
    public void setDeviceListener(DeviceListener playerListener) {
        this.deviceListener = playerListener;
    }

    @Override
    public void stop() {
        // The loop notices the cleared flag at its next check, after at most one more chunk; join
        // then waits until end() has run.
        playing = false;

        if (activePlayer != null) {
            try {
                activePlayer.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            activePlayer = null;
        }
    }

    private void prepareDevice() {
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, setting.sampleRate,
                setting.outChannelConfiguration, setting.audioEncoding,
                playBufSize, AudioTrack.MODE_STREAM);
        if (audioTrack.getState() == AudioTrack.STATE_UNINITIALIZED) {
            // Thrown inside the player thread, where the catch passes it to end(), which releases
            // the track.
            throw new AudioDeviceException(AudioDeviceException.DEVICE_TYPE_PLAY);
        }

        audioTrack.setStereoVolume(0.7f, 0.7f);
    }

    @Override
    public void freeResource() {
    }


    private class PlayerThread extends Thread {

        @Override
        public void run() {
            try {
                prepareDevice();

                if (deviceListener != null) {
                    deviceListener.start(WavePlayer.this);
                }

                int nRecord;
                byte[] buffer = new byte[playBufSize];
                audioTrack.play();

                BufferedInputStream bis = new BufferedInputStream(new FileInputStream(fileWave));
                // The skip covers a 44-byte header followed by the aligned start offset.
                bis.skip(nRead + 44);  // wave header 44 bytes

                long lTotal = fileWave.length() - 44;
                // Duration of the data section in ms; for example, an 882044-byte file at 88200
                // bytes per second gives 10000.
                int nTotal = (int) (((float) lTotal / setting.getBytePerSecond()) * 1000f);
                // Seeded with a positive value so the loop runs at least once.
                nRecord = 1;

                try {
                    while (playing && nRecord > 0) {
                        //read data from the wave file
                        nRecord = bis.read(buffer, 0, playBufSize);
                        if (nRecord < 0) {
                            break;
                        }
                        nRead += nRecord;

                        if (deviceListener != null) {
                            int nMS = (int) (((float) nRead / setting.getBytePerSecond()) * 1000f);
                            deviceListener.progress(WavePlayer.this, nMS, nTotal, (int) fileWave.length());
                            deviceListener.showAudioViz(WavePlayer.this, buffer, nRecord);
                        }

                        audioTrack.write(buffer, 0, nRecord);
                    }

                    // nRecord is at or below zero only when the file ran out, not after stop, so
                    // only a finished play reports full progress.
                    if (deviceListener != null && nRecord <= 0) { // play complete
                        deviceListener.progress(WavePlayer.this, nTotal, nTotal, (int) fileWave.length());
                    }
                } finally {
                    bis.close();
                }

                // Reached only without an exception; the catch path goes straight to end(t).
                audioTrack.stop();

                end(null);

            } catch (Throwable t) {
                Log.e("AAA", "player error", t);
                end(t);
            }
        }
    }

    private void end(Throwable t) {
        playing = false;

        if (deviceListener != null) {
            deviceListener.end(WavePlayer.this, t);
        }

        if (audioTrack != null) {
            audioTrack.release();
        }
    }
}
