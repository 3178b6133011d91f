/*
 * Records microphone PCM into an MP3 file on a background RecorderThread and can echo the sound to
 * a live AudioTrack. record resets the counters and starts the thread, which opens the devices. On
 * ARMv7-A it encodes each buffer as it is read; on other CPUs it writes raw PCM to a hidden
 * temporary file and converts that file once recording stops. The volatile recording and paused
 * flags are the caller's only link to the thread: stop and pause just flip them, and the loop
 * reacts after its current read. end releases the recorder and notifies the listener, with null on
 * success.
 */
package fox.voice.device;

import android.content.Context;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.util.Log;

import fox.midi.utils.MP3File;
import fox.voice.audiorecorder.R;
import fox.voice.data.AudioSetting;
import fox.voice.utils.Constants;
import fox.voice.utils.TrackerUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;

public class MP3Recorder implements Recorder
{
	private Context context;
	private RecorderThread activeRecorder;
	private AudioRecord audioRecord;
	private AudioTrack audioTrack = null;
	private AudioSetting.MP3AudioSetting setting;
	private volatile boolean recording = false;
	private DeviceListener deviceListener;
	private HeavyLoadProgressListener loadListener;
	private File file = null;
	private MP3File mp3File = null;
	/**
	 * Bytes of PCM accepted while not paused; elapsed time is derived from this count.
	 */
	private long nRead;
	private volatile boolean paused = false;
	private boolean liveRecording = false;
	protected int volumeUpRatio = 1;	
	@Override
	public void setVolumeUpRatio(int volumeUpRatio)
	{
		this.volumeUpRatio = volumeUpRatio;
	}
	public boolean isLiveRecording()
	{
		return liveRecording;
	}
	@Override
	public void setLiveRecording(boolean liveRecording)
	{
		this.liveRecording = liveRecording;
	}
	@Override
	public void setContext(Context context)
	{
		this.context = context;
	}
	@Override
	public AudioSetting getSetting()
	{
		return setting;
	}	
	@Override
	public void init(AudioSetting setting)
	{
		if (setting instanceof AudioSetting.MP3AudioSetting)
		{
		    this.setting = (AudioSetting.MP3AudioSetting) setting;
		}
	}
	@Override
	public boolean isRecording()
	{
		return recording;
	}
	@Override
	public DeviceListener getDeviceListener()
	{
		return deviceListener;
	}
	@Override
	public void setDeviceListener(DeviceListener deviceListener)
	{
		this.deviceListener = deviceListener;
	}
	@Override
	public File getFile()
	{
		return file;
	}
	@Override
	public boolean isLiveRecordingSupported()
	{
		// Live monitoring is always offered; prepareDevices falls back to no monitoring if the
		// track fails to initialise.
		return true;
	}
	@Override
	public void record(File file)
	{
		this.file = file;
		this.recording = true;
		this.paused = false;
		this.nRead = 0;
		activeRecorder = new RecorderThread();
		activeRecorder.start();
	}
	private class RecorderThread extends Thread
	{
		private void convertToMP3(File fileTmp) throws Exception
		{
			// Read size is channelCount × 1152 × byteRate, so 2 channels with a byteRate of 2 give
			// 4608 bytes.
			int bufferSize = setting.channelCount * 1152 * setting.byteRate;
			byte[] buffer = new byte[bufferSize];
			mp3File = new MP3File(setting.sampleRate, setting.channelCount, setting.byteRate, setting.bitRate, volumeUpRatio, file.getAbsolutePath());
			mp3File.start();
			FileInputStream fis = new FileInputStream(fileTmp);
			int nRecord = 1;
			// The dialog's maximum is the temporary file's size and its progress is the bytes read
			// so far, so the bar fills as the file is consumed.
			if (loadListener != null) {
				loadListener.showDialog(MP3Recorder.this, context.getString(R.string.dialog_desc_converting_mp3), (int) fileTmp.length());
			}
			int nProcessed = 0;
			while(nRecord > 0)
			{
				Thread.sleep(10);
				nRecord = fis.read(buffer);
				if (nRecord < 0) break;
				nProcessed += nRecord;
				if (loadListener != null) {
					loadListener.progress(MP3Recorder.this, context.getString(R.string.dialog_desc_converting_mp3), nProcessed);
				}
				mp3File.writeData(buffer, nRecord);
			}
			if (loadListener != null) {
				loadListener.hideDialog(MP3Recorder.this);
			}
			// The temporary file is deleted only after a full conversion; an exception leaves it
			// on disk.
			mp3File.end();
			fis.close();
			fileTmp.delete();
		}
		
		private void offlineEncoding(AudioTrack live) throws Exception
		{
			// Raw PCM goes to a hidden file beside the target, with a leading dot and a .pcm
			// suffix: take.mp3 gives .take.mp3.pcm.
			File fileTmp = new File(file.getParentFile(), "." + file.getName() + ".pcm");
			if (deviceListener != null) {
				deviceListener.start(MP3Recorder.this);
			}
			byte[] buffer = new byte[setting.inBufferSize];
			byte[] outBuffer = new byte[setting.inBufferSize];
			audioRecord.startRecording();
			FileOutputStream fos = new FileOutputStream(fileTmp); 
			while(recording)
			{
				// The device is read even while paused, but paused buffers are dropped and stay
				// out of the count, the monitor and the file.
				int nRecord = audioRecord.read(buffer, 0, buffer.length);
				if (!paused)
				{
					nRead += nRecord;
					if (deviceListener != null)
					{
						long nMS = (long) (((double) nRead / (double) setting.getBytePerSecond()) * 1000);
						deviceListener.progress(MP3Recorder.this, nMS, nMS, nRead);
						deviceListener.showAudioViz(MP3Recorder.this, buffer, nRecord);
					}
					if (live != null)
					{
						System.arraycopy(buffer, 0, outBuffer, 0, nRecord);
						live.write(outBuffer, 0, nRecord);
					}
					fos.write(buffer, 0, nRecord);	
				}
			}
			audioRecord.stop();
			fos.close();
			// Conversion runs on this thread after recording stops, so the listener's end callback
			// arrives only after the MP3 is written.
			convertToMP3(fileTmp);
			end(null);
		}
		private int flushBufferToMP3(ByteBuffer bBuffer, int jniBuffer, boolean end)
		{
			int nWrote = 0;
			// An empty buffer writes nothing. Unless end is set, data is written only once the
			// position reaches jniBuffer.
			if (bBuffer.position() < 1) return nWrote;
			if (end || bBuffer.position() >= jniBuffer)
			{
				byte[] data = bBuffer.array();
				int nLeft = data.length, nPos = 0;
				byte[] aOutput = new byte[jniBuffer];
				// Takes full jniBuffer chunks from the backing array while more than one chunk
				// remains; with 2500 bytes and a jniBuffer of 1000, it writes two chunks and
				// leaves 500.
				while (nLeft > jniBuffer)
				{
					System.arraycopy(data, nPos, aOutput, 0, jniBuffer);
					nWrote += mp3File.writeData(aOutput, jniBuffer);
					nLeft -= jniBuffer;
					nPos += jniBuffer;
				}
				if (end)
				{
					// At end the remainder goes into a fresh zeroed array, so the last write is a
					// full jniBuffer-sized chunk padded with zeros.
					aOutput = new byte[jniBuffer];
					System.arraycopy(data, nPos, aOutput, 0, nLeft);
					nWrote += mp3File.writeData(aOutput, jniBuffer);
				}
				else
				{
					// keep the unwritten tail at the start of the buffer
					bBuffer.position(0);
					bBuffer.put(data, nPos, nLeft);
				}
			}
			return nWrote;
		}
		private void onlineEncoding(AudioTrack live) throws Exception
		{
			if (deviceListener != null) {
				deviceListener.start(MP3Recorder.this);
			}
			byte[] buffer = new byte[setting.inBufferSize];
			byte[] outBuffer = new byte[setting.inBufferSize];
			Log.i(MP3Recorder.class.getSimpleName(), "use ratio: " + volumeUpRatio);
			mp3File = new MP3File(setting.sampleRate, setting.channelCount, setting.byteRate, setting.bitRate, volumeUpRatio, file.getAbsolutePath());
			mp3File.start();
			audioRecord.startRecording();
			while(recording)
			{
				int nRecord = audioRecord.read(buffer, 0, buffer.length);
				if (!paused)
				{
					nRead += nRecord;
					// Each buffer is encoded as it arrives, and the value writeData returns is
					// what progress reports as the byte count.
					int nFileSize = mp3File.writeData(buffer, nRecord);
					if (live != null)
					{
						System.arraycopy(buffer, 0, outBuffer, 0, nRecord);
						live.write(outBuffer, 0, nRecord);
					}
					if (deviceListener != null)
					{
						int nMS = (int) (((float) nRead / setting.getBytePerSecond()) * 1000);
						deviceListener.progress(MP3Recorder.this, nMS, nMS, nFileSize);
						deviceListener.showAudioViz(MP3Recorder.this, buffer, nRecord);
					}
					if(nFileSize > 3L * 1024 * 1024 * 1024)
					{
					    recording = false;
					}
				}
			}
			mp3File.end();
			audioRecord.stop();
			end(null);
		}
	    @Override
		public void run()
		{
			try
			{
				// If device setup fails, the failure goes through end and the thread quits without
				// encoding.
				prepareDevices();
			}
			catch(Throwable t)
			{
				Log.e(MP3Recorder.class.getSimpleName(), "prepare device failed", t);
				TrackerUtils.trackError("prepare device failed", t.getMessage());
				end(t);
				return;
			}
			try
			{
				// The encoding path depends only on the CPU check: direct encoding on ARMv7-A, a
				// temporary PCM file otherwise.
				if (Constants.isARM7vA())
				{
					TrackerUtils.trackCPUType(EVENT_ARMV7A);
					onlineEncoding(audioTrack);
				}
				else
				{
					TrackerUtils.trackCPUType(EVENT_NONARMV7A);
					offlineEncoding(audioTrack);
				}
			}
			catch(Throwable t)
			{
				Log.e(MP3Recorder.class.getSimpleName(), "recorder error", t);
				TrackerUtils.trackError("mp3recorder.run.end", t.getMessage());
				end(t);
				return;
			}
			finally
			{
				// The monitor track is stopped and released on every exit from encoding, including
				// errors.
				if (audioTrack != null)
				{
					audioTrack.stop();
					audioTrack.release();
					audioTrack = null;
				}
			}
		}
	}
	private static final String EVENT_ARMV7A = "armeabi-v7a";
	private static final String EVENT_NONARMV7A = "non-armeabi-v7a";
	
	private void prepareDevices()
	{
		// The capture buffer is ten times inBufferSize, while each read asks for inBufferSize
		// bytes.
		audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, setting.sampleRate, setting.inChannelConfiguration, setting.audioEncoding, setting.inBufferSize * 10);
		// The recorder is released and the failure thrown, and run reports it through end.
		if (audioRecord.getState() == AudioRecord.STATE_UNINITIALIZED)
		{
			audioRecord.release();
			audioRecord = null;
			throw new AudioDeviceException(AudioDeviceException.DEVICE_TYPE_RECORD);
		}
		if (isLiveRecording())
		{
			audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, setting.sampleRate, setting.outChannelConfiguration, setting.audioEncoding, setting.outBufferSize, AudioTrack.MODE_STREAM);
			// A track that fails to initialise is dropped, so recording goes on without live
			// monitoring.
			if (audioTrack.getState() == AudioTrack.STATE_UNINITIALIZED)
			{
				audioTrack.release();
				audioTrack = null;
			}
			else
			{
				audioTrack.setStereoVolume(0.7f, 0.7f);
				audioTrack.play();
			}
		}
	}
	@Override
	public void stop()
	{
		// Only clears the flags and returns at once; the thread ends its loop after its current
		// read, finishes the file and reports through end.
		recording = false;
		paused = false;
		if (activeRecorder != null)
		{
			activeRecorder = null;
		}
	}
	@Override
	public void freeResource()
	{
		
	}
	public long getTotalRecordMS()
	{
		// Uses the same formula as the progress reports: 88200 bytes at 44100 bytes per second
		// gives 2000 ms.
		return (long) (((double) nRead / (double) setting.getBytePerSecond()) * 1000);
	}
	@Override
	public HeavyLoadProgressListener getHeavyLoadProgressListener()
	{
		return loadListener;
	}
	@Override
	public void setHeavyLoadProgressListener(HeavyLoadProgressListener listener)
	{		
	    this.loadListener = listener;
	}
	private void end(Throwable t)
	{
		// The recorder is released and the flags cleared before the listener is told, so
		// isRecording is already false inside the end callback.
		recording = false;
		paused = false;
		if (audioRecord != null) {
			audioRecord.release();
			audioRecord = null;
		}
		if (deviceListener != null)
		{
			deviceListener.end(this, t);
		}
	}
	
	public void pause()
	{
		// While paused the thread keeps reading but discards what it reads, so paused time is
		// absent from the file and from getTotalRecordMS.
		this.paused = true;
	}
	public void resume()
	{
		this.paused = false;
	}	
	public boolean isPaused()
	{
		return this.paused;
	}
}
