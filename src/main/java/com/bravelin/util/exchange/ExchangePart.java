/*
 * Body part that takes its attributes from a PartProxy, fetching each one lazily on first read and
 * caching it in a field. A value given through a setter replaces the cached one, so the proxy is
 * no longer asked for it. The attachment flag in the constructor sets the disposition that
 * multipart text rendering checks to list a part by its file name.
 */
package com.bravelin.util.exchange;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.activation.DataHandler;
import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.internet.ContentType;
import javax.mail.internet.ParseException;

public class ExchangePart extends BodyPart implements PartProxy{

	/**
	 * Leaves the proxy unset, so setPartProxy must be called before any getter whose value has not
	 * been set directly.
	 */
	public ExchangePart() {
		
	}
	
	/**
	 * The disposition is set locally rather than read from the proxy, and the local setter only
	 * assigns a field.
	 */
	public ExchangePart(PartProxy partProxy, boolean isAttachment) {
		setPartProxy(partProxy);
		if (isAttachment) {
			try {
				this.setDisposition("attachment");
			} catch (MessagingException mex) {
				//Ignore Exception
			}
		}
	}
	
	private PartProxy _partProxy;
	public void setPartProxy(PartProxy partProxy) {
		_partProxy = partProxy;
	}
	
	/**
	 * Caching rule shared by the attribute getters below: null means not yet fetched, so a proxy
	 * that returns null is asked again on every call.
	 */
	private String _fileName = null;
	@Override
	public String getFileName() throws MessagingException {
		if (_fileName == null) {
			_fileName = _partProxy.getFileName();
		}
		return _fileName;
	}	

	@Override
	public void setFileName(String fileName) throws MessagingException {
		_fileName = fileName;
	}
	
	private String _contentType = null;
	@Override
	public String getContentType() throws MessagingException {
		if (_contentType == null) {
			_contentType = _partProxy.getContentType();
		}
		return _contentType;
	}

	public void setContentType(String contentType) {
		_contentType = contentType;
	}
	
	private DataHandler _dataHandler = null;
	@Override
	public DataHandler getDataHandler() throws MessagingException {
		if (_dataHandler == null) {
			_dataHandler = _partProxy.getDataHandler();
		}
		return _dataHandler;
	}

	@Override
	public void setDataHandler(DataHandler dh) throws MessagingException {
		_dataHandler = dh;
	}	
	
	private String _description = null;
	@Override
	public String getDescription() throws MessagingException {
		if (_description == null) {
			_description = _partProxy.getDescription();
		}
		return _description;
	}

	@Override
	public void setDescription(String description) throws MessagingException {
		_description = description;
	}	

	private String _disposition = null;
	@Override
	public String getDisposition() throws MessagingException {
		if (_disposition == null) {
			_disposition = _partProxy.getDisposition();
		}
		return _disposition;
	}

	@Override
	public void setDisposition(String disposition) throws MessagingException {
		_disposition = disposition;
	}

	@Override
	public boolean isMimeType(String mimeType) throws MessagingException {
		if (_mimeType == null) {
			return _partProxy.isMimeType(mimeType);
		} else {
            try {
                ContentType object = new ContentType(_mimeType);
                return object.match(mimeType);
            }
            catch (ParseException ex) {
                return _mimeType.equalsIgnoreCase(mimeType);
            }
		}
	}
	
	/**
	 * Kept apart from the content type: setMimeType affects isMimeType, while setContentType does
	 * not.
	 */
	private String _mimeType = null;
	public String getMimeType() {
		return _mimeType;
	}

	public void setMimeType(String contentType) {
		_mimeType = contentType;
	}

	private Object _content = null;
	@Override
	public Object getContent() throws IOException, MessagingException {
		if (_content == null) {
			_content = _partProxy.getContent();
		}
		return _content;
	}

	/**
	 * Only a Multipart can be stored this way, so a part can hold nested parts instead of content
	 * supplied by the proxy.
	 */
	public void setContent(Multipart content) throws MessagingException {
		_content = content;
	}
	
	/**
	 * Not cached, so each call reaches the proxy.
	 */
	@Override
	public int getSize() throws MessagingException {
		return _partProxy.getSize();
	}

	@Override
	public void addHeader(String name, String value) throws MessagingException {
		throw new FeatureNotImplementedException();
	}

	@Override
	public Enumeration<Object> getAllHeaders() throws MessagingException {
		throw new FeatureNotImplementedException();
	}

	@Override
	public String[] getHeader(String name) throws MessagingException {
		throw new FeatureNotImplementedException();
	}

	@Override
	public InputStream getInputStream() throws IOException, MessagingException {
		throw new FeatureNotImplementedException();
	}

	@Override
	public int getLineCount() throws MessagingException {
		throw new FeatureNotImplementedException();
	}

	@Override
	public Enumeration<Object> getMatchingHeaders(String[] names) throws MessagingException {
		throw new FeatureNotImplementedException();
	}

	@Override
	public Enumeration<Object> getNonMatchingHeaders(String[] names) throws MessagingException {
		throw new FeatureNotImplementedException();
	}

	@Override
	public void removeHeader(String name) throws MessagingException {
		throw new FeatureNotImplementedException();
	}

	@Override
	public void setContent(Object arg0, String arg1) throws MessagingException {
		throw new FeatureNotImplementedException();
	}

	@Override
	public void setHeader(String name, String value) throws MessagingException {
		throw new FeatureNotImplementedException();
	}

	@Override
	public void setText(String text) throws MessagingException {
		throw new FeatureNotImplementedException();
	}

	@Override
	public void writeTo(OutputStream stream) throws IOException, MessagingException {
		throw new FeatureNotImplementedException();
	}
}
