/*
 * Native bindings to the SoundTouch tempo and pitch processor: newSoundTouch returns a handle that
 * every other call takes and freeSoundTouch releases, and the library loads when the class
 * initializes.
 */
package fox.midi.utils;

public class SoundTouchJNI {

	static {
		System.loadLibrary("SoundTouchJNI");
	}
	
	public static native long newSoundTouch();
	public static native void freeSoundTouch(long handle);
	
	public static native void setTempoChange(long handle, float tempo);
	public static native void setPitchSemitoneChange(long handle, float pitchSemi);
	public static native void setRateChange(long handle, float rate);
	
	public static native void initSoundTouch(long handle, int sampleRate, int channels, int bitsPerSample);
	public static native void putSamples16(long handle, byte[] buffer, int offset, int numBytes);
	public static native int readSamples16(long handle, byte[] buffer, int offset, int length, int numBytes);
	
}
