package com.bravelin.util;

/**
 * Runs a Timeable on its own thread, polling every _rate ms. execute() throws TimeExpiredException
 * once it runs past length ms.
 */
public class ThreadTimer extends Thread {
	
	protected int _rate = 100;
	
	private int _length;
	private int _elapsed;
	
	private Throwable _throwable;
	
	private Timeable _timeable;
	
	private volatile boolean _stop = false;
	private boolean _timedOut = false;
	
	
	/********************************************************************************
	 *  Inner Classes
	 *******************************************************************************/
	public interface Timeable {
	
		public void executeUntilTimeout() throws Throwable;
		
	}
	
	
	public static class TimeExpiredException extends RuntimeException {
		public TimeExpiredException() {
			super();
		}
		public TimeExpiredException(String msg) {
			super(msg);
		}
	}
	
	/**
	 * Hook that allows for the transfer of objects from the Timeable to the caller of execute().<br>
	 * Throw it from executeUntilTimeout(); execute() rethrows it:<br>
	 * <code>
	 *		throw new ThreadTimer.ObjectReturnException(someObject);
	 * </code>
	 */
	public static class ObjectReturnException extends Exception {
		private Object[] _obj;
		
		public ObjectReturnException(Object... obj) {
			super("This exception contains a data object intended as a return value from ThreadTimer.");
			_obj = obj;
		}
		
		/**
		 * Returns the first object in the ObjectReturnException.
		 * @return
		 */
		public Object object() {
			if (_obj == null || _obj.length == 0)			return null;
			return _obj[0];
		}
		
		/**
		 * Returns the <code>index</code>th object in the ObjectReturnException.
		 * @return
		 */
		public Object object(int index) {
			if (_obj == null || _obj.length == 0)			return null;
			// A negative index is not checked and throws ArrayIndexOutOfBoundsException.
			if (index >= _obj.length)						return null;
			return _obj[index];
		}
	}
	
	
	/********************************************************************************
	 * Methods
	 *******************************************************************************/

	public ThreadTimer(int length, Timeable timeable) {
		_length = length;
		_timeable = timeable;
		_elapsed = 0;
	}

	/**
	 * Blocks until the timer ends, and works only once, since a second start() throws
	 * IllegalThreadStateException.
	 */
	public void execute() throws ObjectReturnException, Throwable {
		start();
		try {
			join();
		}  catch (InterruptedException e) {
			cancel();
			Thread.currentThread().interrupt();
			throw e;
		}
		if (throwable() != null)
			throw throwable();
	}
	
	/**
	 * Records no throwable, so execute() returns normally.
	 */
	public synchronized void cancel() {
		_stop = true;
	}
	
	public synchronized void reset() {
		_elapsed = 0;
		_stop = false;
	}

	private static class TimeableThread extends Thread {
		private Timeable _timeable;
		private ThreadTimer _threadTimer;
		public TimeableThread(Timeable timeable, ThreadTimer threadTimer) {
			_timeable = timeable;
			_threadTimer = threadTimer;
		}

		@Override
		public void run() {
			try {
				_timeable.executeUntilTimeout();
			} catch (Throwable t) {
				_threadTimer.setThrowable(t);
			}
		}
	}
	
	private synchronized Throwable throwable() {
		return _throwable;
	}
	
	private synchronized void setThrowable(Throwable t) {
		if (_throwable == null)
			_throwable = t;
	}
	
	@Override
	public void run() {
		Thread thread = new TimeableThread(_timeable, this);
		thread.start();
		while (!_stop) {
			try {
				Thread.sleep(_rate);
			} catch (InterruptedException ioe) {
				continue;
			}
			synchronized(this) {
				// Rechecked under the lock so a cancel() during the sleep neither counts the tick
				// nor times out.
				if (!_stop) {
					_elapsed += _rate;
					// Checked before the deadline, so a Timeable that finished in the last tick is
					// not reported as timed out.
					if (!thread.isAlive())
						break;		// timeableThread finished before timer completion, whether by error or successful execution
					// Strictly greater: with length 1000 and rate 100, the timeout fires on the
					// 11th tick, at 1100 ms.
					if (_elapsed > _length) {
						_stop = true;
						setThrowable(new TimeExpiredException("Timeout"));
						// interrupt() only requests a stop. A Timeable that ignores it keeps
						// running.
						thread.interrupt();
					}
				}
			}
		}
		// timeableThread should be done by now one way or another, but to be sure...
		if (thread.isAlive()) {
			thread.interrupt();
		}
	}
}
