/*
 * Reuses the JSON search flow as a one-shot file download. The singleton turns off JSON parsing,
 * caching, location and text results, reports exactly one page and one result, and judges success
 * only by the HTTP status. The nested dialog stores the target URL on the singleton and then
 * starts the search, so the URL is in place before getSearchUrl is read. On success the dialog
 * invokes its callback's searchReturned, if a callback is set.
 */
package com.galvonex.lab.ar;

import android.content.Context;

import com.galvonex.lab.ar.map.SPLatLng;
import com.galvonex.lab.ar.search.SPJSONSearch;

import org.json.JSONArray;
import org.json.JSONObject;

public class SPDownloadFile extends SPJSONSearch {
   private static final boolean LOCAL_LOGD = false;
   private static final String TAG;
   private static SPDownloadFile mInstance;
   private String mSearchUrl;

   static {
      TAG = SPDownloadFile.class.getSimpleName();
      mInstance = new SPDownloadFile();
   }

   protected SPDownloadFile() {
      this.setJSONIgnored(true);
      this.setCacheEnabled(false);
      this.setLocationRequired(false);
      this.setTextResult(false);
   }

   public static SPDownloadFile getInstance() {
      return mInstance;
   }

   @Override
   protected int getCurrPageTotal() {
      return 1;
   }

   @Override
   protected JSONArray getResult() {
      return null;
   }

   @Override
   public JSONObject getResultByIndex(int index) {
      return null;
   }

   @Override
   protected int getResultTotal() {
      return 1;
   }

   @Override
   protected String getResultJSONObjectTag() {
      return null;
   }

   @Override
   protected String getSearchUrl() {
      return this.mSearchUrl;
   }

   @Override
   protected int postCheck() {
      int code;
      // Only the response code decides the outcome: 200 yields -100 and any other code yields
      // 10003. The body is not examined here.
      if(this.getHttpClient().getResponseCode() != 200) {
         code = 10003;
      } else {
         code = -100;
      }

      return code;
   }

   @Override
   protected int requestDialogResId() {
      return SPEnv.getResourceId(this.getContext(), "string", "search_dial_download_request");
   }

   @Override
   protected void setQueryString(SPLatLng latlng) {
   }

   public static class SearchingDialogImpl extends SPJSONSearch.SearchingDialogImpl {
      public SearchingDialogImpl(Context context) {
         super(context);
      }

      @Override
      public void startAfterSuccess() {
         if(this.callback != null) {
            this.callback.searchReturned();
         }

      }

      public void startDownload(String searchUrl) {
         // The URL lives on the one shared instance, so the most recent startDownload call decides
         // which URL the next request uses.
         SPDownloadFile.mInstance.mSearchUrl = searchUrl;
         this.startSearch(SPDownloadFile.mInstance);
      }
   }

   public interface Callback {
      void downloadSuccess();
   }
}
