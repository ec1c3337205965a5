/*
 * Abstract map screen that turns a node from the service tree into an action: opening a web page,
 * launching another pane, running a nearby search, listing stored favorites, or first getting a
 * social-network login. doItemClick is the hub. It resolves the node from mItemClickId and checks
 * its version, then acts by node type. When the node carries an OAuth item and the call is not a
 * click, it routes through promptOAuthAction to mOAuthRunnable, which secures a valid token and
 * profile id and then calls doItemClick(true) again. takeNextAction replays a pending
 * SPActionManager action by picking a main service or a node. mOAuthIntent, mOAuthMenuId and
 * mOAuthField are shared state: checkIfOAuth, setOAuthIntent and the context menu write them, and
 * provider lookup, search chaining and dialogs read them.
 */
package com.galvonex.lab.ar;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.galvonex.lab.ar.config.SPConfig;
import com.galvonex.lab.ar.map.SPLatLng;
import com.galvonex.lab.ar.search.SPChainState;
import com.galvonex.lab.ar.search.SPNearbySearch;
import com.galvonex.lab.ar.search.SPPOISearch;
import com.galvonex.lab.ar.search.SPSearch;
import com.galvonex.lab.ar.social.SPFacebook;
import com.galvonex.lab.ar.social.SPPlurk;
import com.galvonex.lab.ar.social.SPSocialProvider;
import com.galvonex.lab.ar.social.SPTwitter;
import com.galvonex.lab.ar.social.SPYahoo;
import com.galvonex.lab.ar.sys.SPUtil;
import com.galvonex.lab.ar.vo.SPDeviceData;
import com.galvonex.lab.ar.vo.SPLayerData;
import com.galvonex.lab.ar.vo.SPLinkData;
import com.galvonex.lab.ar.vo.SPMainData;
import com.galvonex.lab.ar.vo.SPNodeData;
import com.galvonex.lab.ar.vo.SPOutSearchData;
import com.galvonex.lab.ar.vo.SPSearchData;
import com.galvonex.lab.ar.vo.SPToolbarData;
import com.galvonex.lab.ar.vo.SPValueData;
import com.google.android.maps.MapActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public abstract class SPSocialActivity extends MapActivity {
	private final static String TAG = SPSocialActivity.class.getSimpleName();
	private final static boolean LOCAL_LOGD = false;

	/**
	 * Dialog ids. onCreateDialog builds the upgrade, no-location and update dialogs, and passes
	 * the rest to createOAuthDialog.
	 */
	protected static final int DIALOG_ID_NEED_OAUTH = 5801;
	protected static final int DIALOG_ID_LOGOUT = 5802;
	protected static final int DIALOG_ID_NEED_UPGRADE = 5803;
	protected static final int DIALOG_ID_NO_LOCATION = 5804;
	protected static final int DIALOG_ID_NEED_UPDATE = 5805;
	/**
	 * Action codes stored through setOAuthAction. In doItemClick, any positive code makes
	 * mCategoryNode itself the target, and OAUTH_ACTION_REQUEST turns the result into a click on
	 * mSubmit.
	 */
	protected static final int OAUTH_ACTION_ADD_FAVORITE = 5201;
	protected static final int OAUTH_ACTION_DEL_FAVORITE = 5202;
	protected static final int OAUTH_ACTION_REVIEW = 5203;
	protected static final int OAUTH_ACTION_SHARE = 5204;
	protected static final int OAUTH_ACTION_PICTURE = 5205;
	protected static final int OAUTH_ACTION_REQUEST = 5206;

	/**
	 * Extra key for the list of node ids that leads to the node opened in pane 2.
	 */
	protected static final String NODES_NAME = "nodelist";

	/**
	 * Provider code such as "FB", "TT", "PK" or "YD". When a node allows several providers it can
	 * hold several codes with commas, and a comma makes doOAuthAction show a context menu instead
	 * of acting at once.
	 */
	private String mOAuthIntent;
	private int mOAuthAction;

	/**
	 * Key in the per-provider OAuth info map under which the profile id is stored. mOAuthRunnable
	 * falls back to "oauth_profile_id" when it is null.
	 */
	protected String mOAuthField;
	/**
	 * Resource id of the chosen share menu item or oauth id. setOAuthProvider maps this id, and
	 * not mOAuthIntent, to a provider instance.
	 */
	protected int mOAuthMenuId;

	protected SPSearch.Callback mNearbySearchCallback;
	protected SPNearbySearch.SearchingDialogImpl mNearbySearchDialogImpl = new SPNearbySearch.SearchingDialogImpl(this);

	protected SPNodeData mCategoryNode;
	protected SPNodeData mRootData;

	/**
	 * Ids of the nodes above the current one. Pane 2 receives a copy with the clicked id appended.
	 */
	protected ArrayList<String> mNodeList;
	/**
	 * Id of the node that doItemClick acts on. When it is null, mCategoryNode itself is used.
	 */
	protected String mItemClickId;
	/**
	 * First SPChainState slot this screen writes. Search parameters go into the following slots.
	 */
	protected int mChainBeginNo;

	/**
	 * Used in place of a child lookup when the id contains "_s" and the pref_favorite_node
	 * preference is set.
	 */
	protected SPNodeData mFavNode;

	protected Button mSubmit;
	protected ListView mCategoryList;

	protected boolean mIsOffline = SPEnv.isDedicated2Offline();

	/**
	 * Makes the up-front existence check of a pending action's node id run at most once for each
	 * activity instance.
	 */
	private boolean mIsActionNodeIdChecked;
	/**
	 * Non-null only while an OAuth choice is pending. onCreateContextMenu and
	 * onContextItemSelected ignore events while it is null.
	 */
	private View mViewHasCtxMenu;
	/**
	 * When true, an invalid token leads to the DIALOG_ID_NEED_OAUTH confirmation instead of
	 * starting login directly. mOAuthRunnable clears it after every run.
	 */
	private boolean mOAuthPrompt;

	/**
	 * Set after a successful login or logout. The next clicked node with a single item only clears
	 * this flag, so the logout dialog does not pop up right after authentication.
	 */
	protected boolean mIsAfterOAuth;
	/**
	 * When set, the end of a pending action and the dismissal of the alert dialogs post
	 * MESSAGE_SHOW to reveal the screen.
	 */
	protected boolean mHideMe;
	/**
	 * Upgrade text formatted with the app version and the node's required version.
	 */
	protected String mAlertMsg;

	/**
	 * Message codes for mActionHandler.
	 */
	final protected int MESSAGE_HIDE = 0;
	final protected int MESSAGE_FINISH = 1;
	final protected int MESSAGE_SHOW = 2;

	protected SPMainData mMainData;

	/**
	 * MESSAGE_HIDE adds the action_cover layout to the decor view on first use and shows it over
	 * the content. If that layout cannot be inflated, the whole decor view is made invisible
	 * instead. MESSAGE_SHOW undoes whichever of the two was applied.
	 */
	protected Handler mActionHandler = new Handler() {
		/* (non-Javadoc)
		 * @see android.os.Handler#handleMessage(android.os.Message)
		 */
		@Override
		public void handleMessage(Message msg) {
			int code = msg.what;
			ViewGroup vg = (ViewGroup) getWindow().getDecorView();
			View view = vg.findViewById(SPEnv.getResourceId(SPSocialActivity.this, "id", "action_cover_frame"));
			switch (code) {
			case MESSAGE_HIDE:
				if (view == null) {
					view = View.inflate(SPSocialActivity.this, SPEnv.getResourceId(SPSocialActivity.this, "layout", "action_cover"), null);
					if (view != null) {
						vg.addView(view);
					}
				}
				if (view == null) {
					getWindow().getDecorView().setVisibility(View.INVISIBLE);
				} else {
					view.setVisibility(View.VISIBLE);
				}
				break;
			case MESSAGE_SHOW:
				if (view == null) {
					getWindow().getDecorView().setVisibility(View.VISIBLE);
				} else {
					view.setVisibility(View.INVISIBLE);
				}
				break;
			case MESSAGE_FINISH:
				finish();
				break;
			}
		}
	};

	/**
	 * With the cover layout present, MESSAGE_HIDE leaves the decor view visible, so only the
	 * fallback path makes this return false before finishing.
	 */
	protected final boolean isScreenAvailable() {
		return getWindow().getDecorView().getVisibility() == View.VISIBLE && !isFinishing();
	}

	/**
	 * Reveals the screen after an alert closes, but only if it was hidden to run a pending action.
	 */
	protected final void doAfterCancelDialog() {
		if (mHideMe) {
			mActionHandler.sendEmptyMessage(MESSAGE_SHOW);
		}
	}

	/**
	 * Subclass hook. It gets the position of the chosen main service among the root's children.
	 */
	protected void takeHomeAction(int pos) {
	}

	/**
	 * Runs a pending node id as a non-click selection, so an OAuth node prompts for login instead
	 * of offering logout.
	 */
	protected void takeNodeAction(String id) {
		mItemClickId = id;
		doItemClick(false);
	}

	/**
	 * Subclass hook. It gets the pending action's parameters, or null when there are none.
	 */
	protected void takeSubmitAction(Bundle data) {
	}

	/**
	 * With a pending action of type 0 to 5, the node id is first checked once against the whole
	 * tree, and the action is then consumed. A four-character id names a main service: it is saved
	 * as pref_main_serv_id and handed to takeHomeAction. Any other id is looked up under the
	 * current main service, saved as pref_sub_serv_id when eight characters long, and opened
	 * through takeNodeAction. Without a pending action, type 4 goes to takeSubmitAction, and
	 * anything else only reveals a hidden screen.
	 */
	protected void takeNextAction() {
		SPActionManager am = SPActionManager.getInstance();
		if (am.hasPendingAction(this)) {
			SPServiceManager sm = SPServiceManager.getInstance();
			sm.initRootData();
			SPNodeData rootData = sm.getRootData();
			int type = am.getActionType(this);
			switch (type) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
				if (!mIsActionNodeIdChecked) {
					mIsActionNodeIdChecked = true;
					if (rootData.findItemById(am.getActionNodeId()) == null) {
						/* node id not found */
						showDialog(DIALOG_ID_NEED_UPDATE);
						return;
					}
				}

				// The consumed id is used directly, so it must be non-null for the length checks
				// that follow.
				String nodeId = am.consumeAction(this);
				if (nodeId.length() == 4) {
					SPLayerData ld = rootData.getItemById(nodeId);
					if (ld == null) {
						/* node id not found */
						showDialog(DIALOG_ID_NEED_UPDATE);
						return;
					}

					SPConfig.setPreferenceString(this, "pref_main_serv_id", nodeId);
					takeHomeAction(rootData.getChildItemPositionByKey(nodeId));

					// Only type 0 is cleared here. The other types stay in SPActionManager after
					// the home selection.
					if (type == 0) {
						am.clearAction(this);
					}
				} else {
					// Assumes the node saved as pref_main_serv_id exists and is an SPMainData.
					SPMainData mainData = (SPMainData) rootData.getItemById(
							SPConfig.getPreferenceString(this, "pref_main_serv_id"));
					SPLayerData ld = mainData.findItemById(nodeId);
					if (ld == null) {
						/* node id not found */
						showDialog(DIALOG_ID_NEED_UPDATE);
						return;
					}

					if (nodeId.length() == 8) {
						SPConfig.setPreferenceString(this, "pref_sub_serv_id", nodeId);
					}

					takeNodeAction(nodeId);
				}
				break;
			}
		} else {
			int actionType = am.getActionType(this);
			if (actionType == 4) {
				String queryString = am.getActionParams();
				// The query string is split on "=" between key and value and "&" between pairs.
				takeSubmitAction((queryString == null) ? null : SPUtil.splitParams(queryString, "=", "&", true));
			} else {
				if (mHideMe) {
					am.clearAction(this);
					mActionHandler.sendEmptyMessage(MESSAGE_SHOW);
				}
			}
		}
	}

	protected void displayKeywordSearchForm() {
	}

	protected void requestProfileSuccess(SPSocialProvider provider) {
		// Override if needed.
	}
	/**
	 * MapActivity requires this. No route is ever shown.
	 */
	protected boolean isRouteDisplayed() {
		return false;
	}

	/**
	 * Records the id as mOAuthMenuId and returns the cached provider for it, creating it on first
	 * use. Returns null when the id matches no provider.
	 */
	protected SPSocialProvider getOAuthProvider(int id) {
		mOAuthMenuId = id;
		return setOAuthProvider(null);
	}

	protected int getOAuthId() {
		return getOAuthId(mOAuthIntent);
	}

	/**
	 * Maps a single code to its oauth_* resource id. Combined or unknown codes give 0, and the
	 * argument must not be null.
	 */
	public int getOAuthId(String oAuthIntent) {
		return oAuthIntent.equals("FB") ? SPEnv.getResourceId(this, "id", "oauth_facebook")
				: oAuthIntent.equals("TT") ? SPEnv.getResourceId(this, "id", "oauth_twitter")
						: oAuthIntent.equals("PK") ? SPEnv.getResourceId(this, "id", "oauth_plurk")
								: oAuthIntent.equals("YD") ? SPEnv.getResourceId(this, "id", "oauth_yahoo_digu")
										: 0;
	}

	/**
	 * Same mapping, but to the menu_share_* item ids.
	 */
	protected int getMenuId(String oAuthIntent) {
		return oAuthIntent.equals("FB") ? SPEnv.getResourceId(this, "id", "menu_share_facebook")
				: oAuthIntent.equals("TT") ? SPEnv.getResourceId(this, "id", "menu_share_twitter")
						: oAuthIntent.equals("PK") ? SPEnv.getResourceId(this, "id", "menu_share_plurk")
								: oAuthIntent.equals("YD") ? SPEnv.getResourceId(this, "id", "menu_share_yahoo_digu")
										: 0;
	}

	/**
	 * Joins the localized labels of every code present, in a fixed order. For example, "TT,FB"
	 * yields the Facebook label, then ", ", then the Twitter label.
	 */
	protected String getMenuTitle(String oAuthIntent) {
		String title = "";
		if (oAuthIntent.contains("FB")) {
			title += ((title.length() == 0) ? "" : ", ") + getString(SPEnv.getResourceId(this, "string", "post_facebook"));
		}
		if (oAuthIntent.contains("TT")) {
			title += ((title.length() == 0) ? "" : ", ") + getString(SPEnv.getResourceId(this, "string", "post_twitter"));
		}
		if (oAuthIntent.contains("PK")) {
			title += ((title.length() == 0) ? "" : ", ") + getString(SPEnv.getResourceId(this, "string", "post_plurk"));
		}
		if (oAuthIntent.contains("YD")) {
			title += ((title.length() == 0) ? "" : ", ") + getString(SPEnv.getResourceId(this, "string", "post_yahoo"));
		}

		return title;
	}

	/**
	 * When an OAuth action is set or no id is given, mCategoryNode is the target. Otherwise it is
	 * the favorite node or the child with that id. The sub-service id and type preferences are
	 * saved before any toolbar is unwrapped.
	 */
	protected void doItemClick(boolean isClicked) {
		int oAuthAction = getOAuthAction();
		String id = mItemClickId;
		SPNodeData nd = (oAuthAction > 0 || id == null) ? mCategoryNode
				: (id.contains("_s") && SPConfig.getPreferenceBoolean(this, "pref_favorite_node")) ? mFavNode : (SPNodeData) mCategoryNode
						.getItemById(id);
		String type = nd.getType();
		String note = "";
		SPConfig.setPreferenceString(this, "pref_sub_serv_id", nd.getId());
		SPConfig.setPreferenceString(this, "pref_sub_serv_type", type);

		// A toolbar node with one entry is replaced by the child at the index stored as its value.
		// Its own name is kept in note, which labels a transient location later.
		if (type.equals("toolbar") && nd.getItems().size() == 1) {
			note = nd.getName();
			SPToolbarData td = (SPToolbarData) nd.getItemByPosition(0);
			nd = (SPNodeData) td.getItembyPosition(Integer.parseInt(td.getValue()));
			type = nd.getType();
		}

		// A missing node version counts as "0.0", so it never asks for an upgrade. An app at 1.2
		// and a node needing 1.3 give compareTo < 0 and show the upgrade dialog.
		String nodeVersion = nd.getSubVersion();
		SPVersion appVersion = SPVersion.parse(SPEnv.appVersionName);
		if (nodeVersion == null || nodeVersion.length() == 0)
			nodeVersion = "0.0";
		SPVersion version = SPVersion.parse(nodeVersion);
		if (appVersion.compareTo(version) < 0) {
			mAlertMsg = String.format(
					getString(SPEnv.getResourceId(this, "string", "main_need_upgrade")) + "\n\n"
							+ getString(SPEnv.getResourceId(this, "string", "main_go_to_market")), appVersion, version);
			showDialog(DIALOG_ID_NEED_UPGRADE);
		} else {
			// The order of branches matters. A non-click on an OAuth node prompts first. A click
			// on a single-item node means logout, unless a login or logout just happened. A
			// pending request action clicks submit. Only then does the node type choose the
			// action.
			boolean isOAuth = checkIfOAuth(nd);
			if (!isClicked && isOAuth) {
				promptOAuthAction(mCategoryList);
			} else if (isClicked && nd.getItems().size() == 1) {
				// Logout
				if (mIsAfterOAuth) {
					mIsAfterOAuth = false;
				} else {
					showDialog(DIALOG_ID_LOGOUT);
				}
			} else if (oAuthAction == OAUTH_ACTION_REQUEST && mSubmit != null) {
				mSubmit.setSelected(true);
				mSubmit.performClick();
			} else if (type.equals("depend")) {
				performCustomNodeType(nd);
			} else if (type.equals("search") && !nd.isSearchFormRequired()) {
				Intent i;
				// A search node that needs no form is driven by the event of its first item.
				SPSearchData sd = (SPSearchData) nd.getItemByPosition(0);

				String qryEvent = (sd == null) ? "" : sd.getEvent();
				// A keyword search shows its form and then continues any pending action.
				if (qryEvent.equals("SuperKeyword")) {
					displayKeywordSearchForm();
					takeNextAction();
				} else if (qryEvent.equals("openLink")) {
					SPLinkData ld2 = (SPLinkData) sd;
					Uri uri = Uri.parse(((SPApp) getApplication()).rewriteUrl(ld2.getValue()));
					i = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(i);
				} else if (qryEvent.equals("QRCode")) {
					i = new Intent(this, ((SPApp) getApplication())
							.getActivityPaneClass(8));
					startActivity(i);
				} else if (qryEvent.equals("ARScanner")) {
					i = new Intent(this, ((SPApp) getApplication())
							.getActivityPaneClass(9));
					startActivity(i);
				} else if (qryEvent.equals("fileLink")) {
					SPLinkData ld2 = (SPLinkData) sd;
					String passValue = mCategoryNode.getPassValue();
					passValue = (passValue == null) ? "" : passValue;
					i = new Intent(this, ((SPApp) getApplication())
							.getActivityPaneClass(5));
					i.putExtra("moreurl", true);
					i.putExtra("title", nd.getName());
					i.putExtra("url", "file:///android_asset/" +
							getString(SPEnv.getResourceId(this, "string", "webpages_root_folder")) +
							File.separator +
							getString(SPEnv.getResourceId(this, "string", "webpages_locale_folder")) +
							File.separator +
							ld2.getValue() +
							passValue);
					i.putExtra("toolbar", ld2.isToolbarEnabled());
					i.putExtra("linkout", ld2.isLinkOutEnabled());
					startActivity(i);
				} else if (qryEvent.equals("link")) {
					SPLinkData ld2 = (SPLinkData) sd;
					String passValue = mCategoryNode.getPassValue();
					String url = ld2.getValue();
					String title = nd.getName();

					passValue = (passValue == null) ? "" : passValue;
					// A pending action's parameters can replace the link URL with the parameter
					// named by the link's field. The action is cleared once read.
					SPActionManager am = SPActionManager.getInstance();
					if (am.hasAction(this)) {
						String queryString = am.getActionParams();
						if (queryString != null) {
							Bundle params = SPUtil.splitParams(queryString, "=", "&", true);
							String key = ld2.getField();
							if (params.containsKey(key)) {
								url = params.getString(key);
							}
						}
						am.clearAction(this);
					}
					if (ld2.isJumpOutEnabled()) {
						i = new Intent(Intent.ACTION_VIEW,
								Uri.parse(((SPApp) getApplication()).rewriteUrl(url) + passValue));
						startActivity(i);
					} else {
						// A node with exactly this title opens SenderSMS in place of the web pane.
						if (title.equals("SOS緊急報案")) {
							i = new Intent(this, SenderSMS.class);
							i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
							startActivity(i);
						} else {
							i = new Intent(this, ((SPApp) getApplication())
									.getActivityPaneClass(5));
							i.putExtra("moreurl", true);
							i.putExtra("title", title);
							i.putExtra("url",
									((SPApp) getApplication()).rewriteUrl(url) + passValue);
							i.putExtra("toolbar", ld2.isToolbarEnabled());
							i.putExtra("linkout", ld2.isLinkOutEnabled());
							startActivity(i);
						}
					}
				} else {
					// Slot mChainBeginNo gets the search scope, and each class, para, device or
					// OAuth item takes the next slot. With two para items, they fill begin+1 and
					// begin+2.
					Map<String, SPLayerData> items = nd.getItems();
					Iterator<String> iterator = items.keySet().iterator();
					SPChainState cs = SPChainState.getInstance();
					cs.set(mChainBeginNo, "searchScope", nd.getSearchScope(), false);
					int i2 = 0;
					while (iterator.hasNext()) {
						sd = (SPSearchData) items.get(iterator.next());
						qryEvent = sd.getEvent();
						if (qryEvent.equals("class")
								|| qryEvent.equals("para")) {
							SPValueData vd = (SPValueData) sd;
							cs.set(mChainBeginNo + ++i2, vd.getField(), vd.getValue(), false);

							if (vd.getField().equals("ll")) {
								// Values of the "ll" field hold "lat*lng", split on "*" into a
								// transient search location labelled with note.
								String[] loc = vd.getValue().split("\\*");
								float lat = Float.parseFloat(loc[0]);
								float lng = Float.parseFloat(loc[1]);
								SPNearbySearch.getInstance().setTransientLocation(
										new SPLatLng(lat, lng), note);
							}
						} else if (qryEvent.equals("device")) {
							SPDeviceData dd = (SPDeviceData) sd;
							cs.set(mChainBeginNo + ++i2, dd.getField(), dd.getIntent(), false);
						} else if (qryEvent.equals("OAuth")) {
							SPDeviceData dd = (SPDeviceData) sd;
							Map<String, Map<String, String>> oauthInfo = ((SPApp) getApplication())
									.getOAuthInfo();
							// A combined intent is narrowed to the provider picked from the menu
							// before its stored OAuth value is read.
							if (getOAuthIntent().contains(",")) {
								setOAuthIntent(mOAuthMenuId);
							}
							Map<String, String> oauth = oauthInfo.get(getOAuthIntent());
							String field = dd.getField();
							String value = oauth.get(field);
							cs.set(mChainBeginNo + ++i2, field, value, false);
						}
					}

					SPNearbySearch ns = SPNearbySearch.getInstance();
					String followingOAuth = ns.getFollowingOAuth();
					int oauthId = 0;
					// Lets the provider adjust the search when the node needs OAuth, or when the
					// search itself names a following OAuth code. Otherwise request headers are
					// cleared so no earlier provider's headers remain.
					if (isOAuth || followingOAuth != null) {
						SPSocialProvider sp = isOAuth ? setOAuthProvider(null) : null;
						if (isOAuth) {
							oauthId = getOAuthId();
						}
						sp = (sp != null) ? sp : getOAuthProvider(getOAuthId(followingOAuth));
						if (sp != null) {
							sp.reformSearch(ns, mNearbySearchDialogImpl);
						}
					} else {
						ns.setRequestHeaders(null);
					}
					// Stores the oauth_* resource id for OAuth nodes and 0 for all others.
					SPConfig.setPreferenceInt(this, "pref_oauth_id", isOAuth ? oauthId : 0);

					// Search and POI endpoints come from the node's appsearch and poisearch items
					// when present, and otherwise from the service manager's defaults.
					sd = nd.getDataByEvent("appsearch");
					ns.setSearchUrl((sd == null) ? SPServiceManager.getInstance()
							.getSearchServerUrl() : ((SPOutSearchData) sd).getValue());
					ns.setSearchMethod((sd == null) ? null : ((SPOutSearchData) sd).getMethod());

					SPSearchData sd2 = nd.getDataByEvent("poisearch");
					SPPOISearch.getInstance().setSearchUrl((sd2 == null) ? SPServiceManager.getInstance()
							.getAPServerUrl() : ((SPOutSearchData) sd2).getValue());
					SPPOISearch.getInstance().setSearchMethod(
							(sd2 == null) ? null : ((SPOutSearchData) sd2).getMethod());
					mNearbySearchDialogImpl.setSearchNodeData(nd.getId(), nd.getSearchScope());

					// The callback is registered before the search starts, so it receives the
					// results.
					mNearbySearchDialogImpl.addCallback(mNearbySearchCallback);
					mNearbySearchDialogImpl.startNearbySearch();
				}
			} else if (type.equals("db")) {
				SPNearbySearch ns = SPNearbySearch.getInstance();
				ns.setGeoLocation();
				if (ns.getLocation() == null) {
					showDialog(DIALOG_ID_NO_LOCATION);
				} else {
					SPDbAdapter da = new SPDbAdapter(this);
					String serviceId = nd.getId().replace("_s", "");
					if (mRootData == null) {
						SPServiceManager sm = SPServiceManager.getInstance();
						sm.initRootData();
						mRootData = sm.getRootData();
					}
					SPMainData mainData = (SPMainData) mRootData.getItemById(serviceId);
					SPChainState cs = SPChainState.getInstance();
					cs.reset();
					cs.set(cs.getNext(), "index", mainData.getIndex(), false);
					cs.set(cs.getNext(), "dev", "android", false);
					cs.set(cs.getNext(), "para", mainData.getParams(), false);
					cs.set(cs.getNext(), "searchScope", nd.getSearchScope(), false);
					String json = da.getFavoritesToJSON(serviceId, ns.getLocation());
					if (json != null && json.length() > 0) {
						if (ns.parseData(json)) {
							Intent i = new Intent(this, ((SPApp) getApplication())
									.getActivityPaneClass(3));
							i.putExtra("pref_sub_serv_type", type);
							startActivity(i);
						}
					}
					da.close();
					mNearbySearchDialogImpl.setSearchNodeData(nd.getId(), nd.getSearchScope());
				}
			} else {
				// Rewinds the chain so the next pane writes from this screen's first slot again.
				SPChainState.getInstance().setNext(mChainBeginNo);
				Intent i = new Intent(this, ((SPApp) getApplication())
						.getActivityPaneClass(2));
				if (mNodeList != null) {
					@SuppressWarnings("unchecked")
					ArrayList<String> nodeList = (ArrayList<String>) mNodeList.clone();
					nodeList.add(id);
					i.putStringArrayListExtra(NODES_NAME, nodeList);
				} else {
					i.putExtra("pref_sub_serv_type", type);
				}
				startActivity(i);
			}
		}
	}

	/**
	 * Subclass hook for nodes of type "depend".
	 */
	protected void performCustomNodeType(SPNodeData nd) {
		// Override if needed.
	}

	/**
	 * With several codes, shows the context menu on the given view so the user picks one, and does
	 * nothing if there is no view. With a single code, it picks that code's menu id and posts
	 * mOAuthRunnable. The view is remembered so the context-menu callbacks act.
	 */
	protected void doOAuthAction(View viewHasCtxMenu) {
		mViewHasCtxMenu = viewHasCtxMenu;
		if (mOAuthIntent.contains(",")) {
			if (viewHasCtxMenu != null) {
				viewHasCtxMenu.showContextMenu();
			}
		} else {
			mOAuthMenuId = getMenuId(mOAuthIntent);
			mOAuthHandler.post(mOAuthRunnable);
		}
	}

	protected void doOAuthAction(String oAuthIntent) {
		mOAuthIntent = oAuthIntent;
		View view = null;
		doOAuthAction(view);
	}

	/**
	 * The prompt variants set mOAuthPrompt, so an invalid token first shows the confirmation
	 * dialog.
	 */
	protected void promptOAuthAction(String oAuthIntent) {
		mOAuthPrompt = true;
		doOAuthAction(oAuthIntent);
	}

	protected void promptOAuthAction(View viewHasCtxMenu) {
		mOAuthPrompt = true;
		doOAuthAction(viewHasCtxMenu);
	}

	/**
	 * Logs out of the single selected provider. A one-shot listener sets mIsAfterOAuth and shows a
	 * toast once logout finishes.
	 */
	private void doOAuthLogout(final View viewHasCtxMenu) {
		if (mOAuthIntent.contains(",")) {
			if (viewHasCtxMenu != null) {
				viewHasCtxMenu.showContextMenu();
			}
		} else {
			mOAuthMenuId = getMenuId(mOAuthIntent);
			final SPSocialProvider sp = setOAuthProvider(null);
			sp.addOAuthLogoutListener(new SPSocialProvider.OAuthLogoutListener() {
				@Override
				public void onOAuthLogout() {
					mIsAfterOAuth = true;
					sp.removeOAuthLogoutListener();
					Toast
					.makeText(
							SPSocialActivity.this,
							getString(SPEnv
									.getResourceId(
											SPSocialActivity.this,
											"string",
											"social_logout_finish")),
											Toast.LENGTH_SHORT).show();
				}
			});
			sp.logout();
		}
	}

	/**
	 * Clears mOAuthIntent, then takes the field and intent from the node's OAuth item. If the node
	 * has none, mOAuthField keeps its old value.
	 */
	protected boolean checkIfOAuth(SPNodeData nd) {
		mOAuthIntent = null;
		SPDeviceData dd = nd.getOAuthItem();
		if (dd != null) {
			mOAuthField = dd.getField();
			mOAuthIntent = dd.getIntent();
			return true;
		}

		return false;
	}

	/**
	 * Accepts both share-menu ids and oauth ids. Any other id clears the intent.
	 */
	public void setOAuthIntent(int menuId) {
		if (menuId == SPEnv.getResourceId(SPSocialActivity.this, "id", "menu_share_facebook")
				|| menuId == SPEnv.getResourceId(SPSocialActivity.this, "id", "oauth_facebook")) {
			mOAuthIntent = "FB";
		} else if (menuId == SPEnv.getResourceId(SPSocialActivity.this, "id", "menu_share_twitter")
				|| menuId == SPEnv.getResourceId(SPSocialActivity.this, "id", "oauth_twitter")) {
			mOAuthIntent = "TT";
		} else if (menuId == SPEnv.getResourceId(SPSocialActivity.this, "id", "menu_share_plurk")
				|| menuId == SPEnv.getResourceId(SPSocialActivity.this, "id", "oauth_plurk")) {
			mOAuthIntent = "PK";
		} else if (menuId == SPEnv.getResourceId(SPSocialActivity.this, "id", "menu_share_yahoo_digu")
				|| menuId == SPEnv.getResourceId(SPSocialActivity.this, "id", "oauth_yahoo_digu")) {
			mOAuthIntent = "YD";
		} else {
			mOAuthIntent = null;
		}
	}

	/**
	 * Returns sp unchanged if it already has the type that mOAuthMenuId selects, or if the id
	 * matches no provider, in which case it may be null. Otherwise it returns this activity's
	 * cached instance, created on first use. The Facebook listeners are re-enabled each time that
	 * instance is handed out.
	 */
	protected SPSocialProvider setOAuthProvider(SPSocialProvider sp) {
		int menuId = mOAuthMenuId;
		if (menuId == SPEnv.getResourceId(SPSocialActivity.this, "id", "menu_share_facebook")
				|| menuId == SPEnv.getResourceId(SPSocialActivity.this, "id", "oauth_facebook")) {
			if (!(sp instanceof SPFacebook)) {
				sp = (mFacebook == null) ? (mFacebook = new SPFacebook(this)) : mFacebook;
				mFacebook.enableListeners();
			}
		} else if (menuId == SPEnv.getResourceId(SPSocialActivity.this, "id", "menu_share_twitter")
				|| menuId == SPEnv.getResourceId(SPSocialActivity.this, "id", "oauth_twitter")) {
			if (!(sp instanceof SPTwitter)) {
				sp = (mTwitter == null) ? (mTwitter = new SPTwitter(this)) : mTwitter;
			}
		} else if (menuId == SPEnv.getResourceId(SPSocialActivity.this, "id", "menu_share_plurk")
				|| menuId == SPEnv.getResourceId(SPSocialActivity.this, "id", "oauth_plurk")) {
			if (!(sp instanceof SPPlurk)) {
				sp = (mPlurk == null) ? (mPlurk = new SPPlurk(this)) : mPlurk;
			}
		} else if (menuId == SPEnv.getResourceId(SPSocialActivity.this, "id", "menu_share_yahoo_digu")
				|| menuId == SPEnv.getResourceId(SPSocialActivity.this, "id", "oauth_yahoo_digu")) {
			if (!(sp instanceof SPYahoo)) {
				sp = (mYahoo == null) ? (mYahoo = new SPYahoo(this)) : mYahoo;
			}
		}
		return sp;
	}

	/**
	 * Providers are cached per activity, one for each network.
	 */
	protected SPFacebook mFacebook;
	protected SPTwitter mTwitter;
	protected SPPlurk mPlurk;
	protected SPYahoo mYahoo;
	protected Handler mOAuthHandler = new Handler();
	/**
	 * Keeps the last provider between runs. With a valid token, it makes sure an OAuth info entry
	 * exists and a profile id is stored, requesting the id when missing, and then re-runs
	 * doItemClick(true). With an invalid token, it either shows the confirmation dialog or starts
	 * login, and the login listener posts this runnable again.
	 */
	protected Runnable mOAuthRunnable = new Runnable() {
		SPSocialProvider socialProvider;
		@Override
		public void run() {
			socialProvider = SPSocialActivity.this.setOAuthProvider(socialProvider);
			if (socialProvider != null) {
				socialProvider.touch();
				if (socialProvider.isAccessTokenValid()) {
					SPApp app = (SPApp) getApplication();
					final Map<String, Map<String, String>> oauthInfo = app.getOAuthInfo();
					Map<String, String> oauth = oauthInfo.get(mOAuthIntent);
					if (oauth == null) {
						oauthInfo.put(mOAuthIntent, new HashMap<String, String>());
						oauth = oauthInfo.get(mOAuthIntent);
					}
					if (mOAuthField == null) {
						mOAuthField = "oauth_profile_id";
					}
					String profileId = oauth.get(mOAuthField);
					if (profileId == null) {
						if (socialProvider != null) {
							socialProvider.requestProfileId(new SPSocialProvider.OAuthRequestListener() {
								@Override
								public void onOAuthRequestSuccess(final String resp) {
									Map<String, String> oauth = oauthInfo.get(mOAuthIntent);
									oauth.put(mOAuthField, resp);
									// mOAuthHandler was created with the activity, so posting runs
									// the follow-up on that thread and not in the provider's
									// callback.
									mOAuthHandler.post(new Runnable() {
										@Override
										public void run() {
											requestProfileSuccess(socialProvider);
											doItemClick(true);
										}
									});
								}
								@Override
								public void onOAuthRequestFail(String resp) {
									mOAuthHandler.post(new Runnable() {
										@Override
										public void run() {
											// Shows the provider's own dialog with id 2002 when
											// the profile request fails.
											socialProvider.createDialog(2002).show();
										}
									});
								}
							});
						} else {
							oauth.put(mOAuthField, "");
							mOAuthHandler.post(new Runnable() {
								@Override
								public void run() {
									doItemClick(true);
								}
							});
						}
					} else {
						mOAuthHandler.post(new Runnable() {
							@Override
							public void run() {
								doItemClick(true);
							}
						});
					}
				} else {
					if (mOAuthPrompt) {
						showDialog(DIALOG_ID_NEED_OAUTH);
					} else {
						socialProvider.addOAuthLoginListener(new OAuthLoginListenerImpl(socialProvider));
						socialProvider.login();
					}
				}

				// Cleared after each run, so the retry after confirmation goes straight to login.
				mOAuthPrompt = false;
				mViewHasCtxMenu = null;
			}
		}
	};

	/**
	 * On success it detaches itself, sets mIsAfterOAuth and posts mOAuthRunnable again, which now
	 * sees a valid token. On failure it only detaches and shows a toast.
	 */
	protected class OAuthLoginListenerImpl implements
			SPSocialProvider.OAuthLoginListener {
		private SPSocialProvider mProvider;
		public OAuthLoginListenerImpl(SPSocialProvider provider) {
			mProvider = provider;
		}
		@Override
		public void onOAuthLoginSuccess() {
			mIsAfterOAuth = true;
			mProvider.removeOAuthLoginListener();
				Toast
				.makeText(
						SPSocialActivity.this,
						getString(SPEnv
								.getResourceId(
										SPSocialActivity.this,
										"string",
										"social_auth_success")),
										Toast.LENGTH_SHORT).show();
				mOAuthHandler.post(mOAuthRunnable);
		}
		@Override
		public void onOAuthLoginFail() {
			mProvider.removeOAuthLoginListener();
				Toast
				.makeText(
						SPSocialActivity.this,
						getString(SPEnv
								.getResourceId(
										SPSocialActivity.this,
										"string",
										"social_login_fail")),
										Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * showDialog reuses dialogs once created, so the message is refreshed here for the current
	 * mOAuthIntent each time.
	 */
	protected void prepareOAuthDialog(int id, Dialog dialog) {
		switch (id) {
		case SPSocialActivity.DIALOG_ID_LOGOUT:
			((AlertDialog) dialog).setMessage(String.format(getString(SPEnv
					.getResourceId(SPSocialActivity.this, "string", "post_dialog_msg")),
					getMenuTitle(mOAuthIntent)));
			break;
		case SPSocialActivity.DIALOG_ID_NEED_OAUTH:
			((AlertDialog) dialog).setMessage(String.format(getString(SPEnv.getResourceId(
					SPSocialActivity.this, "string", "cust_oauth_required")),
					getMenuTitle(mOAuthIntent)));
			break;
		}
	}

	/**
	 * For NEED_OAUTH, OK retries doOAuthAction with the prompt flag already cleared, so login
	 * starts. For LOGOUT, OK logs out. Other ids return null. onCreateDialog passes a null view,
	 * so a combined intent shows no menu from these buttons.
	 */
	protected Dialog createOAuthDialog(int id, final View viewHasCtxMenu) {
		AlertDialog.Builder builder;
		AlertDialog alert;
		switch (id) {
		case DIALOG_ID_NEED_OAUTH:
			builder = new AlertDialog.Builder(this);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setMessage(String.format(getString(SPEnv.getResourceId(this, "string",
					"cust_oauth_required")), getMenuTitle(mOAuthIntent)));
			builder.setCancelable(true);
			builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					doOAuthAction(viewHasCtxMenu);
				}
			});
			builder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			alert = builder.create();
			return alert;
		case DIALOG_ID_LOGOUT:
			builder = new AlertDialog.Builder(this);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setMessage(String.format(getString(SPEnv
					.getResourceId(this, "string", "post_dialog_msg")),
					getMenuTitle(mOAuthIntent)));
			builder.setCancelable(true);
			builder.setPositiveButton(getString(android.R.string.ok),
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					doOAuthLogout(viewHasCtxMenu);
				}
			});
			builder.setNegativeButton(getString(android.R.string.cancel),
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			alert = builder.create();
			return alert;
		}
		return null;
	}

	public String getOAuthIntent() {
		return mOAuthIntent;
	}

	public void setOAuthIntent(String intent) {
		mOAuthIntent = intent;
	}

	public int getOAuthAction() {
		return mOAuthAction;
	}

	public void setOAuthAction(int action) {
		mOAuthAction = action;
	}

	/**
	 * Upgrade OK opens the store page for this package. The cancel and OK buttons of the other
	 * alerts reveal a hidden screen.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder;
		AlertDialog alert;
		switch (id) {
		case DIALOG_ID_NEED_UPGRADE:
			builder = new AlertDialog.Builder(this);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setMessage(getString(SPEnv.getResourceId(this, "string", "main_need_upgrade")));
			builder.setCancelable(true);
			builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse("market://details?id=" + SPEnv.appPackageNamespace));
					startActivity(i);
				}
			});
			builder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					doAfterCancelDialog();
				}
			});
			alert = builder.create();
			return alert;
		case DIALOG_ID_NO_LOCATION:
			builder = new AlertDialog.Builder(this);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setMessage(getString(SPEnv.getResourceId(this, "string", "search_dial_response_no_location")));
			builder.setCancelable(true);
			builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					doAfterCancelDialog();
				}
			});
			alert = builder.create();
			return alert;
		case DIALOG_ID_NEED_UPDATE:
			builder = new AlertDialog.Builder(this);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setMessage(getString(SPEnv.getResourceId(this, "string", "main_need_update")));
			builder.setCancelable(true);
			builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					doAfterCancelDialog();
				}
			});
			alert = builder.create();
			return alert;
		default:
			return createOAuthDialog(id, null);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		prepareOAuthDialog(id, dialog);
	}

	/**
	 * An intent is usable when non-empty and not "none". Null is not accepted.
	 */
	protected static final boolean isValidOAuthIntent(String oAuthIntent) {
		return oAuthIntent.length() != 0 && !oAuthIntent.equals("none");
	}

	/**
	 * Builds the provider menu only while an OAuth choice is pending. All entries are hidden and
	 * disabled first, then only those whose code appears in the intent are shown.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		if (mViewHasCtxMenu != null) {
			menu.setHeaderTitle(getString(SPEnv.getResourceId(this, "string", "menu_oauth_title")));

			MenuInflater inflater = getMenuInflater();
			inflater.inflate(SPEnv.getResourceId(this, "menu", "oauth_menus"), menu);

			int size = menu.size();
			for (int i = 0; i < size; i++) {
				MenuItem mi = menu.getItem(i);
				mi.setVisible(false);
				mi.setEnabled(false);
			}

			String oauthIntent = getOAuthIntent();
			if (oauthIntent != null && oauthIntent.contains("FB")) {
				MenuItem mi = menu.findItem(SPEnv.getResourceId(this, "id", "menu_share_facebook"));
				if (mi != null) {
					mi.setVisible(true);
					mi.setEnabled(true);
				}
			}
			if (oauthIntent != null && oauthIntent.contains("TT")) {
				MenuItem mi = menu.findItem(SPEnv.getResourceId(this, "id", "menu_share_twitter"));
				if (mi != null) {
					mi.setVisible(true);
					mi.setEnabled(true);
				}
			}
			if (oauthIntent != null && oauthIntent.contains("PK")) {
				MenuItem mi = menu.findItem(SPEnv.getResourceId(this, "id", "menu_share_plurk"));
				if (mi != null) {
					mi.setVisible(true);
					mi.setEnabled(true);
				}
			}
			if (oauthIntent != null && oauthIntent.contains("YD")) {
				MenuItem mi = menu.findItem(SPEnv.getResourceId(this, "id", "menu_share_yahoo_digu"));
				if (mi != null) {
					mi.setVisible(true);
					mi.setEnabled(true);
				}
			}
		}
	}

	/**
	 * Only share-menu ids act. Each one sets the menu id and intent and posts mOAuthRunnable. The
	 * event is always reported as handled.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (mViewHasCtxMenu != null) {
			int id = item.getItemId();
			if (id == SPEnv.getResourceId(SPSocialActivity.this, "id", "menu_share_facebook")
					|| id == SPEnv.getResourceId(SPSocialActivity.this, "id", "menu_share_twitter")
					|| id == SPEnv.getResourceId(SPSocialActivity.this, "id", "menu_share_plurk")
					|| id == SPEnv.getResourceId(SPSocialActivity.this, "id", "menu_share_yahoo_digu")) {
				mOAuthMenuId = id;
				setOAuthIntent(id);
				mOAuthHandler.post(mOAuthRunnable);
			}
		}
		return true;
	}
}
