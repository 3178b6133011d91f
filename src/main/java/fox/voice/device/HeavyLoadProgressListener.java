/*
 * Drives a progress dialog for long work: it is shown with a maximum, updated with a count toward
 * that maximum, then hidden.
 */
package fox.voice.device;

public interface HeavyLoadProgressListener
{
	void showDialog(Object device, CharSequence desc, int max);
	void progress(Object device, CharSequence desc, int progress);
	void hideDialog(Object device);
}
