/*
 * Name and code of one language, as parsed from JSON.
 */
package com.telmerel.app.data;

public final class Language {

	public String languageName;
	public String languageCode;
}
