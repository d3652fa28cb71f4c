/*
 * Checks that GameContent.setPath prefixes relative slide and inventory URLs with a content root.
 * The root may be a file URI, an http URL or a bare path, and URLs that already carry a scheme are
 * left as they are.
 */
package com.telmerel.app.data;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameContentTest {

	private static final String JSON = "{\"slides\":[{\"contentUrl\":\"pages/1.html\",\"playSoundUrl\":\"http://cdn.ch/bell.wav\","
			+ "\"ThumbnailUrl\":\"img/1.png\"}],\"inventories\":[{\"iconUrl\":\"icons/key.png\",\"itemUrl\":\"key.png\"}]}";

	@Test
	public void setPathOnceForFileAndUrlRoots() {
		GameContent file = GameContent.create(JSON);
		file.setPath("file:///data/content/g1");
		assertEquals("file:///data/content/g1/pages/1.html", file.slides.get(0).contentUrl);
		// The sound URL already has a scheme, so it is kept unchanged.
		assertEquals("http://cdn.ch/bell.wav", file.slides.get(0).playSoundUrl);
		assertEquals("file:///data/content/g1/icons/key.png", file.inventories.get(0).iconUrl);
		GameContent online = GameContent.create(JSON);
		online.setPath("http://h.com/games/g1");
		assertEquals("http://h.com/games/g1/img/1.png", online.slides.get(0).ThumbnailUrl);
		assertEquals("http://h.com/games/g1/key.png", online.inventories.get(0).itemUrl);
		GameContent plain = GameContent.create("{\"slides\":[{\"contentUrl\":\"pages/1.html\"}]}");
		plain.setPath("/sdcard/g1");
		// A second call must not prefix the root again: the result stays /sdcard/g1/pages/1.html,
		// not /sdcard/g1//sdcard/g1/pages/1.html.
		plain.setPath("/sdcard/g1");
		assertEquals("/sdcard/g1/pages/1.html", plain.slides.get(0).contentUrl);
	}
}
