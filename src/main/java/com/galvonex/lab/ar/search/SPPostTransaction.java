package com.galvonex.lab.ar.search;

import android.content.Context;

import com.galvonex.lab.ar.map.SPLatLng;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @brief Singleton post of a form's chain slots to the file server.
 *
 * The slots from..to are sent as a multipart POST; values that are file:// URIs go as file
 * parts (SPHttpClient). The server answers {"code": n, "message": "..."}, code 0 meaning
 * accepted. Any answer carrying a code counts as returned, so the caller shows the message and
 * decides by the code.
 */
public class SPPostTransaction extends SPJSONSearch {

	public static final String ATTRIB_CODE = "code";
	public static final String ATTRIB_MESSAGE = "message";

	private static SPPostTransaction mInstance = new SPPostTransaction();

	private int mFrom;
	private int mTo;

	/**
	 * A post carries the poster's location, so one is required.
	 */
	private SPPostTransaction() {
		setCacheEnabled(false);
		setLocationRequired(true);
		setMultiPart(true);
		setSearchMethod("POST");
	}

	public static SPPostTransaction getInstance() {
		return mInstance;
	}

	/**
	 * A form item naming no method still posts.
	 */
	@Override
	public void setSearchMethod(String searchMethod) {
		super.setSearchMethod(searchMethod == null ? "POST" : searchMethod);
	}

	/**
	 * The code of the last answer, -1 when there is none.
	 */
	public int getCode() {
		JSONObject json = getResultJson();
		return (json == null) ? -1 : json.optInt(ATTRIB_CODE, -1);
	}

	public String getMessage() {
		JSONObject json = getResultJson();
		return (json == null) ? "" : json.optString(ATTRIB_MESSAGE);
	}

	@Override
	protected void setQueryString(SPLatLng ll) {
		setQueryString(mChainState.getHttpQueryString(mFrom, mTo));
	}

	@Override
	protected int postCheck() {
		return getResultJson().has(ATTRIB_CODE) ? -100 : 10003;
	}

	@Override
	protected JSONArray getResult() {
		return null;
	}

	@Override
	public JSONObject getResultByIndex(int childId) {
		return null;
	}

	@Override
	protected int getResultTotal() {
		return 1;
	}

	@Override
	protected int getCurrPageTotal() {
		return 1;
	}

	@Override
	protected String getResultJSONObjectTag() {
		return null;
	}

	public static class SearchingDialogImpl extends SPJSONSearch.SearchingDialogImpl {
		public SearchingDialogImpl(Context context) {
			super(context);
		}

		/**
		 * Posts the chain slots from..to (both included).
		 */
		public void startPostTransaction(int from, int to) {
			SPPostTransaction.mInstance.mFrom = from;
			SPPostTransaction.mInstance.mTo = to;
			startSearch(SPPostTransaction.mInstance);
		}

		@Override
		public void startAfterSuccess() {
			if (callback != null)
				callback.searchReturned();
		}
	}
}
