package com.zalledor.upmove.utilities;

import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the tracks of GPX 1.0 and 1.1 files (trk/trkseg/trkpt with lat, lon, ele, time) and writes
 * GPX 1.1 with author and bounds. Times are milliseconds since 1970 (UTC), 0 meaning no time.
 */
public class GPXUtilities {
	private static final String TAG = GPXUtilities.class.getSimpleName();

	private static final Pattern ISO_TIME = Pattern.compile(
			"(\\d{4})-(\\d\\d)-(\\d\\d)T(\\d\\d):(\\d\\d):(\\d\\d)(\\.\\d+)?(Z|([+-])(\\d\\d):?(\\d\\d))?");

	public static class WptPt {
		public double lat;
		public double lon;
		public double ele;
		public long time;
		public float speed;
	}

	public static class TrkSegment {
		public List<WptPt> points = new ArrayList<WptPt>();
	}

	public static class Track {
		public String name;
		public List<TrkSegment> segments = new ArrayList<TrkSegment>();
	}

	public static class Bounds {
		public double minlat, minlong, maxlat, maxlong;
	}

	public static class GPXFile {
		public String author;
		public Bounds bounds = new Bounds();
		public List<Track> tracks = new ArrayList<Track>();
	}

	/**
	 * Returns null when the stream cannot be read as GPX. The stream is closed. The flag is not
	 * used: the only caller passes false and nothing gives it a meaning.
	 */
	public static GPXFile loadGPXFile(final InputStream _in, final boolean _flag) {
		try {
			final XmlPullParser parser = Xml.newPullParser();
			parser.setInput(_in, null);
			return parse(parser);
		} catch (Exception e) {
			Log.w(TAG, "loadGPXFile", e);
			return null;
		} finally {
			try {
				_in.close();
			} catch (IOException e) {
			}
		}
	}

	/** Joins the chunks and reads them; null on any failure, low memory included. */
	public static GPXFile fromString(final String[] _chunks) {
		try {
			final StringBuilder sb = new StringBuilder();
			for (String chunk : _chunks) {
				sb.append(chunk);
			}
			final XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(sb.toString()));
			return parse(parser);
		} catch (Exception e) {
			Log.w(TAG, "fromString", e);
		} catch (OutOfMemoryError e) {
			Log.w(TAG, "fromString", e);
		}
		return null;
	}

	private static GPXFile parse(final XmlPullParser _p) throws Exception {
		final GPXFile gpx = new GPXFile();
		Track trk = null;
		TrkSegment seg = null;
		WptPt pt = null;
		for (int ev = _p.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = _p.next()) {
			final String tag = _p.getName();
			if (ev == XmlPullParser.END_TAG) {
				if ("trkpt".equals(tag)) {
					pt = null;
				} else if ("trkseg".equals(tag)) {
					seg = null;
				} else if ("trk".equals(tag)) {
					trk = null;
				}
			} else if (ev != XmlPullParser.START_TAG) {
				continue;
			} else if ("trk".equals(tag)) {
				trk = new Track();
				gpx.tracks.add(trk);
			} else if ("trkseg".equals(tag) && trk != null) {
				seg = new TrkSegment();
				trk.segments.add(seg);
			} else if ("trkpt".equals(tag) && seg != null) {
				pt = new WptPt();
				pt.lat = Double.parseDouble(_p.getAttributeValue(null, "lat"));
				pt.lon = Double.parseDouble(_p.getAttributeValue(null, "lon"));
				seg.points.add(pt);
			} else if ("bounds".equals(tag)) {
				gpx.bounds.minlat = Double.parseDouble(_p.getAttributeValue(null, "minlat"));
				gpx.bounds.minlong = Double.parseDouble(_p.getAttributeValue(null, "minlon"));
				gpx.bounds.maxlat = Double.parseDouble(_p.getAttributeValue(null, "maxlat"));
				gpx.bounds.maxlong = Double.parseDouble(_p.getAttributeValue(null, "maxlon"));
			} else if (pt != null && "ele".equals(tag)) {
				final String ele = _p.nextText().trim();
				if (ele.length() > 0) {
					pt.ele = Double.parseDouble(ele);
				}
			} else if (pt != null && "time".equals(tag)) {
				pt.time = parseTime(_p.nextText().trim());
			} else if (trk != null && seg == null && "name".equals(tag)) {
				trk.name = _p.nextText();
			}
		}
		return gpx;
	}

	/** ISO-8601 as used by GPX; without a zone the time is UTC. 0 when it does not match. */
	static long parseTime(final String _s) {
		final Matcher m = ISO_TIME.matcher(_s);
		if (!m.matches()) {
			return 0;
		}
		final Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		c.clear();
		c.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1, Integer.parseInt(m.group(3)),
				Integer.parseInt(m.group(4)), Integer.parseInt(m.group(5)), Integer.parseInt(m.group(6)));
		long t = c.getTimeInMillis();
		if (m.group(7) != null) {
			t += Math.round(Double.parseDouble("0" + m.group(7)) * 1000);
		}
		if (m.group(9) != null) {
			final long offset = (Integer.parseInt(m.group(10)) * 60 + Integer.parseInt(m.group(11))) * 60000L;
			t += "+".equals(m.group(9)) ? -offset : offset;
		}
		return t;
	}

	public static String writeGpxToString(final GPXFile _gpx) {
		final SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
		final StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		sb.append("<gpx version=\"1.1\" creator=\"").append(esc(_gpx.author))
				.append("\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n<metadata>");
		if (_gpx.author != null) {
			sb.append("<author><name>").append(esc(_gpx.author)).append("</name></author>");
		}
		sb.append("<bounds minlat=\"").append(num(_gpx.bounds.minlat)).append("\" minlon=\"").append(num(_gpx.bounds.minlong))
				.append("\" maxlat=\"").append(num(_gpx.bounds.maxlat)).append("\" maxlon=\"").append(num(_gpx.bounds.maxlong))
				.append("\"/></metadata>\n");
		for (Track trk : _gpx.tracks) {
			sb.append("<trk>");
			if (trk.name != null) {
				sb.append("<name>").append(esc(trk.name)).append("</name>");
			}
			sb.append('\n');
			for (TrkSegment seg : trk.segments) {
				sb.append("<trkseg>\n");
				for (WptPt pt : seg.points) {
					sb.append("<trkpt lat=\"").append(num(pt.lat)).append("\" lon=\"").append(num(pt.lon))
							.append("\"><ele>").append(num(pt.ele)).append("</ele>");
					if (pt.time != 0) {
						sb.append("<time>").append(fmt.format(new Date(pt.time))).append("</time>");
					}
					sb.append("</trkpt>\n");
				}
				sb.append("</trkseg>\n");
			}
			sb.append("</trk>\n");
		}
		return sb.append("</gpx>\n").toString();
	}

	/** Plain decimal notation, as the GPX schema wants (no exponent). */
	private static String num(final double _d) {
		return BigDecimal.valueOf(_d).toPlainString();
	}

	private static String esc(final String _s) {
		if (_s == null) {
			return "";
		}
		return _s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
