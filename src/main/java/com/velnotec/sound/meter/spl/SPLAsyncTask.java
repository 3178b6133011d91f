/*
 * Computes a sound level from the latest audio buffer on a background thread and shows it on an
 * AudioViz. Producers pass buffers to setBuffer, start's loop reads that field, computes a value
 * with the native calculator or a fallback and posts it to the view; dispose stops the loop and
 * waits for it.
 */
package com.velnotec.sound.meter.spl;

import com.velnotec.sound.meter.widget.AudioViz;

public class SPLAsyncTask {
	private byte[] buffer = null;
	private volatile boolean running;
	private Thread calcThread;
	private boolean usingNoiseMeter;
	private int channels;
	private AudioViz viz;
	private double caliberation;

	private static final int MAX_DROP_COUNT = 10;
	private int dropCount = 0;

	public boolean isUsingNoiseMeter() {
		return usingNoiseMeter;
	}

	public void setUsingNoiseMeter(boolean usingNoiseMeter) {
		this.usingNoiseMeter = usingNoiseMeter;
	}

	public boolean isRunning() {
		return running;
	}

	public void setRunning(boolean running) {
		this.running = running;
	}

	public int getChannels() {
		return channels;
	}

	public void setChannels(int channels) {
		this.channels = channels;
	}

	public AudioViz getViz() {
		return viz;
	}

	public void setViz(AudioViz viz) {
		this.viz = viz;
	}

	public double getCaliberation() {
		return caliberation;
	}

	public void setCaliberation(double caliberation) {
		this.caliberation = caliberation;
	}

	public byte[] getBuffer() {
		return buffer;
	}

	public void setBuffer(byte[] buffer) {
		// The first MAX_DROP_COUNT (10) buffers are discarded; from the eleventh call on, each
		// buffer replaces the stored one.
		if (dropCount < MAX_DROP_COUNT)
			dropCount++;
		else
			this.buffer = buffer;
	}

	private void updateAudioViz(final double dSPL) {
		viz.post(new Runnable() {
			@Override
			public void run() {
				// Checked again on the UI thread so a value posted just before dispose does not
				// overwrite the final zero reading.
				if (running)
					viz.setDbValue(dSPL);
			}
		});
	}

	private double dummySPL(byte[] buf) {
		int nVal = 0;

		// higher order
		nVal = buf[0] << 8;
		nVal |= buf[1] & 0xff;
		// Reads the first two bytes big-endian and maps them to about 10 to 110: bytes 0x40 and
		// 0x00 give 16384, and 16384 / 65536 * 200 + 10 = 60.
		return ((double) Math.abs(nVal)) / 65536.0 * 200 + 10.;
	}

	public void start() {
		calcThread = new Thread(new Runnable() {
			@Override
			public void run() {
				while (running) {

					if (buffer != null && buffer.length != 0) {

						double dSPL;
						if (isUsingNoiseMeter())
							dSPL = SPLCalculator.calcSPL(buffer, channels,
									caliberation);
						else
							dSPL = dummySPL(buffer);

						updateAudioViz(dSPL);

						try {
							// Readings come about every 60 ms; with no buffer yet the loop polls
							// every 1 ms.
							Thread.sleep(60);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					} else
						try {
							Thread.sleep(1);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
				}
				// Once the loop ends the meter is reset to zero.
				viz.post(new Runnable() {
					@Override
					public void run() {
						viz.setDbValue(0.0);
					}
				});
				calcThread = null;
			}
		});
		running = true;
		calcThread.start();
	}

	public void dispose() {
		running = false;
		if (calcThread != null)
			try {
				calcThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
	}
}
