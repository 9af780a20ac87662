/* Stand-in for the EWS Java connector's jec.dto.AttachmentDTO, written for this project from its callers (util/exchange/ews/AttachmentPartProxy). */
package jec.dto;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * An attachment with its content.
 */
public class AttachmentDTO {

	private final String _name;
	private final String _contentType;
	private final byte[] _byteData;

	public AttachmentDTO(String name, String contentType, byte[] byteData) {
		_name = name;
		_contentType = contentType;
		_byteData = byteData;
	}

	public String getName() {
		return _name;
	}

	public String getContentType() {
		return _contentType;
	}

	public byte[] getByteData() {
		return _byteData;
	}

	/**
	 * A new stream over the content, or null when there is none.
	 */
	public InputStream getInputStreamContent() {
		return (_byteData == null) ? null : new ByteArrayInputStream(_byteData);
	}
}
