/* Stand-in for Project Wonder's ERXStringUtilities (er.extensions.foundation), written for this project from its callers. */
package er.extensions.foundation;

import java.nio.charset.StandardCharsets;

/** String helpers the application calls. */
public class ERXStringUtilities {

	/** The UTF-8 bytes of the string (null for null). */
	public static byte[] toUTF8Bytes(String string) {
		return string == null ? null : string.getBytes(StandardCharsets.UTF_8);
	}

	/** The string the UTF-8 bytes encode (null for null). */
	public static String fromUTF8Bytes(byte[] bytes) {
		return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
	}

	/** Null-safe equality: two nulls are equal. */
	public static boolean stringEqualsString(String s1, String s2) {
		return s1 == null ? s2 == null : s1.equals(s2);
	}
}
