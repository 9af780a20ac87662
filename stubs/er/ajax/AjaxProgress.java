/* Stand-in for Project Wonder's AjaxProgress (er.ajax), written for this project from its callers. */
package er.ajax;

/**
 * The progress of a long task that a page shows while a background thread works: value of
 * maximum, status text, done / canceled / failed. Thread-safe.
 */
public class AjaxProgress {
	private long _value;
	private long _maximum;
	private String _status;
	private boolean _done;
	private boolean _canceled;
	private Throwable _failure;
	private boolean _started;

	public AjaxProgress(long maximum) {
		_maximum = maximum;
	}

	public synchronized long value() {
		return _value;
	}

	public synchronized void setValue(long value) {
		_value = value;
		_started |= value > 0;
	}

	public synchronized long maximum() {
		return _maximum;
	}

	public synchronized void setMaximum(long maximum) {
		_maximum = maximum;
	}

	/** The share done, 0 to 1. */
	public synchronized double percentage() {
		if (_maximum <= 0) {
			return _done ? 1 : 0;
		}
		return Math.min(1.0, Math.max(0.0, (double) _value / _maximum));
	}

	public synchronized String status() {
		return _status;
	}

	public synchronized void setStatus(String status) {
		_status = status;
		_started = true;
	}

	public synchronized boolean isDone() {
		return _done;
	}

	public synchronized void setDone(boolean done) {
		_done = done;
		_started |= done;
	}

	/** Whether the task has reported anything (status, a value above 0, done or failure) since made or reset. */
	public synchronized boolean isStarted() {
		return _started;
	}

	/** Back to the start: value 0, no status, not done, canceled or failed. */
	public synchronized void reset() {
		_value = 0;
		_status = null;
		_done = false;
		_canceled = false;
		_failure = null;
		_started = false;
	}

	/** Asks the task to stop; the task sees it with {@link #isCanceled()}. */
	public synchronized void cancel() {
		_canceled = true;
	}

	public synchronized boolean isCanceled() {
		return _canceled;
	}

	public synchronized Throwable failure() {
		return _failure;
	}

	/** Records why the task failed; the task counts as done. */
	public synchronized void setFailure(Throwable failure) {
		_failure = failure;
		_done = true;
		_started = true;
	}

	public synchronized boolean isFailed() {
		return _failure != null;
	}

	public synchronized boolean isSucceeded() {
		return _done && _failure == null && !_canceled;
	}
}
