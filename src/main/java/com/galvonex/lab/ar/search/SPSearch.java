package com.galvonex.lab.ar.search;

import android.app.Dialog;

import com.galvonex.lab.ar.net.SPHttpClient;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Map;

/**
 * @brief base of every search: the request on a worker thread and the dialogs around it
 */
public abstract class SPSearch {

	/**
	 * Told when a search has returned; the dialog helper decides on which outcomes.
	 */
	public interface Callback {
		boolean searchReturned();
	}

	/**
	 * Lets a running search learn that it was cancelled.
	 */
	public interface SearchingGuard {
		boolean isCancelled();
	}

	/**
	 * Runs a search and shows its request and response dialogs. Dialog ids: 1000 request,
	 * 1001 response.
	 */
	public interface SearchingDialog {
		Dialog getSearchRequestDialog();
		Dialog getSearchResponseDialog();
		Dialog createDialog(int id);
		void prepareDialog(int id, Dialog dialog);
		void startLoadingDialog(boolean cancelable, int id);
		void stopLoadingDialog();
		void startAfterSuccess();
		void doAfterResponseDialog(int returnId);
		void doBeforeResponseDialog(int returnId);
		SPSearch getSearch();
		void startSearch(SPSearch search);
		void suppressDialog(boolean suppressed);
		void suppressRetry(boolean suppress);
		void enableExtDialog(boolean enabled);
		int getState();
		boolean isDialogSuppressed();
		void setSearchReturnId(int retId);
		int getSearchReturnId();
		void addCallback(Callback callback);
		void removeCallback();
		Callback getCallback();
	}

	/**
	 * Negative values keep the current timeout.
	 */
	protected abstract void setTimeout(int connTimeout, int readTimeout);

	protected abstract SPHttpClient getHttpClient();

	public abstract void setRequestHeaders(Map<String, String> requestHeaders);

	protected abstract byte[] requestHttp(String url) throws
			MalformedURLException, IOException;

	/**
	 * Runs the search on the calling thread and returns its return id (10002 for success).
	 */
	protected abstract int startSearch(SearchingGuard guard);
}
