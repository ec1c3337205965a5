/*
 * Builds the attribute map for a new POI item and passes it to the pane's addPoiItemView for the
 * adapter's POI group. Each key of NODE_CODE_POI_EDIT_ATTRIB is filled in turn: the first from the
 * pane's note, the third from the chain-state value of the captured query field, and the second
 * and fourth as empty strings.
 */
package com.galvonex.lab.ar;

import android.os.Bundle;

import com.galvonex.lab.ar.search.SPChainState;

import java.util.HashMap;
import java.util.Map;

class SPCustomPane$SPCustTableAdapter$8 implements Runnable {
   final SPCustomPane.SPCustTableAdapter this$1;
   private final String val$qryField;

   SPCustomPane$SPCustTableAdapter$8(SPCustomPane.SPCustTableAdapter adapter, String qryField) {
      this.this$1 = adapter;
      this.val$qryField = qryField;
   }

   @Override
   public void run() {
      Map<String, String> attributes = new HashMap<>();
      Bundle bundle = new Bundle();
      bundle.putString(SPCustomPane.NODE_CODE_POI_EDIT_ATTRIB[0], this.this$1.mContext.mNote);
      bundle.putString(SPCustomPane.NODE_CODE_POI_EDIT_ATTRIB[1], "");
      // The chain-state value is read when run executes, not when the Runnable is built, so it
      // reflects the state at that moment.
      bundle.putString(SPCustomPane.NODE_CODE_POI_EDIT_ATTRIB[2], SPChainState.getInstance().getItemVlaue(this.val$qryField));
      bundle.putString(SPCustomPane.NODE_CODE_POI_EDIT_ATTRIB[3], "");
      int count = SPCustomPane.NODE_CODE_POI_EDIT_ATTRIB.length;

      // Reads each value back from the bundle by key, so the map gets one entry per key in
      // NODE_CODE_POI_EDIT_ATTRIB; any key past index 3 maps to null.
      for(int index = 0; index < count; ++index) {
         String key = SPCustomPane.NODE_CODE_POI_EDIT_ATTRIB[index];
         attributes.put(key, bundle.getString(key));
      }

      this.this$1.mContext.addPoiItemView(this.this$1.getPoiGroup(), attributes);
   }
}
