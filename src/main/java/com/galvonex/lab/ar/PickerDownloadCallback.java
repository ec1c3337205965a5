/*
 * Completion callback for the OAuth download path. It reads the picker rows through SPDbAdapter
 * using the node's JSON, select field, return field and table name. It caches them in
 * mOutPickerData under the data source and then posts the picker runnable.
 */
package com.galvonex.lab.ar;

import android.view.ViewGroup;

import com.galvonex.lab.ar.vo.SPPickerNodeData;

class PickerDownloadCallback implements SPDownloadFile.Callback
{
	final PoiClickListener owner;
	private final SPPickerNodeData data;
	private final ViewGroup poiGroup;
	private final Runnable pickerRun;
	
	/*
	 * constructor
	 */
	PickerDownloadCallback(PoiClickListener o, SPPickerNodeData data, ViewGroup group, final Runnable runnable)
	{
		this.owner = o;
		this.data = data;
		this.poiGroup = group;
		this.pickerRun = runnable;
	}
	
	public void downloadSuccess()
	{
		SPDbAdapter dbAdapter = new SPDbAdapter(owner.adapter.mContext);
		SPDbAdapter.PickerData pd = dbAdapter.getPickerData(this.data.getPickerJson(), this.data.getSelectField(), this.data.getReturnField(), this.data.getTableName());
		owner.adapter.mContext.mOutPickerData.put(this.data.getDataSource(), pd);
		// The runnable is posted on the group so the dialog is built on the UI thread, whatever
		// thread this callback arrives on.
		this.poiGroup.post(this.pickerRun);
	}
}
