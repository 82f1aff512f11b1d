/*
 * Checks how GPXUtilities reads and writes GPX. loadGPXFile parses a UTF-8 stream and
 * writeGpxToString turns the result back into text. fromString then parses that text from the
 * chunks Util.splitStringToArray cuts it into. The round trip must give back names, bounds and
 * each point's latitude, longitude, elevation and time exactly. Further tests cover GPX 1.0 with
 * zoned and fractional times, text that cannot be read, and the chunking of long text with
 * surrogate pairs.
 */
package com.zalledor.upmove.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zalledor.upmove.utilities.GPXUtilities.GPXFile;
import com.zalledor.upmove.utilities.GPXUtilities.WptPt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GPXUtilitiesTest {

	/**
	 * GPX 1.1 text with metadata bounds, one waypoint outside the track and three track points
	 * half an hour apart; the track name holds an escaped ampersand and the first point an extra
	 * name element.
	 */
	private static final String GPX_11 = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<gpx version=\"1.1\" creator=\"x\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n"
			+ "<metadata><name>Datei</name><bounds minlat=\"47.1\" minlon=\"11.2\" maxlat=\"47.3\" maxlon=\"11.4\"/></metadata>\n"
			+ "<wpt lat=\"1\" lon=\"2\"><ele>999</ele><name>Hütte</name></wpt>\n"
			+ "<trk><name>Runde &amp; Gipfel</name><trkseg>\n"
			+ "<trkpt lat=\"47.1\" lon=\"11.2\"><ele>600.5</ele><time>2013-06-01T08:00:00Z</time><name>p</name></trkpt>\n"
			+ "<trkpt lat=\"47.2\" lon=\"11.3\"><ele>650</ele><time>2013-06-01T08:30:00Z</time></trkpt>\n"
			+ "<trkpt lat=\"47.3\" lon=\"11.4\"><ele>700.25</ele><time>2013-06-01T09:00:00Z</time></trkpt>\n"
			+ "</trkseg></trk></gpx>";

	/**
	 * Epoch milliseconds of the first track point's time, the base for the expected times below.
	 */
	private static final long T0 = 1370073600000L; // 2013-06-01T08:00:00Z

	private static GPXFile load(final String _text) {
		return GPXUtilities.loadGPXFile(new ByteArrayInputStream(_text.getBytes(StandardCharsets.UTF_8)), false);
	}

	@Test
	public void gpxReadIsWrittenBackAndReadFromChunksWithPointsElevationAndTime() {
		final GPXFile gpx = load(GPX_11);
		assertEquals(1, gpx.tracks.size());
		assertEquals("Runde & Gipfel", gpx.tracks.get(0).name);
		List<WptPt> points = gpx.tracks.get(0).segments.get(0).points;
		assertEquals(3, points.size());
		assertEquals(47.2, points.get(1).lat, 0);
		assertEquals(11.3, points.get(1).lon, 0);
		assertEquals(600.5, points.get(0).ele, 0);
		assertEquals(T0 + 30 * 60000, points.get(1).time);

		gpx.author = "Autor <A>";
		final String text = GPXUtilities.writeGpxToString(gpx);
		assertTrue(text, text.contains("version=\"1.1\""));
		assertTrue(text, text.contains("<author><name>Autor &lt;A&gt;</name></author>"));

		final GPXFile back = GPXUtilities.fromString(Util.splitStringToArray(text));
		assertNotNull(back);
		assertEquals("Runde & Gipfel", back.tracks.get(0).name);
		assertEquals(47.3, back.bounds.maxlat, 0);
		assertEquals(11.2, back.bounds.minlong, 0);
		points = back.tracks.get(0).segments.get(0).points;
		assertEquals(3, points.size());
		// The tolerance is 0, so numbers must be written with every digit they were read with,
		// such as 600.5 and 700.25.
		for (int i = 0; i < 3; i++) {
			final WptPt before = gpx.tracks.get(0).segments.get(0).points.get(i);
			assertEquals(before.lat, points.get(i).lat, 0);
			assertEquals(before.lon, points.get(i).lon, 0);
			assertEquals(before.ele, points.get(i).ele, 0);
			assertEquals(before.time, points.get(i).time);
		}
	}

	@Test
	public void gpx10IsReadAndZonedOrFractionalTimesBecomeUtcMilliseconds() {
		final GPXFile gpx = load("<gpx version=\"1.0\" xmlns=\"http://www.topografix.com/GPX/1/0\">"
				+ "<bounds minlat=\"-0.00001\" minlon=\"8\" maxlat=\"1\" maxlon=\"9\"/>"
				+ "<trk><trkseg><trkpt lat=\"0.5\" lon=\"8.5\"><time>2013-06-01T10:00:00+02:00</time><speed>3</speed></trkpt>"
				+ "<trkpt lat=\"0.6\" lon=\"8.6\"><ele>5</ele><time>2013-06-01T08:00:01.250Z</time></trkpt></trkseg></trk></gpx>");
		// In GPX 1.0 the bounds sit directly under gpx, not under metadata.
		assertEquals(-0.00001, gpx.bounds.minlat, 0);
		final List<WptPt> points = gpx.tracks.get(0).segments.get(0).points;
		// 10:00 at +02:00 is 08:00 UTC, so the zoned time equals T0; the second point's .250 gives
		// T0 + 1250.
		assertEquals(T0, points.get(0).time);
		assertEquals(0, points.get(0).ele, 0);
		assertEquals(T0 + 1250, points.get(1).time);
		// small numbers are written without exponent
		assertTrue(GPXUtilities.writeGpxToString(gpx).contains("minlat=\"-0.000010\""));
	}

	@Test
	public void unreadableTextGivesNull() {
		// The text is both unclosed and has a latitude of x; fromString gives null rather than a
		// partial file.
		assertNull(GPXUtilities.fromString(new String[] { "<gpx><trk><trkseg><trkpt lat=\"x\" lon=\"1\"/>" }));
		assertNull(load("no xml"));
	}

	@Test
	public void chunksJoinToTheInputAndNeverSplitASurrogatePair() {
		final StringBuilder sb = new StringBuilder("a");
		// The one leading char plus 10000 pairs make 20001 chars and put every high surrogate at
		// an odd index, so a cut at an even length would split a pair.
		for (int i = 0; i < 10000; i++) {
			sb.append("\uD83D\uDEB4"); // bicycle emoji, two chars
		}
		final String s = sb.toString();
		final String[] chunks = Util.splitStringToArray(s);
		assertTrue(chunks.length > 2);
		final StringBuilder joined = new StringBuilder();
		for (String chunk : chunks) {
			// A chunk ending in a high surrogate would leave its low half at the start of the next
			// chunk.
			assertFalse(Character.isHighSurrogate(chunk.charAt(chunk.length() - 1)));
			joined.append(chunk);
		}
		assertEquals(s, joined.toString());
	}
}
