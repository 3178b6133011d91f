/*
 * Feeds audio bytes from a caller-supplied InputStream into a wave file on a background thread,
 * standing in for a live recording. doRecord resets the byte count and the flags and starts the
 * thread. The thread reads the stream in 1 KiB blocks until the stream ends or the recording flag
 * is cleared, then ends the wave file and closes the stream. stop clears the flag and waits for
 * the thread, pause and resume toggle a flag the loop checks once per block, and errorOccurred
 * reports how the last run ended.
 */
package fox.voice.device;

import fox.midi.utils.WaveFile;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

public class TestRecorder extends AbstractRecorder {

    private RecorderThread recorder = null;
    private long nRead;
    private InputStream testDataInput = null;
    private volatile boolean paused = false;
    private boolean errorOccurred;

    public InputStream getTestDataInput() {
        return testDataInput;
    }

    public void setTestDataInput(InputStream testDataInput) {
        this.testDataInput = testDataInput;
    }

    @Override
    public long getTotalRecordMS() {
        // Multiplying before dividing keeps sub-second precision in integer arithmetic; for
        // example, 44100 bytes read at 88200 bytes per second gives 500 ms.
        return nRead * 1000 / setting.getFileBytePerSecond();
    }

    @Override
    public void stop() {
        recording = false;
        paused = false;
        try {
            // Waiting here means the wave file has been ended and the input closed by the time
            // stop returns.
            recorder.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void freeResource() {

    }


    private class RecorderThread extends Thread {

        @Override
        public void run() {
            // Without an input stream the thread returns at once, and no wave file is created or
            // started.
            if (getTestDataInput() != null) {
                WaveFile waveFile = new WaveFile(file, setting.sampleRate, setting.channelCount, setting.byteRate);

                try {
                    dispatchStart();
                    waveFile.start();
                    byte[] buffer = new byte[1024];
                    int nRecord;
                    BufferedInputStream in = new BufferedInputStream(getTestDataInput());

                    while (recording) {
                        nRecord = in.read(buffer, 0, buffer.length);
                        // A negative read means end of stream, which ends the take the same way
                        // stop does.
                        if (nRecord < 0) {
                            break;
                        }
                        // While paused, blocks are still read and dropped, so the input moves on
                        // but that part is neither counted nor written.
                        if (!paused) {
                            nRead += nRecord;
                            dispatchProgress(nRecord, nRead, buffer);
                            waveFile.writeData(buffer, nRecord);
                        }
                    }

                    errorOccurred = false;
                } catch (Throwable e) {
                    // Any Throwable in the loop, or in ending the wave file below, marks the
                    // recording as failed. The flag is only reset by a run that completes normally.
                    errorOccurred = true;
                }
                finally {
                    // Runs on both the normal and the failure path, so the file is always ended
                    // and the input closed; an IOException here marks the run as failed even after
                    // a clean loop.
                    try {
                        waveFile.end();
                        getTestDataInput().close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        errorOccurred = true;
                    }
                }
            }
        }
    }

    @Override
    protected void doRecord() {
        recording = true;
        paused = false;
        // Reset so getTotalRecordMS measures only this take.
        nRead = 0;
        recorder = new RecorderThread();
        recorder.start();
    }

    public boolean isErrorOccurred() {
        return errorOccurred;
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
