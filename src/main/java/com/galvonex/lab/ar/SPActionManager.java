package com.galvonex.lab.ar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.galvonex.lab.ar.config.SPConfig;
import com.galvonex.lab.ar.search.SPNearbySearch;

import java.util.HashMap;
import java.util.Map;

/**
 * Intent action manager
 *
 */
final public class SPActionManager {

	// Action constants supported by applications
	public static final String ACTION_HOME = "home";
	public static final String ACTION_NODE = "node";
	public static final String ACTION_SEARCH = "search";
	public static final String ACTION_LINK = "link";
	public static final String ACTION_SUBMIT = "submit";
	public static final String ACTION_FORM = "form";
	public static final String ACTION_BACK_POSTFIX = "_b";
	
	public static final int TYPE_HOME = 0;
	public static final int TYPE_NODE = 1;
	public static final int TYPE_SEARCH = 2;
	public static final int TYPE_LINK = 3;
	public static final int TYPE_SUBMIT = 4;
	public static final int TYPE_FORM = 5;

	public static final String EXTRA_FREEZE = "am_freeze";
	
	private static final String TAG = SPActionManager.class.getSimpleName();
	private static final boolean LOCAL_LOGD = false;
	private static SPActionManager mInstance = new SPActionManager();
	/**
	 * Maps action path names to TYPE_ codes; any name not listed yields -1 from getActionType.
	 */
	private static Map<String, Integer> sActionMap = new HashMap<String, Integer>();
	
	private String mAction;
	private String mSource;
	private String mNodeId;
	private String mParams;
	private int mTakenCount;
	private boolean mIsBack;

	static {
		sActionMap.put(ACTION_HOME, TYPE_HOME);
		sActionMap.put(ACTION_NODE, TYPE_NODE);
		sActionMap.put(ACTION_SEARCH, TYPE_SEARCH);
		sActionMap.put(ACTION_LINK, TYPE_LINK);
		sActionMap.put(ACTION_SUBMIT, TYPE_SUBMIT);
		sActionMap.put(ACTION_FORM, TYPE_FORM);
	}
	
	private SPActionManager() {
	}

	public static SPActionManager getInstance() {
		return mInstance;
	}

	/**
	 * Launch the intent action automatically
	 * 
	 * @param context
	 *            context
	 */
	public void takeAction(Context context) {
		if (hasPendingAction(context)) {
			this.restoreAction(context);
			getActionType(mAction);
			SPApp app = ((SPApp) ((Activity) context).getApplication());
			
			Intent i = new Intent(context, app.getActivityPaneClass(SPApp.ACTIVITY_MAIN_SERVICE_PANE));
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(i);
		}
	}

	/**
	 * Restore action from URI
	 * 
	 * @param context
	 *            context
	 */
	private void restoreAction(Context context) {
		// The URI is parsed only while no action is held. clearAction resets mAction so the next
		// call reads the stored URI again.
		if (mAction == null) {
			Uri uri = null;
			try {
				uri = Uri.parse(SPConfig.getPreferenceString(context, "pref_action_uri"));
			} catch (Exception _e) {
			} // Ignore cause
			
			if (uri != null) {
				String action = "";
				String nodeId = "";
				String params = "";
				
				// The expected path is /action/nodeId. If a segment is absent, the fields not yet
				// read keep their empty defaults.
				try {
					action = uri.getPathSegments().get(0);
					nodeId = uri.getPathSegments().get(1);
					params = uri.getQuery();
				} catch (Exception _e) { // Ignore cause
				}
				// A "_b" anywhere in the action marks a back action, and every occurrence is
				// removed: "node_b" becomes "node".
				mIsBack = (action.contains(ACTION_BACK_POSTFIX));
				if (mIsBack)
					action = action.replace(ACTION_BACK_POSTFIX, "");
				
				mAction = action;
				mSource = uri.getHost();
				mNodeId = nodeId;
				mParams = params;
				
				SPNearbySearch.getInstance().setExtraQueryString(mParams);
			}
		}
	}

	/**
	 * Get the action node ID which may consist of a series of action codes
	 * 
	 * @return action node ID
	 */
	public String getActionNodeId() {
		return mNodeId;
	}
	
	/**
	 * Get the source of intent action
	 * @return the intent action source
	 */
	public String getActionSource() {
		return mSource;
	}

	/**
	 * Get the action parameters of URI string
	 * 
	 * @return action query
	 */
	public String getActionParams() {
		return mParams;
	}
	
	private static int getActionType(String action) {
		int type = -1;
		try {
			// An unlisted or null action unboxes a null Integer and throws; catching that leaves
			// the result at -1.
			type = sActionMap.get(action);
		} catch (NullPointerException ne) { } // Ignore cause
		return type;
	}
	
	/**
	 * Get the intent action type
	 * 
	 * @return action type
	 */
	public int getActionType(Context context) {
		this.restoreAction(context);
		return getActionType(mAction);
	}

	/**
	 * Check any intent action is available
	 * 
	 * @param context
	 *            context
	 * @return true if it holds an intent action, otherwise false.
	 */
	public boolean hasAction(Context context) {
		this.restoreAction(context);
		return (mAction != null);
	}

	/**
	 * Check pending intent action existing
	 * 
	 * @param context
	 *            context
	 * @return true if it has a pending action
	 */
	public boolean hasPendingAction(Context context) {
		// Use the raw string here to check action
		return (SPConfig.getPreferenceString(context, "pref_action_uri") != null);
	}
	
	/**
	 * Clear all action queue
	 * 
	 * @param context
	 *            context
	 */
	public void clearAction(Context context) {
		// Also resets the stored taken count, so a new URI starts from its first node.
		mAction = null;
		mTakenCount = 0;
		SPConfig.setPreferenceString(context, "pref_action_uri", null);
		SPConfig.setPreferenceInt(context, "pref_action_taken_count", 0);
	}

	/**
	 * Reset the action with a new one. The older action will be invalidated.
	 * 
	 * @param context
	 * @param newUri
	 */
	public void resetAction(Context context, Uri newUri) {
		this.clearAction(context);
		SPConfig.setPreferenceString(context, "pref_action_uri", newUri.toString());
	}

	/**
	 * Get the next node ID in original action queue. This method will not
	 * consume any action.
	 * 
	 * @param context
	 *            context
	 * @return prefix of the node ID covering the taken actions, or null
	 */
	public String getNextNodeId(Context context) {
		this.restoreAction(context);
		
		// Node IDs are a series of 4-character codes, and the prefix covers the taken ones. With
		// "AAAABBBB", 0 taken gives "", 1 gives "AAAA", 2 gives the whole ID and 3 gives null.
		int nodeStart = mTakenCount * 4;
		String nextScanCodes = null;

		if (mNodeId != null && nodeStart <= mNodeId.length()) {
			nextScanCodes = mNodeId.substring(0, nodeStart); // next node ID
		}

		return nextScanCodes;
	}
	
	public String getCurrNodeId(Context context) {
		// Uses the in-memory taken count without restoring from the stored URI.
		int nodeStart = mTakenCount * 4;
		String nextScanCodes = null;

		if (mNodeId != null && nodeStart <= mNodeId.length()) {
			nextScanCodes = mNodeId.substring(0, nodeStart); // Current node ID
		}

		return nextScanCodes;
	}

	/**
	 * Take the next node ID in original action queue. The pending action is
	 * cleared once all node IDs are taken.
	 * 
	 * @param context
	 *            context
	 * @return prefix of the node ID covering the taken actions, or null
	 */
	public String consumeAction(Context context) {
		this.restoreAction(context);
		
		int takenCount = SPConfig.getPreferenceInt(context, "pref_action_taken_count");
		// Characters beyond a multiple of 4 are not counted: a 10-character ID counts as 2 nodes.
		int nodeCount = mNodeId.length() / 4;
		
		if (takenCount < nodeCount) {
			takenCount++;
			SPConfig.setPreferenceInt(context, "pref_action_taken_count", takenCount);
		}
		// Once every node is taken, the stored URI is cleared. hasPendingAction then returns
		// false, while the in-memory action stays until clearAction.
		if (takenCount >= nodeCount)
			SPConfig.setPreferenceString(context, "pref_action_uri", null);
		
		mTakenCount = takenCount;
		return getNextNodeId(context);
	}
	
	public int getTakenCount(Context context) {
		this.restoreAction(context);
		return mTakenCount;
	}

	/**
	 * Return if it a back intent action
	 * @param context
	 * 	  current calling context
	 * @return true if it is a back intent action
	 */
	public boolean isBack(Context context) {
		this.restoreAction(context);
		return mIsBack;
	}
	
	/**
	 * Determine whether to hide initial Activity
	 * 
	 * @return true if it's needed to hide initial Activity
	 */
	public boolean hideActivity() {
		// Only types above TYPE_HOME hide it; home and unrecognised actions (-1) do not.
		return (!mIsBack) && getActionType(mAction) > 0;
	}
}
