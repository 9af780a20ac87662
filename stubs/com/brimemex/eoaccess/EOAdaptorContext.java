/* Stand-in for WebObjects' EOAccess EOAdaptorContext (com.brimemex.eoaccess), written for this project from its callers. */
package com.brimemex.eoaccess;

import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;

/** A transaction scope of an adaptor (one database connection); it makes the adaptor channels. */
public abstract class EOAdaptorContext {
	private final EOAdaptor _adaptor;
	protected final NSMutableArray<EOAdaptorChannel> _channels = new NSMutableArray<EOAdaptorChannel>();
	protected int _transactionNestingLevel;

	public EOAdaptorContext(EOAdaptor adaptor) {
		_adaptor = adaptor;
	}

	public EOAdaptor adaptor() {
		return _adaptor;
	}

	public abstract EOAdaptorChannel createAdaptorChannel();

	public NSArray<EOAdaptorChannel> channels() {
		return _channels;
	}

	public boolean hasOpenChannels() {
		for (EOAdaptorChannel c : _channels)
			if (c.isOpen())
				return true;
		return false;
	}

	public boolean hasBusyChannels() {
		for (EOAdaptorChannel c : _channels)
			if (c.isFetchInProgress())
				return true;
		return false;
	}

	public abstract void beginTransaction();

	public abstract void commitTransaction();

	public abstract void rollbackTransaction();

	public boolean hasOpenTransaction() {
		return _transactionNestingLevel > 0;
	}

	public int transactionNestingLevel() {
		return _transactionNestingLevel;
	}

	/**
	 * This stub only raises the nesting level; the library's transactionDidBegin also posts the
	 * begin-transaction notification to observers.
	 */
	public void transactionDidBegin() {
		_transactionNestingLevel++;
	}

	/**
	 * Likewise no commit notification is posted here, unlike the library.
	 */
	public void transactionDidCommit() {
		if (_transactionNestingLevel > 0)
			_transactionNestingLevel--;
	}

	public void transactionDidRollback() {
		if (_transactionNestingLevel > 0)
			_transactionNestingLevel--;
	}
}
