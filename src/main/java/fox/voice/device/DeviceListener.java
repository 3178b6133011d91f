/*
 * Callbacks a player or recorder raises on start, on each progress step, at end with an optional
 * error, and for every buffer.
 */
package fox.voice.device;

public interface DeviceListener
{
	void start(Object device);
	void progress(Object device, long ms, long duration, long nRead);
	void end(Object device, Throwable error);
	void showAudioViz(Object device, byte[] aBuffer, int readSize);
}
