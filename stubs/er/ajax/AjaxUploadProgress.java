/* Stand-in for Project Wonder's AjaxUploadProgress (er.ajax), written for this project from its callers. */
package er.ajax;

/** The progress of a file upload made with {@link AjaxFileUpload}: bytes received of the file's size. */
public class AjaxUploadProgress extends AjaxProgress {
	private final String _fileName;

	public AjaxUploadProgress(String fileName, long fileSize) {
		super(fileSize);
		_fileName = fileName;
	}

	/** The name of the file being uploaded (as the browser sent it). */
	public String fileName() {
		return _fileName;
	}
}
