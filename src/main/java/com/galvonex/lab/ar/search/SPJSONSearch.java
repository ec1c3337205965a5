/*
 * Runs a location-aware HTTP search, parses the response as JSON and reports the outcome through
 * progress and response dialogs. Subclasses supply the query string, the result tag and the result
 * counts. startSearch builds the request URL from the search URL, the query string, an optional
 * expanded query and the URL rewriters, then takes the text from the in-memory cache, the
 * pre-search delegate or an HTTP GET, POST or binary download. The nested SearchingDialogImpl
 * shows the request dialog and runs startSearch on a background SearchThread. It then posts the
 * numeric return id through a Handler back to the thread that created it, where the response
 * dialog or the success hook is chosen. Successful results are cached by final request URL, and a
 * failed repeat search restores the previous result from a backup.
 */
package com.galvonex.lab.ar.search;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.galvonex.lab.ar.SPEnv;
import com.galvonex.lab.ar.config.SPConfig;
import com.galvonex.lab.ar.map.SPLatLng;
import com.galvonex.lab.ar.net.SPHttpClient;
import com.galvonex.lab.ar.sys.SPUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class SPJSONSearch extends SPSearch {
	private static final String TAG = SPJSONSearch.class.getSimpleName();
	private static final boolean LOCAL_LOGD = false;

	public static final int RECORDS_PER_PAGE = 10;
	public static final int RESULT_JSON_OBJECT = 0;
	public static final int RESULT_JSON_ARRAY = 1;

	/**
	 * Placeholders that may appear in the expanded URL query; the digest and nonce pair takes the
	 * brace-free forms below while the query is rewritten, and is put back before the whole URL is
	 * rewritten again.
	 */
	public static String PLACEHOLDER_LAT = "{lat}";
	public static String PLACEHOLDER_LNG = "{longt}";
	public static String PLACEHOLDER_NONCE = "{nonce}";
	public static String PLACEHOLDER_DIGEST = "{digest}";

	/**
	 * Brace-free forms of the digest and nonce placeholders, used while the expanded query goes
	 * through the URL rewrite and value encoding; startSearch looks for the digest form afterwards
	 * to decide whether to restore both and rewrite the full URL once more.
	 */
	private static String PLACEHOLDER_TEMP_DIGEST = "_digest_";
	private static String PLACEHOLDER_TEMP_NONCE = "_nonce_";

	public static final String TRANSIENT_PARAM = "ll";

	/**
	 * Values stored in mLocationType by setGeoLocation; -1 means no location type was chosen,
	 * which is the initial value and the value set when a transient location is cleared.
	 */
	public static final int LOCATION_AUTO = 0;
	public static final int LOCATION_MANUAL = 1;
	public static final int LOCATION_DEFAULT = 2;

	/**
	 * Lets a caller answer a search without HTTP. A non-null object from preSearchForJSON replaces
	 * the network request, and a non-null URL from rewriteRequestUrl replaces the built URL before
	 * that lookup and before the cache key is taken.
	 */
	public interface PreSearchDelegate {
		JSONObject preSearchForJSON(String url);
		String rewriteRequestUrl(String url);
	}

	/**
	 * Used by startSearch on the expanded query behind a dummy host prefix, and again on the whole
	 * request URL when the digest placeholder survived.
	 */
	public interface UrlRewrite {
		String rewriteUrl(String url);
	}

	/**
	 * Drives one search and its dialogs. With mExtDialogEnabled (the default) dialogs are built
	 * and shown directly; otherwise the Activity's managed dialog ids 1000 (request) and 1001
	 * (response) are used, and createDialog and prepareDialog build and fill those ids.
	 */
	public static class SearchingDialogImpl implements SearchingDialog {
		protected Context context;

		/**
		 * Static, so it is shared by every instance: set by prepareDialog for the request dialog,
		 * cleared by updateSearchResult and at the end of startLoadingDialog, and read by
		 * resumeDialog and getState.
		 */
		private static boolean sSearchPending = false;
		private SPJSONSearch mSearch;
		private SearchThread mThread;
		protected Callback callback;
		private Dialog mDialog;
		private boolean mSuppressed;
		/**
		 * True lets the response dialog offer a retry; suppressRetry stores its argument here as
		 * given.
		 */
		private boolean mRetried = true;
		private boolean mExtDialogEnabled = true;

		/**
		 * Return id of the last search, written by the worker thread and read in
		 * updateSearchResult and prepareDialog after the handler post.
		 */
		int mSearchRetId;

		/**
		 * The Handler is bound to the thread that constructs this object, so mSearchResult runs
		 * there rather than on the worker thread.
		 */
		final Handler mSearchHandler = new Handler();
		final Runnable mSearchResult = new Runnable() {
			@Override
			public void run() {
				updateSearchResult();
			}
		};

		public SearchingDialogImpl(Context context) {
			this.context = context;
		}

		@Override
		public Dialog getSearchRequestDialog() {
			// Not cancelable when built through createDialog; startLoadingDialog makes it
			// cancelable, and a cancel then reaches searchCancelled through the listener.
			ProgressDialog pd = new ProgressDialog(context);
			pd.setCancelable(false);
			pd.setIndeterminate(true);
			pd.setOnCancelListener(mOnCancelListener);
			return pd;
		}

		@Override
		public Dialog getSearchResponseDialog() {
			// The message set here is replaced in prepareDialog by one chosen from mSearchRetId;
			// OK retries without clearing the old result, and Cancel passes the id to
			// doAfterResponseDialog.
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setIcon(android.R.drawable.ic_dialog_info);
			builder.
				setTitle(context.getString(
					SPEnv.getResourceId(context,
							"string", "search_dial_response_title"))).
				setMessage(context.getString(
					SPEnv.getResourceId(context,
							"string", "search_dial_response_failed"))).
				setCancelable(true).
				setPositiveButton(context.getString(android.R.string.ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								searchAgain(false);
							}
						}).
				setNegativeButton(context.getString(android.R.string.cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								doAfterResponseDialog(mSearchRetId);
							}
						});
			return builder.create();
		}

		private DialogInterface.OnCancelListener mOnCancelListener =
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					searchCancelled();
				}
		};

		public void searchCancelled() {
			mThread.cancel();
		}

		/**
		 * Runs on the handler thread after the worker finishes. It closes the request dialog, then
		 * calls startAfterSuccess for 10002, or calls doBeforeResponseDialog and shows the
		 * response dialog. The context is cast to Activity here on both dialog paths.
		 */
		public void updateSearchResult() {
			sSearchPending = false;
			Activity activity = (Activity) context;

			if (!mSuppressed) {
				if (mExtDialogEnabled)
					stopLoadingDialog();
				else {
					activity.removeDialog(1000); // request dialog
				}
			}
			if (mSearchRetId == 10002) // success
				startAfterSuccess();
			else {
				doBeforeResponseDialog(mSearchRetId);
				if (!mSuppressed) {
					if (mExtDialogEnabled)
						startLoadingDialog(true, 1001); // response dialog
					else {
						activity.showDialog(1001);
					}
				}
			}
		}

		/**
		 * Empty hooks for subclasses: startAfterSuccess on success, doBeforeResponseDialog before
		 * the response dialog is shown, and doAfterResponseDialog when its negative button is
		 * pressed.
		 */
		@Override
		public void startAfterSuccess() { }

		@Override
		public void doAfterResponseDialog(int returnId) { }
		@Override
		public void doBeforeResponseDialog(int returnId) { }

		/**
		 * Returns null when dialogs are suppressed, when no search has been started, and for any
		 * id other than 1000 and 1001.
		 */
		@Override
		public Dialog createDialog(int id) {
			Dialog d = null;
			if (mSuppressed || mSearch == null) return null;
			switch(id) {
			case 1000:
				d = getSearchRequestDialog();
				break;
			case 1001:
				d = getSearchResponseDialog();
				break;
			}
			return d;
		}

		/**
		 * For the request dialog it marks a search pending and lets the search set the message and
		 * adjust the dialog. For the response dialog it picks the message for mSearchRetId and
		 * decides on retry. With retry allowed and id 10003, the failed message plus the retry
		 * text is shown with both buttons. With 10001 the positive button is hidden and the
		 * negative one reads OK.
		 */
		@Override
		public void prepareDialog(int id, Dialog dialog) {
			if (mSuppressed || mSearch == null) return;
			if (id == 1000) {
				sSearchPending = true;
				ProgressDialog pd = (ProgressDialog) dialog;
				pd.setMessage(context.getString(mSearch.requestDialogResId()));
				mSearch.requestDialog(dialog);
			} else if (id == 1001) {
				// no retry for "no data" (10001) and "restricted" (10007)
				boolean show_retry = mRetried && (mSearchRetId != 10001) &&
						(mSearchRetId != 10007);
				AlertDialog ad = (AlertDialog) dialog;
				ad.setMessage(context.getString(mSearch.getResponseDialogResId(mSearchRetId)) +
						(show_retry? context.getString(SPEnv.getResourceId(context,
							"string", "search_dial_response_retry")) : ""));
				// AlertDialog buttons exist only once the dialog has been created, which is why
				// startLoadingDialog shows the dialog before preparing it.
				Button b1 = ad.getButton(AlertDialog.BUTTON_POSITIVE);
				Button b2 = ad.getButton(AlertDialog.BUTTON_NEGATIVE);
				b1.setVisibility(show_retry? View.VISIBLE : View.GONE);
				b2.setText(show_retry? android.R.string.cancel : android.R.string.ok);
				mSearch.responseDialog(dialog);
			}
		}

		/**
		 * Shows the request dialog again when a search is still marked pending.
		 */
		public void resumeDialog() {
			if (sSearchPending && !mSuppressed) {
				if (mExtDialogEnabled)
					startLoadingDialog(true, 1000);
				else {
					((Activity) context).showDialog(1000);
				}
			}
		}

		public void eliminateDialog() {
			if (!mSuppressed) {
				if (mExtDialogEnabled)
					stopLoadingDialog();
				else {
					((Activity) context).removeDialog(1000);
				}
			}
		}

		/**
		 * Runs startSearch off the UI thread. Cancelling only sets a flag, which startSearch
		 * checks through the SearchingGuard after fetching; a cancelled thread posts nothing, so
		 * no dialog update follows.
		 */
		private class SearchThread extends Thread implements SearchingGuard {
			private boolean mIsClearFirst;
			private boolean mIsCancelled;

			public SearchThread(boolean clearFirst) {
				mIsClearFirst = clearFirst;
			}

			public void cancel() {
				mIsCancelled = true;
			}

			@Override
			public void run() {
				// A repeat search started with clearFirst false keeps the current result, so
				// startSearch can back it up and this thread can restore it.
				if (mIsClearFirst)
					mSearch.clearResult();
				int ret = mSearch.startSearch(this);
				if (!mIsCancelled) {
					// Once the response is in, a cancel could no longer stop the result from being
					// posted, so the dialog stops offering one.
					if (mDialog != null)
						mDialog.setCancelable(false);
					mSearchRetId = ret;
					// restore the previous result when a repeated search did not succeed
					if (!mIsClearFirst &&
							mSearchRetId != 10002 &&
							mSearch.mBackupResultJson != null) {
						mSearch.mResultJson = mSearch.mBackupResultJson;
						mSearch.mResultText = mSearch.mBackupResultText;
						// Dropping the backup keeps a later failure from restoring this same older
						// result again.
						mSearch.mBackupResultJson = null;
						mSearch.mBackupResultText = null;
					}
					// failed (10003) or timed out (10000), but an old result is still usable
					if ((mSearchRetId == 10003 ||
							mSearchRetId == 10000) &&
							SPEnv.isSearchWithoutNetworkEnabled() && mSearch.mResultJson != null) {
						// Example: with no network the search returns 10003; if searching without
						// network is enabled and an earlier result is still held, the user sees
						// that result as a success.
						mSearchRetId = 10002;
					}
					mSearchHandler.post(mSearchResult);
				}
			}

			@Override
			public boolean isCancelled() {
				return mIsCancelled;
			}
		}

		@Override
		public SPJSONSearch getSearch() {
			return mSearch;
		}

		@Override
		public void startSearch(SPSearch search) {
			startSearch(search, true);
		}

		/**
		 * Binds the search to this host and hands it the context. The one-argument form clears
		 * first; passing false keeps the current result so that a failed search can restore it.
		 */
		public void startSearch(SPSearch search, boolean clearFirst) {
			mSearch = (SPJSONSearch) search;
			mSearch.mContext = context;
			searchAgain(clearFirst);
		}

		/**
		 * Used by the response dialog's retry button with clearFirst false. Each call starts a new
		 * thread and replaces mThread, so searchCancelled reaches only the newest one.
		 */
		public void searchAgain(boolean clearFirst) {
			if (!mSuppressed) {
				if (mExtDialogEnabled)
					startLoadingDialog(true, 1000);
				else {
					((Activity) context).showDialog(1000);
				}
			}
			mThread = new SearchThread(clearFirst);
			mThread.start();
		}

		/**
		 * Suppresses showing the search dialogs.
		 */
		@Override
		public void suppressDialog(boolean suppressed) {
			mSuppressed = suppressed;
		}

		/**
		 * Builds a new dialog on each call, shows it before prepareDialog so the AlertDialog
		 * buttons exist, then clears the pending flag that prepareDialog sets for the request
		 * dialog.
		 */
		@Override
		public void startLoadingDialog(boolean cancelable, int id) {
			mDialog = (id == 1000)?
				getSearchRequestDialog() : getSearchResponseDialog();
			mDialog.setCancelable(cancelable);
			mDialog.show();
			prepareDialog(id, mDialog);
			sSearchPending = false;
		}

		@Override
		public void stopLoadingDialog() {
			if (mDialog != null) {
				mDialog.dismiss();
				mDialog = null;
			}
		}

		/**
		 * Enables or disables the retry option of the response dialog.
		 */
		@Override
		public void suppressRetry(boolean suppress) {
			mRetried = suppress;
		}

		/**
		 * 1 while a search is marked pending, otherwise 0; the flag is static, so this reflects
		 * any instance.
		 */
		@Override
		public int getState() {
			return sSearchPending? 1 : 0;
		}

		@Override
		public void addCallback(Callback callback) {
			this.callback = callback;
		}

		@Override
		public void removeCallback() {
			addCallback(null);
		}

		@Override
		public void setSearchReturnId(int retId) {
			mSearchRetId = retId;
		}

		@Override
		public int getSearchReturnId() {
			return mSearchRetId;
		}

		@Override
		public boolean isDialogSuppressed() {
			return mSuppressed;
		}

		@Override
		public void enableExtDialog(boolean enabled) {
			mExtDialogEnabled = enabled;
		}

		@Override
		public Callback getCallback() {
			return callback;
		}
	}

	public interface SimpleListAdapterItems {
		public List<Map<String, String>> getSimpleAdapterItems(int columns) throws JSONException; 
	}

	/**
	 * Maps each final request URL to its response text; entries are added only by successful
	 * searches, nothing here removes them, and getResultCache returns this map itself.
	 */
	private SPHttpClient mHttpClient;
	private Map<String, String> mResultCache =
			new HashMap<String, String>();

	private PreSearchDelegate mPreSearchDelegate;
	private boolean mCacheEnabled = true;
	protected boolean mLocationRequired;
	private boolean mLocationRestricted;
	private boolean mJSONIgnored;
	private boolean mTextResult = true;
	private String mQueryString;
	private String mExpandedUrlQuery;
	private int mResultJsonType = RESULT_JSON_OBJECT;
	private int mLocationType = -1;
	private String mLocationProvider;
	private boolean mLocationHasAccuracy;
	private float mLocationAccuracy;
	private SPLatLng mLatLng;
	private String mExtraQueryString;
	private String mTransientText;
	private String mSearchUrl;
	private String mSearchMethod;
	private Map<String, String> mRequestHeaders;
	private boolean mIsMultiPart;
	private String mOAuthIntent;
	private boolean mChopEmptyParams;
	private SPLatLng mTransientLatLng;
	/**
	 * The current result, plus the previous one saved before a network fetch; SearchThread swaps
	 * the backup back in when a repeat search fails.
	 */
	private JSONObject mResultJson;
	private String mResultText;
	private JSONObject mBackupResultJson;
	private String mBackupResultText;
	private Context mContext;

	/**
	 * Passed to SPHttpClient as the connect and read timeouts.
	 */
	protected int mConnTimeout = 30000;
	protected int mReadTimeout = 30000;

	protected final SPChainState mChainState = SPChainState.getInstance();
	private UrlRewrite mUrlRewrite;

	public final PreSearchDelegate getPreSearchDelegate() {
		return mPreSearchDelegate;
	}

	public final void setPreSearchDelegate(PreSearchDelegate delegate) {
		mPreSearchDelegate = delegate;
	}

	public final boolean changeParam(String name, String value) {
		return mChainState.findReplace(name, value);
	}

	public final void chopEmptyParams(boolean chop) {
		mChopEmptyParams = chop;
	}

	public final void followOAuth(String intent) {
		mOAuthIntent = intent;
	}

	public final String getFollowingOAuth() {
		return mOAuthIntent;
	}

	public final void setCacheEnabled(boolean enabled) {
		mCacheEnabled = enabled;
	}

	public final void setContext(Context context) {
		mContext = context;
	}

	public final Context getContext() {
		return mContext;
	}

	public final JSONObject getResultJson() {
		return mResultJson;
	}

	public final String getResultText() {
		return mResultText;
	}

	public final byte[] getResultBytes() {
		return mHttpClient.getResponseBytes();
	}

	public final Map<String, String> getResultCache() {
		return mResultCache;
	}

	protected abstract JSONArray getResult();

	/**
	 * A negative argument leaves that timeout unchanged, so setTimeout(-1, 5000) changes only the
	 * read timeout.
	 */
	@Override
	protected final void setTimeout(int connTimeout, int readTimeout) {
		if (connTimeout >= 0)
			mConnTimeout = connTimeout;
		if (readTimeout >= 0)
			mReadTimeout = readTimeout;
	}

	public abstract JSONObject getResultByIndex(int childId);

	protected abstract int getResultTotal();
	protected abstract int getCurrPageTotal();

	protected abstract String getResultJSONObjectTag();

	/**
	 * Empties the text and JSON but leaves the backup and the cache untouched.
	 */
	public final void clearResult() {
		mResultText = "";
		mResultJson = null;
	}

	/**
	 * A null location clears the transient state and resets the location type to -1; the text is
	 * stored only together with a non-null location.
	 */
	public final void setTransientLocation(SPLatLng loc, String text) {
		if (loc != null) {
			mTransientText = text;
			mTransientLatLng = loc;
		} else {
			mLocationType = -1;
			mTransientText = null;
			mTransientLatLng = null;
		}
	}

	public final boolean isTransientLocation() {
		return mTransientLatLng != null;
	}

	public final String getTransientNote() {
		return mTransientText;
	}

	public final SPLatLng getTransientLocation() {
		return mTransientLatLng;
	}

	public final void setLocation(SPLatLng loc) {
		mLatLng = loc;
	}

	public final SPLatLng getLocation() {
		return mLatLng;
	}

	public final int getLocationType() {
		return mLocationType;
	}

	public final String getLocationProvider() {
		return mLocationProvider;
	}

	public final boolean getLocationHasAccuracy() {
		return mLocationHasAccuracy;
	}

	public final float getLocationAccuracy() {
		return mLocationAccuracy;
	}

	public final void setLocationRequired(boolean required) {
		mLocationRequired = required;
	}

	public final void setLocationRestricted(boolean restricted) {
		mLocationRestricted = restricted;
	}

	public final void setJSONIgnored(boolean ignored) {
		mJSONIgnored = ignored;
	}

	public final void setTextResult(boolean textResult) {
		mTextResult = textResult;
	}

	public final void setResultJsonType(int jsonType) {
		mResultJsonType = jsonType;
	}

	public Location getSensorLocation() {
		return SPEnv.getLocation();
	}

	/**
	 * Picks the search location. Preference pref_locate_type 1 reads the sensor. Otherwise, unless
	 * gps is true, the stored integers are divided by 1,000,000, so 1500000 becomes 1.5, and a
	 * zero pair counts as unset. If nothing is found and searching without network is enabled, a
	 * fixed default is used. When location is not required, mLatLng keeps its old value, though
	 * the type, provider and accuracy fields may still change.
	 */
	public final void setGeoLocation(boolean gps) {
		SPLatLng latLng = null;

		int locType = SPConfig.getPreferenceInt(mContext, "pref_locate_type");
		if (locType == 1) { // location from the sensor
			mLocationType = LOCATION_AUTO;
			Location loc = getSensorLocation();
			if (loc != null) {
				mLocationProvider = loc.getProvider();
				mLocationHasAccuracy = loc.hasAccuracy();
				// Without accuracy on the new fix, mLocationAccuracy keeps its previous value.
				if (mLocationHasAccuracy)
					mLocationAccuracy = loc.getAccuracy();
				latLng = new SPLatLng(loc.getLatitude(), loc.getLongitude());
			}
		} else if (!gps) {
			int lat = SPConfig.getPreferenceInt(mContext, "pref_locate_lat");
			int lng = SPConfig.getPreferenceInt(mContext, "pref_locate_lng");
			double dlat = (double)lat / 1000000;
			double dlng = (double)lng / 1000000;
			if (dlat != 0 || dlng != 0) {
				mLocationType = LOCATION_MANUAL;
				latLng = new SPLatLng(dlat, dlng);
			}
		}

		/*
		 * Fall back to a default location when searching without network is enabled.
		 */
		if (latLng == null && SPEnv.isSearchWithoutNetworkEnabled()) {
			mLocationType = LOCATION_DEFAULT;
			latLng = new SPLatLng(25.046478, 121.518355);
		}

		// Keep the previous location if location is not required.
		if (!mLocationRequired)
			latLng = mLatLng;

		mLatLng = latLng;
	}

	public final void setGeoLocation() {
		setGeoLocation(false);
	}

	protected abstract void setQueryString(SPLatLng gpsl);

	public final String getQueryString() {
		return mQueryString;
	}

	public final void setQueryString(String reqStr) {
		mQueryString = reqStr;
	}

	public final String getExtraQueryString() {
		return mExtraQueryString;
	}

	public final void setExtraQueryString(String reqStr) {
		mExtraQueryString = reqStr;
	}

	public String getExpandedUrlQuery() {
		return mExpandedUrlQuery;
	}

	public void setExpandedUrlQuery(String expandedUrlQuery) {
		mExpandedUrlQuery = expandedUrlQuery;
	}

	public void setUrlRewrite(UrlRewrite urlRewrite) {
		mUrlRewrite = urlRewrite;
	}

	public final UrlRewrite getUrlRewrite() {
		return mUrlRewrite;
	}

	/**
	 * Maps an IOException message to a return id by its text: only the exact timeout message gives
	 * 10000, and every other message, null included, gives 10003.
	 */
	public int getExceptionReturnId(String message) {
		if (message != null) {
			if (TextUtils.equals(message, "The operation timed out"))
				return 10000;
			if (TextUtils.equals(message, "Socket is not connected"))
				return 10003;
			if (message.contains("Host is unresolved"))
				return 10003;
		}
		return 10003;
	}

	/**
	 * Ids not listed here, the success id included, go to responseDialogResId, which subclasses
	 * may override to add their own messages.
	 */
	public final int getResponseDialogResId(int returnId) {
		int resId = 0;

		switch(returnId) {
		case 10000: // timeout
			resId = SPEnv.getResourceId(mContext,
					"string", "search_dial_response_timeout");
			break;
		case 10001: // no data
			resId = SPEnv.getResourceId(mContext,
					"string", "search_dial_response_no_data");
			break;
		case 10003: // failed
			resId = SPEnv.getResourceId(mContext,
					"string", "search_dial_response_failed");
			break;
		case 10004: // no location
			resId = SPEnv.getResourceId(mContext,
					"string", "search_dial_response_no_location");
			break;
		case 10006: // error
			resId = SPEnv.getResourceId(mContext,
					"string", "search_dial_response_error");
			break;
		case 10007: // restricted
			resId = SPEnv.getResourceId(mContext,
					"string", "search_dial_response_restricted");
			break;
		default:
			resId = responseDialogResId(returnId);
			break;
		}

		return resId;
	}

	protected int responseDialogResId(int returnId) {
		return SPEnv.getResourceId(mContext,
				"string", "search_dial_response_failed");
	}

	protected int requestDialogResId() {
		return SPEnv.getResourceId(mContext,
				"string", "search_dial_request");
	}

	/**
	 * Hooks called from prepareDialog after the standard message has been set.
	 */
	protected void requestDialog(Dialog dialog) {
	}

	protected void responseDialog(Dialog dialog) {
	}

	@Override
	protected SPHttpClient getHttpClient() {
		if (mHttpClient == null)
			mHttpClient = new SPHttpClient();
		return mHttpClient;
	}

	public void setSearchUrl(String url) {
		mSearchUrl = url;
	}

	protected String getSearchUrl() {
		return mSearchUrl;
	}

	public void setSearchMethod(String searchMethod) {
		mSearchMethod = searchMethod;
	}

	protected String getSearchMethod() {
		return mSearchMethod;
	}

	@Override
	public void setRequestHeaders(Map<String, String> requestHeaders) {
		mRequestHeaders = requestHeaders;
	}

	public Map<String, String> getRequestHeaders() {
		return mRequestHeaders;
	}

	public void setMultiPart(boolean isMultiPart) {
		mIsMultiPart = isMultiPart;
	}

	public boolean IsMultiPart() {
		return mIsMultiPart;
	}

	@Override
	protected byte[] requestHttp(String url) throws
			MalformedURLException, IOException {
		byte[] dbytes = null;
		SPHttpClient client = getHttpClient();

		if (!mTextResult && mJSONIgnored) {
			// Binary
			dbytes = client.downloadBytes(mContext, url,
					mConnTimeout, mReadTimeout);
		} else if (mSearchMethod != null && "POST".equals(mSearchMethod.toUpperCase())) {
			Map<String, String> postdata = new HashMap<String, String>();
			URL u = new URL(url);
			Bundle params = SPUtil.parseUrlParams(url, u.getProtocol());

			if (params != null) {
				Set<String> keys = params.keySet();
				for (String key : keys) {
					postdata.put(key, SPUtil.decodeURL(params.getString(key)));
				}
			}
			dbytes = client.httpPost(
					url.replace(u.getQuery(), "").replace("?", ""),
					mRequestHeaders,
					mConnTimeout, mReadTimeout, postdata, mIsMultiPart, null);
		} else {
			dbytes = client.httpGet(url,
					mRequestHeaders, mConnTimeout, mReadTimeout);
		}

		return dbytes;
	}

	protected String chopEmptyParams(String requestUrl) throws MalformedURLException {
		URL u = new URL(requestUrl);
		Bundle params = SPUtil.parseUrlParams(requestUrl, u.getProtocol());
		String url = requestUrl;

		if (params != null) {
			// iterate over a copy, keys are removed from the bundle
			Set<String> keys = new HashSet<String>(params.keySet());
			for (String key : keys) {
				String value = params.getString(key);
				if (value.length() == 0) {
					params.remove(key);
				}
			}

			url = url.replace(u.getQuery(), "");
			url += SPUtil.joinParams(params, "=", "&", false);
		}

		return url;
	}

	/**
	 * Runs on the worker thread and returns a result id. It resolves the location and applies the
	 * required and restricted checks, then lets the subclass build mQueryString. Next it assembles
	 * and rewrites the URL, takes the text from the cache, the delegate or HTTP, then parses and
	 * classifies it and caches a success.
	 */
	@Override
	protected int startSearch(SearchingGuard guard) {
		int searchRetId = 10002;
		setGeoLocation();

		if (mLatLng == null && mLocationRequired) {
			return 10004; // no location
		}

		/* check restriction: latitude 18-27, longitude 118-123 */
		if (mLocationRestricted && mLocationRequired &&
			(mLatLng.lat > 27 || mLatLng.lat < 18 || mLatLng.lng > 123 || mLatLng.lng < 118)) {
			return 10007; // restricted
		}

		// Called even when the location is null but not required.
		setQueryString(mLatLng);
		String requestUrl = getSearchUrl();
		String params = (mQueryString == null)? "" :
			(requestUrl.contains("?")? "&" : "?") + mQueryString;
		requestUrl += params;

		// A malformed URL leaves the request URL as it was.
		if (mChopEmptyParams) {
			try {
				requestUrl = chopEmptyParams(requestUrl);
			} catch (MalformedURLException e) {
			}
		}

		String expandedUrlQuery = getExpandedUrlQuery();
		if (expandedUrlQuery != null) {
			if (mUrlRewrite != null) {
				String urlPrefix = "http://foo?";
				if (expandedUrlQuery.contains(PLACEHOLDER_DIGEST)) {
					expandedUrlQuery = expandedUrlQuery.replace(PLACEHOLDER_DIGEST, PLACEHOLDER_TEMP_DIGEST);
					expandedUrlQuery = expandedUrlQuery.replace(PLACEHOLDER_NONCE, PLACEHOLDER_TEMP_NONCE);
				}
				expandedUrlQuery = SPUtil.getOrderedValueEncodedUrl(
						mUrlRewrite.rewriteUrl(urlPrefix + expandedUrlQuery)).replace(urlPrefix, "");
			}
			requestUrl = SPUtil.getUniOrderedParamUrl(requestUrl + (requestUrl.contains("?") ? "&" : "?")
					+ expandedUrlQuery);
		}

		// Only when the digest form survived the merge are both placeholders restored and the
		// whole URL passed to the rewrite once more.
		if (mUrlRewrite != null && requestUrl.contains(PLACEHOLDER_TEMP_DIGEST)) {
			requestUrl = requestUrl.replace(PLACEHOLDER_TEMP_DIGEST, PLACEHOLDER_DIGEST);
			requestUrl = requestUrl.replace(PLACEHOLDER_TEMP_NONCE, PLACEHOLDER_NONCE);
			requestUrl = mUrlRewrite.rewriteUrl(requestUrl);
		}

		// The delegate's rewrite runs last, so its URL is both the cache key and what
		// preSearchForJSON receives.
		String newRequestUrl = rewriteRequestUrl(requestUrl);
		if (newRequestUrl != null) {
			requestUrl = newRequestUrl;
		}

		// Asked even when the cache holds this URL; a non-null object then becomes the result.
		final JSONObject resultJSON = preSearchForJSON(requestUrl);

		if (mCacheEnabled && mResultCache.containsKey(requestUrl)) {
			mResultText = mResultCache.get(requestUrl);
		} else {
			// The current result is backed up only if it has rows; cache hits skip this.
			if (mResultJson != null && getResultTotal() > 0) {
				mBackupResultJson = mResultJson;
				mBackupResultText = mResultText;
			}
			byte[] dbytes = null;
			if (resultJSON == null) {
				// Preset so that the timeout catch returns 10000; on success it is overwritten
				// below.
				searchRetId = 10000; // timeout
				try {
					dbytes = requestHttp(requestUrl);
				} catch (MalformedURLException e) {
				} catch (SocketTimeoutException | ConnectTimeoutException e) {
					return searchRetId;
				} catch (IOException e) {
					return getExceptionReturnId(e.getMessage());
				} catch (Exception e) {
				}

				// A malformed URL and any unexpected exception also end here, with no bytes.
				if (dbytes == null)
					return 10003; // failed

				/* full raw text (maybe binary?) */
				if (mTextResult) {
					try {
						// UTF-8 is supported on every Java platform, so the fallback to the
						// platform default charset is not expected to run.
						mResultText = new String(dbytes, "UTF-8");
					} catch (java.lang.OutOfMemoryError e) {
						mResultText = "";
						mResultJson = null;
						return 10005;
					} catch (java.io.UnsupportedEncodingException e) {
						mResultText = new String(dbytes);
					}
				} else mResultText = null;

			} else
				mResultText = resultJSON.toString();
		}

		// The id set here for a cancelled search is never posted, since SearchThread drops results
		// once cancelled.
		if (guard.isCancelled()) {
			searchRetId =  10007;
		} else {
			// Without a pre-search object the text is parsed, including text from the cache. A
			// non-text result leaves no JSON, and a parse failure returns 10003 unless JSON is
			// ignored.
			if (resultJSON == null) {
				if (!mTextResult)
					mResultJson = null;
				else if (!parseResultText())
					return 10003;
			} else {
				mResultJson = resultJSON;
			}

			// A current-page total of -1 marks an error response and a total of 0 means no data;
			// otherwise postCheck may replace success with its own id, where -100 keeps success.
			if (getCurrPageTotal() == -1)
				searchRetId = 10006; // error
			else if (getResultTotal() == 0)
				searchRetId = 10001; // no data
			else {
				int postSearchRetId = postCheck();
				if (postSearchRetId == -100)
					searchRetId = 10002;
				else searchRetId = postSearchRetId;

				/*
				 * Yielded cache from mResultCache, success ONLY!!!
				 */
				if (searchRetId == 10002 &&
						mCacheEnabled && !mResultCache.containsKey(requestUrl)) {
					// A delegate's object is cached as its JSON text, so a later cache hit parses
					// that text.
					mResultCache.put(requestUrl, mResultText);
				}
			}
		}

		return searchRetId;
	}

	/**
	 * Parses text supplied from outside the search, replacing the current text and JSON; it
	 * returns false on invalid JSON unless JSON is ignored.
	 */
	public boolean parseData(final String data) {
		mResultText = data;
		return parseResultText();
	}

	/**
	 * With a tag and the object result type, the named child becomes the result, so {"data":{...}}
	 * with tag data gives the inner object; otherwise the whole text is parsed as one JSON object.
	 * On failure mResultJson is null, and validity depends on mJSONIgnored.
	 */
	private boolean parseResultText() {
		boolean valid = true;
		try {
			String tag = getResultJSONObjectTag();
			if (tag != null && mResultJsonType == RESULT_JSON_OBJECT) {
				JSONObject jObj = new JSONObject(mResultText);
				mResultJson = jObj.getJSONObject(tag);
			} else
				mResultJson = new JSONObject(mResultText);
		} catch (JSONException e) {
			mResultJson = null;
			if (!mJSONIgnored) valid = false;
		}
		return valid;
	}

	/**
	 * Subclasses return -100 to keep success, or any other id to replace it.
	 */
	protected int postCheck() {
		return -100;
	}

	/**
	 * Both methods return null without a delegate, which startSearch treats as using HTTP and as
	 * keeping the built URL.
	 */
	public JSONObject preSearchForJSON(String url) {
		if (mPreSearchDelegate != null)
			return mPreSearchDelegate.preSearchForJSON(url);
		return null;
	}

	public String rewriteRequestUrl(String url) {
		if (mPreSearchDelegate != null)
			return mPreSearchDelegate.rewriteRequestUrl(url);
		return null;
	}

}
