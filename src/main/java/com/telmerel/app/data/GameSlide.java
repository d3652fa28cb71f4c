/*
 * Slide from game JSON: media URLs that GameContent.setPath rewrites, delay and display flags, and
 * an optional location parsed from strings.
 */
package com.telmerel.app.data;

import android.location.Location;

import com.google.common.base.Strings;

public final class GameSlide {

	public String slideID;
	public String title;
	public String contentUrl;
	public String playSoundUrl;
	public String delayedSoundUrl;
	public String playVideoUrl;
	public String delayedVideoUrl;
	public String ThumbnailUrl;
	public int delaySound;
	public int delayVideo;
	public String orientation;
	public String qrCode;
	public boolean canCheat;
	public boolean freeSlide;
	public boolean showCompass;
	public boolean introSlide;
	public String locationName;

	private GameLocation location;
	private String accuracy;

	/**
	 * Returns null unless both coordinates are non-empty; malformed numbers throw
	 * NumberFormatException.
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
	 * Null, empty or malformed accuracy yields 0.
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
