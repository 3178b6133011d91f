/*
 * Places an AdMob banner into a given layout and starts loading it, reporting a failed load to an
 * optional fallback handler so another ad source can be used. createAd returns the banner as a
 * plain Object, which pauseAd later casts back to AdView.
 */
package fox.voice.utils.ad;

import android.app.Activity;
import android.util.Log;
import android.widget.LinearLayout;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

public class AdmobProvider implements AdProvider  {
	
	private final static String TAG = "AdmobProvider";
	public final static String TYPE = "admob";

	@Override
	public Object createAd(LinearLayout lyAdUnit, Activity activity, String id, final FallbackHandler handler) {
		
		AdView adView = new AdView(activity, AdSize.BANNER, id);
		
		// Clears whatever the layout held before, so this banner is its only child.
		lyAdUnit.removeAllViews();
		lyAdUnit.addView(adView);
		
		
				
		adView.setAdListener(new AdListener() {

			@Override
			public void onDismissScreen(Ad arg0) {
				Log.d(TAG, "Admob onDismissScreen");
				
			}

			@Override
			public void onFailedToReceiveAd(Ad arg0, AdRequest.ErrorCode arg1) {
				Log.d(TAG, "Admob onFailedToReceiveAd Error Code: " + arg1);
				// Stops loading and passes this provider's type to the handler, if one was given.
				adView.stopLoading();
				if (null != handler){
					handler.fallback(AdmobProvider.TYPE);
				}
			}

			@Override
			public void onLeaveApplication(Ad arg0) {
				Log.d(TAG, "Admob onLeaveApplication");
			}

			@Override
			public void onPresentScreen(Ad arg0) {
				Log.d(TAG, "Admob onPresentScreen");
			}

			@Override
			public void onReceiveAd(Ad arg0) {
				Log.d(TAG, "Admob onReceiveAd");
			}
			
			
		});
				
		// The emulator and the listed devices are registered as test devices for this request.
		AdRequest adReq = new AdRequest();
		adReq.addTestDevice(AdRequest.TEST_EMULATOR);
		adReq.addTestDevice("HT9AVLG03790");
		adReq.addTestDevice("4E402F6FB1E310516CB85892684BB024");
		adReq.addTestDevice("41300564A8ECB5D45039FFC6B294EB65");
		adView.loadAd(adReq);

		return adView;
	}

	

	@Override
	public void stopAd(Object adView) {

	}

	@Override
	public void pauseAd(Object obj) {
		// Throws ClassCastException for any object not created by createAd.
		AdView adView = (AdView) obj; 
		adView.stopLoading();
	}


	@Override
	public void resumeAd(Object obj) {
		//nothing  
		
	}

}
