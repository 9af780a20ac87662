/* Stand-in for the EWS Java connector's jec.dto.AttachmentInfoDTO, written for this project from its callers (util/exchange/ews/EwsMessageProxy). */
package jec.dto;

/**
 * An attachment as listed in an e-mail: its id (for getFullAttachment) and name.
 */
public class AttachmentInfoDTO {

	private final String _id;
	private final String _name;

	public AttachmentInfoDTO(String id, String name) {
		_id = id;
		_name = name;
	}

	public String getId() {
		return _id;
	}

	public String getName() {
		return _name;
	}
}
