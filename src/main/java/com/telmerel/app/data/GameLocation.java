/*
 * Coordinates kept as the JSON strings; the slide and inventory models parse them.
 */
package com.telmerel.app.data;

public class GameLocation {

	public String longitude;
	public String latitude;
}
