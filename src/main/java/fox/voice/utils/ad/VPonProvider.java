/*
 * Shows Vpon ads through the AdProvider contract. createAd places a new ad view alone in the
 * container and, when loading fails, calls the handler with this provider's type. stopAd removes
 * Vpon's state for the view's context.
 */
package fox.voice.utils.ad;

import android.app.Activity;
import android.util.Log;
import android.widget.LinearLayout;

import com.vpon.adon.android.AdListener;
import com.vpon.adon.android.AdOnPlatform;
import com.vpon.adon.android.AdView;
import com.vpon.adon.android.VponDestroy;

public class VPonProvider implements AdProvider {
    public final static String TYPE = "vpon";

    private final static String TAG = "VPonProvider";

    @Override
    public void stopAd(Object adData) {
        // adData must be the AdView that createAd returned; any other object throws
        // ClassCastException.
        AdView adView = (AdView) adData;
        VponDestroy.remove(adView.getContext());
    }

    /**
     * Pausing and resuming are no-ops for this provider.
     */
    @Override
    public void pauseAd(Object adData) {
        // We don't process this
    }

    @Override
    public void resumeAd(Object adData) {
        // We don't process this
    }

    @Override
    public Object createAd(LinearLayout container, Activity activity, String id, final FallbackHandler handler) {
        // The ad view has a fixed size of 320 by 48.
        AdView adView = new AdView(activity, 320, 48);
        // Emptying the container first leaves this view as its only child.
        container.removeAllViews();
        container.addView(adView);
        adView.setLicenseKey(id, AdOnPlatform.TW, true);
        AdListener listener = new AdListener() {

            @Override
            public void onRecevieAd(AdView receivedView) {
                Log.i(TAG, "OnRecevieAd");
            }

            @Override
            public void onFailedToRecevieAd(AdView failedView) {
                Log.i(TAG, "OnFailesToRecevieAd");
                // With a null handler, a failed load is only logged.
                if (handler != null)
                    handler.fallback(TYPE);
            }
        };
        adView.setAdListener(listener);
        return adView;
    }

}
