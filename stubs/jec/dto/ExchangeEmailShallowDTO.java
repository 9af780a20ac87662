/* Stand-in for the EWS Java connector's jec.dto.ExchangeEmailShallowDTO, written for this project from its callers (util/exchange/ews). */
package jec.dto;

/**
 * An e-mail as listed in a folder: its id and subject.
 */
public class ExchangeEmailShallowDTO {

	private final String _id;
	private final String _subject;

	public ExchangeEmailShallowDTO(String id, String subject) {
		_id = id;
		_subject = subject;
	}

	public String getId() {
		return _id;
	}

	public String getSubject() {
		return _subject;
	}
}
