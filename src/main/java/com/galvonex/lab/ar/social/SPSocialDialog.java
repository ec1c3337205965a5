/*
 * Shows a dialog whose WebView walks the user through an OAuth sign-in page and hands the
 * parameters of the callback URL to an OAuthDialogListener. The same layout also holds a
 * text-entry panel for publishing and a username/password panel. showEditText and showLogin each
 * hide the other views. The caller's click listener is attached to both submit buttons and can use
 * isOnPublish, isOnLogin and the getters to tell which panel was submitted and read its input. The
 * views are bound in onCreate, so those methods need the dialog to have been created first. The
 * listener is cleared after its first onComplete.
 */
package com.galvonex.lab.ar.social;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.galvonex.lab.ar.SPEnv;
import com.galvonex.lab.ar.SPLoadingFrame;
import com.galvonex.lab.ar.sys.SPUtil;

public class SPSocialDialog extends Dialog {

	private static final String TAG = SPSocialDialog.class.getSimpleName();
	private static final boolean LOCAL_LOGD = false;
	
	private WebView mWebView;
	private ViewGroup mEditGroup;
	private EditText mEditText;
	private Button mPublishBtn;
	private ViewGroup mLoginGroup;
	private TextView mLoginTitle;
	private EditText mLoginUser;
	private EditText mLoginPass;
	private Button mLoginBtn;
	
	private View.OnClickListener mClickListener;
	private SPLoadingFrame mLoadingFrame;
	private boolean mLinkoutEnabled;
	private Uri mLinkoutUri;
	
	private String mUrl;
	/**
	 * Prefix that marks the OAuth redirect; any URL starting with it ends the flow instead of
	 * being loaded.
	 */
	private String mCallbackUrl;
	private SPSocialProvider.OAuthDialogListener mDialogListener; 
	/**
	 * Progress dialog held between startLoadingDialog and stopLoadingDialog.
	 */
	private Dialog mDialog;
	
	public SPSocialDialog(Context context, String url, String callbackUrl, SPSocialProvider.OAuthDialogListener listener, View.OnClickListener clickListener) {
		super(context);
		mUrl = url;
		mCallbackUrl = callbackUrl;
		mDialogListener = listener;
		mClickListener = clickListener;
	}
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		Context context = getContext();
		setContentView(SPEnv.getResourceId(context, "layout", "social_dialog"));
		mWebView = (WebView)findViewById(SPEnv.getResourceId(context, "id", "social_webview"));
		
		mEditGroup = (ViewGroup) findViewById(SPEnv.getResourceId(context, "id", "social_edit_group"));
		mEditText = (EditText) findViewById(SPEnv.getResourceId(context, "id", "social_edit"));
		mPublishBtn = (Button) findViewById(SPEnv.getResourceId(context, "id", "social_publish_submit"));
		
		mLoginGroup = (ViewGroup) findViewById(SPEnv.getResourceId(context, "id", "social_login_group"));
		mLoginTitle = (TextView) findViewById(SPEnv.getResourceId(context, "id", "social_login_title"));
		mLoginUser = (EditText) findViewById(SPEnv.getResourceId(context, "id", "social_login_user"));
		mLoginPass = (EditText) findViewById(SPEnv.getResourceId(context, "id", "social_login_pass"));
		mLoginBtn = (Button) findViewById(SPEnv.getResourceId(context, "id", "social_login_submit"));
		mLoadingFrame = new SPLoadingFrame(getContext(), (ViewGroup)mWebView.getRootView());
		
		mPublishBtn.setOnClickListener(mClickListener);
		mLoginBtn.setOnClickListener(mClickListener);
		mEditText.setLines(4);
		mEditText.setSingleLine(false);
		
		// The private app directory named "database" is reused as the WebView geolocation database
		// path.
		String dbDirPath = context.getDir("database", Context.MODE_PRIVATE).getPath();
		
		mWebView.setWebViewClient(new InsideWebViewClient());
		mWebView.getSettings().setAppCacheEnabled(true);
		mWebView.getSettings().setDatabaseEnabled(true);
		mWebView.getSettings().setDomStorageEnabled(true);
		mWebView.setWebChromeClient(new GeoWebChromeClient());
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setSupportZoom(true);
		webSettings.setGeolocationDatabasePath(dbDirPath);
		if(mUrl != null) {
			mWebView.loadUrl(mUrl);
		}
		
		SPEnv.setConfigOrientation(context);
		SPEnv.setDisplayDensity(context);
		// Sizes the WebView's parent from the display size. Width loses convert2Pixel(40) in
		// portrait (orientation value 1) or convert2Pixel(20) otherwise, and height loses
		// convert2Pixel(60).
		boolean isPortrait = (SPEnv.configOrientation == 1);
		Point displaySize = SPEnv.getDisplaySize(context);
		ViewGroup layout = (ViewGroup) mWebView.getParent();
		ViewGroup.LayoutParams layoutParams = (ViewGroup.LayoutParams) layout.getLayoutParams();
		layoutParams.width = displaySize.x - SPUtil.convert2Pixel((isPortrait) ? 40 : 20);
		layoutParams.height = displaySize.y - SPUtil.convert2Pixel(60);
		layout.setLayoutParams(layoutParams);
	}
	
	private void startLoadingDialog() {
		Context ctx = getContext();
		ProgressDialog proDialog = new ProgressDialog(ctx);
		proDialog.setCancelable(false);
		proDialog.setIndeterminate(true);
		proDialog.setMessage(ctx.getString(SPEnv.getResourceId(ctx, "string", "social_dial_loading")));
		proDialog.show();
		mDialog = proDialog;
	}
	
	private void stopLoadingDialog() {
		// Must follow startLoadingDialog, since it dismisses the dialog that call stored.
		mDialog.dismiss();
		mDialog = null;
	}
	
	public void showEditText(String defaultText, int maxChars) {
		mWebView.setVisibility(View.INVISIBLE);
		mLoginGroup.setVisibility(View.INVISIBLE);
		mEditGroup.setVisibility(View.VISIBLE);
		
		// A maxChars of 0 or less leaves the current filters in place. A positive value replaces
		// all filters with one length limit, so 140 cuts both typed input and defaultText to 140
		// characters.
		if(maxChars > 0) {
			InputFilter[] FilterArray = new InputFilter[1];
			InputFilter.LengthFilter maxLengthFilter = new InputFilter.LengthFilter(maxChars);
			FilterArray[0] = maxLengthFilter;
			mEditText.setFilters(FilterArray);
		}
		mEditText.setText(defaultText);
	}
	
	public void showLogin(String title) {
		mWebView.setVisibility(View.INVISIBLE);
		mEditGroup.setVisibility(View.INVISIBLE);
		mLoginGroup.setVisibility(View.VISIBLE);
		
		mLoginTitle.setText(title);
	}
	
	public String getEditText() {
		return mEditText.getText().toString();
	}
	
	public String getLoginUser() {
		return mLoginUser.getText().toString();
	}
	
	public String getLoginPass() {
		return mLoginPass.getText().toString();
	}
	
	public boolean isOnLogin() {
		// Visibility is the only record of which panel is active.
		return mLoginGroup.getVisibility() == View.VISIBLE;
	}
	
	public boolean isOnPublish() {
		return mEditGroup.getVisibility() == View.VISIBLE;
	}
	
	public class GeoWebChromeClient extends WebChromeClient {
		@SuppressLint("NewApi")
		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
		    // do not grant geolocation to pages loaded in this dialog
		    callback.invoke(origin, false, false);
		    super.onGeolocationPermissionsShowPrompt(origin, callback);
		}
	}

	private class InsideWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A redirect to the callback URL ends the flow. The scheme is the text before "://",
			// the URL parameters are parsed into a Bundle, and the dialog closes. The listener is
			// then notified once and cleared, so onPageStarted does not report the same URL again.
			if(url.startsWith(mCallbackUrl) && mDialogListener != null) {
				String scheme = url.substring(0, url.indexOf("://"));
				Bundle values = SPSocialProvider.parseUrlParams(url, scheme);
				dismiss();
				mDialogListener.onComplete(values);
				mDialogListener = null;
			} else {
				// With link-out enabled, an http link is recorded in mLinkoutUri and not loaded;
				// https and other schemes continue below.
				if(mLinkoutEnabled) {
					Uri linkUri = Uri.parse(url);
					if(linkUri != null) {
						String scheme = linkUri.getScheme();
						if(scheme != null && scheme.equals("http")) {
							mLinkoutUri = linkUri;
							mLoadingFrame.hide();
							return true;
						}
					}
				}
				if (url.indexOf("tel:") > -1) {
					Intent intent = new Intent(Intent.ACTION_DIAL,Uri.parse(url.replace("/","")));
					getContext().startActivity(intent);
				} else {
					view.loadUrl(url);
				}
			}

			// Returning true keeps the WebView from also loading the URL itself, since every
			// branch above has already handled it.
			return true;
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			mLoadingFrame.hide();
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Also catches the callback URL when a load begins without passing through
			// shouldOverrideUrlLoading; the null check keeps onComplete to one call.
			if(url.startsWith(mCallbackUrl) && mDialogListener != null) {
				String scheme = url.substring(0, url.indexOf("://"));
				Bundle values = SPSocialProvider.parseUrlParams(url, scheme);
				dismiss();
				mDialogListener.onComplete(values);
				mDialogListener = null;
			} else {
				// The loading frame shown here is hidden in onPageFinished or when a link-out is
				// captured.
				mLoadingFrame.show();
			}
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
	        // Any page error ends the flow: the listener, if still set, gets the description, and
	        // the dialog closes either way.
	        if(mDialogListener != null) {
	        	mDialogListener.onError(description);
	        }
	        dismiss();
		} 
	}
}
