/*
 * Shared base for index searches: it gives SPJSONSearch the "ResultSet" result tag and reads the
 * counts "tN" and "tR" and a "Result" row array from the parsed result. These reads are defensive,
 * so a missing response (caught as NullPointerException) or a missing field gives 0 or null
 * instead of an exception. getResultByIndex reads its rows through getResult. Request parameter
 * names come from the constants here, three of them resolved from the global config when the class
 * first loads.
 */
package com.galvonex.lab.ar.search;

import com.galvonex.lab.ar.SPEnv;
import com.galvonex.lab.ar.SPIndexConst;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @brief base class for index searches
 */
public abstract class SPIndexSearch extends SPJSONSearch implements SPIndexConst
{

    /* param names taken from the global config, with defaults when not configured */
    public static final String LAT = (SPEnv.getInstance().getGlobalConfig().optString("search_params_latitude").length() == 0 ? "lat" : SPEnv.getInstance().getGlobalConfig().optString("search_params_latitude"));
    /**
     * These static initializers call SPEnv when the class first loads, so the global config must
     * already be available then; an absent setting falls back to the default name because
     * optString returns an empty string for a missing key.
     */
    public static final String LNG = (SPEnv.getInstance().getGlobalConfig().optString("search_params_longitude").length() == 0 ? "longt" : SPEnv.getInstance().getGlobalConfig().optString("search_params_longitude"));
    public static final String PAGE_SIZE = (SPEnv.getInstance().getGlobalConfig().optString("search_params_page_size").length() == 0 ? "count" : SPEnv.getInstance().getGlobalConfig().optString("search_params_page_size"));

    /// param Name definitions
    public static final String CODE          = "code";
    public static final String MESSAGE       = "message";
    public static final String UID           = "uid";
    public static final String DEVICE        = "dev";
    public static final String KEYWORD       = "keyword";
    public static final String LANGUAGE      = "lang";
    public static final String PAGE          = "page";
    public static final String INDEX         = "index";
    
    public static final String PARAMS        = "para";
    public static final String VBA           = "vba";
    public static final String VBID          = "vbid";
    public static final String MODE          = "style";
    public static final String CLASS         = "addclass";
    public static final String DISTANCE      = "distance";
    public static final String SCOPE         = "searchScope";

    public static final int RECORDS_PER_PAGE      = 10;
    public static final int SIMPLE_LIST_ITEM_ID        = 0;
    public static final int SIMPLE_LIST_ITEM_NAME      = 1;
    public static final int SIMPLE_LIST_ITEM_DESC      = 2;
    public static final int SIMPLE_LIST_ITEM_DIST      = 3;
    
    private static final String TAG          = SPIndexSearch.class.getSimpleName();
       
    protected static final String SEARCH_VERSION    = "sv";

    public static String[] simpleSearchListItemColumns = null;
    private static final boolean LOCAL_LOGD = false;

    protected String mSearchVersion = null;

    /**
     * @see SPJSONSearch#getResultJSONObjectTag()
     */
    @Override
    protected String getResultJSONObjectTag() {
        
        return "ResultSet";
    }

    /**
     * @see SPJSONSearch#getResultTotal()
     */
    @Override
    public int getResultTotal() {
        
        int cnt = 0;
        try{
            // Prefers "tN"; a missing or non-numeric "tN" throws JSONException and falls back to
            // "tR", the value getCurrPageTotal reads. Example: {"tN":57,"tR":10} gives 57,
            // {"tR":10} gives 10, and {} gives 0.
            cnt = getResultJson().getInt("tN");
        } catch (NullPointerException e) {
            cnt = 0;
        }catch (NumberFormatException e) {
            cnt = 0;
        } catch (JSONException e) {
            try{
                cnt = getResultJson().optInt("tR");
            } catch( NullPointerException ne) {
                cnt = 0;
            }catch( NumberFormatException ne) {
                cnt = 0;
            }
        }
        return cnt;
    }
    
    @Override
    public int getCurrPageTotal(){
        
        int cnt = 0;
        try{
            // optInt returns 0 when "tR" is absent or not a number, so only a missing response
            // needs catching.
            cnt = getResultJson().optInt("tR");
        }  catch (NullPointerException e) {
            cnt = 0;
        }catch (NumberFormatException e) {
            cnt = 0;
        } 
        return cnt;
    }
    
    /**
     * @see SPJSONSearch#getResultByIndex(int)
     * @see SPJSONSearch#getResult()
     */
    @Override 
    public JSONObject getResultByIndex(int position) {
        JSONObject jsobj = null;
        try {
            // optJSONObject returns null for an out-of-range position or a non-object entry, and a
            // null array from getResult is caught as NullPointerException, so each of these cases
            // gives null.
            jsobj = getResult().optJSONObject(position);
        } catch (NullPointerException e) {
            jsobj = null;
        } 
        return jsobj;
    }

    
    /**
     * @see SPJSONSearch#getResult()
     */
    @Override 
    public JSONArray getResult() {
        JSONArray jsarray = null;
        try {
            // optJSONArray returns null when "Result" is absent or not an array.
            jsarray = getResultJson().optJSONArray("Result");
        } catch (NullPointerException e) {
            jsarray = null;
        } 
        return jsarray;
    }
}
