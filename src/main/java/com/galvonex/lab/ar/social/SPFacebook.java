/*
 * Wraps the Facebook Android SDK as a social provider: the constructor restores any saved session
 * and copies its token and expiry into the base provider. Login runs the SDK authorize dialog;
 * LoginDialogListener turns its outcome into SessionEvents, which reach SessionListener only after
 * enableListeners has registered it, and SessionListener saves the session and fires the base
 * login callbacks. Graph requests run on AsyncFacebookRunner, and ApiRequestListener forwards each
 * result to the base fireOAuthRequest* methods, where requestProfileId has registered a one-shot
 * listener. Logout clears local state at once and dismisses its dialog when the SDK logout
 * completes.
 */
package com.galvonex.lab.ar.social;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.galvonex.lab.ar.SPEnv;
import com.galvonex.lab.ar.search.SPSearch;
import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.BaseDialogListener;
import com.facebook.android.BaseRequestListener;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.SessionEvents;
import com.facebook.android.SessionStore;
import com.facebook.android.Util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This object handles communications with Facebook.
 */
public class SPFacebook extends SPSocialProvider {

	private static final String TAG = SPFacebook.class.getSimpleName();
	private static final boolean LOCAL_LOGD = false;

	/**
	 * Keys a caller may use in the Bundle given to addPost, which goes unchanged apart from the
	 * token to the SDK's stream.publish dialog; several keys share the same string value.
	 */
	public static final String POST_ACTION_LINKS = "action_links";
	public static final String POST_ACTIONS_LINK = "link";
	public static final String POST_ACTIONS_NAME = "name";
	public static final String POST_ATTACHMENT = "attachment";
	public static final String POST_CAPTION = "caption";
	public static final String POST_NAME = "name";
	public static final String POST_DESCRIPTION = "description";
	public static final String POST_LINK = "link";
	public static final String POST_MESSAGE = "message";
	public static final String POST_PICTURE = "picture";
	public static final String POST_SOURCE = "source";
	public static final String POST_USER_MESSAGE_PROMPT ="user_message_prompt";

	// The application id is read from the global configuration.
	private static final String APP_ID = SPEnv.getInstance().getGlobalConfig().optString("oauth_facebook_app_id");

	// Permissions requested at login.
	private static final String[] PERMISSIONS = new String[] { "publish_stream" };

	private Facebook mFacebook;
	private AsyncFacebookRunner mAsyncRunner;
	/**
	 * One shared instance, so the add calls in enableListeners and the remove calls in
	 * disableListeners act on the same object.
	 */
	private SessionListener mSessionListener = new SessionListener();
	/**
	 * Created on the thread that constructs this provider; LogoutRequestListener posts to it to
	 * get off the SDK's background thread.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Kept as a field so onLogoutFinish, which runs later, can dismiss the dialog that logout
	 * showed.
	 */
	private Dialog mLogoutDialog;
	/**
	 * Replaced on each requestProfileId call; hideRequestDialog dismisses only the most recent
	 * one.
	 */
	private Dialog mRequestDialog;
	/**
	 * Stops enableListeners from adding the same listener twice when it is called repeatedly.
	 */
	private boolean mListenerEnabled;

	public SPFacebook(Context context) {
		super(context);
		mFacebook = new Facebook(SPFacebook.APP_ID);
		mAsyncRunner = new AsyncFacebookRunner(mFacebook);
		// Restore must run before the two reads below, or the base provider would not see the
		// stored token and expiry.
		SessionStore.restore(mFacebook, context);
		this.setAccessToken(mFacebook.getAccessToken());
		this.setAccessExpires(mFacebook.getAccessExpires());
	}

	public void enableListeners() {
		if (!mListenerEnabled) {
			mListenerEnabled = true;
			SessionEvents.addAuthListener(mSessionListener);
			SessionEvents.addLogoutListener(mSessionListener);
		}
	}

	/**
	 * Removes both listeners whether or not they were added, and clears the flag so a later
	 * enableListeners registers them again.
	 */
	public void disableListeners() {
		mListenerEnabled = false;
		SessionEvents.removeAuthListener(mSessionListener);
		SessionEvents.removeLogoutListener(mSessionListener);
	}

	@Override
	public boolean isAccessTokenValid() {
		// Validity comes from the SDK session, not from the token copied into the base provider.
		return mFacebook.isSessionValid();
	}

	@Override
	public void requestUserAuth() {
		// The provider's context is cast to Activity, so this throws ClassCastException if the
		// provider was built with any other Context.
		mFacebook.authorize((Activity) getContext(), PERMISSIONS, -1, new LoginDialogListener());
	}

	@Override
	public void requestInitToken() {

	}

	@Override
	public void requestAccessToken() {

	}

	@Override
	public void addPost(Bundle params) {
		// Writes the stored token into the caller's own Bundle before handing it to the dialog.
		params.putString("access_token", this.getAccessToken());
		mFacebook.dialog(this.getContext(), "stream.publish", params, new PostDialogListener());
	}

	/**
	 * The response goes through ApiRequestListener to fireOAuthRequestSuccess or
	 * fireOAuthRequestFail, so it reaches whichever request listener is registered at the time.
	 */
	public void requestAPI(String graphPath) {
		mAsyncRunner.request(graphPath, new ApiRequestListener());
	}
	
	public void requestAPI(String graphPath, Bundle params) {
		mAsyncRunner.request(graphPath, params, new ApiRequestListener());
	}

	private void hideRequestDialog() {
		if (mRequestDialog != null) {
			mRequestDialog.dismiss();
		}
	}

	@Override
	public void requestProfileId(final OAuthRequestListener listener) {
		mRequestDialog = this.createDialog(2001);
		mRequestDialog.show();
		OAuthRequestListener l = new OAuthRequestListener() {
			@Override
			public void onOAuthRequestSuccess(String rs) {
				// Unregistering and hiding the progress dialog come first, so both happen on
				// success and on a parse failure alike.
				removeOAuthRequestListener();
				hideRequestDialog();
				String id = null;
				// If parsing fails, the listener is called on its failure path.
				try {
					JSONObject json = Util.parseJson(rs);
					// getString throws JSONException when the response has no "id", which sends
					// the caller down its failure path.
					id = json.getString("id");
				} catch (JSONException e) {
					listener.onOAuthRequestFail(e.getMessage());
					return;
				} catch (FacebookError e) {
					listener.onOAuthRequestFail(e.getMessage());
					return;
				}
				setUserHomeUrl("http://www.facebook.com/profile.php?id=" + id);
				listener.onOAuthRequestSuccess(id);
			}

			@Override
			public void onOAuthRequestFail(String msg) {
				removeOAuthRequestListener();
				hideRequestDialog();
				listener.onOAuthRequestFail(msg);
			}
		};
		// Registered before the request starts, because the asynchronous response can arrive at
		// any time after it.
		this.addOAuthRequestListener(l);
		Bundle bundle = new Bundle();
		bundle.putString("fields", "id");
		// Asks the "me" Graph path for only the id field; ApiRequestListener delivers the result
		// to the listener added above.
		mAsyncRunner.request("me", bundle, new ApiRequestListener());
	}

	/**
	 * Turns each SDK request outcome into the base provider's request events; every exception type
	 * is reported by its message alone.
	 */
	private final class ApiRequestListener extends BaseRequestListener {
		@Override
		public void onComplete(final String response, final Object state) {
			fireOAuthRequestSuccess(response);
		}

		@Override
		public void onIOException(IOException e, Object state) {
			fireOAuthRequestFail(e.getMessage());
		}

		@Override
		public void onFileNotFoundException(FileNotFoundException e, Object state) {
			fireOAuthRequestFail(e.getMessage());
		}

		@Override
		public void onMalformedURLException(MalformedURLException e, Object state) {
			fireOAuthRequestFail(e.getMessage());
		}

		@Override
		public void onFacebookError(FacebookError e, Object state) {
			fireOAuthRequestFail(e.getMessage());
		}
	}

	/**
	 * Cancellation is reported as a login error with the text "Action Canceled", so
	 * SessionListener.onAuthFail handles it like any other failure.
	 */
	private final class LoginDialogListener implements Facebook.DialogListener {
		@Override
		public void onComplete(Bundle values) {
			SessionEvents.onLoginSuccess();
		}

		@Override
		public void onFacebookError(FacebookError error) {
			SessionEvents.onLoginError(error.getMessage());
		}

		@Override
		public void onError(DialogError error) {
			SessionEvents.onLoginError(error.getMessage());
		}

		@Override
		public void onCancel() {
			SessionEvents.onLoginError("Action Canceled");
		}
	}

	@Override
	public void login() {
		this.requestUserAuth();
	}

	@Override
	public void logout() {
		Context context = this.getContext();
		mLogoutDialog = this.createDialog(2000);
		mLogoutDialog.show();
		SessionEvents.onLogoutBegin();
		// Runs in the background; LogoutRequestListener raises the finish event that dismisses the
		// dialog shown above.
		mAsyncRunner.logout(context, new LogoutRequestListener());
		// Clears the store, then reloads the now empty fields from it.
		SessionStore.clear(context);
		SessionStore.restore(mFacebook, context);
		// The base token fields follow the cleared store now, without waiting for the remote
		// logout to finish.
		this.setAccessToken(mFacebook.getAccessToken());
		this.setAccessExpires(mFacebook.getAccessExpires());
	}

	@Override
	public boolean isLoginRequired() {
		return !this.isAccessTokenValid();
	}

	@Override
	public void reformSearch(SPSearch search, SPSearch.SearchingDialog dialog) {
		// Do nothing.
	}

	private class SessionListener implements SessionEvents.AuthListener, SessionEvents.LogoutListener {
		@Override
		public void onAuthSucceed() {
			// Persists the fresh session so the constructor's restore finds it next time.
			SessionStore.save(mFacebook, SPFacebook.this.getContext());
			fireOAuthLoginSuccess();
		}

		@Override
		public void onAuthFail(String error) {
			fireOAuthLoginFail();
		}

		@Override
		public void onLogoutBegin() {

		}

		@Override
		public void onLogoutFinish() {
			Context context = SPFacebook.this.getContext();
			if (mLogoutDialog != null) {
				mLogoutDialog.dismiss();
			}
			// Clears the store a second time, after the remote logout has completed.
			SessionStore.clear(context);
			fireOAuthLogout();
		}
	}

	/**
	 * Only completion is handled here; the other outcomes fall back to BaseRequestListener.
	 */
	private class LogoutRequestListener extends BaseRequestListener {
		@Override
		public void onComplete(String response, Object state) {
			// callback should be run in the original thread,
			// not the background thread
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					SessionEvents.onLogoutFinish();
				}
			});
		}
	}

	public class PostDialogListener extends BaseDialogListener {

		@Override
		public void onComplete(Bundle values) {
			final String postId = values.getString("post_id");
			// A post counts as successful only when the dialog result carries a "post_id".
			if (postId != null) {
				fireOAuthPostSuccess();
			} else {
				fireOAuthPostFail();
			}
		}
	}

	@Override
	public SPOAuthEntity getEntity() {
		// Returns null, so callers that need an SPOAuthEntity get none from this provider.
		return null;
	}
	
}
