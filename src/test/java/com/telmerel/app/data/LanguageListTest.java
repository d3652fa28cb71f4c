/*
 * Mirrors the game list checks for LanguageList.createLanguageListByJson. Null or empty strings
 * give null, a null or empty JSONObject gives an empty language list, and each languages entry
 * keeps its languageCode.
 */
package com.telmerel.app.data;

import static org.junit.Assert.*;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LanguageListTest {

	@Test
	public void fromNullAndEmpty() throws Exception {
		assertNull(LanguageList.createLanguageListByJson((String) null));
		assertNull(LanguageList.createLanguageListByJson(""));
		assertTrue(LanguageList.createLanguageListByJson((JSONObject) null).getLanguages().isEmpty());
		assertTrue(LanguageList.createLanguageListByJson(new JSONObject()).getLanguages().isEmpty());
		assertEquals("DE", LanguageList.createLanguageListByJson(new JSONObject("{\"languages\":[{\"languageCode\":\"DE\"}]}")).getLanguages().get(0).languageCode);
	}
}
