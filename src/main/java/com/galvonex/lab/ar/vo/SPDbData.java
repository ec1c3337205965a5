/*
 * Fetches picker data as JSON and keeps the parsed object in mPickerJson. There are four ways to
 * load it: a dialog-driven download that reports through a callback, a blocking HTTP call, a batch
 * run through the DownloadPickerData singleton, and an AsyncTask. The batch run and the AsyncTask
 * both call the blocking initData() for each entry. The other string fields describe tables as
 * comma-separated lists, and getTableInfo splits them into arrays in a fixed order.
 */
package com.galvonex.lab.ar.vo;

import android.content.Context;
import android.os.AsyncTask;

import com.galvonex.lab.ar.SPDownloadFile;
import com.galvonex.lab.ar.net.SPHttpClient;
import com.galvonex.lab.ar.search.SPSearch;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SPDbData extends SPSearchData {        
	private static final String TAG = SPDbData.class.getSimpleName();
	private static final boolean LOCAL_LOGD = false;
	
	public static final int CODE_SUCCESS = 1;
	public static final int CODE_HTTP_FAIL = 2;
	public static final int CODE_PARSE_FAIL = 3;
	
	/**
	 * Passed to downloadBytes as both of its timeout arguments.
	 */
	protected final int TIMEOUT = 30000;
	
	private String mDataSource;
	private String mTableName;
	private String mPrimaryKey;
	private String mForeignKey;
	private String mReturnField;
	private String mFieldName;
	private String mSelectField;
	private String mOrderField;
	private JSONObject mPickerJson;
	
	/**
	 * Non-blocking load. The dialog performs the download, and the callback then reads the bytes
	 * from the shared SPDownloadFile instance.
	 */
	public void initData(
			Context context,
			final SPDownloadFile.Callback callback,
			String queries) {
		final SPDownloadFile.SearchingDialogImpl downloadDialogImpl = new SPDownloadFile.SearchingDialogImpl(context);
		downloadDialogImpl.addCallback(new SPSearch.Callback() {
			@Override
			public boolean searchReturned() {
				
					downloadDialogImpl.removeCallback();
					byte[] dbytes = SPDownloadFile.getInstance().getResultBytes();
					String pickerJsonString = new String(dbytes);							 
					// If the text is not a JSON object, mPickerJson keeps its previous value and
					// downloadSuccess is still called, so callers should check getPickerJson.
					try {
						mPickerJson = new JSONObject(pickerJsonString);
					} catch (JSONException e) {
					}
					callback.downloadSuccess();
					
					return false;
			}
		});
		String baseUrl = getDataSource();
		downloadDialogImpl.enableExtDialog(true); 
		// Joins queries with "&" when the base already has a "?", otherwise with "?". For example,
		// "p?a=1" with "b=2" gives "p?a=1&b=2", and "p" with "b=2" gives "p?b=2".
		String queryUrl = (queries != null) ? 
				(baseUrl+((baseUrl.contains("?")) ? "&" : "?")+queries) :
					baseUrl;
		
		downloadDialogImpl.startDownload(queryUrl);
	}
	
	/**
	 * Uses the data source itself as the complete URL.
	 */
	public int initData() {
		return initData(getDataSource());
	}
	
	/**
	 * The argument is the full URL. Returns CODE_HTTP_FAIL on a malformed URL or an I/O error,
	 * CODE_PARSE_FAIL when the body is not a JSON object, and CODE_SUCCESS otherwise. The body is
	 * decoded with the platform default charset.
	 */
	public int initData(String queries) {
		SPHttpClient httpClient = new SPHttpClient();
		String pickerJsonString = null;
		try {
			byte[] rs = httpClient.downloadBytes(queries, TIMEOUT, TIMEOUT);
			pickerJsonString = new String(rs);
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
			return CODE_HTTP_FAIL;
		} catch (IOException e1) {
			e1.printStackTrace();
			return CODE_HTTP_FAIL;
		}
		try {
			mPickerJson = new JSONObject(pickerJsonString);
			return CODE_SUCCESS;
		} catch (JSONException e) {
			e.printStackTrace();
			return CODE_PARSE_FAIL;
		}
	}
	
	public JSONObject getPickerJson() {
		return mPickerJson;
	}

	public void setPickerJson(JSONObject jo){
		mPickerJson = jo;
	}
	
	public void setDataSource(String source) {
		mDataSource = source;
	}
	
	public String getDataSource() {
		return mDataSource;
	}

	public void setTableName(String name) {
		mTableName = name;
	}
	
	public String getTableName() {
		return mTableName;
	}
	
	public void setPrimaryKey(String key) {
		mPrimaryKey = key;
	}
	
	public String getPrimaryKey() {
		return mPrimaryKey;
	}
	
	public void setForeignKey(String key) {
		mForeignKey = key;
	}

	public String getForeignKey() {
		return mForeignKey;
	}	
	
	public void setReturnField(String field) {
		mReturnField = field;
	}
	
	public String getReturnField() {
		return mReturnField;
	}
	
	public void setFieldName(String name) {
		mFieldName = name;
	}
	
	public String getFieldName() {
		return mFieldName;
	}
	
	public void setSelectField(String field) {
		mSelectField = field;
	}
	
	public String getSelectField() {
		return mSelectField;
	}
	
	public void setOrderField(String field) {
		mOrderField = field;
	}

	public String getOrderField() {
		return mOrderField;
	}
	
	public int getTableCount() {
		// String.split drops trailing empty strings, so both "a,b" and "a,b," give 2.
		return mTableName.split(",").length;
	}
    
    /**
     * The list order is fixed: primary keys, foreign keys, select fields, return fields, order
     * fields, table names. Each of these six fields must be non-null, and the arrays may differ in
     * length.
     */
    public List<String[]> getTableInfo(){
    	List<String[]> tableInfoList = new ArrayList<String[]>();
    	tableInfoList.add(getPrimaryKey().split(","));
    	tableInfoList.add(getForeignKey().split(","));
    	tableInfoList.add(getSelectField().split(","));
    	tableInfoList.add(getReturnField().split(","));
    	tableInfoList.add(getOrderField().split(","));
    	tableInfoList.add(getTableName().split(","));
    	
    	return tableInfoList;
    }
	
	/**
	 * A single shared downloader that loads a list of SPDbData entries one after another.
	 */
	public static class DownloadPickerData extends SPDownloadFile {
	    private static DownloadPickerData mInstance;
	    private ArrayList<SPDbData> mDbDataList;
	    
	    static {
	        mInstance = new DownloadPickerData();
	    }             

		/**
		 * Returns the same picker instance as getPickerDataInstance, typed as the base class.
		 */
		public static SPDownloadFile getInstance(){
			return getPickerDataInstance();
		}
	    
	    public static DownloadPickerData getPickerDataInstance(){
	    	return mInstance;
	    }

		@Override
		protected int startSearch(SPSearch.SearchingGuard runnable) {
			// Entries that already hold JSON are skipped, and the loop stops at the first failure.
			// The method returns 10002 when every pending entry loaded (including when the list is
			// empty or all entries are already loaded) and 10003 otherwise.
			int result = CODE_SUCCESS;
			// only download the entries that have no data yet
			for (SPDbData dd : mDbDataList) {
				if(dd.getPickerJson() != null) continue;
				result = dd.initData();					
				if(result != CODE_SUCCESS) break;
			}
			return (result == CODE_SUCCESS) ? 10002 : 10003;
		}
	    
	    public static class SearchingDialogImpl extends SPDownloadFile.SearchingDialogImpl  
	    {

	    	public SearchingDialogImpl(Context context) {
				super(context);
			}
			
			public void startDownload(ArrayList<SPDbData> ddList) {
				// The list is stored on the shared singleton, so each call replaces whatever list
				// an earlier call set.
				mInstance.mDbDataList = ddList;
				startSearch(mInstance);
			}
			
			/**
			 * The success path and the response path both just notify the callback, if one is set.
			 */
			@Override
			public void startAfterSuccess()
			{
				if (callback != null) {
					callback.searchReturned();
				}
			}
			
			@Override
			public void doAfterResponseDialog(int result) {
				if (callback != null ) {
					callback.searchReturned();
				}
			}

	    }; 
		
	}
	
	/**
	 * Background task that loads each SPDbData it is given, in order, through the blocking
	 * initData().
	 */
	public static class PickerAsyncDownload extends
			AsyncTask<SPDbData, Integer, Boolean> {

		private static final String TAG = PickerAsyncDownload.class
				.getSimpleName();
		private static final boolean LOCAL_LOGD = false;
		public interface OnPickerDownloadListener{
	        public void onPostExecute(Boolean result); 
	        public void onProgressUpdate(Integer... progress);
	     }  
		
		public static final int DEFAULT_CONNECT_TIMEOUT = 10000;
		public static final int DEFAULT_READ_TIMEOUT = 10000;
		
		private int mConnTimeout = DEFAULT_CONNECT_TIMEOUT;
		private int mReadTimeout = DEFAULT_READ_TIMEOUT;
		private OnPickerDownloadListener mListener;
		
		public PickerAsyncDownload(int connTimeout,int readTimeout){
			mConnTimeout = connTimeout;
			mReadTimeout = readTimeout;
		}

		public PickerAsyncDownload(){
			this(DEFAULT_CONNECT_TIMEOUT, DEFAULT_READ_TIMEOUT);
		}
	            
		@Override
		protected Boolean doInBackground(SPDbData... dbDatas) {
			// Unlike the batch downloader, this reloads entries that already have JSON. It stops
			// at the first failure; entries loaded before that keep their JSON. One CODE_SUCCESS
			// progress value is published per loaded entry.
			int count = dbDatas.length;
			int result;
			boolean success = true;
			for (int i = 0; i < count; i++) {
				SPDbData dd = dbDatas[i];
				result = dd.initData();
				if (result != CODE_SUCCESS) {
					success = false;
					break;
				}
				publishProgress(result);
			}
			return success;
		}

	    @Override
	    protected void onProgressUpdate(Integer... progress) {
	    	// setListener must be called before execute, because both UI callbacks dereference
	    	// mListener.
	    	mListener.onProgressUpdate(progress);
	    }

	    @Override
	    protected void onPostExecute(Boolean result){
	    	mListener.onPostExecute(result);
	    }
	    
	    public void setListener(OnPickerDownloadListener listener){
	    	mListener = listener;
	    }

	}
}
