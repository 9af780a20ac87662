/* Stand-in for the EWS Java connector's jec.dto.EmailAddressDTO, written for this project from its callers (util/exchange/ews/EwsMessageProxy). */
package jec.dto;

/**
 * A mail address with its display name (which may be null).
 */
public class EmailAddressDTO {

	private final String _name;
	private final String _emailAddress;

	public EmailAddressDTO(String name, String emailAddress) {
		_name = name;
		_emailAddress = emailAddress;
	}

	public String getName() {
		return _name;
	}

	public String getEmailAddress() {
		return _emailAddress;
	}
}
