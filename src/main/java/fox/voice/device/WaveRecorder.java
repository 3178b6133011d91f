/*
 * Records microphone PCM into a wave file on a background thread, and can also echo each buffer to
 * an AudioTrack for live monitoring. record wraps the target file in a WaveFile, sets the flags
 * and starts the thread. The thread sets up the devices, tells the listener, starts the file, and
 * then reads fixed-size buffers until recording is cleared, writing each one to the file and to
 * the monitor track. Both the normal and the failure path pass through end(), and the monitor
 * track is torn down afterwards in a finally block. stop clears the flag and joins the thread, and
 * pause drops buffers while the device keeps being read.
 */
package fox.voice.device;

import android.content.Context;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.util.Log;

import fox.midi.utils.WaveFile;
import fox.voice.data.AudioSetting;

import java.io.File;
import java.io.IOException;

public class WaveRecorder implements Recorder {

    private AudioSetting setting;
    private volatile boolean recording = false;
    private volatile boolean paused = false;
    private long nRead;
    private DeviceListener deviceListener;
    private WaveFile waveFile = null;
    private RecorderThread activeRecorder;
    private AudioRecord audioRecord;
    /**
     * Read only when the devices are set up, so a change applies from the next recording.
     */
    private boolean liveRecording = false;
    private AudioTrack audioTrack = null;


    protected int volumeUpRatio = 1;

    @Override
    public void setVolumeUpRatio(int ratio) {
        this.volumeUpRatio = ratio;
    }

    public boolean isLiveRecording() {
        return liveRecording;
    }

    @Override
    public void setLiveRecording(boolean liveRecording) {
        this.liveRecording = liveRecording;
    }

    @Override
    public void setContext(Context act) {
    }

    @Override
    public AudioSetting getSetting() {
        return setting;
    }

    @Override
    public void init(AudioSetting setting) {
        this.setting = setting;
    }

    @Override
    public File getFile() {
        // Valid only after record(), which creates the WaveFile; before that the field is null.
        return waveFile.getWaveFile();
    }

    @Override
    public boolean isRecording() {
        return recording;
    }

    @Override
    public DeviceListener getDeviceListener() {
        return deviceListener;
    }

    @Override
    public void setDeviceListener(DeviceListener deviceListener) {
        this.deviceListener = deviceListener;
    }

    @Override
    public boolean isLiveRecordingSupported() {
        return true;
    }

    @Override
    public void record(File waveFile) {
        // The file's format comes from the setting, so init must be called first.
        this.waveFile = new WaveFile(waveFile, setting.sampleRate, setting.channelCount, setting.byteRate);

        recording = true;
        paused = false;
        nRead = 0;
        activeRecorder = new RecorderThread();
        activeRecorder.start();
    }


    @Override
    public void stop() {
        // Clearing the flag ends the loop after the current read, and join waits until end() has
        // ended the file and told the listener.
        recording = false;
        paused = false;

        if (activeRecorder != null) {
            try {
                activeRecorder.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            activeRecorder = null;
        }
    }

    @Override
    public void freeResource() {
    }

    @Override
    public long getTotalRecordMS() {
        // Worked in double arithmetic; for example, 176400 bytes at 88200 bytes per second gives
        // 2000 ms.
        return (long)(((double)nRead / setting.getBytePerSecond()) * 1000d);
    }

    private class RecorderThread extends Thread {

        @Override
        public void run() {
            try {
                prepareDevices();

                if (deviceListener != null) {
                    deviceListener.start(WaveRecorder.this);
                }

                waveFile.start();

                int nRecord;
                byte[] buffer = new byte[setting.inBufferSize];
                byte[] outBuffer = new byte[setting.inBufferSize];
                audioRecord.startRecording();

                while (recording) {
                    nRecord = audioRecord.read(buffer, 0, setting.inBufferSize);
                    // While paused the device is still read, so its buffer keeps draining, but the
                    // data is not counted, written or echoed.
                    if (!paused) {
                        nRead += nRecord;
                        if (deviceListener != null) {
                            long nMS = getTotalRecordMS();
                            // Elapsed ms is passed both as the position and as the total, because
                            // a recording's length grows as it goes.
                            deviceListener.progress(WaveRecorder.this, nMS, nMS, nRead);
                            deviceListener.showAudioViz(WaveRecorder.this, buffer, nRecord);
                        }

                        waveFile.writeData(buffer, nRecord);

                        if (audioTrack != null) {
                            // The echoed bytes are copied into a second buffer of the same size
                            // before being written to the track.
                            System.arraycopy(buffer, 0, outBuffer, 0, nRecord);
                            audioTrack.write(outBuffer, 0, nRecord);
                        }

                        // The l suffix makes the limit a long, 3221225472 bytes, since the same
                        // product would overflow in int arithmetic; the loop ends at its next
                        // check after the buffer that crosses it.
                        if (nRead > 3*1024*1024*1024l){
                            recording=false;
                        }
                    }
                }

                audioRecord.stop();

                end(null);


            } catch (Throwable t) {
                Log.e("AAA", "recorder error", t);
                end(t);
            }
            finally {
                // Runs after end() on both paths and clears the field, so the next take builds a
                // fresh monitor track.
                if (audioTrack != null) {
                    audioTrack.stop();
                    audioTrack.release();
                    audioTrack = null;
                }
            }
        }
    }

    /**
     * Releases the device and ends the wave file before telling the listener, so the listener
     * gets a finished file, or else the error that kept it from being finished. It is also used
     * for the failure path, with the cause passed on.
     */
    private void end(Throwable t) {
        recording = false;
        paused = false;

        if (audioRecord != null) {
            audioRecord.release();
            audioRecord = null;
        }

        // An IOException from ending the file becomes the reported cause only if no earlier error
        // is already being passed on.
        try {
            waveFile.end();
        } catch (IOException e) {
            e.printStackTrace();
            if (t == null) {
                t = e;
            }
        }

        if (deviceListener != null) {
            deviceListener.end(WaveRecorder.this, t);
        }
    }

    @Override
    public HeavyLoadProgressListener getHeavyLoadProgressListener() {
        return null;
    }

    @Override
    public void setHeavyLoadProgressListener(HeavyLoadProgressListener listener) {
    }


    private void prepareDevices() {
        // The device's internal buffer is ten times the size of each read.
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, setting.sampleRate,
                setting.inChannelConfiguration, setting.audioEncoding, setting.inBufferSize * 10);
        if (audioRecord.getState() == AudioRecord.STATE_UNINITIALIZED) {
            // Released and cleared here before throwing, so end() does not release it again.
            audioRecord.release();
            audioRecord = null;
            throw new AudioDeviceException(AudioDeviceException.DEVICE_TYPE_RECORD);
        }

        // Monitoring is optional: if the track fails to initialise it is released and dropped, and
        // the recording goes on without any echo.
        if (isLiveRecording()) {
            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, setting.sampleRate,
                    setting.outChannelConfiguration, setting.audioEncoding,
                    setting.outBufferSize, AudioTrack.MODE_STREAM);
            if (audioTrack.getState() == AudioTrack.STATE_UNINITIALIZED) {
                audioTrack.release();
                audioTrack = null;
            }
            else {
                audioTrack.setStereoVolume(0.7f, 0.7f);
                audioTrack.play();
            }
        }
    }

    @Override
    public void pause() {
        paused = true;
    }

    @Override
    public void resume() {
        paused = false;
    }

    @Override
    public boolean isPaused() {
        return paused;
    }
}
