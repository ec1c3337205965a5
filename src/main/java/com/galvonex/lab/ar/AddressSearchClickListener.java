/*
 * Sends the user to the address search activity when an address row's button is pressed, handing
 * it the typed text and the last known location. The row's group position is saved on the shared
 * context first, so the result handler can tell which address group the answer belongs to.
 */
package com.galvonex.lab.ar;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;

import com.galvonex.lab.ar.SPCustomPane.SPCustTableAdapter;
import com.google.android.maps.GeoPoint;

class AddressSearchClickListener implements OnClickListener {
    AddressSearchClickListener(SPCustTableAdapter parent, int gp, EditText et) {
        this.adapter = parent;
        this.gp = gp;
        this.editText = et;
    }

    public void onClick(View v) {
        // for addrgrouppos
        adapter.mContext.mAddrGroupPos = gp;
        
        // The target activity class is looked up from the application by the number 100, and
        // request code 2 marks the result as an address search answer.
        final Intent intent = new Intent(adapter.mContext, ((SPApp)adapter.mContext.getApplication()).getActivityPaneClass(100));
        final Bundle bundle = new Bundle();
        // Latitude and longitude go into the bundle as microdegree integers, so 35.5 degrees
        // becomes 35500000. When no location is stored yet, both are sent as 0.
        final GeoPoint geoPoint = adapter.mContext.mAddressLatLng == null ? null : adapter.mContext.mAddressLatLng.toGeoPoint();
        bundle.putString("address", editText.getText().toString());
        bundle.putInt("lat", geoPoint == null ? 0 : geoPoint.getLatitudeE6());
        bundle.putInt("lng", geoPoint == null ? 0 : geoPoint.getLongitudeE6());
        intent.putExtras(bundle);

        adapter.mContext.startActivityForResult(intent, 2);
    }

    final SPCustTableAdapter adapter;
    private final int gp;
    private final EditText editText;
}
