/* Stand-in for WebObjects' Foundation NSTimeZone (com.brimemex.foundation), written for this project from its callers. */
package com.brimemex.foundation;

import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A time zone by name (a java.util.TimeZone whose rules come from the JDK's zone of the same ID).
 */
public class NSTimeZone extends TimeZone {
	private static final long serialVersionUID = 1L;
	private static final ConcurrentHashMap<String, NSTimeZone> _zones = new ConcurrentHashMap<String, NSTimeZone>();

	private final TimeZone _zone;

	protected NSTimeZone(TimeZone zone) {
		_zone = (TimeZone) zone.clone();
		super.setID(zone.getID());
	}

	/** The zone of that name (an ID such as "America/Denver", or an abbreviation such as "PST"); null when unknown. */
	public static NSTimeZone timeZoneWithName(String name, boolean tryAbbreviation) {
		if (name == null) {
			return null;
		}
		NSTimeZone zone = _zones.get(name);
		if (zone != null) {
			return zone;
		}
		TimeZone tz = null;
		for (String id : TimeZone.getAvailableIDs()) {
			if (id.equals(name)) {
				tz = TimeZone.getTimeZone(id);
				break;
			}
		}
		if (tz == null && tryAbbreviation) {
			for (String id : TimeZone.getAvailableIDs()) {
				if (id.equalsIgnoreCase(name)) {
					tz = TimeZone.getTimeZone(id);
					break;
				}
			}
		}
		if (tz == null && (name.startsWith("GMT") || name.startsWith("UTC"))) {
			TimeZone parsed = TimeZone.getTimeZone(name.replace("UTC", "GMT"));
			if (!parsed.getID().equals("GMT") || name.equals("GMT") || name.equals("UTC")) {
				tz = parsed;
			}
		}
		if (tz == null) {
			return null;
		}
		zone = _zones.computeIfAbsent(tz.getID(), k -> new NSTimeZone(TimeZone.getTimeZone(k)));
		_zones.putIfAbsent(name, zone);
		return zone;
	}

	/** An NSTimeZone for any java.util.TimeZone. */
	public static NSTimeZone _nstimeZoneWithTimeZone(TimeZone zone) {
		if (zone == null) {
			return null;
		}
		if (zone instanceof NSTimeZone) {
			return (NSTimeZone) zone;
		}
		return _zones.computeIfAbsent(zone.getID(), k -> new NSTimeZone(zone));
	}

	/** The process's default zone (the JVM's default). */
	public static NSTimeZone defaultTimeZone() {
		return _nstimeZoneWithTimeZone(TimeZone.getDefault());
	}

	public static NSArray<String> knownTimeZoneNames() {
		return new NSArray<String>((Object[]) TimeZone.getAvailableIDs());
	}

	public String name() {
		return getID();
	}

	/** The short name in effect now, e.g. "MST" or "MDT". */
	public String abbreviation() {
		return _zone.getDisplayName(_zone.inDaylightTime(new Date()), TimeZone.SHORT, Locale.US);
	}

	/** The offset from GMT in effect now. */
	public int secondsFromGMT() {
		return _zone.getOffset(System.currentTimeMillis()) / 1000;
	}

	// ---- TimeZone

	@Override
	public int getOffset(int era, int year, int month, int day, int dayOfWeek, int milliseconds) {
		return _zone.getOffset(era, year, month, day, dayOfWeek, milliseconds);
	}

	@Override
	public int getOffset(long date) {
		return _zone.getOffset(date);
	}

	@Override
	public void setRawOffset(int offsetMillis) {
		throw new IllegalStateException("NSTimeZone is immutable");
	}

	@Override
	public int getRawOffset() {
		return _zone.getRawOffset();
	}

	@Override
	public int getDSTSavings() {
		return _zone.getDSTSavings();
	}

	@Override
	public boolean useDaylightTime() {
		return _zone.useDaylightTime();
	}

	@Override
	public boolean observesDaylightTime() {
		return _zone.observesDaylightTime();
	}

	@Override
	public boolean inDaylightTime(Date date) {
		return _zone.inDaylightTime(date);
	}

	@Override
	public boolean hasSameRules(TimeZone other) {
		return other != null && _zone.hasSameRules(other instanceof NSTimeZone ? ((NSTimeZone) other)._zone : other);
	}

	@Override
	public Object clone() {
		return this;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof NSTimeZone && getID().equals(((NSTimeZone) other).getID());
	}

	@Override
	public int hashCode() {
		return getID().hashCode();
	}

	@Override
	public String toString() {
		return getID();
	}
}
