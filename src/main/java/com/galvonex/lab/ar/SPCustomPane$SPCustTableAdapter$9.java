/*
 * Updates the POI item tagged "poi_in_editing" inside the adapter's POI group, where the adding
 * Runnable would create a new item instead. The same four attribute values are written into the
 * map stored as the tag of that item's text area. The first value is then shown as the name and
 * the second, always empty here, as the address.
 */
package com.galvonex.lab.ar;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galvonex.lab.ar.search.SPChainState;

import java.util.HashMap;
import java.util.Map;

class SPCustomPane$SPCustTableAdapter$9 implements Runnable {
   final SPCustomPane.SPCustTableAdapter this$1;
   private final String val$qryField;

   SPCustomPane$SPCustTableAdapter$9(SPCustomPane.SPCustTableAdapter adapter, String qryField) {
      this.this$1 = adapter;
      this.val$qryField = qryField;
   }

   @Override
   public void run() {
      // Requires a view in the group carrying the editing tag, because the result is dereferenced
      // directly by the lookups below.
      View editingView = this.this$1.getPoiGroup().findViewWithTag("poi_in_editing");
      ViewGroup poiTextArea = (ViewGroup)editingView.findViewById(SPEnv.getResourceId(this.this$1.mContext, "id", "cust_poi_text_area"));
      TextView nameView = (TextView)editingView.findViewById(SPEnv.getResourceId(this.this$1.mContext, "id", "cust_poi_name"));
      TextView addrView = (TextView)editingView.findViewById(SPEnv.getResourceId(this.this$1.mContext, "id", "cust_poi_addr"));
      // The map is the text area's own tag object, so the puts below change it in place and the
      // item's stored attributes match the new text without tagging the view again.
      Map<String, String> attributes = (HashMap)poiTextArea.getTag();
      Bundle bundle = new Bundle();
      bundle.putString(SPCustomPane.NODE_CODE_POI_EDIT_ATTRIB[0], this.this$1.mContext.mNote);
      bundle.putString(SPCustomPane.NODE_CODE_POI_EDIT_ATTRIB[1], "");
      bundle.putString(SPCustomPane.NODE_CODE_POI_EDIT_ATTRIB[2], SPChainState.getInstance().getItemVlaue(this.val$qryField));
      bundle.putString(SPCustomPane.NODE_CODE_POI_EDIT_ATTRIB[3], "");
      int count = SPCustomPane.NODE_CODE_POI_EDIT_ATTRIB.length;

      for(int index = 0; index < count; ++index) {
         String key = SPCustomPane.NODE_CODE_POI_EDIT_ATTRIB[index];
         attributes.put(key, bundle.getString(key));
      }

      // Name and address are read back from the map just filled, so they show the note and an
      // empty address.
      nameView.setText(attributes.get(SPCustomPane.NODE_CODE_POI_EDIT_ATTRIB[0]));
      addrView.setText(attributes.get(SPCustomPane.NODE_CODE_POI_EDIT_ATTRIB[1]));
   }
}
