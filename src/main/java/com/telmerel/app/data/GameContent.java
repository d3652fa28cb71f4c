/*
 * Game slides and inventory items, parsed from JSON by Gson. setPath turns their relative media
 * URLs into full ones. It runs once per instance and ignores later calls, so a different root
 * cannot be applied afterwards. getPath leaves values that are already URLs alone. With a URL root
 * it appends the path segments; with any other root it joins them with a slash.
 */
package com.telmerel.app.data;

import android.net.Uri;
import android.webkit.URLUtil;

import com.google.common.base.Strings;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;

import org.json.JSONObject;

public final class GameContent {

	public ArrayList<GameSlide> slides;
	public ArrayList<GameInventory> inventories;

	private boolean isPathChanged;

	public static GameContent create(JSONObject jsonObject) {
		return create(jsonObject.toString());
	}

	public static GameContent create(String jsonString) {
		final Gson gson = new GsonBuilder().create();
		// Gson fills fields by name, so JSON keys must match field names such as ThumbnailUrl
		// exactly; missing lists stay null.
		return gson.fromJson(jsonString, GameContent.class);
	}

	public void setPath(String path) {
		if (!isPathChanged) {
			isPathChanged = true;
			// slides must be non-null here, unlike inventories, which is checked below.
			for (GameSlide slide : slides) {
				if (!Strings.isNullOrEmpty(slide.contentUrl)) {
					slide.contentUrl = getPath(path, slide.contentUrl);
				}
				if (!Strings.isNullOrEmpty(slide.delayedSoundUrl)) {
					slide.delayedSoundUrl = getPath(path, slide.delayedSoundUrl);
				}
				if (!Strings.isNullOrEmpty(slide.delayedVideoUrl)) {
					slide.delayedVideoUrl = getPath(path, slide.delayedVideoUrl);
				}
				if (!Strings.isNullOrEmpty(slide.playSoundUrl)) {
					slide.playSoundUrl = getPath(path, slide.playSoundUrl);
				}
				if (!Strings.isNullOrEmpty(slide.playVideoUrl)) {
					slide.playVideoUrl = getPath(path, slide.playVideoUrl);
				}
				if (!Strings.isNullOrEmpty(slide.ThumbnailUrl)) {
					slide.ThumbnailUrl = getPath(path, slide.ThumbnailUrl);
				}
			}
			if (inventories != null) {
				for (GameInventory inventory : inventories) {
					if (!Strings.isNullOrEmpty(inventory.iconUrl)) {
						inventory.iconUrl = getPath(path, inventory.iconUrl);
					}
					if (!Strings.isNullOrEmpty(inventory.itemUrl)) {
						inventory.itemUrl = getPath(path, inventory.itemUrl);
					}
				}
			}
		}
	}

	private String getPath(String rootPath, String path) {
		String result = path;
		if (!Strings.isNullOrEmpty(rootPath) && !URLUtil.isValidUrl(path)) {
			if (URLUtil.isValidUrl(rootPath)) {
				final String[] sources = path.split("/");
				final Uri.Builder builder = Uri.parse(rootPath).buildUpon();
				for (String temp : sources) {
					builder.appendPath(temp);
				}
				result = builder.build().toString();
			} else {
				// A plain path root such as "/data/42" with "img/a.png" gives
				// "/data/42/img/a.png".
				result = rootPath + "/" + path;
			}
		}
		return result;
	}
}
