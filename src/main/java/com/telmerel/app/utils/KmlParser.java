/*
 * Reads KML from a file or an xml resource and builds one Location per Placemark, taking the
 * description text as accuracy and the coordinates text as longitude, latitude and altitude. Three
 * flags track which element the pull parser is inside, and text events use them. Call load() and
 * then parse(); parse() closes the parser, so each further parse needs another load. Results are
 * never cleared, so locations pile up across loads.
 */
package com.telmerel.app.utils;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.location.Location;
import android.location.LocationManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class KmlParser {
	private final Context context;
	private XmlPullParser parser;

	private final ArrayList<Location> result;

	boolean isPlacemark = false;
	boolean isDescription = false;
	boolean isCoordinates = false;

	public KmlParser(Context context) {
		this.context = context;
		result = new ArrayList<Location>();
	}

	public KmlParser load(File config) {
		// A missing file or a failed setup leaves parser null, and parse() then does nothing.
		closeParser();
		if (config.exists()) {
			try {
				parser = XmlPullParserFactory.newInstance().newPullParser();
				parser.setInput(new FileInputStream(config), "UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return this;
	}	
	
	public KmlParser load(String name) {
		closeParser();
		// getIdentifier gives 0 when no such xml resource exists, which leaves parser null.
		int resourceId = context.getResources().getIdentifier(name, "xml",
				context.getPackageName());
		if (resourceId != 0) {
			parser = context.getResources().getXml(resourceId);
		}
		return this;
	}

	private void closeParser() {
		if (parser != null) {
			if (parser instanceof XmlResourceParser) {
				((XmlResourceParser) parser).close();
			}
			parser = null;
		}
	}

	public KmlParser parse() {
		try {
			while (parser != null) {
				int eventType = parser.next();
				if (eventType == XmlPullParser.END_DOCUMENT) {
					break;
				} else if (eventType == XmlPullParser.START_TAG) {
					handleStartTag();
				} else if (eventType == XmlPullParser.TEXT) {
					handleText();
				} else if (eventType == XmlPullParser.END_TAG) {
					handleEndTag();
				}
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			closeParser();
		}
		return this;
	}

	public List<Location> getResult() {
		return result;
	}

	private void handleStartTag() {
		if (isPlacemark()) {
			// The flag must be set before handlePlacemark, which only adds a Location while it is
			// true.
			isPlacemark = true;
			handlePlacemark();
		} else if (isDescription()) {
			isDescription = true;
		} else if (isCoordinates()) {
			isCoordinates = true;
		}
	}

	private void handleText() {
		if (isDescription) {
			handleDescription();
		} else if (isCoordinates) {
			handleCoordinates();
		}
	}

	private void handleEndTag() {
		if (isPlacemark()) {
			isPlacemark = false;
		} else if (isDescription()) {
			isDescription = false;
		} else if (isCoordinates()) {
			isCoordinates = false;
		}
	}

	private boolean isPlacemark() {
		return "Placemark".equals(parser.getName());
	}

	private void handlePlacemark() {
		if (isPlacemark) {
			result.add(new Location(LocationManager.PASSIVE_PROVIDER));
		}
	}

	private Location getLocation() {
		// Text is written into the most recently added Location, and only inside a Placemark.
		return (isPlacemark && result.size() > 0) ? result.get(result.size() - 1) : null;
	}

	private boolean isDescription() {
		return "description".equals(parser.getName());
	}

	private void handleDescription() {
		if (isDescription) {
			Location location = getLocation();
			if (location != null) {
				String text = parser.getText();
				location.setAccuracy(Float.parseFloat(text));
			}
		}
	}

	private boolean isCoordinates() {
		return "coordinates".equals(parser.getName());
	}

	private void handleCoordinates() {
		if (isCoordinates) {
			Location location = getLocation();
			if (location != null) {
				String text = parser.getText();
				// Expects "lon,lat,alt", e.g. "13.4,52.5,34" sets longitude 13.4, latitude 52.5
				// and altitude 34.
				String parts[] = text.split(",");
				location.setLongitude(Double.parseDouble(parts[0]));
				location.setLatitude(Double.parseDouble(parts[1]));
				location.setAltitude(Double.parseDouble(parts[2]));
			}
		}
	}
}
