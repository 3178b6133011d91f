/*
 * Contract for an ad source: createAd fills a container and returns a handle that stopAd, pauseAd
 * and resumeAd later receive.
 */
package fox.voice.utils.ad;

import android.app.Activity;
import android.widget.LinearLayout;

public interface AdProvider {
	public Object createAd(LinearLayout container, Activity activity, String siteId, FallbackHandler handler);
	public void stopAd(Object adData);
	public void pauseAd(Object adData);
	public void resumeAd(Object adData);
}
