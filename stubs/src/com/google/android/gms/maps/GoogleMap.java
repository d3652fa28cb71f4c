// Stand-in for Google Maps: the map of a MapView; each marker is a row showing its title, and a click
// on the row counts as a tap on that marker's info window.
package com.google.android.gms.maps;

import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public final class GoogleMap {

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	private final MapView mMapView;
	private OnInfoWindowClickListener mInfoWindowClickListener;

	GoogleMap(MapView mapView) {
		mMapView = mapView;
	}

	public Marker addMarker(MarkerOptions options) {
		final Marker marker = new Marker(options);
		TextView row = new TextView(mMapView.getContext());
		row.setText(marker.getTitle());
		row.setPadding(24, 24, 24, 24);
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mInfoWindowClickListener != null)
					mInfoWindowClickListener.onInfoWindowClick(marker);
			}
		});
		mMapView.addView(row);
		return marker;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		mInfoWindowClickListener = listener;
	}
}
