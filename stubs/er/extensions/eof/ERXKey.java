/* Stand-in for Project Wonder's ERXKey (er.extensions.eof), written for this project from its callers. */
package er.extensions.eof;

/** A typed key (path) of an enterprise object; read with ERXGenericRecord.valueForKey(ERXKey). */
public class ERXKey<T> {
	private final String _key;

	public ERXKey(String key) {
		_key = key;
	}

	/** The key path. */
	public String key() {
		return _key;
	}

	@Override
	public String toString() {
		return _key;
	}
}
