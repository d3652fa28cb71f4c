// Stand-in for Google Maps: a plain vertical list in place of the map; its GoogleMap adds one row per marker.
package com.google.android.gms.maps;

import android.content.Context;
import android.widget.LinearLayout;

public class MapView extends LinearLayout {

	private final GoogleMap mMap;

	public MapView(Context context) {
		super(context);
		setOrientation(VERTICAL);
		mMap = new GoogleMap(this);
	}

	public GoogleMap getMap() {
		return mMap;
	}
}
