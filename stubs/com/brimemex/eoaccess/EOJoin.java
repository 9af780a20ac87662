/* Stand-in for WebObjects' EOAccess EOJoin (com.brimemex.eoaccess), written for this project from its callers. */
package com.brimemex.eoaccess;

/** One source attribute to destination attribute pair of a relationship. */
public class EOJoin {
	private final EOAttribute _source;
	private final EOAttribute _destination;

	public EOJoin(EOAttribute source, EOAttribute destination) {
		_source = source;
		_destination = destination;
	}

	public EOAttribute sourceAttribute() {
		return _source;
	}

	public EOAttribute destinationAttribute() {
		return _destination;
	}

	public String toString() {
		return "<EOJoin " + (_source == null ? null : _source.name()) + " -> " + (_destination == null ? null : _destination.name()) + ">";
	}
}
