/*
 * Tests SchemeProxy's string parsing. geo: text becomes a Location. A web link with a "q?" path
 * maps onto the telmerel scheme. Each action name has a predicate, and URIs built by the factories
 * parse back. The predicate test lays every predicate over every sample URL, so it catches both a
 * predicate that misses its own action and one that also claims another action.
 */
package com.telmerel.app.proxy;

import static org.junit.Assert.*;

import android.location.Location;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

@RunWith(RobolectricTestRunner.class)
public class SchemeProxyTest {

	@Test
	public void geocode() {
		// The geo: marker is found anywhere in the text, not only at its start.
		assertTrue(SchemeProxy.isGeocode("see geo:48.2,16.37,0 here"));
		assertFalse(SchemeProxy.isGeocode("telmerel://ShowNotes"));
		Location l = SchemeProxy.getGeoLocation("geo:48.2,-16.37,12");
		assertEquals(48.2, l.getLatitude(), 1e-9);
		assertEquals(-16.37, l.getLongitude(), 1e-9);
		assertEquals(12, l.getAltitude(), 1e-9);
		// The parsed Location always reports the "gps" provider.
		assertEquals("gps", l.getProvider());
		assertNull(SchemeProxy.getGeoLocation("no place"));
		assertNull(SchemeProxy.getGeoLocation("geo:,,"));
		assertTrue(SchemeProxy.isGeocode("geo:1.2.3,4,0"));
		// isGeocode accepts a looser form than getGeoLocation can parse, so a caller should expect
		// a null Location even when isGeocode is true.
		assertNull(SchemeProxy.getGeoLocation("geo:1.2.3,4,0"));
	}

	@Test
	public void externalAndValid() {
		assertEquals("telmerel://ShowNotes?x=1", SchemeProxy.parseExternalUrl("https://h.com/q?ShowNotes?x=1"));
		assertNull(SchemeProxy.parseExternalUrl("q?ShowNotes"));
		assertNull(SchemeProxy.parseExternalUrl("http://h.com/ShowNotes"));
		assertTrue(SchemeProxy.isValid("geo:1,2,3"));
		assertTrue(SchemeProxy.isValid("http://h.com/q?CloseGame"));
		assertFalse(SchemeProxy.isValid("http://h.com/CloseGame"));
		assertTrue(SchemeProxy.isValid("telmerel://closegame"));
		assertFalse(SchemeProxy.isValid("telmerel://Unknown"));
		// The action host is matched without regard to case, but the scheme must be lower case.
		assertFalse(SchemeProxy.isValid("Telmerel://CloseGame"));
		assertThrows(NullPointerException.class, () -> SchemeProxy.isValid(null));
	}

	@Test
	public void eachUrlMatchesOnlyItsPredicate() {
		// Keys are the expected action names. LinkedHashMap keeps them in order, so failures are
		// reported in a fixed order.
		Map<String, Predicate<String>> is = new LinkedHashMap<>();
		is.put("StopSound", SchemeProxy::isStopSound);
		is.put("MaximizeView", SchemeProxy::isMaximizeView);
		is.put("ShowNotes", SchemeProxy::isShowNotes);
		is.put("ShowInventory", SchemeProxy::isShowInventory);
		is.put("StartQRReader", SchemeProxy::isStartQRReader);
		is.put("TogglePreviousSlides", SchemeProxy::isTogglePreviousSlides);
		is.put("StartSelfie", SchemeProxy::isStartSelfie);
		is.put("ToggleMinimizeView", SchemeProxy::isToggleMinimizeView);
		is.put("MinimizeView", SchemeProxy::isMinimizeView);
		is.put("CloseGame", SchemeProxy::isCloseGame);
		is.put("BuyCheat", SchemeProxy::isBuyCheat);
		is.put("PlaySound", SchemeProxy::isPlaySound);
		is.put("GameFinished", SchemeProxy::isGameFinished);
		is.put("getGameDetail", SchemeProxy::isGameDetail);
		is.put("startFirstSlide", SchemeProxy::isStartFirstSlide);
		is.put("SetNextSlideToConquer", SchemeProxy::isNextSlide);
		is.put("ShowInventoryItem", SchemeProxy::isShowInventoryItem);
		is.put("AddInventoryItem", SchemeProxy::isAddInventoryItem);
		is.put("CreditCard", SchemeProxy::isCreditCard);
		is.put("rateGame", SchemeProxy::isRateGame);
		// The table rows show that each action with parameters needs its key parameter present and
		// non-empty. For example, an empty gameID or a rateGame without a comment matches no
		// predicate, and "showNotes" in the wrong case matches none.
		is.put("invitation", SchemeProxy::isInvitation);
		// url -> the one predicate that holds ("" for none)
		String[][] table = {
				{"telmerel://getGameDetail?gameID=g1", "getGameDetail"}, {"telmerel://getGameDetail?gameID=", ""},
				{"telmerel://startFirstSlide?gameID=g1", "startFirstSlide"}, {"telmerel://startFirstSlide", ""},
				{"telmerel://SetNextSlideToConquer?qrCode=Q", "SetNextSlideToConquer"},
				{"telmerel://SetNextSlideToConquer?gameID=g1", ""},
				{"telmerel://ShowInventoryItem?InventoryItem=key", "ShowInventoryItem"}, {"telmerel://ShowInventoryItem", ""},
				{"telmerel://AddInventoryItem?InventoryItem=key", "AddInventoryItem"}, {"telmerel://AddInventoryItem?gameID=g1", ""},
				{"telmerel://CreditCard?cardID=C", "CreditCard"}, {"telmerel://CreditCard", ""},
				{"telmerel://rateGame?rating=4&comment=ok&language=EN", "rateGame"},
				{"telmerel://rateGame?rating=4&language=EN", ""},
				{"telmerel://invitation?invitationID=i1", "invitation"}, {"telmerel://invitation", ""},
				{"http://h.com/q?invitation?invitationID=i1", "invitation"}, {"http://h.com/q?CloseGame", ""},
				{"telmerel://showNotes", ""}};
		// These actions take no parameters. Each bare URL must match only its own predicate, so
		// "MinimizeView" must not also satisfy isToggleMinimizeView and "ShowInventory" must not
		// satisfy isShowInventoryItem.
		for (String host : new String[] {"StopSound", "MaximizeView", "ShowNotes", "ShowInventory", "StartQRReader",
				"TogglePreviousSlides", "StartSelfie", "ToggleMinimizeView", "MinimizeView", "CloseGame", "BuyCheat",
				"PlaySound", "GameFinished"}) {
			check(is, "telmerel://" + host, host);
		}
		for (String[] row : table) {
			check(is, row[0], row[1]);
		}
	}

	private static void check(Map<String, Predicate<String>> is, String url, String expected) {
		for (Map.Entry<String, Predicate<String>> e : is.entrySet()) {
			// A predicate must be true exactly when its key is the expected name, so an expected
			// "" requires every predicate to be false. The message names the URL and the failing
			// predicate.
			assertEquals(url + " is" + e.getKey(), e.getKey().equals(expected), e.getValue().test(url));
		}
	}

	@Test
	public void uriFactories() {
		Uri next = SchemeProxy.getNextSlideUri("g1", "Q 1");
		assertTrue(SchemeProxy.isNextSlide(next.toString()));
		assertEquals("g1", SchemeProxy.getParamGameID(next.toString()));
		// A QR code with a space survives being built into the URI and read back.
		assertEquals("Q 1", SchemeProxy.getParamQrCode(next.toString()));
		assertEquals("telmerel://SetNextSlideToConquer?qrCode=Q", SchemeProxy.getNextSlideUri(null, "Q").toString());
		// A null game id leaves the gameID parameter out, but an empty QR code gives no URI at
		// all.
		assertNull(SchemeProxy.getNextSlideUri("g1", ""));
		assertTrue(SchemeProxy.isGameDetail(SchemeProxy.getGameDetailUri("zh-oldtown").toString()));
		assertEquals("zh-oldtown", SchemeProxy.getParamGameID(SchemeProxy.getGameDetailUri("zh-oldtown").toString()));
		// A URI built from an empty id is rejected by isGameDetail, matching the empty-gameID row
		// in the table.
		assertFalse(SchemeProxy.isGameDetail(SchemeProxy.getGameDetailUri("").toString()));
		assertEquals("i1", SchemeProxy.getParamInvitationId("https://h.com/q?invitation?invitationID=i1"));
	}
}
