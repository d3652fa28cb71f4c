/*
 * Puts a titled marker on the map for each game location passed in three parallel lists and
 * remembers which game ID each marker belongs to. Tapping a marker's info window sends a
 * game-detail view link for that ID.
 */
package com.telmerel.app.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.telmerel.app.proxy.SchemeProxy;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One marker per listed game; a tap on a marker's info opens that game's detail.
 */
public class MapActivity extends Activity implements GoogleMap.OnInfoWindowClickListener
{
	private final HashMap<Marker, String> gameIDs = new HashMap<>();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		MapView mapView = new MapView(this);
		this.setContentView(mapView);

		GoogleMap map = mapView.getMap();
		ArrayList<LatLng> locations = getIntent().getParcelableArrayListExtra("ARG_LOCATION");
		ArrayList<String> captions = getIntent().getStringArrayListExtra("ARG_CAPTION");
		ArrayList<String> games = getIntent().getStringArrayListExtra("ARG_GAME");
		// The three lists are read by the same index, so the caption and game lists must be at
		// least as long as the location list.
		for (int i = 0; i < locations.size(); i++)
		{
			// A game without a location has no place on the map.
			if (locations.get(i) != null)
			{
				gameIDs.put(map.addMarker(new MarkerOptions().position(locations.get(i)).title(captions.get(i))), games.get(i));
			}
		}
		map.setOnInfoWindowClickListener(this);
	}

	@Override
	public void onInfoWindowClick(Marker marker)
	{
		// The same link kind that MainActivity checks with isGameDetail.
		startActivity(new Intent(Intent.ACTION_VIEW, SchemeProxy.getGameDetailUri(gameIDs.get(marker))));
	}
}
