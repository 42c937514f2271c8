/*
 * Process-wide bridge to the Facebook SDK. A single lazily created instance holds the listener,
 * the CallbackManager and an AppEventsLogger, and every call shares them. init stores the
 * listener, creates the CallbackManager, initializes the SDK if needed and hands both to an
 * optional LoginDelegate, so setLoginDelegate must come first for login to be wired. Login and
 * logout go through that delegate, and session state is read from the current access token. Graph
 * requests run asynchronously and report to the listener, with SDK errors mapped to the template
 * FacebookException; event logging builds its logger once the SDK is initialized.
 */
package com.melteno.sdk.facebook;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.cocos2d.melteno.template.FacebookException;
import com.cocos2d.melteno.template.FacebookListener;
import com.melteno.common.AppContext;
import com.melteno.common.util.AppUtil;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.appevents.AppEventsLogger;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Core {

	/**
	 * Optional login implementation; when null, login reports an error to the listener and logout
	 * only logs a warning.
	 */
	private LoginDelegate loginDelegate = null;
	/**
	 * Created only by init, and onActivityResult forwards into it, so init has to run before any
	 * activity result arrives.
	 */
	private CallbackManager callbackManager = null;
	/**
	 * Built lazily by getLogger and then reused for every event.
	 */
	private AppEventsLogger logger = null;
	/**
	 * Receives every login, Graph and friends result; each result path checks it for null, so
	 * results arriving before init are dropped.
	 */
	private FacebookListener callback = null;

	public static final String TAG = "Facebook";

	private Core() {
	}

	/**
	 * Holder idiom: INSTANCE is created on the first getInstance call, and JVM class
	 * initialization guarantees that happens once.
	 */
	private static class Singleton {
		private final static Core INSTANCE = new Core();
	}

	public void setLoginDelegate(LoginDelegate loginDelegate) {
		this.loginDelegate = loginDelegate;
	}

	public static Core getInstance() {
		return Singleton.INSTANCE;
	}

	public FacebookListener getCallback() {
		return callback;
	}

	public String getSdkVersion() {
		return FacebookSdk.getSdkVersion();
	}

	/**
	 * Each call replaces the listener and the CallbackManager; a delegate set after this call
	 * never receives onInit.
	 */
	public void init(FacebookListener callback) {
		this.callback = callback;
		callbackManager = CallbackManager.Factory.create();

		if (!FacebookSdk.isInitialized()) {
			// Initialization failures are recorded rather than thrown, so init always continues to
			// the delegate step.
			try {
				FacebookSdk.sdkInitialize(AppContext.getContext().getApplicationContext());
			} catch (Throwable ex) {
				AppContext.recordException(ex);
			}
		}

		if (loginDelegate != null) {
			loginDelegate.onInit(callbackManager, callback);
		}
	}

	public boolean isFacebookAppInstalled() {
		String packageName = "com.facebook.katana";
		return AppUtil.isAppInstalled(AppContext.getContext(), packageName);
	}

	public boolean isMessengerAppInstalled() {
		String packageName = "com.facebook.orca";
		return AppUtil.isAppInstalled(AppContext.getContext(), packageName);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (AppContext.getInstance().isEnableLog()) {
			Log.d(TAG, String.format("### onActivityResult:requestCode=%d,resultCode=%d", requestCode, resultCode));
		}
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * With no delegate, the listener gets a FacebookException with code -1 on the calling thread
	 * instead of a login outcome.
	 */
	public void login(List<String> permissions) {
		if (loginDelegate != null) {
			loginDelegate.login(permissions);
		} else {
			Log.w(TAG, "### login: facebook-login module not included");
			if (callback != null) {
				callback.onLoginError(new FacebookException(-1, "facebook-login module not included"));
			}
		}
	}

	public boolean isLoggedIn() {
		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		// An expired token or one with an empty permission set counts as logged out; e.g. a live
		// token granting only public_profile gives true, and no token gives false.
		return accessToken != null && !accessToken.isExpired() && !accessToken.getPermissions().isEmpty();
	}

	public String getUserId() {
		// Returns null when no token is current; getToken below follows the same rule.
		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		if (accessToken != null) {
			return accessToken.getUserId();
		}
		return null;
	}

	public String getToken() {
		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		if (accessToken != null) {
			return accessToken.getToken();
		}
		return null;
	}

	public void logout() {
		if (loginDelegate != null) {
			loginDelegate.logout();
		} else {
			Log.w(TAG, "### logout: facebook-login module not included");
		}
	}

	/**
	 * Asks for the current user's id, name, email and large picture; the listener receives the
	 * result under the path "me", with a null error on success.
	 */
	public void getMe() {
		GraphRequest request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
			@Override
			public void onCompleted(JSONObject jsonObject, GraphResponse response) {
				if (AppContext.getInstance().isEnableLog()) {
					Log.d(TAG, "### getMe onCompleted:" + response.toString());
				}
				if (callback != null) {
					callback.onGraphRequestResult("me", response.getJSONObject(), convert(response.getError()));
				}
			}
		});
		Bundle parameters = new Bundle();
		parameters.putString("fields", "id,name,email,picture.type(large)");
		request.setParameters(parameters);
		request.executeAsync();
	}

	/**
	 * The caller's bundle is sent as is, and the listener receives the same path string that was
	 * requested.
	 */
	public void graphRequest(String path, Bundle bundle) {
		GraphRequest request = GraphRequest.newGraphPathRequest(AccessToken.getCurrentAccessToken(), path, new GraphRequest.Callback() {
			@Override
			public void onCompleted(GraphResponse response) {
				if (AppContext.getInstance().isEnableLog()) {
					Log.d(TAG, String.format("### graphRequest %s onCompleted:%s", path, response));
				}
				if (callback != null) {
					callback.onGraphRequestResult(path, response.getJSONObject(), convert(response.getError()));
				}
			}
		});
		request.setParameters(bundle);
		request.executeAsync();
	}

	/**
	 * The default field list applies only when the bundle is null or empty; a non-empty bundle
	 * replaces it entirely, so it must name its own fields.
	 */
	public void fetchFriends(Bundle bundle, int limit) {
		GraphRequest request = GraphRequest.newMyFriendsRequest(AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONArrayCallback() {
			@Override
			public void onCompleted(JSONArray jsonArray, GraphResponse response) {
				if (AppContext.getInstance().isEnableLog()) {
					Log.d(TAG, "### fetchFriends onCompleted:" + response.toString());
				}
				if (callback != null) {
					callback.onFetchFriendsResult(jsonArray, convert(response.getError()));
				}
			}
		});
		if (bundle == null) {
			bundle = new Bundle();
		}
		// An empty bundle from the caller is filled in place, so the caller sees the added fields
		// afterwards.
		if (bundle.isEmpty()) {
			bundle.putString("fields", "id,name,picture.type(large)");
		}
		bundle.putString("limit", String.valueOf(limit));
		request.setParameters(bundle);
		request.executeAsync();
	}

	/**
	 * Drops the event when no logger can be built; a null bundle logs the event name with no
	 * parameters.
	 */
	public void logEvent(String eventName, Bundle bundle) {
		if (getLogger() == null) {
			if (AppContext.getInstance().isEnableLog()) {
				Log.e(TAG, "getLogger() is null!");
			}
			return;
		}
		Log.d(TAG, String.format("### logEvent %s %s", eventName, bundle));
		if (bundle != null) {
			getLogger().logEvent(eventName, bundle);
		} else {
			getLogger().logEvent(eventName);
		}
	}

	public void logEventAchievedLevel(String level) {
		if (getLogger() == null) {
			if (AppContext.getInstance().isEnableLog()) {
				Log.e(TAG, "getLogger() is null!");
			}
			return;
		}
		if (AppContext.getInstance().isEnableLog()) {
			Log.d(TAG, String.format("### logEventAchievedLevel %s", level));
		}
		Bundle params = new Bundle();
		// The level string is sent under the standard fb_level parameter of the level-achieved
		// event.
		params.putString("fb_level", level);
		getLogger().logEvent("fb_mobile_level_achieved", params);
	}

	public void logEventCompletedTutorial(boolean success, String contentId) {
		if (getLogger() == null) {
			if (AppContext.getInstance().isEnableLog()) {
				Log.e(TAG, "getLogger() is null!");
			}
			return;
		}
		if (AppContext.getInstance().isEnableLog()) {
			Log.d(TAG, String.format("### logEventCompletedTutorial %s %s", success, contentId));
		}
		Bundle params = new Bundle();
		// success is sent as an integer; e.g. true with contentId "t1" gives fb_success=1 and
		// fb_content_id=t1.
		params.putInt("fb_success", success ? 1 : 0);
		params.putString("fb_content_id", contentId);
		getLogger().logEvent("fb_mobile_tutorial_completion", params);
	}

	/**
	 * Returns null until the SDK is initialized and a context exists; once built, the logger is
	 * kept, so later context changes don't replace it.
	 */
	private AppEventsLogger getLogger() {
		if (logger == null && FacebookSdk.isInitialized()) {
			Context context = AppContext.getContext();
			if (context != null) {
				logger = AppEventsLogger.newLogger(context);
			}
		}
		return logger;
	}

	/**
	 * Copies the code, message and cause into the template exception; a null error means success
	 * and stays null.
	 */
	private static FacebookException convert(FacebookRequestError error) {
		if (error != null) {
			return new FacebookException(error.getErrorCode(), error.getErrorMessage(), error.getException());
		}
		return null;
	}

	/**
	 * onInit receives the shared CallbackManager so the login flow is fed by
	 * Core.onActivityResult.
	 */
	public interface LoginDelegate {

		void onInit(CallbackManager callbackManager, FacebookListener callback);

		void login(List<String> permissions);

		void logout();
	}
}
