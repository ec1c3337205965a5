/*
 * Runs one asynchronous update check for each start request and reports the outcome by broadcast.
 * Each start is stopped with its own id, so a later start keeps the service alive until its own
 * check ends.
 */
package com.galvonex.lab.ar;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Checks the server for new service data when started with extra "mode" = 1
 * (SPConfigUpdatePane.MOD_CHECKUPDATE), then broadcasts "action_download_response" with
 * "downloadresult" set to "success" or "fail", and stops.
 */
public class SPUpdateService extends Service {
	private static final String TAG = SPUpdateService.class.getSimpleName();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		// A null intent or a missing extra gives mode 0, which only stops this start.
		final int mode = intent == null ? 0 : intent.getIntExtra("mode", 0);
		if (mode == SPConfigUpdatePane.MOD_CHECKUPDATE) {
			SPServiceManager.getInstance().asyncCheckUpdate(new SPServiceManager.OnAsyncCheckUpdateListener() {
				@Override
				public void onCheckUpdateFinished() {
					sendResult(SPConfigUpdatePane.VALUE_SUCCESS);
					stopSelf(startId);
				}

				@Override
				public void onCheckUpdateFailed() {
					sendResult(SPConfigUpdatePane.VALUE_FAIL);
					stopSelf(startId);
				}
			});
		} else {
			stopSelf(startId);
		}
		// If the system kills the service it does not restart it, so a pending check is simply
		// lost.
		return START_NOT_STICKY;
	}

	private void sendResult(String result) {
		Intent response = new Intent(SPConfigUpdatePane.ACTION_DOWNLOAD_RESPONSE);
		response.putExtra(SPConfigUpdatePane.KEY_DOWNLOAD, result);
		getApplicationContext().sendBroadcast(response);
	}
}
