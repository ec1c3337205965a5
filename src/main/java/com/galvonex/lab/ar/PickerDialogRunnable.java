/*
 * Builds and shows the picker dialog for a picker field and caches it per data source in
 * mOutPickerDialog, so later runs only show it again. The picker rows are read from
 * mOutPickerData, so they must be stored there first, as PickerDownloadThread and
 * PickerDownloadCallback do. One wheel is added per table, each with its own slot in
 * mPickerScrolling shared by its change and scroll listeners. Each wheel is then sized, and OK and
 * Cancel buttons are wired. After the dialog is shown, PickerAdjustRunnable is posted to adjust
 * the laid-out wheels.
 */
package com.galvonex.lab.ar;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.galvonex.lab.ar.sys.SPUtil;
import com.galvonex.lab.ar.vo.SPPickerNodeData;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

class PickerDialogRunnable implements Runnable
{
	final SPCustomPane.SPCustTableAdapter adapter;
	private final SPPickerNodeData data;
	private final String qryField;
	private final ViewGroup poiGroup;
	private final Runnable poiAddRun;
	private final Runnable poiEditRun;
	
	/*
	 * constructor
	 */
	PickerDialogRunnable(SPCustomPane.SPCustTableAdapter adapter, SPPickerNodeData data, String s, ViewGroup group, final Runnable runnable, final Runnable runnable1)
	{
		this.adapter = adapter;
		this.data = data;
		this.qryField = s;
		this.poiGroup = group;
		this.poiAddRun = runnable;
		this.poiEditRun = runnable1;
	}
	
	public void run()
	{
    	if (adapter.mOutPickerDialog.get(data.getDataSource()) == null)
    	{
    		View view = View.inflate(adapter.mContext, SPEnv.getResourceId(adapter.mContext, "layout", "cust_picker_form"), null);
    		ViewGroup pickerGroup = (ViewGroup)view.findViewById(SPEnv.getResourceId(adapter.mContext, "id", "cust_picker_group"));
    		SPDbAdapter.PickerData pd = adapter.mContext.mOutPickerData.get(data.getDataSource());
    		int count = data.getTableCount();
    		WheelView wv;
    		// Each wheel appends a new slot to the shared mPickerScrolling list, and j is that
    		// slot's index rather than i, so wheels from several dialogs get separate slots. For
    		// example, if three slots already exist, wheel 0 here uses index 3.
    		for (int i = 0; i < count; i++)
    		{
    			adapter.mPickerScrolling.add(Boolean.valueOf(false));
    			int j = adapter.mPickerScrolling.size() - 1;
    			wv = (WheelView)View.inflate(adapter.mContext, SPEnv.getResourceId(adapter.mContext, "layout", "cust_picker_view"), null);
    			// only the first wheel is filled here; the others follow its selection
    			if (i == 0)
    			{
    				String pickerArray[] = pd.getSelectValue();
    				ArrayWheelAdapter<String> adapter = new ArrayWheelAdapter<String>(this.adapter.mContext, pickerArray);
    				adapter.setTextSize(16);
    				wv.setVisibleItems(5);
    				wv.setViewAdapter(adapter);
    			}
    			// The tag holds the wheel's position inside this group (0 to count-1), which is
    			// separate from the scrolling index j.
    			wv.setTag(i);
    			wv.addChangingListener(new PickerChangedListener(this, adapter, pickerGroup, j, pd, this.qryField, count));
    			wv.addScrollingListener(new PickerScrollListener(this, adapter, j, pickerGroup, pd, this.qryField, count));
    			pickerGroup.addView(wv);
    			// The layout params are read after addView because the group supplies them there.
    			// They are cast to LinearLayout params, so the group must be a LinearLayout.
    			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)wv.getLayoutParams();
    			params.width = SPUtil.convert2Pixel(140.0F);
    			params.height = SPUtil.convert2Pixel(140.0F);
    			params.setMargins(0, 0, SPUtil.convert2Pixel(4.0F), 0);
    			params.gravity = Gravity.CENTER_VERTICAL;
    			wv.setLayoutParams(params);
    		}
    		
    		AlertDialog.Builder builder = new AlertDialog.Builder(adapter.mContext);
        	builder.setView(view);
    	    builder.setIcon(android.R.drawable.ic_dialog_alert);
        	builder.setTitle(adapter.mContext.getString(SPEnv.getResourceId(adapter.mContext, "string", "picker_dialog_title")));
    	    builder.setCancelable(true);
    	    builder.setPositiveButton(adapter.mContext.getString(android.R.string.ok), new PoiDialogOkListener(this, poiGroup, poiAddRun, poiEditRun));
    	    builder.setNegativeButton(adapter.mContext.getString(android.R.string.cancel), new PoiDialogCancelListener(this));
        	Dialog dialog = builder.create();
        	// The dialog is cached before it is shown, so the next run for the same data source
        	// reuses it together with its wheels and current selections.
        	adapter.mOutPickerDialog.put(data.getDataSource(), dialog);
        	dialog.show();
        	// This is posted on the view so that the adjustment runs after the dialog's first
        	// layout.
        	view.post(new PickerAdjustRunnable(this, pickerGroup));
    	}
    	else
    		adapter.mOutPickerDialog.get(data.getDataSource()).show();
	}
}
