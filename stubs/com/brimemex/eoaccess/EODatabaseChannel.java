/* Stand-in for WebObjects' EOAccess EODatabaseChannel (com.brimemex.eoaccess), written for this project from its callers. */
package com.brimemex.eoaccess;

/** The channel of a database context: wraps the adaptor channel that runs its statements. */
public class EODatabaseChannel {
	private final EODatabaseContext _context;
	private final EOAdaptorChannel _adaptorChannel;

	public EODatabaseChannel(EODatabaseContext context) {
		_context = context;
		_adaptorChannel = context.adaptorContext().createAdaptorChannel();
	}

	public EODatabaseContext databaseContext() {
		return _context;
	}

	/** The adaptor channel, opened. */
	public EOAdaptorChannel adaptorChannel() {
		if (!_adaptorChannel.isOpen())
			_adaptorChannel.openChannel();
		return _adaptorChannel;
	}

	public boolean isFetchInProgress() {
		return _adaptorChannel.isFetchInProgress();
	}

	public void cancelFetch() {
		_adaptorChannel.cancelFetch();
	}
}
