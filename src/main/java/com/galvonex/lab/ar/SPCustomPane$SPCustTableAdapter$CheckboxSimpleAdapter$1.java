/*
 * Records every checkbox toggle in the pane's mCheckboxes map, keyed by the label text shown
 * beside the box.
 */
package com.galvonex.lab.ar;

import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

class SPCustomPane$SPCustTableAdapter$CheckboxSimpleAdapter$1 implements CompoundButton.OnCheckedChangeListener {
   final SPCustomPane.SPCustTableAdapter.CheckboxSimpleAdapter this$2;

   SPCustomPane$SPCustTableAdapter$CheckboxSimpleAdapter$1(SPCustomPane.SPCustTableAdapter.CheckboxSimpleAdapter adapter) {
      this.this$2 = adapter;
   }

   @Override
   public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
      // The label is found through the checkbox's parent, so box and label must share one parent.
      // Rows with the same label text share one map entry.
      TextView nameView = (TextView)((ViewGroup)buttonView.getParent()).findViewById(SPEnv.getResourceId(this.this$2.this$1.mContext, "id", "checkbox_name"));
      String name = nameView.getText().toString();
      this.this$2.this$1.mContext.mCheckboxes.put(name, isChecked);
   }
}
