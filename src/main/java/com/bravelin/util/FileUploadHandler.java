package com.bravelin.util;

import com.brimemex.appserver.WOContext;
import com.brimemex.foundation.NSData;
import com.brimemex.foundation.NSTimestamp;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.apache.log4j.Logger;

/**
 * Knows everything there is to know about getting attachments from an uploaded form. Use
 * this class to get the attachment data uploaded from a form submitted in a multipart/form-data.
 */
public class FileUploadHandler {
  
  private static Logger _logger = LoggerUtils.getLogger(FileUploadHandler.class);

  /**
   * Plain holder. Its date is the time the upload was processed on the server.
   */
  public static class UploadedFile {
    private String filename;
    private NSData data;
    private NSTimestamp date;
    
    public void setFilename(String filename) {
      this.filename = filename;
    }
    
    public String filename() {
      return filename;
    }

    public void setData(NSData data) {
      this.data = data;
    }

    public NSData data() {
      return data;
    }

    public void setDate(NSTimestamp date) {
      this.date = date;
    }

    public NSTimestamp date() {
      return date;
    }
  }
  
  private FileUploadHandler() { }
  
  public static class FileUploadException extends Exception {
    public FileUploadException(String msg, Throwable cause) {
      super(msg, cause);
    }
    public FileUploadException(String msg) {
      super(msg);
    }
  }

  public static class FileTooLargeException extends FileUploadException {
    public FileTooLargeException(String msg, Throwable cause) {
      super(msg, cause);
    }
    public FileTooLargeException(String msg) {
      super(msg);
    }
  }

  public static class FileEmptyException extends FileUploadException {
    public FileEmptyException(String msg, Throwable cause) {
      super(msg, cause);
    }
    public FileEmptyException(String msg) {
      super(msg);
    }
  }

  public static class NoFilenameProvidedException extends FileUploadException {
    public NoFilenameProvidedException(String msg, Throwable cause) {
      super(msg, cause);
    }
    public NoFilenameProvidedException(String msg) {
      super(msg);
    }
  }

  /**
   * Gets the data / filename provided by a form, and ensures that the size is 
   * within limits.
   * <br><br>
   * This method ensures that the size of the file represented by data does not exceed maxSizeInBytes
   * and throws a FileTooLargeException if it does. Furthermore, if data is missing or represents
   * an empty file, a FileEmptyException is thrown.
   * 
   * @param context The current WOContext, for getting access to the request object.
   * @param data A ByteArrayOutputStream, InputStream or NSData containing the raw data, as returned by a parsed form from WORequest.
   * @param rawFilename The filename of the uploaded file, as returned by a parsed form from WORequest.
   * @param maxSizeInBytes An integer representing the largest file for which this method will provide 
   * the data (no limit if not positive).
   */
  public static UploadedFile getDataFromStream(WOContext context, Object data, String rawFilename, int maxSizeInBytes) 
      throws FileTooLargeException, FileEmptyException, NoFilenameProvidedException {

    UploadedFile uploadedFile = new UploadedFile();
    // The filename is set before any check so that it can appear in the empty-file message.
    uploadedFile.setFilename(MDSUtils.fileNameFromPath(MDSUtils.decodeHtmlUnicode(rawFilename)));
    uploadedFile.setDate(new NSTimestamp());

    // Checks run in this order: missing data, unsupported type, missing filename, Content-Length
    // header, empty data, actual size. Null data therefore gets FileEmptyException even when no
    // filename was given.
    if (data == null) {
      throw new FileEmptyException("Could not get file data. (Can be caused by file size exceeding limit.)");
    }

    NSData fileData = null;
    if (data instanceof ByteArrayOutputStream) {
      fileData = new NSData(((ByteArrayOutputStream)data).toByteArray());
    } else if (data instanceof InputStream) {
      // The stream is read in full here, before any size check, so a large stream is buffered
      // completely before it can be rejected.
      fileData = MDSUtils.dataFromInputStream((InputStream)data);
    } else if (data instanceof NSData) {
      fileData = (NSData)data;
    } else {
      // An unsupported type throws an unchecked IllegalArgumentException, not a
      // FileUploadException.
      throw new IllegalArgumentException("'data' argument is of type " + ((data != null) ? data.getClass().getName() : "null") + "; must be InputStream, OutputStream, or NSData instead.");
    }

    if (MDSUtils.isEmptyOrNullString(rawFilename)) {
      throw new NoFilenameProvidedException("No filename provided");
    }
    
    // A maxSizeInBytes of zero or less turns off both size checks.
    if (maxSizeInBytes > 0 && MDSUtils.contentLengthHeaderExceedsMaximum(context.request(), maxSizeInBytes)) {
      String msg = "Content length header for attachment exceeds maximum size of " + MDSUtils.sizeStringForByteCount(maxSizeInBytes);
      _logger.debug(msg);
      throw new FileTooLargeException(msg);
    }

    uploadedFile.setData(fileData);
    if (uploadedFile.data().length() == 0) {
      String msg = "File '" + uploadedFile.filename() + "' is empty.";
      _logger.debug(msg);
      throw new FileEmptyException(msg);
    }
    
    // Exactly maxSizeInBytes bytes are accepted. For example, a limit of 1024 accepts 1024 bytes
    // and rejects 1025.
    if (maxSizeInBytes > 0 && uploadedFile.data().length() > maxSizeInBytes) {
      String msg = "Attachment exceeds maximum size of " + MDSUtils.sizeStringForByteCount(maxSizeInBytes);
      _logger.debug(msg);
      throw new FileTooLargeException(msg);
    }

    return uploadedFile;
  }
  
}
