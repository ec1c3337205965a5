/*
 * Opens the same address search activity as AddressSearchClickListener, passing the typed address
 * and the stored location, and records the address group position on the shared context. It
 * differs only in the extra StartAt flag, which lets the receiving activity tell this launch apart
 * from a plain search.
 */
package com.galvonex.lab.ar;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;

import com.galvonex.lab.ar.SPCustomPane.SPCustTableAdapter;
import com.google.android.maps.GeoPoint;

class AddressSearchStartAtClickListener implements OnClickListener {
    AddressSearchStartAtClickListener(SPCustTableAdapter parent, int gp, EditText et) {
        this.adapter = parent;
        this.gp = gp;
        this.editText = et;
    }

    public void onClick(View v) {
        // for addrgrouppos
        adapter.mContext.mAddrGroupPos = gp;
        
        final Intent intent = new Intent(adapter.mContext, ((SPApp)adapter.mContext.getApplication()).getActivityPaneClass(100));
        final Bundle bundle = new Bundle();
        // When mAddressLatLng is null, lat and lng are both sent as 0. Otherwise they are the
        // GeoPoint's microdegree values, such as 139700000 for 139.7 degrees.
        final GeoPoint geoPoint = adapter.mContext.mAddressLatLng == null ? null : adapter.mContext.mAddressLatLng.toGeoPoint();
        bundle.putString("address", editText.getText().toString());
        bundle.putInt("lat", geoPoint == null ? 0 : geoPoint.getLatitudeE6());
        bundle.putInt("lng", geoPoint == null ? 0 : geoPoint.getLongitudeE6());
        // StartAt is always 1 here, and it is the only extra that AddressSearchClickListener does
        // not send.
        bundle.putInt("StartAt", 1);
        intent.putExtras(bundle);

        adapter.mContext.startActivityForResult(intent, 2);
    }

    final SPCustTableAdapter adapter;
    private final int gp;
    private final EditText editText;
}
