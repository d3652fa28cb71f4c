/*
 * Gson wrapper for a JSON object that holds a languages array.
 */
package com.telmerel.app.data;

import com.google.common.base.Strings;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class LanguageList {

	/**
	 * JSON without a languages key leaves this empty list in place.
	 */
	private List<Language> languages = new ArrayList<>();

	public static LanguageList createLanguageListByJson(String jsonString) {
		// An empty or null string gives null, while a null JSONObject gives an empty wrapper, so
		// callers must handle both.
		return Strings.isNullOrEmpty(jsonString) ? null : new Gson().fromJson(jsonString, LanguageList.class);
	}

	public static LanguageList createLanguageListByJson(JSONObject jsonObject) {
		return jsonObject == null ? new LanguageList() : createLanguageListByJson(jsonObject.toString());
	}

	public List<Language> getLanguages() {
		return languages;
	}
}
