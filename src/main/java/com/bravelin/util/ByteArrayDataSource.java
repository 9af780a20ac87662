package com.bravelin.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

/**
 * Read-only DataSource over a byte array with a given content type, e.g. for attaching an
 * embedded resource to a mail message.
 */
public class ByteArrayDataSource implements DataSource {

	private final byte[] _data;
	private final String _contentType;

	/**
	 * @param data
	 *            the bytes served (null serves no bytes)
	 * @param contentType
	 *            the MIME type; null gives "application/octet-stream"
	 */
	public ByteArrayDataSource(byte[] data, String contentType) {
		_data = (data == null) ? new byte[0] : data;
		_contentType = (contentType == null) ? "application/octet-stream" : contentType;
	}

	public InputStream getInputStream() throws IOException {
		return new ByteArrayInputStream(_data);
	}

	public OutputStream getOutputStream() throws IOException {
		throw new IOException("ByteArrayDataSource is read-only");
	}

	public String getContentType() {
		return _contentType;
	}

	public String getName() {
		return "";
	}

}
