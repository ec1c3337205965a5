/*
 * Builds the settings screen as a tab host in which each tab hosts its own activity. The
 * application object supplies each activity's class for a numeric pane code. The search and
 * favorite tabs are always added. The social, push notification, update and locale tabs depend on
 * an offline-only flag, on push availability and on flags in the global config. Extras passed to
 * this activity are forwarded to the search tab, and a tab_current extra can name the tab to open.
 */
package com.galvonex.lab.ar;

import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;
import android.widget.TabHost;

import com.galvonex.lab.ar.sys.SPUtil;

public class SPPreferencePane extends TabActivity {

	/**
	 * Tab tags. A caller puts one of these under TAB_CURRENT to open that tab, and onCreate
	 * accepts no other value.
	 */
	public static final String TABSPECT_C2DM="c2dm";
	public static final String TABSPECT_UPDATE="update";
	public static final String TABSPECT_SEARCH="search";
	public static final String TABSPECT_FAVORITE="favorite";
	public static final String TABSPECT_POST="social";
	public static final String TABSPECT_LOCALE="locale";

	/**
	 * Extras key that onCreate reads for the tag of the tab to show first.
	 */
	public static final String TAB_CURRENT="tab_current";
	
	private static final String TAG = SPPreferencePane.class.getSimpleName();
	private static final boolean LOCAL_LOGD = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Resources res = getResources();
        
        final TabHost mTabHost = getTabHost();
        

        // Get any arguments passed in
        final Bundle bundle = getIntent().getExtras();

        // Setup search settings tab
        Intent searchSpecIntent = new Intent(this,((SPApp)this.getApplication()).getActivityPaneClass(103));
        // Only the search pane receives the caller's extras; the other tabs start with bare
        // intents.
        if(bundle!=null)
        	searchSpecIntent.putExtras(bundle);

        // Search is added first, so it is the tab shown when no valid tab_current is given.
        mTabHost.addTab(mTabHost.newTabSpec(TABSPECT_SEARCH)
                .setIndicator(this.getResources().getText(SPEnv.getResourceId(this, "string", "pref_tabspec_search")),res.getDrawable(SPEnv.getResourceId(this, "drawable", "conf_srh_icon")))
                .setContent(searchSpecIntent));
        
        // Setup favorite tab
        mTabHost.addTab(mTabHost.newTabSpec(TABSPECT_FAVORITE)
                .setIndicator(this.getResources().getText(SPEnv.getResourceId(this, "string", "pref_tabspec_favorite")),res.getDrawable(SPEnv.getResourceId(this, "drawable", "conf_fav_icon")))
                .setContent(new Intent(this,((SPApp)this.getApplication()).getActivityPaneClass(102))));
                
        // The social posting tab is left out entirely when the app is dedicated to offline use.
        if(!SPEnv.isDedicated2Offline()){
        	mTabHost.addTab(mTabHost.newTabSpec(TABSPECT_POST)
        			.setIndicator(this.getResources().getText(SPEnv.getResourceId(this, "string", "pref_tabspec_post")),res.getDrawable(SPEnv.getResourceId(this, "drawable", "conf_sns_icon")))
        			.setContent(new Intent(this,((SPApp)this.getApplication()).getActivityPaneClass(104))));
        }

        

        // Setup push notification settings tab
        if(SPEnv.isC2DMAvailable()&&SPEnv.getInstance().getGlobalConfig().optBoolean("config_c2dm_setting_enabled")){
        	final Intent c2dmSpecIntent = new Intent(this,((SPApp)this.getApplication()).getActivityPaneClass(101));
        	mTabHost.addTab(mTabHost.newTabSpec(TABSPECT_C2DM)
                	.setIndicator(this.getResources().getText(SPEnv.getResourceId(this, "string", "pref_tabspec_c2dm")),res.getDrawable(SPEnv.getResourceId(this, "drawable", "conf_c2dm_icon")))
                	.setContent(c2dmSpecIntent));
        }
        
        // Setup update settings tab
        if(SPEnv.getInstance().getGlobalConfig().optBoolean("config_update_service_enabled"))
        	mTabHost.addTab(mTabHost.newTabSpec(TABSPECT_UPDATE)
        			.setIndicator(this.getResources().getText(SPEnv.getResourceId(this, "string", "pref_tabspec_update")),res.getDrawable(SPEnv.getResourceId(this, "drawable", "conf_ver_icon")))
        			.setContent(new Intent(this,((SPApp)this.getApplication()).getActivityPaneClass(105))));

        if(SPEnv.getInstance().getGlobalConfig().optBoolean("config_locale_setting_enabled"))
        	mTabHost.addTab(mTabHost.newTabSpec(TABSPECT_LOCALE)
        			.setIndicator(this.getResources().getText(SPEnv.getResourceId(this, "string", "pref_tabspec_locale")),res.getDrawable(SPEnv.getResourceId(this, "drawable", "locale")))
        			.setContent(new Intent(this,((SPApp)this.getApplication()).getActivityPaneClass(106))));

        // Switch to the requested tab, if any
        if(bundle!=null){
        	final String current=bundle.getString(TAB_CURRENT);
        	// The tag must be non-empty and equal one of the six constants. Any other value is
        	// ignored and the first tab stays selected.
        	if(current!=null&&current.length()>0&&(current.equals(TABSPECT_C2DM)||current.equals(TABSPECT_FAVORITE)||current.equals(TABSPECT_LOCALE)||current.equals(TABSPECT_POST)||current.equals(TABSPECT_SEARCH)||current.equals(TABSPECT_UPDATE)))
        		mTabHost.post(
        				new Runnable(){

        					@Override
        					public void run() {
        						// The switch is posted to the tab host's queue, so it happens
        						// after onCreate returns and all tabs have been added.
        						mTabHost.setCurrentTabByTag(current);
        					}
        				});
        }

        mTabHost.setBackgroundResource(SPEnv.getResourceId(this, "drawable", "config_bg"));

    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	// Each time the options menu is prepared, the current window content is captured first if
    	// the app reports screenshots as available.
    	if(((SPApp)getApplication()).isScreenshotAvailable()){
    		SPUtil.screenshot(this, getWindow().peekDecorView());
    	}
        return super.onPrepareOptionsMenu(menu);
    }

}
