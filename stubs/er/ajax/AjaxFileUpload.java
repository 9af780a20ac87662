/* Stand-in for Project Wonder's AjaxFileUpload (er.ajax), written for this project from its callers. */
package er.ajax;

import java.io.ByteArrayInputStream;

import com.brimemex.appserver.WOActionResults;
import com.brimemex.appserver.WOAssociation;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOElement;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSData;
import com.brimemex.foundation.NSDictionary;

import er.extensions.foundation.ERXProperties;

/**
 * A file field with an upload button: the file is posted through an Ajax request (with its
 * form's values), the page shows the upload's progress, and the element hands the file to the
 * bindings. The largest accepted file (bytes) is the setting
 * <code>er.ajax.AjaxFileRequestHandler.maxUploadSize</code> (none when unset).
 * Bindings: data (NSData), inputStream, filePath (the browser's file name), mimeType,
 * uploadProgress (an {@link AjaxUploadProgress} is set), succeededAction, failedAction,
 * finishedAction (run in this order as they apply), updateContainerID, onComplete, uploadLabel,
 * id, class, style.
 */
public class AjaxFileUpload extends AjaxDynamicElement {

	public AjaxFileUpload(String name, NSDictionary associations, WOElement template) {
		super(name, associations, template);
	}

	@Override
	protected void addRequiredWebResources(WOResponse response, WOContext context) {
		AjaxUtils.addAjaxCoreScript(response, context);
	}

	@Override
	public void appendToResponse(WOResponse response, WOContext context) {
		WOComponent component = context.component();
		addRequiredWebResources(response, context);
		String elementID = context.elementID();
		String id = stringValueForBinding("id", AjaxUtils.safeElementID(context) + "_upload", component);
		String label = stringValueForBinding("uploadLabel", "Upload", component);
		response.appendContentString("<span id=\"" + AjaxUtils.escapeHTML(id) + "\"");
		AjaxAttributes.append(response, this, component, "class", "style");
		response.appendContentString(">");
		response.appendContentString("<input type=\"file\" id=\"" + AjaxUtils.escapeHTML(id) + "_file\" name=\"" + AjaxUtils.escapeHTML(elementID) + "\"/> ");
		String upload = "var f = document.getElementById(" + AjaxUtils.quote(id + "_file") + "); if (!f.files || !f.files.length) { return false; }"
				+ " var p = document.getElementById(" + AjaxUtils.quote(id + "_progress") + ");"
				+ " var form = WHDAjax.form(f); var params = {}; if (!form) { params[" + AjaxUtils.quote(elementID) + "] = f.files[0]; }"
				+ " WHDAjax.request(" + AjaxUtils.quote(context.ajaxActionURL()) + ", { form: form, params: params,"
				+ " onProgress: function(loaded, total) { p.textContent = Math.round(100 * loaded / total) + '%'; },"
				+ " onComplete: function(xhr) { p.textContent = xhr.responseText; (" + AjaxAttributes.onCompleteFunction(this, component) + ")(xhr); } });"
				+ " return false;";
		response.appendContentString("<input type=\"button\" value=\"" + AjaxUtils.escapeHTML(label) + "\" onclick=\"" + AjaxUtils.escapeHTML(upload) + "\"/> ");
		response.appendContentString("<span id=\"" + AjaxUtils.escapeHTML(id) + "_progress\" class=\"AjaxUploadProgress\"></span>");
		appendChildrenToResponse(response, context);
		response.appendContentString("</span>");
	}

	/** Takes the posted file, hands it to the bindings and runs the actions; answers with a short status text. */
	@Override
	public WOActionResults handleRequest(WORequest request, WOContext context) {
		WOComponent component = context.component();
		context._setActionInvoked(true);
		String elementID = context.elementID();
		Object value = request.formValueForKey(elementID);
		NSData data = value instanceof NSData ? (NSData) value : null;
		String fileName = request.stringFormValueForKey(elementID + ".filename");
		String mimeType = request.stringFormValueForKey(elementID + ".mimetype");
		long size = data == null ? 0 : data.length();
		AjaxUploadProgress progress = new AjaxUploadProgress(fileName, size);
		setValueForBinding(progress, "uploadProgress", component);
		long maxSize = -1;
		String max = ERXProperties.stringForKey("er.ajax.AjaxFileRequestHandler.maxUploadSize");
		if (max != null && max.trim().length() > 0) {
			maxSize = Long.parseLong(max.trim());
		}
		if (data == null || fileName == null || fileName.length() == 0) {
			progress.setFailure(new Exception("No file was uploaded."));
		}
		else if (maxSize >= 0 && size > maxSize) {
			progress.setFailure(new Exception("The file is larger than " + maxSize + " bytes."));
		}
		else {
			setValueForBinding(data, "data", component);
			setValueForBinding(new ByteArrayInputStream(data.bytes()), "inputStream", component);
			setValueForBinding(fileName, "filePath", component);
			setValueForBinding(mimeType, "mimeType", component);
			progress.setValue(size);
			progress.setDone(true);
			run("succeededAction", component);
		}
		if (progress.isFailed()) {
			run("failedAction", component);
		}
		run("finishedAction", component);
		WOResponse response = AjaxUtils.createResponse(request, context);
		response.setHeader("text/plain; charset=UTF-8", "content-type");
		response.appendContentString(progress.isFailed() ? String.valueOf(progress.failure().getMessage()) : "100%");
		return response;
	}

	private void run(String actionBinding, WOComponent component) {
		WOAssociation action = associationNamed(actionBinding);
		if (action != null) {
			action.valueInComponent(component);
		}
	}
}
