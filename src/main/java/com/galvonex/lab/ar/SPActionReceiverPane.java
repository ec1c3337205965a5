/*
 * Activity that turns an incoming intent into a stored action and hands it to SPActionManager.
 * onCreate shows a wait dialog and prepares the data file and database on a worker thread. On
 * failure it shows a toast and finishes; on success the handler runs initWhenDataIsReady on the
 * main thread. That method records the intent URI, optionally rewriting its host from an extra,
 * logs C2DM clicks and runs an optional update check. Every path then ends in startAction, which
 * launches the pending action, dismisses the dialog and finishes.
 */
package com.galvonex.lab.ar;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.galvonex.lab.ar.config.SPConfig;
import com.galvonex.lab.ar.sys.SPUtil;

import java.io.IOException;

public class SPActionReceiverPane extends Activity implements SPActionConst {

    private static final String TAG = SPActionReceiverPane.class.getSimpleName();
    private static final boolean LOCAL_LOGD = false;

    private static final int MESSAGE_IF_DATA_READY = 0;

    private Dialog mWaitDialog;

    // Handler initialization
    private Handler mHandler = new Handler() {
        // Runs on the main thread, where the handler was created along with the activity, so the
        // data-ready work may touch the dialog and start activities.
        public void handleMessage(Message msg) {
        	switch (msg.what) {
        	case MESSAGE_IF_DATA_READY:
        		initWhenDataIsReady();
        		break;
        	}
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
		mWaitDialog = SPUtil.createLoadingDialog(this, getString(SPEnv.getResourceId(this, "string", "splash_dial_title")));
		mWaitDialog.show();

		new Thread() {
			@Override
			public void run() {
				SPServiceManager sm = SPServiceManager.getInstance();
				// Data file setup runs before initDb, and both stay off the main thread. The wait
				// dialog stays up until one of the two outcomes below dismisses it.
				sm.initDataFile();
				
				boolean isSuccess = ((SPApp) getApplication()).initDb();

				if (!isSuccess) {
					// A toast needs the main thread, which also owns the wait dialog.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(SPActionReceiverPane.this, SPEnv.getResourceId(SPActionReceiverPane.this, "string", "splash_init_db_fail"), Toast.LENGTH_SHORT).show();
							mWaitDialog.dismiss();
							finish();
						}
					});
				} else {
					mHandler.sendEmptyMessage(MESSAGE_IF_DATA_READY);
				}
			}
		}.start();
    }
    
    /**
	 * Initialization of the pane after the data file and database are ready.
	 */
    private void initWhenDataIsReady() {
        Intent intent = getIntent();        
        Bundle extras = null;
        Uri uri = (intent == null ? null : intent.getData());

        // Save extras to be referenced later
        extras = intent.getExtras();
        
        if (uri != null) {
        	String cmd = uri.getHost();
        	
    		if (extras != null && extras.containsKey(ACTION_SOURCE)) {
    			String source = extras.getString(ACTION_SOURCE);
    			
    			String authority = uri.getScheme();
                uri = Uri.parse(uri.toString().replaceFirst(authority + "://" + cmd, authority + "://" + source));
                
                cmd = source;
    		}
    		
            // Stores the URI as the pending action and zeroes the taken count, so SPActionManager
            // parses this URI afresh on its next query.
            SPActionManager.getInstance().resetAction(SPActionReceiverPane.this, uri);
            
            // A widget launch skips both the C2DM log and the update check.
            if (cmd.equals(ACTION_FROM_WIDGET)) { // Service Widget
                startAction();
            } else {
                if (cmd.equals(ACTION_FROM_C2DM) // C2DM
                        && SPConfig.getPreferenceBoolean(getApplicationContext(), "pref_c2dm_switcher")) {                       	
    				String mid = extras.getString("mid");
    				String uid = extras.getString("uid");
    				if ((mid != null) && (uid != null)) {
    					SPFileAdapter fa = new SPFileAdapter(getApplicationContext());
    					// The log entry is mid and uid joined by a comma, e.g. 7 and 42 give
    					// "7,42".
    					String messageString = new StringBuilder(mid).append(",").append(uid).toString();
    	  				
    					fa.saveC2DMClickLog(messageString);
    				}
                }
                
    			// Check auto update switcher before launching the application
                if (!SPEnv.getInstance().getGlobalConfig().optBoolean("app_config_with_auto_update")) {
                    startAction();
                } else {
                    final SPServiceManager sm = SPServiceManager.getInstance();
                    sm.asyncCheckUpdate(new SPServiceManager.OnAsyncCheckUpdateListener() {
                        @Override
                        public void onCheckUpdateFinished() {
                            Toast.makeText(
                                    getApplicationContext(), getString(SPEnv.getResourceId(getApplicationContext(), "string", "update_finished")),
                                    Toast.LENGTH_SHORT).show();
                            
                            // A failed unzip is ignored, which also skips clearRootData, and the
                            // action still starts.
                            try {
                                sm.getFileAdapter().unzip(SPServiceManager.ZIP_NAME);
                                sm.clearRootData();
                            } catch (IOException e) {
                                // Ignore cause
                            }
                            startAction();
                        }
    
                        @Override
                        public void onCheckUpdateFailed() {
                            Toast.makeText(getApplicationContext(), getString(SPEnv.getResourceId(getApplicationContext(), "string", "update_failed")), Toast.LENGTH_SHORT).show();
                            // Update failure does not block launch: the action starts after the
                            // toast.
                            startAction();
                        }
                    });
                }            
            }            
        } else {// Start with null URI
            // With no URI nothing is reset, so takeAction launches only an action that was already
            // stored, if there is one.
            startAction();
        }
    }
    
    private void startAction() {
		// takeAction needs this Activity as its context, since it casts it to reach the
		// application. Dismissing and finishing afterwards close this pane whether or not an
		// action was launched.
		SPActionManager.getInstance().takeAction(SPActionReceiverPane.this);
		mWaitDialog.dismiss();
		finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
    	super.onDestroy();
    }
}
