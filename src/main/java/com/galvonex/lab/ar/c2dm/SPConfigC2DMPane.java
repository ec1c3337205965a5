/*
 * Builds a settings screen where the user switches push messaging on or off and picks the
 * counties, age bracket, sex and interest categories sent to a push server along with the device's
 * registration id. Turning the switch on calls SPC2DMessaging.register; a
 * "c2dm_response_registered" broadcast to the inner receiver then runs saveToken, which sends the
 * id in a signed HTTP GET and records the outcome in SPConfig preferences. Turning it off asks the
 * server to delete the id first, and only on success calls SPC2DMessaging.unregister, whose
 * broadcast ends the flow. Each request built here carries a fresh nonce and a signature made with
 * CHECK_PK. Widget state is restored from preferences after layout and written back in onPause.
 */
package com.galvonex.lab.ar.c2dm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.galvonex.lab.ar.SPDbAdapter;
import com.galvonex.lab.ar.SPEnv;
import com.galvonex.lab.ar.SPFile;
import com.galvonex.lab.ar.SPFileAdapter;
import com.galvonex.lab.ar.config.SPConfig;
import com.galvonex.lab.ar.net.SPAsyncHttp;
import com.galvonex.lab.ar.net.SPHttpClient;
import com.galvonex.lab.ar.search.SPLocationSearch;
import com.galvonex.lab.ar.search.SPSearch;
import com.galvonex.lab.ar.sys.SPUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Activity that owns both the widgets and the dialog flow. The county and interest checkboxes are
 * created in code rather than taken from the layout, and an overlay image (mDisableFrame) covers
 * the preference area whenever preferences must not be edited. The server calls report back
 * through SPAsyncHttp listeners, and registration results arrive through C2DMRespponseReceiver.
 */
public class SPConfigC2DMPane extends Activity {
    
    private static final String TAG = SPConfigC2DMPane.class.getSimpleName();
    private static final boolean LOCAL_LOGD = false;
    
    // Key used to sign the requests sent to the push server
    private static final String CHECK_PK = "CHECK_PK_PLACEHOLDER";
    /**
     * Ids passed to showDialog and removeDialog and built in onCreateDialog. The Activity caches
     * one dialog per id, so each id must stay distinct. Progress dialogs are closed with
     * removeDialog, so the next showDialog builds them fresh.
     */
    private static final int DIALOG_ID_SEND_PROGRESS = 0;
    private static final int DIALOG_ID_NO_ID = 1;
    private static final int DIALOG_ID_SAVE_ID_FAIL = 2;
    private static final int DIALOG_ID_SAVE_ID_SUCCESS = 3;
    private static final int DIALOG_ID_SAVE_PREFER_FAIL = 4;
    private static final int DIALOG_ID_SAVE_PREFER_SUCCESS = 5;
    private static final int DIALOG_ID_REG_PROGRESS = 6;
    private static final int DIALOG_ID_UN_REG_PROGRESS = 7;
    private static final int DIALOG_ID_ERROR = 9;
    private static final int DIALOG_ID_COUNTY_REQUIRED = 10;
    private static final int DIALOG_ID_UN_REG_SUCCESS = 11;
    private static final int DIALOG_ID_UN_REG_FAIL = 12;
    
    /**
     * Server replies are parsed as JSON of the form {"ResultSet":{"success":"Y"}}. Only the exact
     * string "Y" is treated as success; any other value, or a missing field, takes the failure
     * path.
     */
    private static final String TAG_RESULT_SET = "ResultSet";
    private static final String TAG_SUCCESS = "success";
    private static final String TAG_SUCCESS_Y = "Y";
    private static final String TAG_SUCCESS_N = "N";
    
    /**
     * findViews assigns these values as the radio buttons' view ids. As a result
     * getCheckedRadioButtonId returns 1 or 2, and savePreference stores that number.
     * loadPreference then matches the stored number against child ids.
     */
    public static final int BUTTON_SEX_MAN = 1;
    public static final int BUTTON_SEX_WOMAN = 2;
    
    public static final String EXTRA_FIRST_SETUP = "extra_first_setup";
    public static final boolean EXTRA_FIRST_SETUP_TRUE = true;
    
    private RadioButton mRadioMale;
    private RadioButton mRadioFemale;
    private ToggleButton mC2dmSwitcher;
    private RadioGroup mGrpSex;
    private Spinner mYears;
    private Button mSave;
    private ImageView mDisableFrame;
    /**
     * Kept in a field so it can be detached and reattached around programmatic setChecked calls.
     * Those calls happen in the dialog buttons and the receiver's error branch, and must not
     * restart registration or deletion.
     */
    private CompoundButton.OnCheckedChangeListener mCheckChangeListener;
    /**
     * The label, value and CheckBox collections are parallel and indexed the same way. For
     * example, mCountyLabel[i], mCountyValues[i] and mCountyList.get(i) all describe one county,
     * and mCheckBoxLabel, mPreferValues and mCheckBoxList describe the interests. Saved flags use
     * keys such as "pref_c2dm_county"+i, so reordering the cursor rows or resource arrays changes
     * which saved flag applies to which box.
     */
    private String mCountyLabel[];
    private String mCheckBoxLabel[];
    private TableLayout mCheckBoxLayout; 
    private TableLayout mCountyLayout;
    private ArrayList<CheckBox> mCheckBoxList;
    private ArrayList<CheckBox> mCountyList;
    private String mCountyValues[];
    private String mYearsValues[];
    private String mPreferValues[];
    private Spinner mCounty;
    /**
     * Sent as the sex parameter when the male button is checked; mFemaleValue is sent in every
     * other case.
     */
    private final String mMaleValue = "M";
    private C2DMRespponseReceiver mReceiver;
    private final String mFemaleValue = "F";
    
    /**
     * Preference key set to true when the server rejects the id or its reply cannot be parsed, and
     * cleared on success. While it is true, onResume and every toggle of the switch only offer the
     * retry dialog.
     */
    private final String STATUS_SAVE_TOKEN_FAIL = "status_save_token_fail";

    private TextView mC2DMStatus;
    
    @Override
    protected void onPause() {
        // State is saved on every pause so the next loadPreference restores it. The location
        // listener started in onResume is stopped here.
        super.onPause();
        savePreference();
        
        SPEnv.postStopLocListener(this);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        SPEnv.startLocListener(this);
        
        // Until a token save has succeeded, pref_c2dm_not_first_setup stays false and this branch
        // runs on every resume. The Runnable is queued behind the one posted in findViews, so the
        // checked-change listener is already attached. If the switch was off, setChecked(true)
        // therefore fires the listener and starts registration.
        if (SPConfig.getPreferenceBoolean(this, "pref_c2dm_not_first_setup") == false) {
            mC2dmSwitcher.post(new Runnable() {
                
                @Override
                public void run() {
                    // A failed save from an earlier attempt is retried directly, because the id is
                    // already held locally and only the server call needs repeating.
                    if (SPConfig.getPreferenceBoolean(getApplicationContext(), STATUS_SAVE_TOKEN_FAIL)) {
                        saveToken();
                    }
                    else {
                        mC2dmSwitcher.setChecked(true);   
                    }
                }
            });
        }
        else if (SPConfig.getPreferenceBoolean(this, STATUS_SAVE_TOKEN_FAIL)) {
            // After first setup, a leftover failure flag reopens the retry dialog each time the
            // screen resumes.
            mC2dmSwitcher.post(new Runnable() {
                
                @Override
                public void run() {
                    showDialog(DIALOG_ID_SAVE_ID_FAIL);                    
                }
            });
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        
        // This layout and every view id, array and string below are looked up by name through
        // SPEnv.getResourceId rather than through generated R constants.
        setContentView(SPEnv.getResourceId(this, "layout", "config_c2dm"));
        mCheckBoxList = new ArrayList<CheckBox>();
        mCountyList = new ArrayList<CheckBox>();
        // Must run before findViews, because findViews places the CheckBox objects created here
        // and reads the label arrays this fills.
        getPrefCheckBox();
        findViews();

        // Registered for the pane's whole life, so a result that arrives while the pane is paused
        // or stopped still closes its progress dialog.
        mReceiver = new C2DMRespponseReceiver(this);
        // One receiver instance handles all three actions. It stays registered until onDestroy,
        // and it holds this Activity so it can close dialogs and update widgets.
        registerReceiver(mReceiver, new IntentFilter("c2dm_response_registered"));
        registerReceiver(mReceiver, new IntentFilter("c2dm_response_unregistered"));
        registerReceiver(mReceiver, new IntentFilter("c2dm_response_error"));
    }
    
    /**
     * Loads the interest value arrays and creates one unattached CheckBox per interest label and
     * per county row. County labels and values come from the cursor's "name" and "origarea"
     * columns. If getCountys returns null, mCountyLabel and mCountyValues stay null; findViews and
     * loadPreference check for that.
     */
    private void getPrefCheckBox() {
        mYearsValues = getResources().getStringArray(SPEnv.getResourceId(getApplicationContext(), "array", "config_c2dm_years_value"));
        mPreferValues = getResources().getStringArray(SPEnv.getResourceId(getApplicationContext(), "array", "config_c2dm_prefer_value"));
        
        
        mCheckBoxLabel = getResources().getStringArray(SPEnv.getResourceId(getApplicationContext(), "array", "config_c2dm_prefer"));
        
        // The number of interest boxes follows config_c2dm_prefer. savePrefer indexes
        // mPreferValues with the same i, so that array needs at least as many entries.
        int count = mCheckBoxLabel.length;
        for (int i = 0; i < count; i++) {
            mCheckBoxList.add(new CheckBox(this));
        }
        
        SPDbAdapter dbAdapter = new SPDbAdapter(this);
        Cursor cursor = dbAdapter.getCountys();
        if (cursor != null) {
            // The cursor is positioned on its first row and advanced once per iteration, so
            // exactly getCount rows are read in query order.
            cursor.moveToFirst();
            
            int county_size = cursor.getCount();
            mCountyLabel = new String[county_size];
            mCountyValues = new String[county_size];
            for (int i = 0; i < county_size; i++) {
                mCountyList.add(new CheckBox(this));
                mCountyLabel[i] = cursor.getString(cursor.getColumnIndex("name"));
                mCountyValues[i] = cursor.getString(cursor.getColumnIndex("origarea"));
                cursor.moveToNext();
            }
        }
        cursor.close();
        dbAdapter.close();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Pairs with the registration in onCreate, so the receiver stops referencing this Activity
        // once it is destroyed.
        unregisterReceiver(mReceiver);
    }
    
    /**
     * Binds the layout's widgets, lays the created checkboxes into table rows, wires the Save
     * button, and defers preference loading and switch wiring until after the first layout pass.
     */
    private void findViews() {
        mDisableFrame = (ImageView)findViewById(SPEnv.getResourceId(getApplicationContext(), "id", "disable_frame"));
        // Swallow clicks so the covered preferences can't be touched
        mDisableFrame.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                
            }
        });
        // Posted because pref_frame has no measured height until after layout. The overlay is then
        // stretched to that height, so that when it is visible it covers the whole preference
        // area.
        mDisableFrame.post(new Runnable() {
            
            @Override
            public void run() {
                ViewGroup.LayoutParams params = mDisableFrame.getLayoutParams();
                int h = findViewById(SPEnv.getResourceId(getApplicationContext(), "id", "pref_frame")).getHeight();
                params.height = h;
                mDisableFrame.setLayoutParams(params);
            }
        });
        mC2dmSwitcher = (ToggleButton)findViewById(SPEnv.getResourceId(getApplicationContext(), "id", "on"));
        mGrpSex = (RadioGroup)findViewById(SPEnv.getResourceId(getApplicationContext(), "id", "group_sex"));
        mRadioMale = (RadioButton)findViewById(SPEnv.getResourceId(getApplicationContext(), "id", "radio_man"));
        // Replacing the layout ids with 1 and 2 makes getCheckedRadioButtonId return
        // BUTTON_SEX_MAN or BUTTON_SEX_WOMAN, which is what savePreference stores.
        mRadioMale.setId(BUTTON_SEX_MAN);
        mRadioFemale = (RadioButton)findViewById(SPEnv.getResourceId(getApplicationContext(), "id", "radio_woman"));
        mRadioFemale.setId(BUTTON_SEX_WOMAN);
        
        mYears = (Spinner)findViewById(SPEnv.getResourceId(getApplicationContext(), "id", "years"));
        // Spinner entries come from config_c2dm_years, while the values sent come from
        // config_c2dm_years_value at the same position. The two arrays must stay aligned.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getApplicationContext(), SPEnv.getResourceId(getApplicationContext(), "array", "config_c2dm_years"), android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mYears.setAdapter(adapter);
        
        mC2DMStatus = (TextView)findViewById(SPEnv.getResourceId(getApplicationContext(), "id", "status"));
        
        // Counties are laid out three checkbox-and-label pairs per row. A row is added to the
        // table when the next one starts, and the last partial row is added after the loop. For
        // example, 7 counties give rows starting at i=0, 3 and 6, holding 3, 3 and 1 pairs.
        TableRow tr = null;
        mCountyLayout = (TableLayout)findViewById(SPEnv.getResourceId(getApplicationContext(), "id", "county_layout"));
        if (mCountyLabel != null) {
            int county_size = mCountyLabel.length;
            for (int i = 0; i < county_size; i++) {
                if (i % 3 == 0) {
                    if (i != 0)
                        mCountyLayout.addView(tr);
                    tr = new TableRow(getApplicationContext());
                    tr.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                }
                tr.addView(mCountyList.get(i));
                TextView view = (TextView)View.inflate(getApplicationContext(), SPEnv.getResourceId(this, "layout", "config_c2dm_checkbox_label"), null);
                view.setTextSize(14);
                view.setText(mCountyLabel[i]);
                tr.addView(view);
            }
            if (tr != null) {
                mCountyLayout.addView(tr);
                tr = null;
            }
        }
        
        
        // Interests use two pairs per row, following the same pattern. For example, 5 labels give
        // rows of 2, 2 and 1. tr is null here either from the reset after the county loop or
        // because no counties were loaded.
        mCheckBoxLayout = (TableLayout)findViewById(SPEnv.getResourceId(getApplicationContext(), "id", "checkbox_layout"));
        int list_size = mCheckBoxLabel.length;
        for (int i = 0; i < list_size; i++) {
            if (i % 2 == 0) {
                if (i != 0)
                    mCheckBoxLayout.addView(tr);
                tr = new TableRow(getApplicationContext());
                tr.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            }
            tr.addView(mCheckBoxList.get(i));
            TextView view = (TextView)View.inflate(getApplicationContext(), SPEnv.getResourceId(this, "layout", "config_c2dm_checkbox_label"), null);
            view.setText(mCheckBoxLabel[i]);
            tr.addView(view);
            
        }
        // Adds the final, possibly partial, row. With zero interest labels tr is still null and
        // nothing is added.
        if (tr != null)
            mCheckBoxLayout.addView(tr);
        
        
        mSave = (Button)findViewById(SPEnv.getResourceId(getApplicationContext(), "id", "btn_save"));
        mSave.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Saving preferences requires at least one checked county. Without one, the
                // request is not sent and a notice is shown instead.
                if (checkRequired() == false) {
                    showDialog(DIALOG_ID_COUNTY_REQUIRED);
                }
                else {
                    savePrefer();
                }
            }
        });
        
        // Read once and captured by the listener. If the sender id is empty, turning the switch on
        // does nothing beyond changing its checked state.
        final String senderId = getString(SPEnv.getResourceId(getApplicationContext(), "string", "c2dm_sender_id"));
        
        // loadPreference runs first and may call setChecked, and only then is the listener
        // attached. Restoring the saved switch state therefore never starts a registration or
        // deletion.
        mC2dmSwitcher.post(new Runnable() {
            
            @Override
            public void run() {
                
                loadPreference();
                
                // Created only once, so the same instance can be reattached after the dialog
                // buttons and the receiver detach it.
                if (mCheckChangeListener == null) {
                    mCheckChangeListener = new CompoundButton.OnCheckedChangeListener() {

                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            // While a token save failure is pending, any toggle in either
                            // direction shows the retry dialog; that dialog's No button then turns
                            // the switch off without the listener.
                            if (SPConfig.getPreferenceBoolean(getApplicationContext(), STATUS_SAVE_TOKEN_FAIL)) {
                                showDialog(DIALOG_ID_SAVE_ID_FAIL);
                            }
                            else if (isChecked) {
                                // The switch is disabled while registration runs. The receiver
                                // re-enables it on error, and saveToken's reply handler re-enables
                                // it after a server answer.
                                if (senderId != null && senderId.length() > 0) {
                                    mC2dmSwitcher.setEnabled(false);
                                    showDialog(DIALOG_ID_REG_PROGRESS);
                                    SPC2DMessaging.register(getApplicationContext(), senderId);
                                }
                            }
                            else {
                                // Turning off covers the preferences and asks the server to delete
                                // the id first. The local unregister happens only after the server
                                // confirms, inside deleteToken's reply handler.
                                mC2dmSwitcher.setEnabled(false);
                                setEnable(false);
                                mC2DMStatus.setText(SPEnv.getResourceId(getApplicationContext(), "string", "config_c2dm_status_unregistering"));
                                showDialog(DIALOG_ID_UN_REG_PROGRESS);
                                deleteToken();
                            }
                        }
                    };
                }
                
                mC2dmSwitcher.setOnCheckedChangeListener(mCheckChangeListener);
            }
        });
    }
    
    /**
     * Returns true as soon as one county box is checked. It returns false when none is checked and
     * also when no counties were loaded at all.
     */
    private boolean checkRequired() {
        if (mCountyLabel != null && mCountyLabel.length > 0) {
            int county_size = mCountyLabel.length;
            for (int i = 0; i < county_size; i++) {
                CheckBox cbox = mCountyList.get(i);
                if (cbox.isChecked())
                    return true;
            }
        }
        return false;
    }
    
    private void saveToken() {
        // The new id is the one just obtained from registration; the old id is the last one the
        // server accepted. When the two are equal, nothing is sent and no dialog is shown.
        final String new_id = SPC2DMessaging.getNewRegistrationId(getApplicationContext());
        String old_id = SPC2DMessaging.getOldRegistrationId(getApplicationContext());
        String url = getString(SPEnv.getResourceId(getApplicationContext(), "string", "c2dm_save_token_url"));
        String param = "";
        if (new_id == null) {
            showDialog(DIALOG_ID_NO_ID);    
        }
        else if (new_id.equals(old_id) == false){
            showDialog(DIALOG_ID_SEND_PROGRESS);
            // Builds the query, for example "?token=NEW&ostype=A&lang=xx". When an earlier id
            // exists it adds "&update=1&oldtoken=OLD", so the server can replace that entry rather
            // than add a second one.
            param += "?token=" + new_id;
            param += "&ostype=A" +
                     "&lang=" + getString(SPEnv.getResourceId(getApplicationContext(), "string", "config_c2dm_lang"));
            if (new_id != null && new_id.length() > 0
                    && old_id != null && old_id.length() > 0 && !new_id.equals(old_id)) {
                param += "&update=1&oldtoken=" + old_id;
            }
            SPAsyncHttp http = new SPAsyncHttp();
            http.setAsyncHttpListener(new SPAsyncHttp.OnAsyncHttpListener() {
                
                // The reply arrives in onProgressUpdate with the response body in values[0]. new
                // String(byte[]) decodes that body with the platform default charset.
                @Override
                public void onProgressUpdate(byte[]... values) {
                    removeDialog(DIALOG_ID_SEND_PROGRESS);
                    mC2dmSwitcher.setEnabled(true);
                    try {
                        byte[] data = values[0];
                        byte ret = values[1][0];
                        String rs = new String(data);
                        
                        JSONObject json = new JSONObject(rs);
                        
                        String rs_code = json.optJSONObject(TAG_RESULT_SET).optString(TAG_SUCCESS);
                        // On success the new id becomes the stored old id, so a later saveToken
                        // with the same id sends nothing. The setup flag stops onResume from
                        // auto-registering again, the failure flag is cleared, and the switch
                        // state is persisted.
                        if (rs_code != null && rs_code.length() > 0 && rs_code.equals(TAG_SUCCESS_Y)) {
                            SPC2DMessaging.setOldRegistrationId(getApplicationContext(), new_id);
                            SPConfig.setPreferenceBoolean(getApplicationContext(), "pref_c2dm_not_first_setup", true);
                            setEnable(true);
                            mC2DMStatus.setText(SPEnv.getResourceId(getApplicationContext(), "string", "config_c2dm_status_on"));
                            SPConfig.setPreferenceBoolean(getApplicationContext(), STATUS_SAVE_TOKEN_FAIL, false);
                            SPConfig.setPreferenceBoolean(getApplicationContext(), "pref_c2dm_switcher", mC2dmSwitcher.isChecked());
                            showDialog(DIALOG_ID_SAVE_ID_SUCCESS);
                        }
                        else {
                            // Rejection keeps the preferences covered and sets the failure flag.
                            // The next resume or toggle will then offer a retry.
                            setEnable(false);
                            SPConfig.setPreferenceBoolean(getApplicationContext(), STATUS_SAVE_TOKEN_FAIL, true);
                            mC2DMStatus.setText(SPEnv.getResourceId(getApplicationContext(), "string", "config_c2dm_status_register_fail"));
                            showDialog(DIALOG_ID_SAVE_ID_FAIL);
                        }
                    } catch (Exception e) {
                        // Covers malformed JSON and a reply without "ResultSet". In the second
                        // case optJSONObject returns null, and the following call throws a
                        // NullPointerException caught here, giving the same failure handling as a
                        // rejection.
                        e.printStackTrace();
                        setEnable(false);
                        SPConfig.setPreferenceBoolean(getApplicationContext(), STATUS_SAVE_TOKEN_FAIL, true);
                        mC2DMStatus.setText(SPEnv.getResourceId(getApplicationContext(), "string", "config_c2dm_status_register_fail"));
                        showDialog(DIALOG_ID_SAVE_ID_FAIL);
                    }
                }
                
                @Override
                public void onPostExecute(Long result) {
                }
            });
            
            // Sign the request url, then append the encoded signature and the nonce
            String requestUrl = url + param;
            requestUrl += "&d=";
            String nonceParam = "&nonce=" + SPUtil.getNewNonce(10);
            // The signed text runs up to and including "&d=". The nonce parameter is appended to
            // the key, not to the signed text, and then added to the URL after the encoded
            // signature. For example, the final form is "...&lang=xx&d=SIG&nonce=N". The server
            // has to rebuild the same text and key to verify it.
            String signature = SPUtil.getSignature(requestUrl, CHECK_PK + nonceParam);
            requestUrl += (SPUtil.encodeURL(signature) + nonceParam);
            http.execute(requestUrl);
        }
    }
    
    /**
     * Asks the server to drop the current registration id. Only a "Y" reply goes on to
     * SPC2DMessaging.unregister; the progress dialog stays open until the receiver gets
     * "c2dm_response_unregistered".
     */
    private void deleteToken() {
        String id = SPC2DMessaging.getNewRegistrationId(getApplicationContext());
        String url = getString(SPEnv.getResourceId(getApplicationContext(), "string", "c2dm_delete_token_url"));
        String param = "";
        param += "?token=" + id;
        SPAsyncHttp http = new SPAsyncHttp();
        http.setAsyncHttpListener(new SPAsyncHttp.OnAsyncHttpListener() {
            
            @Override
            public void onProgressUpdate(byte[]... values) {
                try {
                    byte[] data = values[0];
                    byte ret = values[1][0];
                    String rs = new String(data);
                        
                    JSONObject json = new JSONObject(rs);
                        
                    String rs_code = json.optJSONObject(TAG_RESULT_SET).optString(TAG_SUCCESS);
                    if (rs_code != null && rs_code.length() > 0 && rs_code.equals(TAG_SUCCESS_Y)) {
                        SPC2DMessaging.unregister(getApplicationContext());
                    }
                    else {
                        // The server refused, so the device is still registered. The preferences
                        // are uncovered again and the retry dialog is shown; its No button puts
                        // the switch back on.
                        removeDialog(DIALOG_ID_UN_REG_PROGRESS);
                        mC2DMStatus.setText(SPEnv.getResourceId(getApplicationContext(), "string", "config_c2dm_status_unregister_fail"));
                        setEnable(true);
                        showDialog(DIALOG_ID_UN_REG_FAIL);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    removeDialog(DIALOG_ID_UN_REG_PROGRESS);
                    mC2DMStatus.setText(SPEnv.getResourceId(getApplicationContext(), "string", "config_c2dm_status_unregister_fail"));
                    setEnable(true);
                    showDialog(DIALOG_ID_UN_REG_FAIL);
                }
            }
            
            @Override
            public void onPostExecute(Long result) {
            }
        });
        
        String requestUrl = url + param;
        requestUrl += "&d=";
        String nonceParam = "&nonce=" + SPUtil.getNewNonce(10);
        String signature = SPUtil.getSignature(requestUrl, CHECK_PK + nonceParam);
        requestUrl += SPUtil.encodeURL(signature) + nonceParam;
        http.execute(requestUrl);
    }
    
    /**
     * Static and fire-and-forget: no listener is set, so the reply is ignored. It is signed the
     * same way as the instance requests, with the uid as the only query parameter. The receiver
     * calls it for the DELETE_TOKEN_UID action.
     */
    public static void deleteTokenUid(Context context, String uid) {
        String url = context.getString(SPEnv.getResourceId(context, "string", "c2dm_delete_token_uid_url"));
        String param = "";
        param += "?uid=" + uid;
        String requestUrl = url + param;
        requestUrl += "&d=";
        String nonceParam = "&nonce=" + SPUtil.getNewNonce(10);
        String signature = SPUtil.getSignature(requestUrl, CHECK_PK + nonceParam);
        requestUrl += SPUtil.encodeURL(signature) + nonceParam;
        SPAsyncHttp http = new SPAsyncHttp();
        http.execute(requestUrl);
    }
    
    /**
     * Sends token, ostype, lang, county, oldyear, sex and otherclass in one signed GET. Multiple
     * selections are joined with "^" before URL encoding. For example, checked counties with
     * values "a" and "b" give county=a^b in encoded form.
     */
    private void savePrefer() {
        String id = SPC2DMessaging.getNewRegistrationId(getApplicationContext());
        String url = getString(SPEnv.getResourceId(getApplicationContext(), "string", "c2dm_save_pref_url"));
        StringBuilder param = new StringBuilder();
        param.append("?");
        
        // Without a registration id there is nothing to attach the preferences to, so only the
        // no-id notice is shown.
        if (id == null || id.length() == 0) {
            showDialog(DIALOG_ID_NO_ID);
        }
        else {
            showDialog(DIALOG_ID_SEND_PROGRESS);
            param.append("token=" + id);
            param.append("&ostype=A" +
                    "&lang=" + getString(SPEnv.getResourceId(getApplicationContext(), "string", "config_c2dm_lang")));
            param.append("&county=");
            StringBuilder prefer = new StringBuilder();
            // mCountyLabel is non-null here, because Save reaches savePrefer only after
            // checkRequired found a checked county.
            int county_size = mCountyLabel.length;
            for (int i = 0; i < county_size; i++) {
                CheckBox cbx = mCountyList.get(i);
                if (cbx.isChecked()) {
                    if (prefer.length() != 0)
                        prefer.append("^");
                    prefer.append(mCountyValues[i]);
                }
            }
            param.append(SPUtil.encodeURL(prefer.toString()));
            // The spinner position indexes the value array, so position 0 sends mYearsValues[0].
            param.append("&oldyear=" + mYearsValues[mYears.getSelectedItemPosition()]);
            // Female is sent whenever the male button is not checked, including when neither
            // button is checked.
            if (mRadioMale.isChecked()) {
                param.append("&sex=" + mMaleValue);
            }
            else {
                param.append("&sex=" + mFemaleValue);
            }
            param.append("&otherclass=");
            prefer = new StringBuilder();
            int cbx_count = mCheckBoxLabel.length;
            for (int i = 0; i < cbx_count; i++) {
                CheckBox cbx = mCheckBoxList.get(i);
                if (cbx.isChecked()) {
                    if (prefer.length() != 0)
                        prefer.append("^");
                    prefer.append(mPreferValues[i]);
                }
            }
            param.append(SPUtil.encodeURL(prefer.toString()));
            SPAsyncHttp http = new SPAsyncHttp();
            http.setAsyncHttpListener(new SPAsyncHttp.OnAsyncHttpListener() {
                
                @Override
                public void onProgressUpdate(byte[]... values) {
                    // The progress dialog is removed before parsing, so it closes on success,
                    // rejection and exception alike.
                    removeDialog(DIALOG_ID_SEND_PROGRESS);
                    try {
                        byte[] data = values[0];
                        byte ret = values[1][0];
                        String rs = new String(data);
                        
                        JSONObject json = new JSONObject(rs);
                        
                        String rs_code = json.optJSONObject(TAG_RESULT_SET).optString(TAG_SUCCESS);
                        if (rs_code != null && rs_code.length() > 0 && rs_code.equals(TAG_SUCCESS_Y)) {
                            removeDialog(DIALOG_ID_SEND_PROGRESS);
                            showDialog(DIALOG_ID_SAVE_PREFER_SUCCESS);
                        }
                        else {
                            showDialog(DIALOG_ID_SAVE_PREFER_FAIL);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        showDialog(DIALOG_ID_SAVE_PREFER_FAIL);
                    }
                }
                
                @Override
                public void onPostExecute(Long result) {
                }
            });
            
            String requestUrl = url + param;
            requestUrl += "&d=";
            String nonceParam = "&nonce=" + SPUtil.getNewNonce(10);
            String signature = SPUtil.getSignature(requestUrl, CHECK_PK + nonceParam);
            requestUrl += SPUtil.encodeURL(signature) + nonceParam;
            
            http.execute(requestUrl);
        }
    }
    
    /**
     * Only toggles the click-swallowing overlay. The widgets underneath keep their own enabled
     * state.
     */
    private void setEnable(boolean enable) {
        if (enable) {
            mDisableFrame.setVisibility(View.GONE);
        }
        else {
            mDisableFrame.setVisibility(View.VISIBLE);
        }
    }
    
    private void loadPreference() {
        // When C2DM is unavailable, the switch is disabled, the preferences are covered, and no
        // saved state is restored.
        if (!SPEnv.isC2DMAvailable()) {
            mC2dmSwitcher.setEnabled(false);
            setEnable(false);
            return;
        }
        
        mC2dmSwitcher.setChecked(SPConfig.getPreferenceBoolean(getApplicationContext(), "pref_c2dm_switcher"));
        
        // Maps the stored status number to a label: 1 and 4 show "on"; 0, 2 and 3 show "off"; -1
        // shows a text chosen from the stored error code. Any other number, or an unrecognised
        // error code, leaves the status text as it was.
        switch (SPConfig.getPreferenceInt(getApplicationContext(), "pref_c2dm_status")) {
        case -1:
            {
                String err_msg = SPConfig.getPreferenceString(getApplicationContext(), "pref_c2dm_error_msg");
                if (err_msg != null) {
                    if (err_msg.equals("ACCOUNT_MISSING"))
                        mC2DMStatus.setText(SPEnv.getResourceId(getApplicationContext(), "string", "config_c2dm_error_account_missing"));
                    else if (err_msg.equals("AUTHENTICATION_FAILED"))
                        mC2DMStatus.setText(SPEnv.getResourceId(getApplicationContext(), "string", "config_c2dm_error_authentication_failed"));
                    else if (err_msg.equals("TOO_MANY_REGISTRATIONS"))
                        mC2DMStatus.setText(SPEnv.getResourceId(getApplicationContext(), "string", "config_c2dm_error_too_many_registrations"));
                    else if (err_msg.equals("PHONE_REGISTRATION_ERROR"))
                        mC2DMStatus.setText(SPEnv.getResourceId(getApplicationContext(), "string", "config_c2dm_error_phone_registration_error"));
                    else if (err_msg.equals("INVALID_SENDER"))
                        mC2DMStatus.setText(SPEnv.getResourceId(getApplicationContext(), "string", "config_c2dm_error_invalid_sender"));
                }
            }
            break;
        case 0:
        case 3:
            mC2DMStatus.setText(SPEnv.getResourceId(getApplicationContext(), "string", "config_c2dm_status_off"));
            break;
        case 1:
            mC2DMStatus.setText(SPEnv.getResourceId(getApplicationContext(), "string", "config_c2dm_status_on"));
            break;
        case 2:
            mC2DMStatus.setText(SPEnv.getResourceId(getApplicationContext(), "string", "config_c2dm_status_off"));
            break;
        case 4:
            mC2DMStatus.setText(SPEnv.getResourceId(getApplicationContext(), "string", "config_c2dm_status_on"));
            break;
        }
        
        // The overlay follows the restored switch, so preferences are editable only while push is
        // on.
        if (mC2dmSwitcher.isChecked()) {
            setEnable(true);
        }
        else {
            setEnable(false);
        }
        
        // The spinner position saved by savePreference is restored directly.
        mYears.setSelection(SPConfig.getPreferenceInt(getApplicationContext(), "pref_c2dm_years"));
        int sex = SPConfig.getPreferenceInt(getApplicationContext(), "pref_c2dm_sex");
        // A stored 0 or 1 selects the group's first child. Any other value is matched against
        // child ids, so 2 selects the button whose id was set to BUTTON_SEX_WOMAN. A stored -1,
        // which is what getCheckedRadioButtonId returns when nothing is checked, matches no child
        // and leaves the selection unchanged.
        if (sex == 0 || sex == 1) {
            ((RadioButton)mGrpSex.getChildAt(0)).setChecked(true);
        }
        else {
            int grp_count = mGrpSex.getChildCount();
            for (int i = 0; i < grp_count; i++) {
                RadioButton btn = ((RadioButton)mGrpSex.getChildAt(i));
                if (btn.getId() == sex) {
                    btn.setChecked(true);
                    break;
                }
            }
        }
        
        
        final int checkbox_size = mCheckBoxLabel.length;
        // Interest boxes are restored in a Runnable posted to the county table, so they are set on
        // a later pass of the message queue than the county boxes below.
        mCountyLayout.post(new Runnable() {
            
            @Override
            public void run() {
                for (int i = 0; i < checkbox_size; i++) {
                    CheckBox cbox = mCheckBoxList.get(i);
                    cbox.setChecked(SPConfig.getPreferenceBoolean(getApplicationContext(), "pref_c2dm_prefer" + i));
                }
            }
        });
        // County boxes are restored immediately from the flags saved under their index. A location
        // search runs only when none of them was saved as checked.
        final int county_size;
        if (mCountyLabel != null) {
            boolean isSelected = false;
            county_size = mCountyLabel.length;
            for (int i = 0; i < county_size; i++) {
                CheckBox cbox = mCountyList.get(i);
                cbox.setChecked(SPConfig.getPreferenceBoolean(getApplicationContext(), "pref_c2dm_county" + i));
                if (cbox.isChecked())
                    isSelected = true;
            }
            // No saved county: preselect the one found by a location search
            if (isSelected == false) {
                // The callback checks the search return id against 10002 and then compares the
                // found county name exactly with each label. Only the first match is checked,
                // through a post to that box. The callback always returns false.
                final SPLocationSearch.SearchingDialogImpl search = new SPLocationSearch.SearchingDialogImpl(this);
                search.addCallback(new SPSearch.Callback() {

                    @Override
                    public boolean searchReturned() {
                        SPLocationSearch locationSearch = SPLocationSearch.getInstance();
                        if(search.getSearchReturnId() == 10002){
                            final String county_name = locationSearch.getCounty();
                            if (county_name != null && county_name.length() > 0) {
                                for (int i = 0;i < county_size; i++) {
                                    if (mCountyLabel[i].equals(county_name)) {
                                        final CheckBox cbox = mCountyList.get(i);
                                        cbox.post(new Runnable() {
                                            
                                            @Override
                                            public void run() {
                                                cbox.setChecked(true);
                                            }
                                        });
                                        break;
                                    }
                                }
                            }
                        }
                        return false;
                    }
                });
                search.startLocationSearch(null, null, true);
            }
        }
    }

    /**
     * Writes every widget's state under fixed or index-suffixed keys; loadPreference reads the
     * same keys. Runs from onPause.
     */
    private void savePreference() {
        SPConfig.setPreferenceBoolean(getApplicationContext(), "pref_c2dm_switcher", mC2dmSwitcher.isChecked());
        SPConfig.setPreferenceInt(getApplicationContext(), "pref_c2dm_years", mYears.getSelectedItemPosition());
        SPConfig.setPreferenceInt(getApplicationContext(), "pref_c2dm_sex", mGrpSex.getCheckedRadioButtonId());
        
        int checkbox_size = mCheckBoxLabel.length;
        for (int i = 0; i < checkbox_size; i++) {
            CheckBox cbox = mCheckBoxList.get(i);
            SPConfig.setPreferenceBoolean(getApplicationContext(), "pref_c2dm_prefer" + i, cbox.isChecked());
        }
        
        int county_size = mCountyLabel.length;
        for (int i = 0; i < county_size; i++) {
            CheckBox cbox = mCountyList.get(i);
            SPConfig.setPreferenceBoolean(getApplicationContext(), "pref_c2dm_county" + i, cbox.isChecked());
        }
        
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Any dialog the superclass supplies is used as is; otherwise one is built for the id. The
        // Activity caches the result, so dialogs whose content can change must be removed before
        // being shown again.
        Dialog dialog = super.onCreateDialog(id);
        
        if (dialog == null) {

            switch (id) {
            case DIALOG_ID_SEND_PROGRESS:
                {
                    // Progress dialogs cannot be cancelled by the user; only removeDialog from the
                    // reply handlers or the receiver closes them.
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setMessage(getString(SPEnv.getResourceId(getApplicationContext(), "string", "config_c2dm_message_sending")));
                    progressDialog.setCancelable(false);
                    
                    dialog = progressDialog;
                }
                break;
            case DIALOG_ID_NO_ID:
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(SPEnv.getResourceId(getApplicationContext(), "string", "config_c2dm_message_no_id"));
                    builder.setTitle(SPEnv.getResourceId(getApplicationContext(), "string", "config_c2dm_message_title_info"));
                    builder.setPositiveButton(android.R.string.ok, null);
                    dialog = builder.create();
                }
                break;
            case DIALOG_ID_REG_PROGRESS:
                {
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setMessage(getString(SPEnv.getResourceId(getApplicationContext(), "string", "config_c2dm_status_registering")));
                    progressDialog.setCancelable(false);
                    
                    dialog = progressDialog;
                }
                break;
            case DIALOG_ID_UN_REG_PROGRESS:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(getString(SPEnv.getResourceId(getApplicationContext(), "string", "config_c2dm_status_unregistering")));
                progressDialog.setCancelable(false);
                
                dialog = progressDialog;
            }
            break;
            case DIALOG_ID_SAVE_ID_FAIL:
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(SPEnv.getResourceId(getApplicationContext(), "string", "config_c2dm_message_title_info"));
                    builder.setMessage(SPEnv.getResourceId(getApplicationContext(), "string", "config_c2dm_message_save_token_fail"));
                    // Yes repeats saveToken with the id held locally. The failure flag stays set
                    // until a save succeeds.
                    builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            saveToken();
                        }
                    });
                    builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            
                            mC2dmSwitcher.setEnabled(true);
                            // The listener is detached while the switch is turned off, so No does
                            // not start a server deletion. The failure flag stays set, so the next
                            // toggle shows this dialog again.
                            mC2dmSwitcher.setOnCheckedChangeListener(null);
                            mC2dmSwitcher.setChecked(false);
                            mC2dmSwitcher.setOnCheckedChangeListener(mCheckChangeListener);
                        }
                    });
                    builder.setCancelable(false);
                    dialog = builder.create();
                    
                }
                break;
            case DIALOG_ID_UN_REG_FAIL:
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(SPEnv.getResourceId(getApplicationContext(), "string", "config_c2dm_message_title_info"));
                    builder.setMessage(SPEnv.getResourceId(getApplicationContext(), "string", "config_c2dm_unregistering_fail"));
                    // Yes repeats the server deletion. No puts the switch back on without firing
                    // the listener, matching the still-registered state.
                    builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            deleteToken();
                        }
                    });
                    builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            
                            mC2dmSwitcher.setEnabled(true);
                            mC2dmSwitcher.setOnCheckedChangeListener(null);
                            mC2dmSwitcher.setChecked(true);
                            mC2dmSwitcher.setOnCheckedChangeListener(mCheckChangeListener);
                        }
                    });
                    builder.setCancelable(false);
                    dialog = builder.create();
                    
                }
                break;
            case DIALOG_ID_UN_REG_SUCCESS:
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(SPEnv.getResourceId(getApplicationContext(), "string", "config_c2dm_message_title_info"));
                builder.setPositiveButton(android.R.string.ok, null);
                builder.setMessage(SPEnv.getResourceId(getApplicationContext(), "string", "config_c2dm_unregistering_success"));
                dialog = builder.create();
            }
            break;
            case DIALOG_ID_ERROR:
                {
                    // The message is chosen from the stored error code, and unrecognised codes
                    // fall back to the phone-registration text. The dialog is created only when an
                    // error code is stored.
                    String err_msg = SPConfig.getPreferenceString(getApplicationContext(), "pref_c2dm_error_msg");
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(SPEnv.getResourceId(getApplicationContext(), "string", "config_c2dm_message_title_error"));
                    builder.setPositiveButton(android.R.string.ok, null);
                    if (err_msg != null) {
                        if (err_msg.equals("ACCOUNT_MISSING"))
                            builder.setMessage(SPEnv.getResourceId(getApplicationContext(), "string", "config_c2dm_error_message_account_missing"));
                        else if (err_msg.equals("AUTHENTICATION_FAILED"))
                            builder.setMessage(SPEnv.getResourceId(getApplicationContext(), "string", "config_c2dm_error_message_authentication_failed"));
                        else if (err_msg.equals("TOO_MANY_REGISTRATIONS"))
                            builder.setMessage(SPEnv.getResourceId(getApplicationContext(), "string", "config_c2dm_error_message_too_many_registrations"));
                        else if (err_msg.equals("PHONE_REGISTRATION_ERROR"))
                            builder.setMessage(SPEnv.getResourceId(getApplicationContext(), "string", "config_c2dm_error_message_phone_registration_error"));
                        else if (err_msg.equals("INVALID_SENDER"))
                            builder.setMessage(SPEnv.getResourceId(getApplicationContext(), "string", "config_c2dm_error_message_invalid_sender"));
                        else if (err_msg.equals("SERVICE_NOT_AVAILABLE"))
                            builder.setMessage(SPEnv.getResourceId(getApplicationContext(), "string", "config_c2dm_error_message_service_not_available"));
                        else 
                            builder.setMessage(SPEnv.getResourceId(getApplicationContext(), "string", "config_c2dm_error_message_phone_registration_error"));
                        dialog = builder.create();
                    }
                }
                break;
            case DIALOG_ID_SAVE_ID_SUCCESS:
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(SPEnv.getResourceId(getApplicationContext(), "string", "config_c2dm_message_title_info"));
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.setMessage(SPEnv.getResourceId(getApplicationContext(), "string", "config_c2dm_message_save_token_success"));
                    dialog = builder.create();
                }
                break;
            case DIALOG_ID_SAVE_PREFER_FAIL:
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(SPEnv.getResourceId(getApplicationContext(), "string", "config_c2dm_message_title_info"));
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.setMessage(SPEnv.getResourceId(getApplicationContext(), "string", "config_c2dm_message_save_pref_fail"));
                    dialog = builder.create();
                }
                break;
            case DIALOG_ID_SAVE_PREFER_SUCCESS:
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(SPEnv.getResourceId(getApplicationContext(), "string", "config_c2dm_message_title_info"));
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.setMessage(SPEnv.getResourceId(getApplicationContext(), "string", "config_c2dm_message_save_pref_success"));
                    dialog = builder.create();
                }
                break;
            case DIALOG_ID_COUNTY_REQUIRED:
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(SPEnv.getResourceId(getApplicationContext(), "string", "config_c2dm_message_title_info"));
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.setMessage(SPEnv.getResourceId(getApplicationContext(), "string", "config_c2dm_message_county_required"));
                    dialog = builder.create();
                }
                break;
                }
        }
        return dialog;
    }
    
    /**
     * Uploads the push-click log only when C2DM is available, first setup is complete, the switch
     * is on and the log file exists. The POST runs on a new thread.
     */
    public static void uploadC2DMLog(final Context context) {
        if (!SPEnv.isC2DMAvailable())
            return;
        if (SPConfig.getPreferenceBoolean(context, "pref_c2dm_not_first_setup")) {
            if (SPConfig.getPreferenceBoolean(context, "pref_c2dm_switcher")) {
                if (SPFile.fileExists(SPEnv.APP_DATA_FILES_PATH + File.separator + "push_click.log")) {
                    Thread thread = new Thread(new Runnable() {
                        
                        @Override
                        public void run() {
                            Map<String, String> postdata = new HashMap<String, String>();
                            // The log is passed to SPHttpClient as a file URI string inside the
                            // form data, together with the nonce and the signature.
                            postdata.put("logfile", Uri.fromFile(new File(SPEnv.APP_DATA_FILES_PATH + File.separator + "push_click.log")).toString());
                            String nonce = SPUtil.getNewNonce(10);
                            postdata.put("nonce", nonce);
                            String url = context.getString(SPEnv.getResourceId(context, "string", "c2dm_save_log_url"));
                                
                            String nonceParam = "nonce=" + nonce;
                            // Here the signed text is "url?nonce=N&d=" and the key is CHECK_PK
                            // alone, unlike the GET requests, which add the nonce to the key. The
                            // signature goes in the "d" field.
                            String signature = SPUtil.getSignature(url + "?" + nonceParam + "&d=", CHECK_PK);
                            String parameter = SPUtil.encodeURL(signature);
                            postdata.put("d", parameter);

                            SPHttpClient c;
                            try {
                                c = new SPHttpClient();
                                c.httpPost(url, null, 30000, 30000, postdata, true, null);
                                // The log is deleted only after an HTTP 200. After any other
                                // status or an IOException it stays on disk and is sent again on
                                // the next call.
                                if (c.getResponseCode() == 200) {
                                    SPFileAdapter fileAdapter = new SPFileAdapter(context);
                                    fileAdapter.deleteC2DMClickLog();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    thread.start();
                }
            }
        }
    }
    
    /**
     * Bridges registration broadcasts back into the pane. The context passed in must be an
     * SPConfigC2DMPane, because it is cast directly.
     */
    public static class C2DMRespponseReceiver extends BroadcastReceiver {
        
        private SPConfigC2DMPane mContext;
    
        public C2DMRespponseReceiver(Context context){
            mContext = (SPConfigC2DMPane)context;
        }
        
        /**
         * With this constructor mContext is null, so only the DELETE_TOKEN_UID branch can run
         * without a pane; the other branches use mContext.
         */
        public C2DMRespponseReceiver() {
            mContext = null;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("c2dm_response_registered")) {
                // Registration with the messaging service succeeded. The progress dialog is
                // closed, "registering" stays shown, and saveToken then stores the id on the
                // server; its reply sets the final status.
                mContext.removeDialog(DIALOG_ID_REG_PROGRESS);
                mContext.mC2DMStatus.setText(SPEnv.getResourceId(context, "string", "config_c2dm_status_registering"));
                mContext.saveToken();
            }
            else if (action.equals("c2dm_response_unregistered")) {
                // Final step of switching off. The switch is re-enabled, the preferences stay
                // covered, and the switch state, now off, is persisted before the success notice.
                mContext.removeDialog(DIALOG_ID_UN_REG_PROGRESS);
                mContext.mC2dmSwitcher.setEnabled(true);
                mContext.setEnable(false);
                mContext.mC2DMStatus.setText(SPEnv.getResourceId(context, "string", "config_c2dm_status_off"));
                
                SPConfig.setPreferenceBoolean(context, "pref_c2dm_switcher", mContext.mC2dmSwitcher.isChecked());
                
                mContext.showDialog(DIALOG_ID_UN_REG_SUCCESS);
            }
            else if (action.equals("c2dm_response_error")) {
                // The switch still shows the attempted state, so a checked switch means a
                // registration was in progress and an unchecked one means an unregistration.
                if (mContext.mC2dmSwitcher.isChecked())
                    mContext.removeDialog(DIALOG_ID_REG_PROGRESS);
                else 
                    mContext.removeDialog(DIALOG_ID_UN_REG_PROGRESS);
                
                // Revert the switch without triggering the listener
                mContext.mC2dmSwitcher.setOnCheckedChangeListener(null);
                boolean isCheck = mContext.mC2dmSwitcher.isChecked();
                // Flips the switch back to its state before the failed attempt, with the listener
                // detached. For example, a user turns it on, registration fails, and the switch
                // returns to off with the "off" status.
                mContext.mC2dmSwitcher.setChecked(isCheck ? false : true);
                if (mContext.mC2dmSwitcher.isChecked() == false)
                    mContext.mC2DMStatus.setText(SPEnv.getResourceId(context, "string", "config_c2dm_status_off"));
                else 
                    mContext.mC2DMStatus.setText(SPEnv.getResourceId(context, "string", "config_c2dm_status_on"));
                mContext.mC2dmSwitcher.setEnabled(true);
                mContext.mC2dmSwitcher.setOnCheckedChangeListener(mContext.mCheckChangeListener);
                
                // A recognised stored error code replaces the on/off text set just above.
                // SERVICE_NOT_AVAILABLE uses the longer error-message string.
                String err_msg = SPConfig.getPreferenceString(context, "pref_c2dm_error_msg");
                if (err_msg != null) {
                    if (err_msg.equals("ACCOUNT_MISSING"))
                        mContext.mC2DMStatus.setText(SPEnv.getResourceId(context, "string", "config_c2dm_error_account_missing"));
                    else if (err_msg.equals("AUTHENTICATION_FAILED"))
                        mContext.mC2DMStatus.setText(SPEnv.getResourceId(context, "string", "config_c2dm_error_authentication_failed"));
                    else if (err_msg.equals("TOO_MANY_REGISTRATIONS"))
                        mContext.mC2DMStatus.setText(SPEnv.getResourceId(context, "string", "config_c2dm_error_too_many_registrations"));
                    else if (err_msg.equals("PHONE_REGISTRATION_ERROR"))
                        mContext.mC2DMStatus.setText(SPEnv.getResourceId(context, "string", "config_c2dm_error_phone_registration_error"));
                    else if (err_msg.equals("INVALID_SENDER"))
                        mContext.mC2DMStatus.setText(SPEnv.getResourceId(context, "string", "config_c2dm_error_invalid_sender"));
                    else if (err_msg.equals("SERVICE_NOT_AVAILABLE"))
                        mContext.mC2DMStatus.setText(SPEnv.getResourceId(context, "string", "config_c2dm_error_message_service_not_available"));
                }
                
                // Removing the cached dialog first forces onCreateDialog to rebuild it, so it
                // shows the current error code rather than the one from the first error.
                mContext.removeDialog(DIALOG_ID_ERROR);
                mContext.showDialog(DIALOG_ID_ERROR);
            }
            else if (action.equals("com.galvonex.lab.ar.c2dm.intent.DELETE_TOKEN_UID")) {
                // Calls the server deletion only for a non-empty uid; the request needs no pane.
                String uid = intent.getExtras().getString("uid");
                if (uid != null && uid.length() > 0) {
                    deleteTokenUid(context, uid);
                }
            }
        }
    }
}
