/*
 * Gson wrapper for a JSON object that holds a games array.
 */
package com.telmerel.app.data;

import com.google.common.base.Strings;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Game list wrapper model class.
 */
public class GameList {

	/**
	 * JSON without a games key leaves this empty list in place.
	 */
	private List<Game> games = new ArrayList<>();

	public static GameList createGameListByJson(String jsonString) {
		// An empty or null string gives null, while a null JSONObject gives an empty wrapper, so
		// callers must handle both.
		return Strings.isNullOrEmpty(jsonString) ? null : new Gson().fromJson(jsonString, GameList.class);
	}

	public static GameList createGameListByJson(JSONObject jsonObject) {
		return jsonObject == null ? new GameList() : createGameListByJson(jsonObject.toString());
	}

	public List<Game> getGames() {
		return games;
	}
}
