package com.galvonex.lab.ar.search;

import android.content.Context;

import com.galvonex.lab.ar.map.SPLatLng;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @brief Singleton report of a wrong POI to the AP server.
 *
 * The query is q=feedback with the POI's origarea and seq, the kind of error ("E" the place does
 * not exist, "N" it is in the wrong place) and the source of the report. The server answers
 * {"code": n, "message": "..."}; code 0 means the report was taken.
 */
public class SPPostFeedback extends SPJSONSearch {

	public static final String PARAM_ORIG_AREA = "origarea";
	public static final String PARAM_SEQ = "seq";
	public static final String PARAM_KIND = "kind";
	public static final String PARAM_SOURCE = "src";

	private static SPPostFeedback mInstance = new SPPostFeedback();

	private int mOrigArea;
	private String mSeq;
	private String mKind;
	private String mSource;

	private SPPostFeedback() {
		setCacheEnabled(false);
	}

	public static SPPostFeedback getInstance() {
		return mInstance;
	}

	@Override
	protected void setQueryString(SPLatLng ll) {
		setQueryString(String.format("q=feedback&%s=%d&%s=%s&%s=%s&%s=%s",
				PARAM_ORIG_AREA, mOrigArea, PARAM_SEQ, mSeq,
				PARAM_KIND, mKind, PARAM_SOURCE, mSource));
	}

	@Override
	protected int postCheck() {
		return (getResultJson().optInt("code", -1) == 0) ? -100 : 10003;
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

		public void startPostFeedback(int origArea, String seq, String kind, String source) {
			mInstance.mOrigArea = origArea;
			mInstance.mSeq = seq;
			mInstance.mKind = kind;
			mInstance.mSource = source;
			startSearch(mInstance);
		}

		@Override
		public void startAfterSuccess() {
			if (callback != null)
				callback.searchReturned();
		}
	}
}
