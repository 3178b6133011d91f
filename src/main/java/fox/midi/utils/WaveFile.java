/*
 * Writes PCM audio to a WAV file: start writes 44 placeholder bytes, writeData streams the samples
 * and counts them, and end rewrites the header with the final sizes. The File constructor instead
 * reads channels, sample rate and sample width from an existing file's canonical header. Here
 * byteRate means bytes per sample in one channel, not the header's byte rate.
 */
package fox.midi.utils;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public class WaveFile {
	private File waveFile;
	private DataOutputStream waveFileDOS;
	public int sampleRate;
	public int channels;
	public int byteRate;
	/**
	 * Total bytes passed through writeData; end writes it as the data chunk size.
	 */
	private int wroteBytes;
	public WaveFile(File waveFile, int sampleRate, int channels, int byteRate) {
		this.waveFile = waveFile;
		this.sampleRate = sampleRate;
		this.channels = channels;
		this.byteRate = byteRate;
	}
	/**
	 * Fields are read at the fixed offsets of a canonical 44-byte header, little-endian.
	 */
	public WaveFile(File wave) throws IOException {
		this.waveFile = wave;
		BufferedInputStream bis = new BufferedInputStream(new FileInputStream(wave));
		try {
			byte[] b4Buffer = new byte[4];
			byte[] b2Buffer = new byte[2];
			bis.read(b4Buffer); // RIFF
			bis.read(b4Buffer); // Total Size
			bis.read(b4Buffer); // WAVE
			bis.read(b4Buffer); // fmt
			bis.read(b4Buffer); // size
			bis.read(b2Buffer); // format
			bis.read(b2Buffer); // channels
			this.channels = byteToInt(b2Buffer);
			bis.read(b4Buffer); // sample rate
			this.sampleRate = byteToInt(b4Buffer);
			bis.read(b4Buffer); // byte rate
			bis.read(b2Buffer); // block align, byte per sample
			bis.read(b2Buffer); // bits per sample
			// Bits per sample to bytes, e.g. 16 gives 2.
			this.byteRate = byteToInt(b2Buffer) / 8;
		} finally {
			bis.close();
		}
	}
	public File getWaveFile() {
		return waveFile;
	}
	public DataOutputStream start() throws IOException {
		DataOutputStream dos = null;
		if (waveFile != null) {
			dos = waveFileDOS = new DataOutputStream(new FileOutputStream(waveFile));
			// Keeps room for the header so the samples start at offset 44, where the header end
			// writes will point.
			waveFileDOS.write(new byte[44]);
		}
		return dos;
	}
	public void end() throws IOException {
		if (waveFileDOS != null) {
			// Closed first so every sample reaches the file before the header overwrites its first
			// 44 bytes.
			waveFileDOS.close();
			waveFileDOS = null;
		}
		RandomAccessFile raFile = new RandomAccessFile(waveFile, "rwd");
		try {
			writeHeader(raFile, wroteBytes);
		} finally {
			raFile.close();
		}
	}
	private void writeHeader(RandomAccessFile randomAccessFile, int size) throws IOException {
		if (waveFile != null) {
		    randomAccessFile.writeBytes("RIFF");
		    // RIFF chunk size: whole file minus the 8-byte RIFF header
		    randomAccessFile.write(intToByteArray(size + 36), 0, 4);
		    randomAccessFile.writeBytes("WAVE");
		    randomAccessFile.writeBytes("fmt ");
		    // 16 is the size of a PCM fmt chunk, and the format value 1 below marks uncompressed
		    // PCM.
		    randomAccessFile.write(intToByteArray(16), 0, 4);
		    randomAccessFile.write(shortToByteArray((short) 1), 0, 2);
		    randomAccessFile.write(shortToByteArray((short) channels), 0, 2);
		    randomAccessFile.write(intToByteArray(sampleRate), 0, 4);
		    // For 44100 Hz stereo 16-bit, byteRate 2 gives 2 * 44100 * 2 = 176400 bytes per second
		    // and a block align of 4.
		    randomAccessFile.write(intToByteArray(byteRate * sampleRate * channels), 0, 4);
		    randomAccessFile.write(shortToByteArray((short) (byteRate * channels)), 0, 2);
		    randomAccessFile.write(shortToByteArray((short) (byteRate * 8)), 0, 2);
		    randomAccessFile.writeBytes("data");
		    randomAccessFile.write(intToByteArray(size), 0, 4);
		}
	}
	public void writeData(byte[] data, int size) throws IOException {
		if (waveFileDOS != null) {
			waveFileDOS.write(data, 0, size);
			wroteBytes += size;
		}
	}
	/**
	 * Little-endian, e.g. 176400 = 0x0002B110 gives bytes 0x10, 0xB1, 0x02, 0x00.
	 */
	private static byte[] intToByteArray(int i) {
		byte[] b = new byte[4];
		b[0] = (byte) (i & 0xff);
		b[1] = (byte) ((i >> 8) & 0xff);
		b[2] = (byte) ((i >> 16) & 0xff);
		b[3] = (byte) ((i >> 24) & 0xff);
		return b;
	}
	private static byte[] shortToByteArray(short data) {
		return new byte[] { (byte) (data & 0xff), (byte) ((data >>> 8) & 0xff) };
	}
	/**
	 * Little-endian decode: {0x44, 0xAC, 0x00, 0x00} gives 44100; a single byte is sign-extended
	 * and any other length gives 0.
	 */
	private static int byteToInt(byte[] data) {
		int i = 0;
		switch (data.length) {
		case 1: i = data[0]; break;
		case 2: i = (data[1] & 0xff) << 8 | (data[0] & 0xff); break;
		case 3: i = (data[2] & 0xff) << 16 | (data[1] & 0xff) << 8 | (data[0] & 0xff); break;
		case 4: i = (data[3] & 0xff) << 24 | (data[2] & 0xff) << 16 | (data[1] & 0xff) << 8 | (data[0] & 0xff); break;
		}
		return i;
	}
}
