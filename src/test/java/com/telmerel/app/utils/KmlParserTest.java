/*
 * Parses a KML file with two placemarks from a temporary folder and checks each Location's fields.
 * It then checks that a file which does not exist yields an empty list rather than an error.
 */
package com.telmerel.app.utils;

import static org.junit.Assert.*;

import android.location.Location;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KmlParserTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void placemarksAndMissingFile() throws Exception {
		File kml = tmp.newFile("places.kml");
		// The document-level description sits outside any Placemark and must not become a place,
		// and the second Placemark has no name. Coordinates are in KML order: longitude, then
		// latitude, then altitude. Each Placemark's description is read as the accuracy.
		Files.write(kml.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<kml><Document>\n"
				+ "<description>99</description>\n"
				+ "<Placemark><name>Station</name><description>12.5</description>\n"
				+ "  <Point><coordinates>8.5403,47.3779,408</coordinates></Point></Placemark>\n"
				+ "<Placemark><description>30</description><Point><coordinates>7.44,46.95,540</coordinates></Point></Placemark>\n"
				+ "</Document></kml>").getBytes("UTF-8"));
		List<Location> places = new KmlParser(RuntimeEnvironment.getApplication()).load(kml).parse().getResult();
		// Two, not three: only Placemarks produce locations.
		assertEquals(2, places.size());
		assertEquals(12.5f, places.get(0).getAccuracy(), 0);
		assertEquals(8.5403, places.get(0).getLongitude(), 1e-9);
		assertEquals(47.3779, places.get(0).getLatitude(), 1e-9);
		assertEquals(408, places.get(0).getAltitude(), 0);
		assertEquals(30f, places.get(1).getAccuracy(), 0);
		assertEquals(46.95, places.get(1).getLatitude(), 1e-9);
		assertTrue(new KmlParser(RuntimeEnvironment.getApplication()).load(new File(tmp.getRoot(), "none.kml"))
				.parse().getResult().isEmpty());
	}
}
