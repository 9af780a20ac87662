/* Stand-in for WebObjects' WOFileUploadSupport (com.brimemex.appserver._private), written for this project from its callers. */
package com.brimemex.appserver._private;

import com.brimemex.appserver.WOMultipartIterator;
import com.brimemex.appserver.WORequest;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;

/** Reads every part of a multipart body into a dictionary of form values in one go. */
public class WOFileUploadSupport {
	public static NSDictionary getFormValuesFromMultipartContent(WORequest request) {
		NSMutableDictionary values = new NSMutableDictionary();
		WOMultipartIterator it = new WOMultipartIterator(request);
		WOMultipartIterator.WOFormData fd;
		while ((fd = it._nextFormData()) != null) {
			if (fd.name() == null)
				continue;
			if (fd.isFileUpload()) {
				_add(values, fd.name(), fd.formData());
				_add(values, fd.name() + ".filename", fd.fileName());
				_add(values, fd.name() + ".mimetype", fd.contentType());
			} else
				_add(values, fd.name(), fd.formValue());
		}
		return values;
	}

	private static void _add(NSMutableDictionary values, String key, Object value) {
		if (value == null)
			return;
		NSMutableArray a = (NSMutableArray) values.objectForKey(key);
		if (a == null) {
			a = new NSMutableArray();
			values.setObjectForKey(a, key);
		}
		a.addObject(value);
	}
}
