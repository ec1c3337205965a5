/*
 * Handles taps on a POI row. It stores the row group in the adapter, handles the search view's
 * edit marker, and then opens the picker. If the picker rows for the data source are not cached,
 * they are loaded first. Without OAuth this happens on a PickerDownloadThread behind a
 * non-cancelable progress dialog; with OAuth it goes through the provider and a
 * PickerDownloadCallback. Both paths cache the rows and post the picker runnable. When the rows
 * are already cached, the runnable is posted at once.
 */
package com.galvonex.lab.ar;

import android.app.ProgressDialog;
import android.view.View;
import android.view.ViewGroup;

import com.galvonex.lab.ar.social.SPSocialProvider;
import com.galvonex.lab.ar.sys.SPUtil;
import com.galvonex.lab.ar.vo.SPPickerNodeData;

class PoiClickListener implements View.OnClickListener
{
	final SPCustomPane.SPCustTableAdapter adapter;
	private final ViewGroup poiGroup;
	private final int upper;
	private final SPPickerNodeData data;
	private final Runnable pickerRun;
	
	/*
	 * constructor
	 */
	PoiClickListener(SPCustomPane.SPCustTableAdapter adapter, ViewGroup group, int i, SPPickerNodeData data, final Runnable runnable)
	{
		this.adapter = adapter;
		this.poiGroup = group;
		this.upper = i;
		this.data = data;
		this.pickerRun = runnable;
	}
	
	public void onClick(View v)
    {
		adapter.mPoiGroup = this.poiGroup;
		// An enabled view clears and hides the view in mCustSearch tagged true, which is the tag
		// PoiDialogOkListener checks to choose edit over add. A disabled view is only re-enabled,
		// so that tagged view is kept.
		if (v.isEnabled())
		{
			View view = adapter.mContext.mCustSearch.findViewWithTag(true);
			if (view != null)
	        {
				view.setTag(null);
				view.setVisibility(View.INVISIBLE);
	        }
		}
		else
		{
			v.setEnabled(true);
		}
		// Once the group has more children than upper, taps do not open the picker; for example,
		// with upper 3 a fourth child stops it.
		if (this.poiGroup.getChildCount() > this.upper)
			return;
		if (adapter.mContext.mOutPickerData.get(this.data.getDataSource()) == null)
		{
			boolean isOAuth = adapter.mContext.checkIfOAuth(adapter.mContext.mCustNode);
			if (!isOAuth)
			{
				ProgressDialog pDialog = new ProgressDialog(adapter.mContext);
				pDialog.setCancelable(false);
				pDialog.setIndeterminate(true);
				pDialog.setMessage(adapter.mContext.getString(SPEnv.getResourceId(adapter.mContext, "string", "download_in_progress")));
				pDialog.show();
				new PickerDownloadThread(this, this.data, pDialog, this.poiGroup, this.pickerRun).start();
			}
			else
			{
				SPSocialProvider provider = adapter.mContext.getOAuthProvider(adapter.mContext.getOAuthId());
				// The locale string is URL-encoded and passed to initData as a "lang=" parameter
				// string.
				this.data.initData(provider.getContext(), new PickerDownloadCallback(this, this.data, this.poiGroup, this.pickerRun), "lang=" + SPUtil.encodeURL(SPEnv.localeString));
			}
		}
		else
		{
			this.poiGroup.post(this.pickerRun);
		}
    }
}
