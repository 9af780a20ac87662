/* Stand-in for WebObjects' Foundation NSValidation (com.brimemex.foundation), written for this project from its callers. */
package com.brimemex.foundation;

/**
 * Validation of values by key, and the exception a failed validation raises.
 */
public interface NSValidation {

	public Object validateValueForKey(Object value, String key) throws ValidationException;

	public Object validateTakeValueForKeyPath(Object value, String keyPath) throws ValidationException;

	/** Raised when a value fails validation; may name the object and the key. */
	public static class ValidationException extends RuntimeException {
		private static final long serialVersionUID = 1L;

		private final transient Object _object;
		private final String _key;

		public ValidationException(String message) {
			this(message, null, null);
		}

		public ValidationException(String message, Object object, String key) {
			super(message);
			_object = object;
			_key = key;
		}

		public Object object() {
			return _object;
		}

		public String key() {
			return _key;
		}
	}
}
