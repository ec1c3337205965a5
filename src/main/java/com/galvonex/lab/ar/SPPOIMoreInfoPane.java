/*
 * Shows either a POI's detail page or a given web page in an embedded WebView, with a favourite
 * button and an optional browser toolbar. With the "search" extra, onCreate takes the nearby
 * search's selected result, uses its "c" value to pick a POI search, and reads coordinates, ids
 * and "detail_url" from that search's first result; otherwise it takes the "url" and "title"
 * extras. InsideWebViewClient then configures and loads the WebView, wires the toolbar, and sends
 * rtsp, tel, mailto and link-out URLs to other apps, raising this activity's managed dialogs to
 * confirm a link-out. The favourite dialogs store the POI through SPDbAdapter, and the location
 * listener is started in onResume and stopped in onPause.
 */
package com.galvonex.lab.ar;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galvonex.lab.ar.config.SPConfig;
import com.galvonex.lab.ar.search.SPJSONSearch;
import com.galvonex.lab.ar.search.SPNearbySearch;
import com.galvonex.lab.ar.search.SPPOISearch;
import com.galvonex.lab.ar.sys.SPUtil;

import org.json.JSONObject;

public class SPPOIMoreInfoPane extends Activity 
{
	private static final String TAG = SPPOIMoreInfoPane.class.getSimpleName();	
	private static final boolean LOCAL_LOGD = false;
	
	/**
	 * Kept so the link-out dialog can read the URI that the client stored just before it called
	 * showDialog.
	 */
	private InsideWebViewClient mClient;
	private TextView mMoreTitle;
	private final String mimeType = "text/html";
	/**
	 * Static, so InsideWebViewClient's browser button can read it through the activity as a
	 * fallback when the WebView reports no URL; each new onCreate overwrites it.
	 */
	static String mUrl;
	private static boolean isDetail;
	
	private ImageView mFavorite;
	private SPJSONSearch mSearch;
	private JSONObject mResult;
	private int mType;
	private String mServiceId;

	/**
	 * Coordinates in microdegrees (degrees × 1,000,000, truncated by the int cast). For example,
	 * 37.56651234 becomes 37566512, and the favourite dialog divides by 1,000,000 again.
	 */
	private int mLat, mLongt;
	private String mUid, mInfoName;
	private String mAddress;
	/**
	 * Ids for showDialog and onCreateDialog; LINK_OUT_DIALOG_ID is also raised from
	 * InsideWebViewClient.
	 */
	private static final int FAVORITE_ADD_DIALOG_ID = 0;
	private static final int FAVORITE_EXIST_DIALOG_ID = 1;
	private static final int FAVORITE_OK_DIALOG_ID = 2;
	private static final int LINK_OUT_DIALOG_ID = 3;
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(SPEnv.getResourceId(this, "layout", "poi_more"));
        mMoreTitle = (TextView)findViewById(SPEnv.getResourceId(this, "id", "more_title"));
        mFavorite = (ImageView)findViewById(SPEnv.getResourceId(this, "id", "more_fav"));
            
    	// The launching intent must carry extras, because getExtras returns null without them and
    	// the next line would throw.
    	Bundle bundle = getIntent().getExtras();
        isDetail	= bundle.getBoolean("search"); 
        if (isDetail)
        {
        	SPNearbySearch nsearch = SPNearbySearch.getInstance();
        	// The category code "c" of the nearby result the user selected decides which POI
        	// search supplies the detail data.
        	mType = nsearch.getResultByIndex(nsearch.getSelectedIndex()).optInt("c");
        	mSearch = SPPOISearch.getSearch(mType);
        	
            // Only the first result (index 0) of that search is shown.
            mResult = mSearch.getResultByIndex(0);
            
            // For the "db" sub-service, every "_s" is removed from the sub-service id ("abc_s"
            // becomes "abc"); otherwise the main service id is used.
            if( TextUtils.equals(SPConfig.getPreferenceString(this, "pref_sub_serv_type"), "db") )
            {	
            	mServiceId	=	SPConfig.getPreferenceString(this, "pref_sub_serv_id").replace("_s", "");
            }
            else
            {
            	mServiceId	=	SPConfig.getPreferenceString(this, "pref_main_serv_id");
            }
            	
            mResult.optString("d");
            // optDouble returns NaN for a missing key, and casting NaN to int gives 0, so a
            // missing coordinate is stored as 0.
            mLat		= (int)(mResult.optDouble("la") * 1000000);
            mLongt		= (int)(mResult.optDouble("lo") * 1000000);
            
            mUid	= mResult.optString("u");
            mInfoName	= mResult.optString("u1");
            mAddress	= mResult.optString("address");
        	
            mUrl = ((SPApp)this.getApplication()).rewriteUrl(mResult.optString("detail_url"));
            mMoreTitle.setText(mResult.optString("u1"));
            // The favourite button is only made visible in detail mode, because the data the
            // favourite dialog stores is filled in only on this path.
            mFavorite.setVisibility(View.VISIBLE);
        }
        else
        {
        	mUrl = bundle.getString("url");
            mMoreTitle.setText(bundle.getString("title"));
        }
        
        
        // Building the client loads mUrl at once. mUrl must be non-null here: loadUrl ignores
        // null, but the contains check below would throw.
        mClient = new InsideWebViewClient(this, mUrl, bundle);
        // This runs after the constructor's loadUrl, so for URLs without that marker this plain
        // WebChromeClient replaces the GeoWebChromeClient installed there.
        if(!mUrl.contains("FireHydrant"))
            mClient.getBrowser().setWebChromeClient(new WebChromeClient());
	   
        mFavorite.setOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(View v) 
			{
				showDialog(FAVORITE_ADD_DIALOG_ID);
			}        	
        });
    }
    
    /**
     * Shows a loading frame over the whole root view while a page loads, and can turn an http page
     * touched by the user into a link-out prompt.
     */
    private class InsideWebChromeClient extends WebChromeClient
    {
        private Context mContext;
        private boolean mLinkoutEnabled;
        private WebView mBrowser;
        private Uri mLinkoutUri;
        private SPLoadingFrame mLoadingFrame;
        
        public InsideWebChromeClient(Context context)
        {
            mContext = context;
            mBrowser = (WebView)((Activity)mContext).findViewById(SPEnv.getResourceId(mContext, "id", "more_webview"));
            mLoadingFrame = new SPLoadingFrame(mContext, (ViewGroup)mBrowser.getRootView());
        }
        
        @Override
        public void onProgressChanged(WebView view, int newProgress) 
        {
        	// A hit-test type above 0 (not UNKNOWN_TYPE) means the WebView recorded a touched
        	// element.
        	if (mLinkoutEnabled && view.getHitTestResult().getType() > 0)
    		{
    			Uri uri = Uri.parse(view.getUrl());
    			if (uri != null)
    			{
    				String scheme = uri.getScheme();
    				if (scheme != null && scheme.equals("http"))
    				{
    			        // Stopping the load and returning early keeps the page in place while the
    			        // dialog asks whether to open it elsewhere.
    			        mLinkoutUri = uri;
    					showDialog(LINK_OUT_DIALOG_ID);
    	        		mLoadingFrame.hide();
    					view.stopLoading();
    					return;
    				}
    			}
    		}
        	
            // The frame is shown only when it is hidden, so repeated progress updates below 100 do
            // not show it again; reaching 100 hides it.
            if(newProgress < 100)
            {
            	if (mLoadingFrame.isHidden())
                    mLoadingFrame.show();
            }
            else
            {
            	mLoadingFrame.hide();
            }
        }
    }
    
    @Override
    protected void onPause()
    {
    	super.onPause();
        // Paired with startLocListener in onResume.
        SPEnv.postStopLocListener(this);
    }
    
    @Override
    protected void onResume() 
    {
    	super.onResume();
    	SPEnv.startLocListener(this);   
    }
    
    @Override
    protected Dialog onCreateDialog(int id) 
    {
        // Activity's managed dialogs call this once per id and reuse the result, so each message
        // is fixed when the dialog is built. Unknown ids fall to default and return null.
        Dialog dialogDetails = null;
        AlertDialog.Builder builder = null;

        switch(id) 
        {
            case FAVORITE_ADD_DIALOG_ID:
                builder = new AlertDialog.Builder(this);
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setMessage(getString(SPEnv.getResourceId(this, "string", "poi_fav_message")));
                builder.setCancelable(true);
                builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) 
                    {
                        // A new adapter is made for each confirmation. A POI whose uid is already
                        // stored gets the "exists" dialog instead of a second row.
                        SPDbAdapter favDB = new SPDbAdapter(SPPOIMoreInfoPane.this);
                        if ( favDB.existsFavorite(mUid) )
                        {
                        	showDialog(FAVORITE_EXIST_DIALOG_ID);
                        }
                        else
                        {
                            // Microdegrees are turned back into degrees as floats, for example
                            // 37566512 → 37.566512, which a float may round slightly.
                            favDB.insertFavorite(mServiceId, mUid, mInfoName, (float)(mLat/1000000.0), (float)(mLongt/1000000.0), mAddress, mType);
                            showDialog(FAVORITE_OK_DIALOG_ID);
                        }
                    }
                });
                
                // The empty handler still closes the dialog, because AlertDialog buttons dismiss
                // on their own.
                builder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) 
                    {
                    }
                });
                dialogDetails = builder.create();
                break;
            case FAVORITE_EXIST_DIALOG_ID:
                builder = new AlertDialog.Builder(this);
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setMessage(getString(SPEnv.getResourceId(this, "string", "poi_fav_exist")));
                builder.setCancelable(true);
                builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) 
                    {
                    }
                });
                dialogDetails = builder.create();                             	 
            	break;
            case FAVORITE_OK_DIALOG_ID:
                builder = new AlertDialog.Builder(this);
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setMessage(getString(SPEnv.getResourceId(this, "string", "poi_fav_success")));
                builder.setCancelable(true);
                builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) 
                    {
                    }
                });
                dialogDetails = builder.create();                             	 
            	break;
            case LINK_OUT_DIALOG_ID:
                builder = new AlertDialog.Builder(this);
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setMessage(getString(SPEnv.getResourceId(this, "string", "web_link_open_browser")));
                builder.setCancelable(true);
                builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) 
                    {
                		// Opens the URI that InsideWebViewClient saved before it raised this
                		// dialog in whatever app handles ACTION_VIEW.
                		Intent i = new Intent(Intent.ACTION_VIEW, mClient.getLinkOutUri());
                		startActivity(i);
                    }
                });
                
                builder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) 
                    {
                        // Cancelling leaves the WebView on the page it already shows, since the
                        // link-out load was blocked before this dialog appeared.
                        dialog.cancel();
                    }
                });
                dialogDetails = builder.create();
            	break;
            default:
            	break;
        }
        return dialogDetails;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) 
    {
     	// Screen Shot Activated
     	if (((SPApp)this.getApplication()).isScreenshotAvailable())
     	{
     		// get the decor view
     		Window win = this.getWindow();
     		// peekDecorView returns null if the window's decor has not been created yet.
     		View view = win.peekDecorView();
     		SPUtil.screenshot(this, view);
     	}    	
     	
    	return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * InsideWebViewClient extends from WebViewClient
     */
    public static class InsideWebViewClient extends WebViewClient
    {
        /**
         * Any Activity works for most calls, but the browser button casts it to SPPOIMoreInfoPane
         * to read mUrl, and the off-host link check requires that type.
         */
        Activity mContext;
        private boolean mLinkOutEnabled;
        private Bundle mBundle;
        private Uri mLinkOutUri;
        /**
         * The host of the last URL passed to loadUrl. Off-host link detection and geolocation
         * grants both compare against it.
         */
        private String mHost;
        WebView mBrowser;
        private LinearLayout mToolsGroup;
        private ImageButton mBack_btn,mForward_btn,mReload_btn,mStop_btn,mBrowser_btn;
        private SPLoadingFrame mLoadingFrame;

        public InsideWebViewClient(Activity context, String url, Bundle bundle)
        {
            mContext = context;
            mBundle = bundle;
            mBrowser = (WebView)mContext.findViewById(SPEnv.getResourceId(mContext, "id", "more_webview"));
            // The loading overlay sits in the WebView's parent, so it covers the browser area
            // only, and shows only while a page loads (onPageStarted to onPageFinished).
            mLoadingFrame = new SPLoadingFrame(mContext, (ViewGroup)mBrowser.getParent());
            // Starts hidden; onPageStarted shows it and onPageFinished hides it again.
            mLoadingFrame.hide();
            // POIItemizedOverlayClickListener sets "moreurl" to true. "toolbar" decides whether
            // the buttons below are wired, and "linkout" switches on the link-out prompts in
            // shouldOverrideUrlLoading.
            boolean isOthers = bundle.getBoolean("moreurl");
            boolean toolbarEnabled = bundle.getBoolean("toolbar");
            mLinkOutEnabled = bundle.getBoolean("linkout");
            
            // The page loads asynchronously and WebView callbacks arrive on the UI thread, so
            // onPageFinished runs only after this constructor has assigned the buttons below.
            loadUrl(url);
            
            if(toolbarEnabled)
            {
                mBack_btn = (ImageButton)mContext.findViewById(SPEnv.getResourceId(mContext, "id", "more_button_1"));;             
                mForward_btn = (ImageButton)mContext.findViewById(SPEnv.getResourceId(mContext, "id", "more_button_2"));
                mReload_btn = (ImageButton)mContext.findViewById(SPEnv.getResourceId(mContext, "id", "more_button_3"));
                mStop_btn = (ImageButton)mContext.findViewById(SPEnv.getResourceId(mContext, "id", "more_button_4"));
                mBrowser_btn = (ImageButton)mContext.findViewById(SPEnv.getResourceId(mContext, "id", "more_button_5"));
                mToolsGroup = (LinearLayout)mContext.findViewById(SPEnv.getResourceId(mContext, "id", "poi_more_bottom"));

                // Inside this block toolbarEnabled is already true, so the condition always holds
                // and the toolbar is shown.
                if(isOthers!=true || toolbarEnabled==true )
                    mToolsGroup.setVisibility(View.VISIBLE);
                
                // Back and forward start dimmed with translucent black (alpha 0xaa, 170 of 255)
                // drawn over the icon; onPageFinished clears the filter once history allows that
                // move.
                mBack_btn.setColorFilter(0xaa000000, PorterDuff.Mode.SRC_ATOP);
                mForward_btn.setColorFilter(0xaa000000, PorterDuff.Mode.SRC_ATOP);

                mBack_btn.setOnClickListener(new View.OnClickListener()
                {
                @Override
                	public void onClick(View v)
                	{
                		mBrowser.goBack();
                	}
                });
                mForward_btn.setOnClickListener(new View.OnClickListener()
                {
                	@Override
                	public void onClick(View v)
                	{
                		mBrowser.goForward();
                	}
                });
                mReload_btn.setOnClickListener(new View.OnClickListener()
                {
                	@Override
                	public void onClick(View v)
                	{
                		mBrowser.reload();
                	}
                });
                mStop_btn.setOnClickListener(new View.OnClickListener()
                {
                	@Override
                	public void onClick(View v)
                	{
                		mBrowser.stopLoading();
                	}
                });
                mBrowser_btn.setOnClickListener(new View.OnClickListener()
                {
                	@Override
                	public void onClick(View v)
                	{
                		String url;
                		// Opens the current page in an external app, or the activity's static mUrl
                		// when the WebView has no URL yet.
                		if ((url=mBrowser.getUrl()) == null)
                			url = ((SPPOIMoreInfoPane)mContext).mUrl;
                		Uri goUri = Uri.parse(url);
                		Intent i = new Intent(Intent.ACTION_VIEW, goUri);
                		mContext.startActivity(i);
                	}
                });
                
            }
        }

        @SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
        public void loadUrl(String url) 
        {
        	// A null URL is ignored entirely: mHost keeps its old value, and no settings, clients
        	// or load are applied.
        	if ( url != null )
        	{
	        	Uri uri = Uri.parse(url);
	        	mHost = uri.getHost();
	        	boolean appendLang = mBundle.getBoolean("language");
	            // The private app directory from getDir serves as the geolocation database path
	            // set below.
	            String dir = mContext.getDir("database", Context.MODE_PRIVATE).getPath();
	            
	            WebSettings webSettings = mBrowser.getSettings();
	            webSettings.setSupportZoom(true);
	            webSettings.setBuiltInZoomControls(true);
	            webSettings.setJavaScriptEnabled(true);
	            webSettings.setAppCacheEnabled(true);
	            webSettings.setDatabaseEnabled(true);
	            webSettings.setDomStorageEnabled(true);
	            webSettings.setGeolocationEnabled(true);
	            webSettings.setGeolocationDatabasePath(dir);
	            // Both clients are installed again on every load, so this client and the
	            // host-checking geolocation client stay active for later pages.
	            mBrowser.setWebViewClient(this);
	            mBrowser.setWebChromeClient(new GeoWebChromeClient());
	            
        	mBrowser.loadUrl(url + (appendLang ? ((url.contains("?") ? "&" : "?") + "lang" + "=" + SPEnv.localeString) : ""));
        	}
        }
        
        public Uri getLinkOutUri()
        {
            return mLinkOutUri;
        }
        
        /**
         * Checks run in this order: rtsp prefix, then "tel:" anywhere, then "mailto:" anywhere,
         * then the link-out checks. Returning true stops the WebView from loading the URL itself.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) 
        {
    		boolean is_overrided = false;
        	Uri uri = Uri.parse(url);
        	if( url.startsWith("rtsp:") )
        	{
				Intent rtsp_intent = new Intent(Intent.ACTION_VIEW, uri);
				mContext.startActivity(rtsp_intent);
				is_overrided = true;
        	}
        	else if( url.indexOf("tel:") > -1 )
        	{
                Intent intent= new Intent(Intent.ACTION_DIAL, Uri.parse(url.replace("/", "")));
                mContext.startActivity(intent);
                is_overrided = true;
        	}
        	else if( url.indexOf("mailto:") > -1 )
        	{
            	// MailTo splits the URL into to, subject, cc and body, which are copied into an
            	// ACTION_SEND intent.
            	MailTo mt = MailTo.parse(url);
            	Intent i = new Intent(Intent.ACTION_SEND);
            	i.setType("plain/text");
            	i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {mt.getTo()});
            	i.putExtra(android.content.Intent.EXTRA_SUBJECT, mt.getSubject());
            	i.putExtra(android.content.Intent.EXTRA_CC, new String[] {mt.getCc()});
            	i.putExtra(android.content.Intent.EXTRA_TEXT, mt.getBody());
            	mContext.startActivity(i);
            	view.reload();
            	is_overrided = true;
        	}
        	else
        	{
        		/* In case that a web application open another link */
        		if (mContext instanceof SPPOIMoreInfoPane && 
        				mLinkOutEnabled && 
        				uri != null &&
                        uri.getHost() != null && 
                        ! uri.getHost().equals(mHost))
	    		{
	    			String scheme = uri.getScheme();
	    			if (scheme != null && (scheme.equals("http") || scheme.equals("https")))
	    			{
	    		        mLinkOutUri = uri;
	    		        ((SPPOIMoreInfoPane) mContext).showDialog(LINK_OUT_DIALOG_ID);
	    		        // The loading frame is hidden because the WebView will not load this URL,
	    		        // so onPageFinished would never hide it.
	    		        mLoadingFrame.hide();
	    				return true;
	    			}
	    		}
        		// Same-host links reach this point too: with link-out on, any http(s) URL loaded
        		// while the hit test reports a touched element is also diverted.
        		WebView.HitTestResult hitTestResult = view.getHitTestResult();
	    		if (mLinkOutEnabled &&
	    				hitTestResult != null &&
	    				hitTestResult.getType() > 0 &&
	    				uri != null)
	    		{
	    			String scheme = uri.getScheme();
	    			if (scheme != null && (scheme.equals("http") || scheme.equals("https")))
	    			{
	    		        mLinkOutUri = uri;
	    		        mContext.showDialog(LINK_OUT_DIALOG_ID);
	    		        mLoadingFrame.hide();
	    				return true;
	    			}
	    		}
        		// WebViewClient's default returns false, so the WebView loads the URL itself.
        		is_overrided = super.shouldOverrideUrlLoading(view, url);
        	}	
    		return is_overrided;
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            // The buttons exist only when "toolbar" was set, so this check keeps them from being
            // touched otherwise.
            if(mBundle.getBoolean("toolbar")==true)
            {
                if(mBrowser.canGoBack())
                	mBack_btn.setColorFilter(null);
                else 
                	mBack_btn.setColorFilter(0xaa000000, PorterDuff.Mode.SRC_ATOP);
            
                if(mBrowser.canGoForward())
                	mForward_btn.setColorFilter(null);
                else 
                	mForward_btn.setColorFilter(0xaa000000, PorterDuff.Mode.SRC_ATOP);
            }
            mLoadingFrame.hide();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
        	mLoadingFrame.show();
        }
        
        /**
         * Inner, non-static class, so it reads the mHost of the client that created it.
         */
        public class GeoWebChromeClient extends WebChromeClient
        {
        	@Override
        	@SuppressLint("NewApi")
        	public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback)
        	{
        		String originHost = (origin != null) ? Uri.parse(origin).getHost() : null;
        		boolean allow = originHost != null && mHost != null && originHost.equalsIgnoreCase(mHost);
        		// Passing false for retain keeps the answer from being stored, so the check runs
        		// again on the next request.
        		callback.invoke(origin, allow, false);
        		super.onGeolocationPermissionsShowPrompt(origin, callback);
        	}
        	
        	@Override
        	public void onReceivedIcon(WebView view, Bitmap icon)
        	{
        		super.onReceivedIcon(view, icon);
        	}
        }
        
        public boolean isLinkOutEnabled()
        {
        	return mLinkOutEnabled;
        }
        
        /**
         * Takes effect from the next shouldOverrideUrlLoading call; a URI already stored is kept.
         */
        public void setLinkOutEnabled (boolean enable)
        {
        	mLinkOutEnabled = enable;
        }
        
        /**
         * onCreate uses this to swap the chrome client after the first load.
         */
        public WebView getBrowser()
        {
            return mBrowser;
        }
    }
}
