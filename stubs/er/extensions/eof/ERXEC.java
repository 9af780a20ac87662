/* Stand-in for Project Wonder's ERXEC (er.extensions.eof), written for this project from its callers. */
package er.extensions.eof;

import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOObjectStore;

import java.util.ArrayList;
import java.util.List;

/**
 * An editing context that locks itself for the request being handled: used by a thread that
 * handles a request and holds no lock on it, it is locked until the request ends (the application
 * calls {@link #unlockAllContextsForCurrentThread()} then). Other threads lock it themselves.
 */
public class ERXEC extends EOEditingContext {
	/** The contexts locked for the request of the current thread; null on a thread not handling one. */
	private static final ThreadLocal<List<EOEditingContext>> _autoLocked = new ThreadLocal<List<EOEditingContext>>();

	public ERXEC() {
		super();
	}

	public ERXEC(EOObjectStore parentObjectStore) {
		super(parentObjectStore);
	}

	/** Locks this context for the rest of the request, when the current thread handles one and holds no lock on it. */
	protected void autoLock() {
		List<EOEditingContext> locked = _autoLocked.get();
		if (locked != null && !_isLockedByCurrentThread()) {
			lock();
			locked.add(this);
		}
	}

	/** Called by the application when the current thread starts handling a request. */
	public static void _startAutoLocking() {
		_autoLocked.set(new ArrayList<EOEditingContext>());
	}

	/** Unlocks the contexts locked for the current thread's request (those still locked by it). */
	public static void unlockAllContextsForCurrentThread() {
		List<EOEditingContext> locked = _autoLocked.get();
		_autoLocked.remove();
		for (int i = locked == null ? -1 : locked.size() - 1; i >= 0; i--) {
			if (locked.get(i)._isLockedByCurrentThread()) {
				locked.get(i).unlock();
			}
		}
	}
}
