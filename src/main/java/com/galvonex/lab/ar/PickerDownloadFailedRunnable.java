/*
 * Posted to the UI thread by PickerDownloadThread when loading fails; it shows an alert with the
 * "download_failed" string and a null title.
 */
package com.galvonex.lab.ar;

import com.galvonex.lab.ar.sys.SPUtil;

class PickerDownloadFailedRunnable implements Runnable
{
	final PickerDownloadThread thread;
	
	/*
	 * constructor
	 */
	PickerDownloadFailedRunnable(PickerDownloadThread thread)
	{
		this.thread = thread;
	}
	
	public void run()
	{
		SPUtil.showAlertDialog(thread.owner.adapter.mContext, null, thread.owner.adapter.mContext.getString(SPEnv.getResourceId(thread.owner.adapter.mContext, "string", "download_failed")));
	}
}
