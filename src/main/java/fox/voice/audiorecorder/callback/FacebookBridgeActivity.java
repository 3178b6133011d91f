/*
 * Signs in through the Facebook SDK session, fetches the user's profile, caches it statically with
 * the token expiry, and hands an ACTION_FACEBOOK result back through ActivityCallback. With the
 * boolean extra "logout" set, it instead closes the session, clears its token information and the
 * cache, then finishes. Every session status change calls doQuery, which sends one Graph "me"
 * request per instance. The request callback fills cachedData and reopens the callback activity,
 * or shows an error toast and finishes.
 */
package fox.voice.audiorecorder.callback;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;

import fox.midi.utils.ToastUtils;
import fox.voice.audiorecorder.R;

import java.util.Arrays;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookBridgeActivity extends Activity {
	
	public static class FacebookData {
		public String userName;
		
		public String accessToken;
		
		public String avatar;
	}

	/**
	 * Shared across instances; when it is non-null and the session is open, onCreate finishes
	 * without querying again.
	 */
	public static FacebookData cachedData;
	
	public static Date expirationDate;
	

	private ProgressBar loadingBar;

	/**
	 * Repeated status callbacks can call doQuery many times; this flag keeps it to one request per
	 * activity instance.
	 */
	private boolean querySend = false;
	
	private Session.StatusCallback statusCallback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			doQuery();
		}
	};
	
	private void showFacebookError() {
		ToastUtils.showToast(R.string.space_label_facebook_error_msg, this);
		finish();
	}
	
	private void hookCallbackResult() {
		ActivityCallback.setResultData(
				new ActivityCallback.ResultData(ActivityCallback.ACTION_FACEBOOK, 0, new Intent()));
		if (ActivityCallback.getCallbackActivity() != null) {
			startActivity(new Intent(this, ActivityCallback.getCallbackActivity()));
		}
		finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loading);
		loadingBar = (ProgressBar) findViewById(R.id.progressBar);
		loadingBar.setVisibility(View.GONE);
		initFacebook(savedInstanceState, statusCallback, this);
		Session session = Session.getActiveSession();
		if (getIntent().getBooleanExtra("logout", false)) {
			if (!session.isClosed()) {
				session.closeAndClearTokenInformation();
			}
			cachedData = null;
			finish();
		} else {
			// A session that is neither open nor closed is opened asking for the email permission;
			// statusCallback then runs doQuery.
			if (!session.isOpened() && !session.isClosed()) {
			    Session.OpenRequest req = new Session.OpenRequest(this);
			    req.setCallback(statusCallback);
			    req.setPermissions(Arrays.asList("email"));
			    Session.getActiveSession().openForRead(req);
			} else {
				if (session.isClosed()) {
					// A closed session is reopened with the login UI allowed, and its status
					// change leads back to doQuery.
					Session.openActiveSession(this, true, statusCallback);
				} else if (cachedData == null) {
					doQuery();
				} else {
					finish();
				}
			}			
		}
	}
	
	private void doQuery() {
		// Sessions that are not yet open are skipped; the next status callback tries again.
		if (Session.getActiveSession().isOpened()) {
			if (!querySend) {
				querySend = true;
				Bundle bundle = new Bundle();
				bundle.putString("fields", "id,name,email,picture");
				
				Request request = Request.newGraphPathRequest(Session.getActiveSession(), "me", new Request.Callback() {
	
					@Override
					public void onCompleted(Response response) {
						if (response.getError() != null) {
							showFacebookError();
						} else {
							JSONObject user = response.getGraphObject().getInnerJSONObject();
							if (user == null) {
								showFacebookError();
							} else {
								try {
									FacebookData data = new FacebookData();
									data.accessToken = Session.getActiveSession().getAccessToken();
									data.userName = user.getString("name");
									// The picture may be a plain string or an object holding
									// data.url; any other type leaves avatar null.
									if (user.has("picture")) {
										Object pic = user.get("picture");
										if (pic instanceof String) {
											data.avatar = pic.toString();
										} else if (pic instanceof JSONObject) {
											JSONObject p = (JSONObject) pic;
											data.avatar = p.getJSONObject("data").getString("url");
										}
									}
									cachedData = data;
									expirationDate = Session.getActiveSession().getExpirationDate();
								} catch (JSONException e) {
									e.printStackTrace();
								}
								hookCallbackResult();
							}
						}
					}
					
				});
				
				request.setParameters(bundle);
				request.executeAsync();
				// The progress bar, hidden in onCreate, is shown once the request is in flight.
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						loadingBar.setVisibility(View.VISIBLE);
					}
					
				});
			}
		}
	}
	
	private void initFacebook(Bundle savedInstanceState,
			final Session.StatusCallback statusCallback, Activity ctx) {
		Session session = Session.getActiveSession();
		
		// A session is built only when none is active: it is restored from saved state if
		// possible, otherwise created new. One that loaded a cached token is opened at once.
		if (session == null) {
			if (savedInstanceState != null) {
				session = Session.restoreSession(ctx, null,
						statusCallback, savedInstanceState);
			}
			if (session == null) {
				session = new Session(ctx);
			}
			Session.setActiveSession(session);		
			
			
			if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
				session.openForRead(new Session.OpenRequest(this)
						.setCallback(statusCallback));
			}
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Hands the login result to the session, which completes authorization and fires
		// statusCallback.
		Session.getActiveSession().onActivityResult(this, requestCode,
				resultCode, data);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Session session = Session.getActiveSession();
		Session.saveSession(session, outState);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// statusCallback stays registered only between onStart and onStop.
		Session.getActiveSession().addCallback(statusCallback);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		Session.getActiveSession().removeCallback(statusCallback);
	}
}
