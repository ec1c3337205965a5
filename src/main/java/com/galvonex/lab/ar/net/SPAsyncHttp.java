/*
 * Downloads each given URI in turn off the main thread, using a fresh SPHttpClient for each one.
 * After each URI it publishes the bytes and the URI's index, and at the end it returns the total
 * byte count. The AsyncTask callbacks hand both straight to the listener, if one was set before
 * they fire.
 */
package com.galvonex.lab.ar.net;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.net.MalformedURLException;

/**
 * Downloads the given URIs in the background and reports each result to a listener.
 *
 */
public class SPAsyncHttp extends AsyncTask<String, byte[], Long> {
	private static final String logTag = SPAsyncHttp.class.getSimpleName();

	private Context context;

	public static final int DEFAULT_CONNECT_TIMEOUT = 10000;
	public static final int DEFAULT_READ_TIMEOUT = 10000;

	private int connectTimeout = DEFAULT_CONNECT_TIMEOUT;
	private int readTimeout = DEFAULT_READ_TIMEOUT;
	private OnAsyncHttpListener listener;

	public interface OnAsyncHttpListener {
		void onProgressUpdate(byte[]... values);
		void onPostExecute(Long result);
	}
		
	public SPAsyncHttp(int connectTimeout, int readTimeout) {
		this.connectTimeout = connectTimeout;
		this.readTimeout = readTimeout;
	}
	
	/**
	 * Without a context, SPHttpClient returns null bytes for android_asset URIs.
	 */
	public SPAsyncHttp() { this(DEFAULT_CONNECT_TIMEOUT, DEFAULT_READ_TIMEOUT); }
	
	public SPAsyncHttp(Context context) {
		this(DEFAULT_CONNECT_TIMEOUT, DEFAULT_READ_TIMEOUT);
		this.context = context;
	}

	@Override
	protected Long doInBackground(String... uris) {
		long totalBytesDownloaded = 0;
		int count = uris.length;

		// The index travels as a single signed byte, so indices above 127 arrive negative (200
		// arrives as -56) and indices from 256 on wrap around.
		for (int i = 0; i < count; i++) {
			SPHttpClient spHttp = new SPHttpClient();

			byte[] bytes = null;
			// Errors are swallowed, so a failed URI is still reported with null bytes and adds
			// nothing to the total.
			try {
				bytes = spHttp.downloadBytes(context, uris[i], connectTimeout, readTimeout);

				if (bytes != null) {
					totalBytesDownloaded += bytes.length;
				}
			} catch (MalformedURLException e) {
			} catch (IOException e) {
			}

			// Second entry carries the index of the downloaded URI
			publishProgress(new byte[][] { bytes, new byte[] { (byte)i } });
		}

		// Sum of the non-null download lengths; for example, 300 and 700 bytes plus one failure
		// gives 1000.
		return totalBytesDownloaded;
	}

	@Override
	protected void onProgressUpdate(byte[]... values) {
		if (listener != null) {
			listener.onProgressUpdate(values);
		}
	}

	@Override
	protected void onPostExecute(Long result) {
		if (listener != null) {
			listener.onPostExecute(result);
		}
	}

	public void setAsyncHttpListener(OnAsyncHttpListener listener) {
		this.listener = listener;
	}
}
