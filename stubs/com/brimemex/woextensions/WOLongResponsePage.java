/* Stand-in for WebObjects' WOLongResponsePage (com.brimemex.woextensions), written for this project from its callers. */
package com.brimemex.woextensions;

import com.brimemex.appserver.WOActionResults;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;

import org.apache.log4j.Logger;

/**
 * A page for a long task: the first time it is drawn, performAction() starts on a thread of its
 * own. The page reloads itself every refreshInterval() seconds (Refresh header to its
 * "WOMetaRefresh" action); each reload shows refreshPageForStatus(status()) until the task ends, then
 * pageForResult(result) or pageForException(exception). cancel() sets isCancelled() and shows
 * cancelPageForStatus(status()).
 */
public abstract class WOLongResponsePage extends WOComponent implements Runnable {
	private static final Logger _logger = Logger.getLogger(WOLongResponsePage.class);
	public static final String REFRESH_SENDER_ID = "WOMetaRefresh";

	private volatile Object _status;
	private volatile Object _result;
	private volatile Exception _exception;
	private volatile boolean _done;
	private volatile boolean _cancelled;
	private volatile boolean _started;
	private double _refreshInterval;

	public WOLongResponsePage(WOContext context) {
		super(context);
	}

	public abstract Object performAction();

	public void run() {
		try {
			setResult(performAction());
		} catch (Exception e) {
			_logger.error("Long response task failed", e);
			_exception = e;
		} catch (Error e) {
			_logger.error("Long response task failed", e);
			_exception = new RuntimeException(e);
		} finally {
			_done = true;
		}
	}

	protected void _start() {
		if (!_started) {
			_started = true;
			Thread t = new Thread(this, getClass().getSimpleName() + "-LongResponse");
			t.setDaemon(true);
			t.start();
		}
	}

	public Object status() { return _status; }
	public void setStatus(Object status) { _status = status; }
	public Object result() { return _result; }
	public void setResult(Object result) { _result = result; }
	public Exception exception() { return _exception; }
	public boolean isDone() { return _done; }
	public boolean isCancelled() { return _cancelled; }
	public void setCancelled(boolean cancelled) { _cancelled = cancelled; }
	public double refreshInterval() { return _refreshInterval; }
	public void setRefreshInterval(double seconds) { _refreshInterval = seconds; }

	public WOComponent refreshPageForStatus(Object status) {
		return this;
	}

	public WOComponent pageForResult(Object result) {
		return this;
	}

	public WOComponent pageForException(Exception exception) {
		throw new RuntimeException("Long response task failed: " + exception, exception);
	}

	public WOComponent cancelPageForStatus(Object status) {
		return this;
	}

	/** The action of each reload. */
	public WOComponent refresh() {
		if (_done) {
			if (_exception != null)
				return pageForException(_exception);
			return pageForResult(_result);
		}
		return refreshPageForStatus(_status);
	}

	public WOComponent cancel() {
		setCancelled(true);
		return cancelPageForStatus(_status);
	}

	public WOActionResults invokeAction(WORequest request, WOContext context) {
		if (REFRESH_SENDER_ID.equals(context.senderID())) {
			context._setActionInvoked(true);
			return refresh();
		}
		return super.invokeAction(request, context);
	}

	/** The URL of the next reload. */
	public String refreshURL() {
		WOContext context = context();
		String sid = context.session().storesIDsInURLs() ? context.session().sessionID() + "/" : "";
		return context.urlWithRequestHandlerKey(application().componentRequestHandlerKey(), sid + context.contextID() + "." + REFRESH_SENDER_ID, null);
	}

	public void appendToResponse(WOResponse response, WOContext context) {
		_start();
		super.appendToResponse(response, context);
		if (!_done) {
			int seconds = (int) Math.max(1, Math.round(_refreshInterval > 0 ? _refreshInterval : 1));
			response.setHeader(seconds + ";url=" + refreshURL(), "Refresh");
		}
	}
}
