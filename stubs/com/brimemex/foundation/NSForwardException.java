/* Stand-in for WebObjects' Foundation NSForwardException (com.brimemex.foundation), written for this project from its callers. */
package com.brimemex.foundation;

import java.lang.reflect.InvocationTargetException;

/**
 * A runtime exception that carries a checked exception (or any throwable) further up.
 */
public class NSForwardException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	private final Throwable _originalException;

	public NSForwardException(Throwable throwable) {
		this(throwable, null);
	}

	public NSForwardException(Throwable throwable, String message) {
		super(message != null ? message : (throwable == null ? null : throwable.toString()), _unwrap(throwable));
		_originalException = _unwrap(throwable);
	}

	private static Throwable _unwrap(Throwable throwable) {
		Throwable t = throwable;
		while (t instanceof InvocationTargetException && ((InvocationTargetException) t).getTargetException() != null) {
			t = ((InvocationTargetException) t).getTargetException();
		}
		return t;
	}

	/** The carried exception. */
	public Throwable originalException() {
		return _originalException;
	}

	/** A RuntimeException passes as it is; anything else is wrapped. */
	public static RuntimeException _runtimeExceptionForThrowable(Throwable throwable) {
		Throwable t = _unwrap(throwable);
		if (t instanceof RuntimeException) {
			return (RuntimeException) t;
		}
		if (t instanceof Error) {
			throw (Error) t;
		}
		return new NSForwardException(t);
	}
}
