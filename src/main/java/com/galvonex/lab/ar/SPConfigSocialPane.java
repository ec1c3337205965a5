/*
 * Shows a settings list of social providers and lets the user log in to or out of each one by
 * tapping its row. findViews adds an SPFacebook, SPYahoo, SPPlurk or SPTwitter provider only when
 * its menu id resource is nonzero. It fills mProviders and the adapter rows in the same order, so
 * a list position is also an index into mProviders. A posted runnable then stores each row's
 * status TextView, and setProviderStatus later reads those views. Logging out clears the
 * provider's entry in SPApp's OAuth information, and onPause and onResume switch the SPFacebook
 * listeners and the location listener off and on.
 */
package com.galvonex.lab.ar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.galvonex.lab.ar.social.SPFacebook;
import com.galvonex.lab.ar.social.SPPlurk;
import com.galvonex.lab.ar.social.SPSocialProvider;
import com.galvonex.lab.ar.social.SPTwitter;
import com.galvonex.lab.ar.social.SPYahoo;
import com.galvonex.lab.ar.sys.SPUtil;
import com.galvonex.lab.ar.vo.SPDeviceData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SPConfigSocialPane extends Activity {
    private static final boolean LOCAL_LOGD = false;
    private static final String TAG = SPConfigSocialPane.class.getSimpleName();

    /**
     * Row map keys, in the same order as the view ids given to the SimpleAdapter: index 0 is the
     * icon drawable, 1 the title and 2 the status text.
     */
    private static final String[] LIST_KEY = { "img", "title", "status" };
    private ListView mList_id;

    /**
     * Index i matches list position i, because every provider is added here at the same moment as
     * its row map.
     */
    private ArrayList<ProviderValueObject> mProviders;
    /**
     * Status labels: getStatusString shows mLogout for a provider that is logged in and mLogin for
     * one that is not.
     */
    private String mLogin, mLogout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(SPEnv.getResourceId(this, "layout", "config_social"));

        // Init.
        mProviders = new ArrayList<SPConfigSocialPane.ProviderValueObject>();
        mLogin = getString(SPEnv.getResourceId(this, "string", "post_login"));
        mLogout = getString(SPEnv.getResourceId(this, "string", "post_logout"));

        findViews();

        // Posted after findViews, which already posted the runnable that captures the status
        // views; the queue runs them in posting order, so each mStatus is set before
        // setProviderStatus uses it.
        mList_id.post(new Runnable() {
            @Override
            public void run() {
                setProviderStatus();
            }
        });

    }

    @Override
    protected void onPause() {
        super.onPause();

        // findViews adds at most one SPFacebook, so the loop stops at the first one it finds.
        for (ProviderValueObject providerVO : mProviders) {
            if (providerVO.mProvider instanceof SPFacebook) {
                ((SPFacebook) providerVO.mProvider).disableListeners();
                break;
            }
        }

        // Paired with startLocListener in onResume.
        SPEnv.postStopLocListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        for (ProviderValueObject providerVO : mProviders) {
            if (providerVO.mProvider instanceof SPFacebook) {
                ((SPFacebook) providerVO.mProvider).enableListeners();
                break;
            }
        }

        // Start location listener.
        SPEnv.startLocListener(this);
    }

    private void findViews() {
        mList_id = (ListView) findViewById(SPEnv.getResourceId(this, "id", "list_id")); 
        // Row taps are routed by position: a logged-in provider gets a logout confirmation dialog,
        // any other provider starts login directly.
        mList_id.setFooterDividersEnabled(false);
        mList_id.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> list, View view, final int position, long id) {
                final int index = position;
                // mIsLogin is only accurate after setProviderStatus has run; until then it is
                // false, so a tap starts login.
                if (mProviders.get(index).mIsLogin) {
                    // Already logged in: ask whether to log out.
                    new AlertDialog.Builder(SPConfigSocialPane.this)
                        .setTitle(SPEnv.getResourceId(SPConfigSocialPane.this, "string", "post_logout"))
                        .setMessage(String.format(
                                getString(SPEnv.getResourceId(SPConfigSocialPane.this, "string", "post_dialog_msg")),
                                mProviders.get(index).mTitles))
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The listener is added before logout() is called, so a callback
                                // fired during that call is not lost.
                                mProviders.get(index).mProvider.addOAuthLogoutListener(
                                        new SPSocialProvider.OAuthLogoutListener() {
                                    @Override
                                    public void onOAuthLogout() {
                                        // The listener removes itself, so the provider holds no
                                        // listener once this logout has been handled.
                                        mProviders.get(index).mProvider.removeOAuthLogoutListener();
                                        Toast.makeText(SPConfigSocialPane.this,
                                                mProviders.get(index).mTitles + " "
                                                        + getString(SPEnv.getResourceId(SPConfigSocialPane.this,
                                                        "string", "social_auth_cancle")),
                                                Toast.LENGTH_SHORT).show();
                                        // Re-reads isLoginRequired for every provider, not only
                                        // this one, and repaints all status rows.
                                        setProviderStatus();

                                        // Clear this provider's entry in SPApp's OAuth
                                        // information; the other providers' entries stay.
                                        SPApp app = (SPApp) getApplication();
                                        Map<String, Map<String, String>> oauthInfo = app.getOAuthInfo();
                                        oauthInfo.remove(mProviders.get(index).mIntent);
                                    }
                                });
                                // The dialog only starts the logout; the toast, the status refresh
                                // and the OAuth cleanup happen in the listener above.
                                mProviders.get(index).mProvider.logout();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {}
                        })
                        .create().show();

                } else {
                    // Start login.
                    mProviders.get(position).mProvider.addOAuthLoginListener(
                            new SPSocialProvider.OAuthLoginListener() {
                        @Override
                        public void onOAuthLoginSuccess() {
                            // Removed on success and on failure alike, so the next tap registers a
                            // fresh listener.
                            mProviders.get(index).mProvider.removeOAuthLoginListener();
                            Toast.makeText(SPConfigSocialPane.this,
                                    mProviders.get(index).mTitles + " "
                                            + getString(SPEnv.getResourceId(SPConfigSocialPane.this,
                                            "string", "social_auth_success")),
                                    Toast.LENGTH_SHORT).show();
                            // Status is refreshed only on success; a failed login leaves the row
                            // as it was.
                            setProviderStatus();
                        }
                        @Override
                        public void onOAuthLoginFail() {
                            mProviders.get(index).mProvider.removeOAuthLoginListener();
                            Toast.makeText(SPConfigSocialPane.this,
                                    mProviders.get(index).mTitles + " "
                                            + getString(SPEnv.getResourceId(SPConfigSocialPane.this,
                                            "string", "social_auth_fail")),
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                    // Called after the listener is registered, for the same reason as logout()
                    // above.
                    mProviders.get(position).mProvider.login();
                }
            }
        });

        // Add items. The status views are refreshed later by setProviderStatus.
        List<Map<String, Object>> listItems = new ArrayList<Map<String,Object>>();
        ProviderValueObject providerVO = null;

        // Facebook
        providerVO = new ProviderValueObject();
        // A zero id means the resource does not exist, so the provider is left out of both
        // mProviders and the list.
        if (SPEnv.getResourceId(this, "id", "menu_share_facebook") != 0) {
            providerVO.mTitles = getString(SPEnv.getResourceId(this, "string", "post_facebook"));
            providerVO.mProvider = new SPFacebook(this);
            providerVO.mIntent = SPDeviceData.INTENT_FACEBOOK;
            mProviders.add(providerVO);

            Map<String, Object> map = new HashMap<String, Object>();
            map.put(LIST_KEY[0], SPEnv.getResourceId(this, "drawable", "facebook_icon"));
            map.put(LIST_KEY[1], providerVO.mTitles);
            // mIsLogin is still false here, so every row starts with the mLogin text until
            // setProviderStatus corrects it.
            map.put(LIST_KEY[2], getStatusString(providerVO.mIsLogin));
            listItems.add(map);
        }

        // Yahoo
        if (SPEnv.getResourceId(this, "id", "menu_share_yahoo_digu") != 0) {
            providerVO = new ProviderValueObject();
            providerVO.mTitles = getString(SPEnv.getResourceId(this, "string", "post_yahoo"));
            providerVO.mProvider = new SPYahoo(this);
            providerVO.mIntent = SPDeviceData.INTENT_YAHOO_DIGU;
            mProviders.add(providerVO);

            Map<String, Object> map = new HashMap<String, Object>();
            map.put(LIST_KEY[0], SPEnv.getResourceId(this, "drawable", "yahoo_icon"));
            map.put(LIST_KEY[1], providerVO.mTitles);
            map.put(LIST_KEY[2], getStatusString(providerVO.mIsLogin));
            listItems.add(map);
        }

        // Plurk
        if (SPEnv.getResourceId(this, "id", "menu_share_plurk") != 0) {
            providerVO = new ProviderValueObject();
            providerVO.mTitles = getString(SPEnv.getResourceId(this, "string", "post_plurk"));
            providerVO.mProvider = new SPPlurk(this);
            providerVO.mIntent = SPDeviceData.INTENT_PLURK;
            mProviders.add(providerVO);

            Map<String, Object> map = new HashMap<String, Object>();
            map.put(LIST_KEY[0], SPEnv.getResourceId(this, "drawable", "plurk_icon"));
            map.put(LIST_KEY[1], providerVO.mTitles);
            map.put(LIST_KEY[2], getStatusString(providerVO.mIsLogin));
            listItems.add(map);
        }

        // Twitter
        if (SPEnv.getResourceId(this, "id", "menu_share_twitter") != 0) {
            providerVO = new ProviderValueObject();
            providerVO.mTitles = getString(SPEnv.getResourceId(this, "string", "post_twitter"));
            providerVO.mProvider = new SPTwitter(this);
            providerVO.mIntent = SPDeviceData.INTENT_TWITTER;
            mProviders.add(providerVO);

            Map<String, Object> map = new HashMap<String, Object>();
            map.put(LIST_KEY[0], SPEnv.getResourceId(this, "drawable", "twitter_icon"));
            map.put(LIST_KEY[1], providerVO.mTitles);
            map.put(LIST_KEY[2], getStatusString(providerVO.mIsLogin));
            listItems.add(map);
        }

        // Binds each key in LIST_KEY to the view id at the same index in the row layout.
        SimpleAdapter sa = new SimpleAdapter(this,
                 listItems,
                 SPEnv.getResourceId(this, "layout", "config_social_list"),
                 LIST_KEY,
                 new int[] {
                         SPEnv.getResourceId(this, "id", "img"),
                         SPEnv.getResourceId(this, "id", "txt_title"),
                         SPEnv.getResourceId(this, "id", "txt_status")
                 });
        mList_id.setAdapter(sa);
        // Fixes the list height at mProviders.size() * 45 passed through SPUtil.convert2Pixel, so
        // four providers give 180.
        SPUtil.setViewSize(mList_id, ViewGroup.LayoutParams.MATCH_PARENT, SPUtil.convert2Pixel(mProviders.size() * 45));

        // Runs after layout, when the row views exist. getChildAt(i) counts visible children, so
        // this expects every row to be on screen and child i to be position i.
        mList_id.post(new Runnable() {
            @Override
            public void run() {
                int count = mList_id.getCount();
                for (int i = 0; i < count; i++) {
                    TextView tv = (TextView) mList_id.getChildAt(i).findViewById(
                            SPEnv.getResourceId(SPConfigSocialPane.this, "id", "txt_status"));
                    mProviders.get(i).mStatus = tv;
                }
            }
        });
    }

    private void printLoginStatus() {
    }

    /**
     * mStatus must already be set by the runnable in findViews, so this must run after it. Login
     * state is derived as the opposite of isLoginRequired, and the text and colour follow from it.
     */
    private void setProviderStatus() {
        for (ProviderValueObject providerVO : mProviders) {
            providerVO.mIsLogin = !providerVO.mProvider.isLoginRequired();
            providerVO.mStatus.setText(getStatusString(providerVO.mIsLogin));
            providerVO.mStatus.setTextColor(getStatusColor(providerVO.mIsLogin));
            providerVO.mStatus.invalidate();
        }
    }

    private String getStatusString(boolean isLogon) {
        return isLogon ? mLogout : mLogin;
    }

    /**
     * Resolves a colour resource by name: the login colour for a logged-in provider, the logout
     * colour otherwise.
     */
    private int getStatusColor(boolean isLogin) {
        return getResources().getColor(
                (isLogin) ?
                        SPEnv.getResourceId(this, "color", "config_social_login_color") :
                        SPEnv.getResourceId(this, "color", "config_social_logout_color"));
    }

    /**
     * One provider's entry: its display title, its row's status view, its cached login state and
     * the provider that performs login and logout.
     */
    private class ProviderValueObject {
        public String mTitles = "";
        public TextView mStatus = null;
        public boolean mIsLogin = false;
        public SPSocialProvider mProvider = null;
        /** The provider's key in SPApp's OAuth information. */
        public String mIntent = null;
    }

}
