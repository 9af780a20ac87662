/* Stand-in for WebObjects' EOAccess (com.brimemex.eoaccess), written for this project from its callers: value conversion between JDBC and the value classes of attributes. */
package com.brimemex.eoaccess;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Blob;
import java.sql.Clob;

import com.brimemex.foundation.NSData;
import com.brimemex.foundation.NSTimestamp;

/**
 * Converts values in both directions between JDBC and the value classes of attributes. convert
 * first reads a Clob into a String or a Blob into bytes, turning a read failure into
 * IllegalStateException. It then coerces the value by the target class name and returns it mostly
 * unchanged for a null or unrecognized name. toJDBC turns NSTimestamp and plain Dates into
 * Timestamps and NSData into bytes, and fits Booleans, strings and numbers to the attribute's
 * adaptor value type. A numeric string goes back through convert; a malformed one is returned as
 * given, and a blank one becomes null.
 */
final class _EOValueConversion {
	private _EOValueConversion() {
	}

	/** Converts a value read from JDBC (or given by the code) to the Java class named. */
	static Object convert(Object value, String className, String valueType) {
		if (value == null)
			return null;
		try {
			if (value instanceof Clob) {
				Clob c = (Clob) value;
				value = c.getSubString(1, (int) c.length());
			} else if (value instanceof Blob) {
				Blob b = (Blob) value;
				value = b.getBytes(1, (int) b.length());
			}
		} catch (java.sql.SQLException e) {
			throw new IllegalStateException(e);
		}
		if (className == null)
			return value;
		switch (className) {
		case "java.lang.String":
			if (value instanceof byte[])
				return new String((byte[]) value, java.nio.charset.StandardCharsets.UTF_8);
			return value.toString();
		case "java.lang.Integer":
			return value instanceof Integer ? value : Integer.valueOf(number(value).intValue());
		case "java.lang.Long":
			return value instanceof Long ? value : Long.valueOf(number(value).longValue());
		case "java.lang.Short":
			return Short.valueOf(number(value).shortValue());
		case "java.lang.Byte":
			return Byte.valueOf(number(value).byteValue());
		case "java.lang.Double":
			return value instanceof Double ? value : Double.valueOf(number(value).doubleValue());
		case "java.lang.Float":
			return Float.valueOf(number(value).floatValue());
		case "java.lang.Boolean":
			if (value instanceof Boolean)
				return value;
			if (value instanceof Number)
				return Boolean.valueOf(((Number) value).intValue() != 0);
			String s = value.toString().trim();
			return Boolean.valueOf(s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes") || s.equals("1") || s.equalsIgnoreCase("Y"));
		case "java.math.BigDecimal":
			if (value instanceof BigDecimal)
				return value;
			if (value instanceof BigInteger)
				return new BigDecimal((BigInteger) value);
			if (value instanceof Boolean)
				return ((Boolean) value).booleanValue() ? BigDecimal.ONE : BigDecimal.ZERO;
			return new BigDecimal(value.toString().trim());
		case "java.lang.Number":
			if (value instanceof Boolean)
				return Integer.valueOf(((Boolean) value).booleanValue() ? 1 : 0);
			if (value instanceof Number) {
				if (value instanceof Long && ((Long) value).longValue() == (int) ((Long) value).longValue())
					return Integer.valueOf(((Long) value).intValue());
				if (value instanceof BigInteger)
					return Long.valueOf(((BigInteger) value).longValue());
				return value;
			}
			return new BigDecimal(value.toString().trim());
		default:
		}
		if (className.equals(NSTimestamp.class.getName())) {
			if (value instanceof NSTimestamp)
				return value;
			if (value instanceof java.util.Date)
				return new NSTimestamp(((java.util.Date) value).getTime());
			if (value instanceof java.time.LocalDateTime)
				return new NSTimestamp(java.sql.Timestamp.valueOf((java.time.LocalDateTime) value).getTime());
			if (value instanceof java.time.LocalDate)
				return new NSTimestamp(java.sql.Date.valueOf((java.time.LocalDate) value).getTime());
			if (value instanceof java.time.OffsetDateTime)
				return new NSTimestamp(((java.time.OffsetDateTime) value).toInstant().toEpochMilli());
			return value;
		}
		if (className.equals(NSData.class.getName())) {
			if (value instanceof NSData)
				return value;
			if (value instanceof byte[])
				return new NSData((byte[]) value);
			if (value instanceof String)
				return new NSData(((String) value).getBytes(java.nio.charset.StandardCharsets.UTF_8));
			return value;
		}
		if (value instanceof Long && ((Long) value).longValue() == (int) ((Long) value).longValue() && className.equals("java.lang.Object"))
			return Integer.valueOf(((Long) value).intValue());
		return value;
	}

	private static Number number(Object value) {
		if (value instanceof Number)
			return (Number) value;
		if (value instanceof Boolean)
			return Integer.valueOf(((Boolean) value).booleanValue() ? 1 : 0);
		return new BigDecimal(value.toString().trim());
	}

	/** Converts a value to what is handed to PreparedStatement.setObject. */
	static Object toJDBC(Object value, EOAttribute attribute) {
		if (value == null)
			return null;
		if (value instanceof NSTimestamp)
			return new java.sql.Timestamp(((NSTimestamp) value).getTime());
		if (value instanceof java.util.Date && !(value instanceof java.sql.Timestamp) && !(value instanceof java.sql.Date) && !(value instanceof java.sql.Time))
			return new java.sql.Timestamp(((java.util.Date) value).getTime());
		if (value instanceof NSData)
			return ((NSData) value).bytes();
		if (value instanceof Boolean) {
			if (attribute != null && attribute.adaptorValueType() == EOAttribute.AdaptorNumberType)
				return Integer.valueOf(((Boolean) value).booleanValue() ? 1 : 0);
			if (attribute != null && attribute.adaptorValueType() == EOAttribute.AdaptorCharactersType)
				return ((Boolean) value).booleanValue() ? "true" : "false";
			return value;
		}
		if (attribute != null) {
			int t = attribute.adaptorValueType();
			if (t == EOAttribute.AdaptorCharactersType && !(value instanceof String) && !(value instanceof byte[]))
				return value.toString();
			if (t == EOAttribute.AdaptorNumberType && value instanceof String) {
				String s = ((String) value).trim();
				if (s.length() == 0)
					return null;
				try {
					return convert(s, attribute.className(), attribute.valueType());
				} catch (NumberFormatException e) {
					return value;
				}
			}
			if (t == EOAttribute.AdaptorNumberType && value instanceof Number)
				return convert(value, attribute.className().equals("java.lang.Number") ? null : attribute.className(), null);
		}
		if (value instanceof Enum)
			return value.toString();
		return value;
	}
}
