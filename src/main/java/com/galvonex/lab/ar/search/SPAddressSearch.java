/*
 * Runs a single address lookup through the shared SPJSONSearch machinery. The nested dialog stores
 * the address on the one shared instance and starts the search, setQueryString turns that address
 * into the request query, and postCheck maps the response's "code" attribute to a feedback value.
 * The lookup yields no indexed rows: getResult and getResultByIndex return null while both totals
 * are fixed at 1.
 */
package com.galvonex.lab.ar.search;

import android.content.Context;

import com.galvonex.lab.ar.map.SPLatLng;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @brief Singleton search that looks up an address.
 */
public class SPAddressSearch extends SPJSONSearch {
    
    public static final int FEEDBACK_FAILED          = 100;
    
    public static final int CODE_FAILED              = 0x0;
    public static final int CODE_OK                  = 0x1;
    public static final int CODE_FUZZY               = 0x2;
    
    public static final String ATTRIB_RETURN         = "code";
    
    public static final String RESULT_SET             = "ResultSet";
    
    public static final String PARAM_ADDRESS        = "addr";
    
    private static final String TAG              = SPAddressSearch.class.getSimpleName();
    private static final boolean LOCAL_LOGD      = false;

    public static final String SEARCH_URL            = "http://address.example/iphone/getaddress.asp";
    
    private static SPAddressSearch mInstance       = new SPAddressSearch();
    private String mAddress;
    
    private SPAddressSearch(){
    }
    
    public static SPAddressSearch getInstance() {
        return mInstance;
    }
    
    @Override
    protected String getResultJSONObjectTag() {

        return RESULT_SET ;
    }

    @Override
    protected String getSearchUrl() {
        return SEARCH_URL;
    }

    @Override
    protected int getCurrPageTotal() {
        return 1;
    }
    
    @Override
    protected int postCheck() {
        
        // Any code other than 0, 1 or 2 keeps this default. Example: code 2 falls through with
        // code 1 to give 10002, while code 0 or code 5 gives 100.
        int rt = FEEDBACK_FAILED; ////FAILED and OTHER
        
        switch (getCode()) {
        
            case CODE_OK:
            case CODE_FUZZY:
                rt =  10002;
                break;
            
            case CODE_FAILED:
                rt =  FEEDBACK_FAILED;
                break;
        }
        return rt;
    }
    
    private int getCode()
    {
        // A missing or non-integer "code" attribute raises JSONException and leaves 0 here, which
        // postCheck then treats as CODE_FAILED.
        int code = 0;
        try{
            code = getResultJson().getInt(ATTRIB_RETURN);
        }
        catch(JSONException je)
        {
            //do nothing
        }
        return code;
    }
    
    @Override
    protected JSONArray getResult() 
    {
        /*  no list */
        return null;
    }
    
    @Override
    public JSONObject getResultByIndex(int index) 
    {
        /*  no list */
        return null;
    }

    @Override
    protected int getResultTotal() {
        
        return 1;
    }
    
    @Override
    protected void setQueryString(SPLatLng ll) {
        
        // The LatLng argument is unused; the query comes only from mAddress as set by
        // startAddressSearch, inserted as is, so a null address gives "addr=null".
        setQueryString(String.format("%s=%s",  
                PARAM_ADDRESS, mAddress));
    }
    
    static class SearchingDialogImpl extends SPJSONSearch.SearchingDialogImpl {

        public SearchingDialogImpl(Context context) {
            super(context);
        }

        public void startAddressSearch(final String utf8address) {

            // Stored on the shared singleton before startSearch so the query built from it is
            // current; a later call overwrites it.
            mInstance.mAddress = utf8address;
            startSearch(mInstance);
        }

        @Override
        public void startAfterSuccess( ) {
            // Notifies the inherited callback only when one has been set.
            if ( callback != null ) {
                callback.searchReturned();
            }
        }
    }
    
}
