/*
 * Runs the blocking initData load off the UI thread for the non-OAuth path started by
 * PoiClickListener. The progress dialog is dismissed whatever the result. On failure it posts a
 * failure alert. On success it reads the picker rows through SPDbAdapter, caches them in
 * mOutPickerData and posts the picker runnable. All UI work goes through poiGroup.post.
 */
package com.galvonex.lab.ar;

import android.app.ProgressDialog;
import android.view.ViewGroup;

import com.galvonex.lab.ar.vo.SPPickerNodeData;

class PickerDownloadThread extends Thread
{
	final PoiClickListener owner;
	private final SPPickerNodeData data;
	private final ProgressDialog pDialog;
	private final ViewGroup poiGroup;
	private final Runnable pickerRun;
	
	/*
	 * constructor
	 */
	PickerDownloadThread(PoiClickListener o, SPPickerNodeData data, ProgressDialog dialog, ViewGroup poiGroup, final Runnable runnable)
	{
		super();
		this.owner = o;
		this.data = data;
		this.pDialog = dialog;
		this.poiGroup = poiGroup;
		this.pickerRun = runnable;
	}
	
	public void run()
	{
		int status = this.data.initData();
		pDialog.dismiss();
		// Only status 1 counts as success; every other value shows the failure alert.
		if (status != 1)
		{
			poiGroup.post(new PickerDownloadFailedRunnable(this));
		}
		else
		{
			SPDbAdapter dbAdapter = new SPDbAdapter(owner.adapter.mContext);
			SPDbAdapter.PickerData pd = dbAdapter.getPickerData(this.data.getPickerJson(), this.data.getSelectField(), this.data.getReturnField(), this.data.getTableName());
			owner.adapter.mContext.mOutPickerData.put(this.data.getDataSource(), pd);
			poiGroup.post(this.pickerRun);
		}
	}
}
