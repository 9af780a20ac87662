/* Stand-in for the EWS Java connector's jec.dto.EWSFolderDTO, written for this project from its callers (util/exchange/ews). */
package jec.dto;

/**
 * A mailbox folder: its id and display name.
 */
public class EWSFolderDTO {

	private final String _id;
	private final String _displayName;

	public EWSFolderDTO(String id, String displayName) {
		_id = id;
		_displayName = displayName;
	}

	public String getId() {
		return _id;
	}

	public String getDisplayName() {
		return _displayName;
	}

	@Override
	public String toString() {
		return _displayName + " (" + _id + ")";
	}
}
