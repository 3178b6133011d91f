/*
 * Either drives a native LAME encoder, created in the first constructor, fed 16-bit PCM through
 * writeData and closed by end, or, through the File constructor, reads channel count, sample rate
 * and bit rate from an existing audio file's header.
 */
package fox.midi.utils;

import java.io.File;
import java.io.IOException;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.AudioHeader;

public class MP3File {
    private long lame;
    public int channels;
    public int byteRate;
    public int sampleRate;
    public long bitRate;

    public MP3File(int samplerate, int channels, int byteRate, int bitrate, float scale, String fileName) {
        lame = LameJNI.lame_init(samplerate, channels, bitrate, scale, fileName);
        this.channels = channels;
        this.byteRate = byteRate;
        this.sampleRate = samplerate;
        this.bitRate = bitrate;
    }

    public void start() {

    }

    public int writeData(byte[] data, int size) {
        // Converts a byte count to samples per channel, e.g. 4096 bytes of 16-bit stereo (byteRate
        // 2) gives 4096 / 2 / 2 = 1024.
        return LameJNI.lame_encode16(lame, data, size / channels / byteRate);
    }

    public int end() {
        return LameJNI.lame_close(lame);
    }

    public MP3File(File f) throws IOException {
        try {
            AudioFile metaFile = AudioFileIO.read(f);
            AudioHeader headers = metaFile.getAudioHeader();
            // Any value other than "Mono" counts as 2 channels; a read failure is only printed,
            // leaving the fields at 0.
            channels = "Mono".equals(headers.getChannels()) ? 1 : 2;
            sampleRate = headers.getSampleRateAsNumber();
            bitRate = headers.getBitRateAsNumber();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
