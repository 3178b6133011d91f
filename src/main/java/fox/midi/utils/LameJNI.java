/*
 * Native bindings to the LAME MP3 encoder that load both shared libraries when the class first
 * initializes; the other calls take the handle lame_init returns.
 */
package fox.midi.utils;

public class LameJNI {

    static {
        System.loadLibrary("mp3lame");
        System.loadLibrary("LameJNI");
    }

    public static native int lame_close(long lame);

    public static native int lame_encode16(long lame, byte[] wave, int numsamples);

    public static native long lame_init(int inSamplerate, int inChannel, int outBitrate, float scale, String mp3File);

}
