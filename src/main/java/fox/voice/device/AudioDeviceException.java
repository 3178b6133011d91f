package fox.voice.device;

/**
 * Thrown when an audio device fails to initialise.
 */
public class AudioDeviceException extends RuntimeException {
	public static final int DEVICE_TYPE_RECORD = 1;
	public static final int DEVICE_TYPE_PLAY = 2;

	public AudioDeviceException(int deviceType) {
		super("audio device failed to initialise, type " + deviceType);
	}
}
