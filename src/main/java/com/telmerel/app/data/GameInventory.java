/*
 * Inventory item from game JSON: what it shows (kind) and what unlocks it (trigger: default, QR
 * code, slide or GPS). Coordinates and accuracy arrive as strings and are parsed on demand.
 */
package com.telmerel.app.data;

import android.location.Location;

import com.google.common.base.Strings;

public final class GameInventory {

	public static final String KIND_IMAGE = "image";
	public static final String KIND_VIDEO = "video";
	public static final String KIND_AUDIO = "audio";

	public static final String TRIGGER_DEFAULT = "default";
	public static final String TRIGGER_ON_QRCODE = "onQRCode";
	public static final String TRIGGER_ON_SLIDE = "onSlide";
	public static final String TRIGGER_ON_GPS = "onGPS";

	public String itemID;
	public String slideID;
	public String title;
	public String iconUrl;
	public String itemUrl;
	public String kind;
	public String description;
	public String itemTrigger;
	public String qrCode;
	public int price;

	public GameLocation location;
	private String accuracy;

	/**
	 * Returns null unless both coordinates are non-empty. Malformed numbers throw
	 * NumberFormatException here, unlike in getAccuracy.
	 */
	public Location getLocation() {
		Location result = null;
		if (location != null && !Strings.isNullOrEmpty(location.longitude) && !Strings.isNullOrEmpty(location.latitude)) {
			result = new Location("network");
			result.setLatitude(Float.parseFloat(location.latitude));
			result.setLongitude(Float.parseFloat(location.longitude));
			if (!Strings.isNullOrEmpty(accuracy)) {
				result.setAccuracy(Float.parseFloat(accuracy));
			}
		}
		return result;
	}

	/**
	 * Null, empty or malformed accuracy yields 0 instead of throwing.
	 */
	public float getAccuracy() {
		float result = 0;
		try {
			result = Float.parseFloat(accuracy);
		} catch (Exception ignored) {

		}
		return result;
	}
}
