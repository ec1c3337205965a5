package com.galvonex.lab.ar;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.galvonex.lab.ar.config.SPConfig;
import com.galvonex.lab.ar.sys.SPReflect;
import com.galvonex.lab.ar.sys.SPUtil;
import com.galvonex.lab.ar.vo.SPAreaData;

import java.io.IOException;
import java.util.LinkedHashMap;

/**
 * Pane 0, the launcher. It shows the splash while the service data and the databases are set up
 * off the main thread, optionally checks the server for new service data, then opens the main
 * pane, or the area selection first when the service has areas and none is chosen yet.
 */
public class SPSplashPane extends Activity {
	private static final String TAG = SPSplashPane.class.getSimpleName();
	private static final boolean LOCAL_LOGD = false;

	private static final int MESSAGE_IF_DATA_READY = 0;
	private static final int MESSAGE_INIT_DB_FAILED = 1;

	private static final int INIT_DB_FAIL_DIALOG_ID = 1;

	private Dialog mWaitDialog;

	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_IF_DATA_READY:
				initWhenDataIsReady();
				break;
			case MESSAGE_INIT_DB_FAILED:
				dismissWaitDialog();
				showDialog(INIT_DB_FAIL_DIALOG_ID);
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(SPEnv.getResourceId(this, "layout", "splash"));

		SPEnv.setProxy(this);

		mWaitDialog = SPUtil.createLoadingDialog(this, getString(SPEnv.getResourceId(this, "string", "splash_dial_title")));
		mWaitDialog.show();

		// The data file and database are set up off the main thread; the result comes back
		// through mHandler.
		new Thread() {
			@Override
			public void run() {
				SPServiceManager.getInstance().initDataFile();

				boolean isSuccess = ((SPApp) getApplication()).initDb();
				mHandler.sendEmptyMessage(isSuccess ? MESSAGE_IF_DATA_READY : MESSAGE_INIT_DB_FAILED);
			}
		}.start();
	}

	/**
	 * Runs on the main thread once the data file and the databases are ready.
	 */
	private void initWhenDataIsReady() {
		if (!SPEnv.getInstance().getGlobalConfig().optBoolean("app_config_with_auto_update")) {
			startNextPane();
		} else {
			final SPServiceManager sm = SPServiceManager.getInstance();
			sm.asyncCheckUpdate(new SPServiceManager.OnAsyncCheckUpdateListener() {
				@Override
				public void onCheckUpdateFinished() {
					Toast.makeText(getApplicationContext(),
							getString(SPEnv.getResourceId(getApplicationContext(), "string", "update_finished")),
							Toast.LENGTH_SHORT).show();
					try {
						sm.getFileAdapter().unzip(SPServiceManager.ZIP_NAME);
						sm.clearRootData();
					} catch (IOException e) {
						// The data in place stays in use.
					}
					startNextPane();
				}

				@Override
				public void onCheckUpdateFailed() {
					Toast.makeText(getApplicationContext(),
							getString(SPEnv.getResourceId(getApplicationContext(), "string", "update_failed")),
							Toast.LENGTH_SHORT).show();
					startNextPane();
				}
			});
		}
	}

	/**
	 * Opens the main pane (1), or the area selection (107) before it when the service data has
	 * areas and none is selected.
	 */
	private void startNextPane() {
		final SPApp app = (SPApp) getApplication();
		final SPServiceManager sm = SPServiceManager.getInstance();
		sm.initRootData();

		final LinkedHashMap<String, SPAreaData> areaMap = sm.getAreaMap();
		final String selectedArea = SPConfig.getPreferenceString(this, "pref_area_selected");

		Intent intent;
		if (areaMap != null && areaMap.size() > 0 && (selectedArea == null || selectedArea.length() == 0)) {
			intent = new Intent(this, app.getActivityPaneClass(SPApp.ACTIVITY_CONFIG_AREA_SELECT_PANE));
			intent.putExtra(SPConfigAreaSelectPane.EXTRA_BEFORE_MAIN, true);
		} else {
			intent = new Intent(this, app.getActivityPaneClass(SPApp.ACTIVITY_MAIN_SERVICE_PANE));
		}
		startActivity(intent);
		if (SPEnv.getInstance().getGlobalConfig().optBoolean("splash_pending_transition_disabled")
				&& SPReflect.isOverridePendingTransitionAvailable()) {
			SPReflect.overridePendingTransition(this, 0, 0);
		}
		dismissWaitDialog();
		finish();
	}

	private void dismissWaitDialog() {
		if (mWaitDialog != null && mWaitDialog.isShowing()) {
			mWaitDialog.dismiss();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case INIT_DB_FAIL_DIALOG_ID:
			return new AlertDialog.Builder(this)
					.setTitle(SPEnv.getResourceId(this, "string", "splash_init_db_fail_dialog_title"))
					.setMessage(SPEnv.getResourceId(this, "string", "splash_init_db_fail_dialog_message"))
					.setCancelable(false)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							finish();
						}
					})
					.create();
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onDestroy() {
		dismissWaitDialog();
		super.onDestroy();
	}
}
