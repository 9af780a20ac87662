package com.bravelin.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Advisory lock: a sibling file named "<canonical path>.lock" marks the file as in use. Only code
 * that checks for that file is held off; the file itself is not locked.
 */
public class FileLock {

  private static final Logger _logger = LoggerUtils.getLogger(FileLock.class);

  /** The file to lock. */
  private File _file;
  
  /** The file to write to lock the file. */
  private File _lockFile;
  
  /** The number of times to check the lock file for existence before giving up. */
  private static final int _NUM_TRIES = 3;
  
  /** The amount of time to sleep between tries. */
  private static final int _DELAY_BETWEEN_TRIES = 3000; // 3 seconds
  
  /**
   * Shared by all instances, so lock-file checks and writes within this JVM never interleave. A
   * waiting getLock() sleeps while holding it, which blocks every other FileLock meanwhile.
   */
  private static Object _classLock = new Object();

  public FileLock(File file) throws IOException {
    _file = file;
    _lockFile = new File(_file.getCanonicalPath() + ".lock");
  }

  /**
   * Attempts to get a lock file for the file represented in this 
   * Object. To verify that the lock succeeded, one may then check
   * that the lock file (presumably '<i>file</i>'.lock) can be
   * read/written as normal.
   * <br><br>
   * <b>Note:</b> If the lock for this file could not be
   * acquired, this method logs, but does not throw an exception.
   */
  public void getLock() {
    synchronized (_classLock) {
      String filename = "";
      try {
        filename = _file.getCanonicalPath();
      } catch (IOException e) {
        _logger.error("ERROR: Unable to get canonical path from lock file: " + e, e);
        filename = "[unknown]";
      }
      _logger.debug("Acquiring lock for file " + filename + "...");
      boolean lockFileExists = true;
      // Up to 3 checks with a 3000 ms sleep after each failed one, so a held lock costs about 9
      // seconds before it is claimed anyway. An interrupt only cuts one wait short.
      for (int i = 0; i < _NUM_TRIES; i++) {
        if (!_lockFile.exists()) {
          lockFileExists = false;
          break;
        } else {
          try {
            _logger.warn("Unable to get lock for file " + filename + "; will try again in " + _DELAY_BETWEEN_TRIES + " ms...");
            java.lang.Thread.sleep(_DELAY_BETWEEN_TRIES);
          } catch (InterruptedException ignored) { }
        }
      }
      // When the lock file remains, no new one is written and the caller goes on as if it held the
      // lock. The existing file stays, and releaseLock() deletes it.
      if (lockFileExists) {
        // lock file already exists, and we can't wait any longer for it to disappear--claim lock anyway
        _logger.error("ERROR: Unable to aquire lock for file " + filename + ". Claiming it anyway.");
      } else {
        try {
          FileWriter fw = new FileWriter(_lockFile);
          try {
            fw.write("[Lock for file " + filename + "]");
          } finally {
            fw.close();
          }
        } catch (IOException e) {
          // Logged at debug level only, so getLock() returns normally with no lock file on disk.
          _logger.debug("IOException while attempting to write lock file: " + e, e);
        }
      }
    }
  }
  
  /**
   * Releases the lock file for this instance's file.
   */
  public void releaseLock() {
    synchronized (_classLock) {
      String filename = "";
      try {
        filename = _file.getCanonicalPath();
      } catch (IOException e) {
        _logger.error("ERROR: Unable to get canonical path from lock file: " + e, e);
        filename = "[unknown]";
      }
      _logger.debug("Releasing lock for file " + filename + "...");
      if (_lockFile.exists()) {
        if (!_lockFile.delete()) {
          _logger.error("ERROR: Unable to remove lock file '" + filename + "'");
        }
      } else {
        _logger.debug("Unable to remove lock file '" + filename + "': could not be found.");
      }
    }

  }
  
}
