/*
 * Parcelable game description: public fields filled from game data, plus a private float location
 * that callers reach only as an android Location or a maps LatLng. writeToParcel and CREATOR must
 * write and read the same values in the same order. Any new field needs a matching line in both,
 * at the same position. The image path fields are not written, so they come back null after
 * parcelling.
 */
package com.telmerel.app.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

/**
 * Game model class.
 */
public class Game implements Parcelable {

	public String gameID;
	public String title;
	public String categories;
	public String shortDesc;
	public String longDesc;
	public String listImageUrl;
	public String detailImageUrl;
	/**
	 * transient keeps these out of Java serialization and, by default, out of Gson. The parcel
	 * code does not carry them either.
	 */
	public transient String listImagePath;
	public transient String detailImagePath;
	public int rating;
	public String creator;
	public int playedTime;
	public int price;
	public int playTime;
	public int distance;
	public String teaserID;
	public String gameURL;
	public String lang;
	public int slideNum;
	public float startDistance;
	public String creatorID;
	public float gameSizeMB;
	public boolean downloadable;
	public boolean purchased;
	public boolean underDevelopment;

	private Location location;

	/**
	 * Builds a new Location with no provider on each call, so callers get their own object;
	 * returns null when the game has no location.
	 */
	public android.location.Location getLocation() {
		android.location.Location result = null;
		if (location != null) {
			result = new android.location.Location((String) null);
			result.setLongitude(location.longitude);
			result.setLatitude(location.latitude);
		}
		return result;
	}

	public LatLng getLatLng() {
		// LatLng takes latitude first, the reverse of the private Location constructor.
		return location == null ? null : new LatLng(location.latitude, location.longitude);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(gameID);
		dest.writeString(title);
		dest.writeString(categories);
		dest.writeString(shortDesc);
		dest.writeString(longDesc);
		dest.writeString(listImageUrl);
		dest.writeString(detailImageUrl);
		dest.writeInt(rating);
		// A flag tells whether a location follows. Longitude is written first, to match the
		// Location constructor's argument order when reading.
		dest.writeInt(location == null ? 0 : 1);
		if (location != null) {
			dest.writeFloat(location.longitude);
			dest.writeFloat(location.latitude);
		}
		dest.writeString(creator);
		dest.writeInt(playedTime);
		dest.writeInt(price);
		dest.writeInt(playTime);
		dest.writeInt(distance);
		dest.writeString(teaserID);
		dest.writeString(gameURL);
		// Booleans travel as 1 or 0 and are read back as "== 1".
		dest.writeInt(downloadable ? 1 : 0);
		dest.writeInt(purchased ? 1 : 0);
		dest.writeString(lang);
		dest.writeInt(slideNum);
		dest.writeFloat(startDistance);
		dest.writeInt(underDevelopment ? 1 : 0);
		dest.writeString(creatorID);
		dest.writeFloat(gameSizeMB);
	}

	public static final Parcelable.Creator<Game> CREATOR = new Creator<Game>() {

		@Override
		public Game createFromParcel(Parcel source) {
			final Game result = new Game();
			result.gameID = source.readString();
			result.title = source.readString();
			result.categories = source.readString();
			result.shortDesc = source.readString();
			result.longDesc = source.readString();
			result.listImageUrl = source.readString();
			result.detailImageUrl = source.readString();
			result.rating = source.readInt();
			// Java evaluates arguments left to right, so the first readFloat is longitude,
			// matching the write order. A game parcelled without a location has none again.
			result.location = source.readInt() == 0 ? null : new Location(source.readFloat(), source.readFloat());
			result.creator = source.readString();
			result.playedTime = source.readInt();
			result.price = source.readInt();
			result.playTime = source.readInt();
			result.distance = source.readInt();
			result.teaserID = source.readString();
			result.gameURL = source.readString();
			result.downloadable = source.readInt() == 1;
			result.purchased = source.readInt() == 1;
			result.lang = source.readString();
			result.slideNum = source.readInt();
			result.startDistance = source.readFloat();
			result.underDevelopment = source.readInt() == 1;
			result.creatorID = source.readString();
			result.gameSizeMB = source.readFloat();
			return result;
		}

		@Override
		public Game[] newArray(int size) {
			return new Game[size];
		}
	};

	/**
	 * Floats hold less precision than the doubles of android Location. The constructor takes
	 * longitude before latitude, which the parcel order relies on.
	 */
	private static class Location {

		public float longitude;
		public float latitude;

		public Location(float longitude, float latitude) {
			this.longitude = longitude;
			this.latitude = latitude;
		}
	}
}
