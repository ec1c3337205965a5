package com.galvonex.lab.ar.search;

import android.content.Context;

import com.galvonex.lab.ar.config.SPConfig;
import com.galvonex.lab.ar.map.SPLatLng;

/**
 * @brief Singleton search that fetches the details of one POI.
 *
 * The query is the chain state up to its current end (the service node's parameters followed by
 * uid, vba and vbid of the chosen record) plus the POI type "c". The reply is a ResultSet
 * holding the POI as its only Result.
 */
public class SPPOISearch extends SPIndexSearch {

	/**
	 * Value for the web pane's "language" extra: the page is asked for in the app's language.
	 */
	public static final boolean EXTRA_WITH_LANGUAGE = true;

	/**
	 * Address of each entry of the POI's "loc" points.
	 */
	public static final String POI_POINTS_ADDR = "addr";

	/**
	 * Path of the form that edits the POI; present only for editable POIs.
	 */
	public static final String POI_EDIT_FORM = "edit_form";

	public static final String PARAM_TYPE = "c";

	private static SPPOISearch mInstance = new SPPOISearch();

	private int mType;

	private SPPOISearch() {
	}

	public static SPPOISearch getInstance() {
		return mInstance;
	}

	/**
	 * One search serves every POI type, so this is the instance holding the last POI result. A
	 * negative type (no "c" in the record) gives null.
	 */
	public static SPPOISearch getSearch(int type) {
		return (type < 0) ? null : mInstance;
	}

	@Override
	public String getSearchUrl() {
		return super.getSearchUrl();
	}

	@Override
	protected void setQueryString(SPLatLng ll) {
		String chain = mChainState.getHttpQueryString();
		setQueryString(chain + (chain.length() > 0 ? "&" : "") + PARAM_TYPE + "=" + mType);
	}

	/**
	 * Saves the result so that restore can bring it back in a new process.
	 */
	@Override
	protected int postCheck() {
		SPConfig.setPreferenceString(getContext(), "pref_ps_result", getResultText());
		return -100;
	}

	public void restore() {
		parseData(SPConfig.getPreferenceString(getContext(), "pref_ps_result"));
	}

	public static class SearchingDialogImpl extends SPJSONSearch.SearchingDialogImpl {
		public SearchingDialogImpl(Context context) {
			super(context);
		}

		public void startPOISearch(SPPOISearch search, int type) {
			search.mType = type;
			startSearch(search);
		}

		@Override
		public void startAfterSuccess() {
			if (callback != null)
				callback.searchReturned();
		}

		@Override
		public void doAfterResponseDialog(int code) {
			if (callback != null)
				callback.searchReturned();
		}
	}
}
