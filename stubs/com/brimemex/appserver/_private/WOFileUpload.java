/* Stand-in for WebObjects' WOFileUpload (com.brimemex.appserver._private), written for this project from its callers. */
package com.brimemex.appserver._private;

import com.brimemex.appserver.WOAssociation;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOElement;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSData;
import com.brimemex.foundation.NSDictionary;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A file input (its form needs enctype="multipart/form-data"). On submit, data gets the file's bytes,
 * filePath its name, mimeType its type, inputStream a stream of it; the bound outputStream gets them written.
 */
public class WOFileUpload extends WOInput {
	private final WOAssociation _data;
	private final WOAssociation _filePath;
	private final WOAssociation _mimeType;
	private final WOAssociation _inputStream;
	private final WOAssociation _outputStream;

	public WOFileUpload(String name, NSDictionary associations, WOElement template) {
		super("input", associations, null);
		_data = (WOAssociation) _associations.removeObjectForKey("data");
		_filePath = (WOAssociation) _associations.removeObjectForKey("filePath");
		_mimeType = (WOAssociation) _associations.removeObjectForKey("mimeType");
		_inputStream = (WOAssociation) _associations.removeObjectForKey("inputStream");
		_outputStream = (WOAssociation) _associations.removeObjectForKey("outputStream");
		// In this stub, streamToFilePath is removed from the bindings and otherwise ignored, so no
		// file is written on the server. WebObjects instead streams the uploaded bytes to the file
		// path that binding names.
		_associations.removeObjectForKey("streamToFilePath");
		_associations.removeObjectForKey("bufferSize");
		_associations.removeObjectForKey("copyData");
		_associations.removeObjectForKey("type");
	}

	protected String type() {
		return "file";
	}

	protected void _appendValueAttributeToResponse(WOResponse response, WOContext context) {
	}

	public void takeValuesFromRequest(WORequest request, WOContext context) {
		WOComponent component = context.component();
		if (disabledInComponent(component) || !context._wasFormSubmitted())
			return;
		String name = nameInContext(context, component);
		Object d = request.formValueForKey(name);
		String fileName = request.stringFormValueForKey(name + ".filename");
		String type = request.stringFormValueForKey(name + ".mimetype");
		NSData data = d instanceof NSData ? (NSData) d : null;
		if (d instanceof String && fileName == null)
			return;
		if (_filePath != null && _filePath.isValueSettable())
			_filePath.setValue(fileName, component);
		if (_mimeType != null && _mimeType.isValueSettable())
			_mimeType.setValue(type, component);
		if (_data != null && _data.isValueSettable())
			_data.setValue(data, component);
		if (_inputStream != null && _inputStream.isValueSettable())
			_inputStream.setValue(data == null ? null : new ByteArrayInputStream(data.bytes()), component);
		// outputStream: the component's stream gets the file's bytes written into it
		Object out = _outputStream == null ? null : _outputStream.valueInComponent(component);
		if (out instanceof OutputStream && data != null) {
			try {
				((OutputStream) out).write(data.bytes());
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
