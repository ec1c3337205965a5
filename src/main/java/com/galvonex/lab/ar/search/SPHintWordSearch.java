/*
 * Fetches a list of hint words for a keyword through SPJSONSearch. The nested dialog stores the
 * word on the shared singleton and starts the search, setQueryString sends it with a fixed q=hint
 * parameter, and the "keylist" array in the response is the result. postCheck derives its outcome
 * from the size of that array, not from a code field in the response.
 */
package com.galvonex.lab.ar.search;

import android.content.Context;

import com.galvonex.lab.ar.map.SPLatLng;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @brief Singleton search that retrieves a list of hint words.
 */
public class SPHintWordSearch extends SPJSONSearch {

    public static final int CODE_OK                  = 0x1;
    public static final int CODE_FAILED              = 0x0;
    
    public static final int FEEDBACK_FAILED          = 100;
    
    public static final String RESULT_SET            = "keylist";
    
    public static final String PARAM_HINTWORD        = "keyword";
    
   private static final String TAG                   = SPHintWordSearch.class.getSimpleName();
    private static final boolean LOCAL_LOGD          = false;
    
    private static SPHintWordSearch mInstance        = new SPHintWordSearch();
    
    private String mHintWord;
    
    private SPHintWordSearch(){
        // Set once when the singleton is built, so it applies to every hint search.
        setResultJsonType(1);
    }
    
    public static SPHintWordSearch getInstance() {
        return mInstance;
    }
    
    @Override
    protected String getResultJSONObjectTag() {

        return RESULT_SET;
    }

    @Override
    protected int getCurrPageTotal(){
        return 1;
    }
    
    @Override
    protected int postCheck() {
        
        // Example: a keylist of 3 words gives CODE_OK and 10002; an empty, missing or one-word
        // keylist gives 0 and 100.
        int rt = FEEDBACK_FAILED; ////FAILED and OTHER
        
        switch (getCode())
        {
        case CODE_OK:
            rt =  10002;
            break;
            
        case CODE_FAILED:
            rt =  FEEDBACK_FAILED;;
            break;
        }
        
        return rt;
    }

    private int getCode() {

        int code = 0;
        // Requires more than one entry, so a keylist of exactly one word counts as failed.
        if (getResultTotal() > 1){
            code = CODE_OK;
        }
        
        return code;
    }
    
    @Override
    public JSONArray getResult() {
        JSONArray jsarray = null;
        // Any failure, including a missing keylist or no parsed response, yields null, which
        // getResultTotal counts as 0.
        try {
            jsarray = getResultJson().getJSONArray(RESULT_SET);
        } catch (Exception e) {
        } 
        return jsarray;
    }
    
    @Override
    public JSONObject getResultByIndex(int position) {
        return null;
    }

    @Override
    protected int getResultTotal() {
        
        JSONArray result = getResult();
        return result == null ? 0 : result.length();
    }
    
    @Override
    protected void setQueryString(SPLatLng ll) {
        
        // The LatLng argument is unused; the hint word set by startHintWordSearch is inserted as
        // is.
        setQueryString(String.format("%s=%s&q=hint",  
                PARAM_HINTWORD, mHintWord));
    }
    
    public static class SearchingDialogImpl extends SPJSONSearch.SearchingDialogImpl {

        public SearchingDialogImpl(Context context) {
            super(context);
        }

        public void startHintWordSearch(final String utf8_hintword) {

            // Set before startSearch so setQueryString sees the current word on the shared
            // instance.
            mInstance.mHintWord = utf8_hintword;
            startSearch(mInstance);
        }

        @Override
        public void startAfterSuccess( ) {
            if ( callback != null ) {
                callback.searchReturned();
            }
        }
    }
    
}
