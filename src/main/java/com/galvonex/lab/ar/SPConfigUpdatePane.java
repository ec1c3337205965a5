/*
 * Lets the user check for new service data and then install it, showing progress dialogs while
 * each step runs. The check button starts SPUpdateService in MOD_CHECKUPDATE mode, and the result
 * comes back as an ACTION_DOWNLOAD_RESPONSE broadcast carrying KEY_DOWNLOAD. The install button
 * runs SPServiceManager.setupServiceData on a new thread, which sends an ACTION_UNZIP_RESPONSE
 * broadcast carrying KEY_UNZIP. One receiver handles both broadcasts: it dismisses the current
 * dialog and turns the check and install buttons on or off. The static DownLoadState keeps the
 * check button disabled across pane instances while a check is still running.
 */
package com.galvonex.lab.ar;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class SPConfigUpdatePane extends Activity implements View.OnClickListener {
    /**
     * Static, so it outlives this activity instance. While it equals value_check (from the click
     * until the download result arrives), onStart keeps the check button disabled.
     */
    public static String DownLoadState = "";
    /**
     * The only value DownLoadState is compared against; any other value, including the empty
     * string, means no check is running.
     */
    private final String value_check = "check";
	
	private static final boolean LOCAL_LOGD = false;
    private static final String TAG = SPConfigUpdatePane.class.getSimpleName();

    /**
     * Sent as the "mode" extra of the intent that starts SPUpdateService.
     */
    public static final int MOD_CHECKUPDATE = 1;
	public static final int MOD_DOWNLOAD    = 2;

    /**
     * Extra key and its two values in the ACTION_DOWNLOAD_RESPONSE broadcast; the receiver ignores
     * any other value.
     */
    public static final String KEY_DOWNLOAD = "downloadresult";
    public static final String VALUE_SUCCESS = "success";
    public static final String VALUE_FAIL = "fail";

    /**
     * Extra key in the ACTION_UNZIP_RESPONSE broadcast; it takes the same success and fail values.
     */
    public static final String KEY_UNZIP = "unzip";
	
	public static final String ACTION_DOWNLOAD_RESPONSE = "action_download_response";
    public static final String ACTION_UNZIP_RESPONSE = "action_unzip_response";
    
    private TextView mVersion;
    private TextView mUpdateTime;
    private Button mBtnCheck, mBtninstall;
	
	/**
	 * Holds the most recently shown dialog, which is the one the receiver dismisses.
	 */
	ProgressDialog mProgressDialog;
    
    private DownLoadResponseReceiver mReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        setContentView(SPEnv.getResourceId(this, "layout", "config_update"));
        
        findViews();
        
        SPServiceManager.getInstance();

        // Registered for the pane's whole life, so a result that arrives while the pane is paused
        // or stopped still closes the progress dialog and resets the buttons. The same receiver
        // handles both actions; onReceive branches on the action.
        mReceiver = new DownLoadResponseReceiver();
        registerReceiver(mReceiver, new IntentFilter(ACTION_DOWNLOAD_RESPONSE));
        registerReceiver(mReceiver, new IntentFilter(ACTION_UNZIP_RESPONSE));
    }

	private void findViews() {
		mVersion = (TextView) findViewById(SPEnv.getResourceId(this, "id", "updateversion"));
		mVersion.setText(SPServiceManager.getInstance().getUpdateTime());


		mUpdateTime = (TextView) findViewById(SPEnv.getResourceId(this, "id","update_last_update"));
		mUpdateTime.setText(SPServiceManager.getInstance().getLastUpdateTime());
		
		mBtnCheck = (Button) findViewById(SPEnv.getResourceId(this, "id", "updatecheck"));
		mBtnCheck.setOnClickListener(this);

		mBtninstall = (Button) findViewById(SPEnv.getResourceId(this, "id", "updateinstall"));
		mBtninstall.setOnClickListener(this);
		// Installing is disabled until a check reports new service data.
		mBtninstall.setEnabled(false);
		
		TextView tv = (TextView) findViewById(SPEnv.getResourceId(this, "id", "updtae_soft_version"));
		tv.setText(SPEnv.appVersionName);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();		

		// A single unregister removes the receiver from both of the filters it was registered with
		// in onCreate.
		unregisterReceiver(mReceiver);
	}

	@Override
	protected void onPause() {
		super.onPause();
		
        SPEnv.postStopLocListener(this);
	}	
	
	@Override
	protected void onResume() {
		super.onResume();
		
        SPEnv.startLocListener(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();

	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// Covers a pane opened while an earlier one's check is still running.
		if (DownLoadState.equals(value_check)) {
			mBtnCheck.setEnabled(false);
		}
	}	
	
	@Override
	public void onClick(View v) {
		if (v instanceof Button) {
			if (v.equals(mBtnCheck)) {
				// Set before the service starts, so a pane created in between already sees the
				// check in progress.
				DownLoadState = value_check;
				mBtnCheck.setEnabled(false);
				startService(new Intent(this, SPUpdateService.class).putExtra("mode", MOD_CHECKUPDATE));

				mProgressDialog = ProgressDialog.show(this, 
						getResources().getText(SPEnv.getResourceId(this, "string", "check_progress_title")),
						getResources().getText(SPEnv.getResourceId(this, "string", "check_progress_message")),
						true);
			} else if (v.equals(mBtninstall)) {
				// Disabled at once so a second tap cannot start another install thread.
				mBtninstall.setEnabled(false);

                Thread unzipthread = new Thread() {
                    @Override
                    public void run() {
                        SPServiceManager serMgr = SPServiceManager.getInstance();
                        Bundle bundle = new Bundle();
                        // setupServiceData runs on this worker thread rather than the UI thread;
                        // its boolean result is turned into the broadcast value.
                        if (serMgr.setupServiceData()) {
                        	bundle.putString(KEY_UNZIP, VALUE_SUCCESS);
                        } else {
                        	bundle.putString(KEY_UNZIP, VALUE_FAIL);
                        }

                        Intent intent = new Intent(ACTION_UNZIP_RESPONSE);
                        intent.putExtras(bundle);

                        // A receiver registered without a handler gets this broadcast on the main
                        // thread, so the UI changes in onReceive are made there.
                        getApplicationContext().sendBroadcast(intent);
                    }
                };
                unzipthread.start();

				mProgressDialog = ProgressDialog.show(this, 
						getResources().getText(SPEnv.getResourceId(this, "string", "update_progress_title")),
						getResources().getText(SPEnv.getResourceId(this, "string", "update_progress_message")),
						true);
			}
		}
	}
	
	/**
	 * Shows a one-button notice; pressing OK just cancels the dialog.
	 */
	private void showMessageDialog(String title, String message) {
		Dialog alertDialog = new AlertDialog.Builder(this)
			.setTitle(title)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			})
			.create();
			alertDialog.show();
	}
	
	private class DownLoadResponseReceiver extends BroadcastReceiver {
		@Override
        public void onReceive(Context context, Intent intent) {
			String receivedAction = intent.getAction();
			if (receivedAction.equals(ACTION_DOWNLOAD_RESPONSE)) {
				Bundle bundle = intent.getExtras();
				String downloadResult = bundle.getString(KEY_DOWNLOAD);
				
				// A broadcast without the key is ignored, so the dialog stays open and
				// DownLoadState stays set.
				if (downloadResult != null) {
					// The check is over, so a pane opened later may check again.
					DownLoadState = "";
					if(mProgressDialog != null) {
						mProgressDialog.dismiss();
					}
					
					if (downloadResult.equals(VALUE_SUCCESS)) {
						SPServiceManager serMgr = SPServiceManager.getInstance();
						// On success, install is enabled only if new data exists; otherwise check
						// is enabled again so the user can retry later.
						if (serMgr.isNewServiceData()) {
							// New service data downloaded, allow installing it.
							mBtninstall.setEnabled(true);
						} else {
							// Already the latest service data.
							mBtnCheck.setEnabled(true);
						}

					} else if (downloadResult.equals(VALUE_FAIL)) {
						mBtnCheck.setEnabled(true);
					}
				}

            } else if (receivedAction.equals(ACTION_UNZIP_RESPONSE)) {
                Bundle bundle = intent.getExtras();
                String result = bundle.getString(KEY_UNZIP);
                // Both outcomes end the same way: install is disabled, check is enabled and the
                // last-update time is shown again.
                if (result != null) {

                    if(mProgressDialog != null) {
                        mProgressDialog.dismiss();
                    }

                    if (result.equals(VALUE_SUCCESS)) {
                        showMessageDialog(getString(SPEnv.getResourceId(SPConfigUpdatePane.this, "string", "update_info")),
                                getString(SPEnv.getResourceId(SPConfigUpdatePane.this, "string", "update_setup_success")) + SPEnv.appPackageName);
                    } else {
                    	showMessageDialog(getString(SPEnv.getResourceId(SPConfigUpdatePane.this, "string", "update_info")),
                                getString(SPEnv.getResourceId(SPConfigUpdatePane.this, "string", "update_setup_fail")));
                    }

                    mBtninstall.setEnabled(false);
					mBtnCheck.setEnabled(true);
					mUpdateTime.setText(SPServiceManager.getInstance().getLastUpdateTime());
                }
            }
		}	
	}
}
