/* Stand-in for WebObjects' Foundation NSComparator (com.brimemex.foundation), written for this project from its callers. */
package com.brimemex.foundation;

/**
 * Orders two objects: OrderedAscending (-1) when the first comes first, OrderedSame, OrderedDescending.
 */
public abstract class NSComparator {
	public static final int OrderedAscending = -1;
	public static final int OrderedSame = 0;
	public static final int OrderedDescending = 1;

	public static final NSComparator AscendingCaseInsensitiveStringComparator = new CaseInsensitiveStringComparator();

	public NSComparator() {
	}

	public abstract int compare(Object object1, Object object2) throws ComparisonException;

	/** Raised when two objects cannot be compared. */
	public static class ComparisonException extends RuntimeException {
		private static final long serialVersionUID = 1L;

		public ComparisonException(String message) {
			super(message);
		}
	}

	/** Strings in ascending order, ignoring case. */
	private static final class CaseInsensitiveStringComparator extends NSComparator {
		@Override
		public int compare(Object object1, Object object2) throws ComparisonException {
			if (!(object1 instanceof String) || !(object2 instanceof String)) {
				throw new ComparisonException("Unable to compare objects as strings: " + object1 + ", " + object2);
			}
			int r = ((String) object1).compareToIgnoreCase((String) object2);
			return r < 0 ? OrderedAscending : (r > 0 ? OrderedDescending : OrderedSame);
		}
	}
}
