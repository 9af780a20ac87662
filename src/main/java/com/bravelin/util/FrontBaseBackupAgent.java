package com.bravelin.util;

import com.ibm.icu.text.SimpleDateFormat;
import com.ibm.icu.util.TimeZone;
import com.bravelin.whd.AppProperties;
import com.brimemex.appserver.WOApplication;
import com.brimemex.foundation.NSTimeZone;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Controls the backup process for a FrontBase database.
 */
public class FrontBaseBackupAgent extends BackupAgent {

  private static Logger _logger = LoggerUtils.getLogger(FrontBaseBackupAgent.class);
  
  private MDSDatabaseConnectionDescriptors.MDSDatabaseConnectionDescriptor _descriptor;

  /**
   * The folder (on the server) to which the backup file should be 
   * written. If this String is blank or null, a default
   * location (database default) is used.
   */
  public String _backupFolder;
  
  public TimeZone _timeZone;
  
  public FrontBaseBackupAgent() {
    this(HelpDeskDatabaseConfigurationProvider.currentDescriptor());
  }
  
  public FrontBaseBackupAgent(MDSDatabaseConnectionDescriptors.MDSDatabaseConnectionDescriptor descriptor) {
    _descriptor = descriptor;
  }
  
  public void setBackupFolder(String backupFolder) {
    _backupFolder = backupFolder;
  }

  public void setTimeZone(NSTimeZone timeZone) {
    _timeZone = MDSCalendarUtils.calendarSafeTimeZone(timeZone);
  }

  /**
   * Any failure to prepare a custom target file falls back to the database's default backup
   * location instead of failing the backup.
   */
  private String[] backupCommandFromDescriptorAndBackupFolder(MDSDatabaseConnectionDescriptors.MDSDatabaseConnectionDescriptor db, String backupFolder) throws IOException {
    String[] cmd;
    String backupFolderString = "";
    if (!MDSUtils.isEmptyOrNullString(backupFolder)) {
      try {

        File aFile = new File(backupFolder);

        // create the backup file:
        SimpleDateFormat formatter = new SimpleDateFormat("'B_'yyyy_MM_dd-kk_mm_ss");
        // Without a time zone, the JVM default zone is used to name the file.
        if (_timeZone != null) {
          formatter.setTimeZone(_timeZone);
        }
        // Produces names of the form B_yyyy_MM_dd-kk_mm_ss. kk is the 1-24 hour, so midnight
        // appears as 24.
        String filename = formatter.format(new Date());
        File backupFile = new File(aFile, filename);
        // The file is created empty so that canWrite() can be checked, since canWrite() is false
        // for a path that does not exist.
        backupFile.createNewFile();

        // make sure that it can be written to (if not, will use default location instead):
        if (backupFile.canWrite()) {
          // Single quotes are doubled so the path stays one SQL string literal, e.g. a'b becomes
          // a''b.
          backupFolderString = " to '" + backupFile.getCanonicalPath().replace("'", "''") + "'";
        } else {
          _logger.error("ERROR: Could not get write permission to backup file '" + backupFile.getCanonicalPath() + "'. Using default folder instead.");
        }
      } catch (IOException e) {
        _logger.error("ERROR: Unable to backup to non-default folder '" + backupFolder + "' (using default folder instead): " + e, e);
      }
    }

    _logger.info("About to backup embedded database to " + ("".equals(backupFolderString) ? "default" : "'" + backupFolderString + "'") + " folder...");

    // The password is part of the statement text, which is why the debug output below masks it.
    String backupSql = "connect to 20292 on " + db.host + " user " + db.username + " password " + db.passwordDES() + "; write backup" + backupFolderString + " compressed;";
    if (AppProperties.isWindows()) {
      // On Windows the statement is echoed through cmd, so cmd metacharacters are escaped with ^
      // first.
      cmd = new String[] {
          "cmd",
          "/C",
          "echo " + escapeForCmd(backupSql) + " | \"" + sql92File().getCanonicalPath() + "\""
      };
    } else {
      // The statement and the program path are passed as positional arguments $1 and $2, so the
      // shell never parses their contents. "sh" fills $0.
      cmd = new String[] {
          "/bin/sh",
          "-c",
          "printf '%s\\n' \"$1\" | \"$2\"",
          "sh",
          backupSql,
          sql92File().getCanonicalPath()
      };
    }

    if (_logger.isDebugEnabled()) {
      // keep the database password out of the output
      String maskedSql = backupSql.replace(" password " + db.passwordDES() + ";", " password ********;");
      System.out.print("cmd: ");
      for (int i = 0; i < cmd.length; i++) {
        // Both the raw and the cmd-escaped statement are replaced, because the Windows form
        // contains only the escaped one.
        System.out.print(cmd[i].replace(escapeForCmd(backupSql), escapeForCmd(maskedSql)).replace(backupSql, maskedSql) + ' ');
      }
      System.out.println();
    }

    return cmd;
  }

  private static String escapeForCmd(String s) {
    StringBuilder sb = new StringBuilder(s.length());
    for (char c : s.toCharArray()) {
      // Each of ^ & | < > ( ) and " gets a leading ^, e.g. a|b becomes a^|b.
      if ("^&|<>()\"".indexOf(c) >= 0) {
        sb.append('^');
      }
      sb.append(c);
    }
    return sb.toString();
  }
  
  /**
   * Returns the System File object for the FrontBase "sql92" program.
   * @return The "sql92" program file.
   * @throws IOException If a canonical path cannot be determined.
   */
  public File sql92File() throws IOException {
    // FrontBase is expected in the "FrontBase4" folder of the whd installation directory
    String path = WOApplication.application().path();
    // application bundle
    File appFile = new File(path);
    // Made canonical first so that the parent walk below follows real directories rather than
    // links or "..".
    appFile = new File(appFile.getCanonicalPath());
    // whd directory
    String whdDir = appFile.getParentFile().getParentFile().getParentFile().getParentFile().getParent();
    return new File(whdDir + File.separator + "FrontBase4" + File.separator + "bin" + File.separator + "sql92");
  }

  @Override
  public String[] backupCommand() throws IOException {
    return backupCommandFromDescriptorAndBackupFolder(_descriptor, _backupFolder);
  }
  
}
