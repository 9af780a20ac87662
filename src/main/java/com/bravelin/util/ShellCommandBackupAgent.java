package com.bravelin.util;

import com.bravelin.whd.AppProperties;

import java.io.IOException;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/** Concrete subclass of BackupAgent for performing shell commands as backup operations.
 *  It allows clients with special needs that can't be accommodated by the configurable
 *  backup operations to continue.  Commands containing rm or rmdir are refused, so the
 *  app is protected from the most dangerous situations.  
 */
public class ShellCommandBackupAgent extends BackupAgent {
    // Logging
    private static Logger _logger = LoggerUtils.getLogger(ShellCommandBackupAgent.class);

    private String _shellCommand;

    /** Since backup commands can be arbitrary, we ensure that the command is not outputted into
     *  the log.  See backupCommand implementation.
     */
    public ShellCommandBackupAgent(String shellCommand) {
        _shellCommand = shellCommand;
    }

    @Override
    public String[] backupCommand() throws IOException {
        String[] cmd = _commandArrayFromString(_shellCommand);
        checkCommandForSanity(_shellCommand);
        return cmd;
    }
    
    // Create pattern to find rm and rmdir as standalone commands
    private static Pattern rmPattern = Pattern.compile("(?i)(^|(.*?[\\s]+))(rm|rmdir)\\s");
    /** Scans a shell command and throws an IllegalArgumentException if the command
     *  contains rm or rmdir as a standalone command.  A standalone command is indicated
     *  by a match to the rmPattern check.  The check is made case insensitive just to
     *  be sure, even though linux would never treat rm and RM differently.
     */
    private void checkCommandForSanity(String cmd) throws IllegalArgumentException {
        if (cmd != null && rmPattern.matcher(cmd).find()) {
            String msg = "'rm' and 'rmdir' are not allowed in backup command.";
            _logger.error(msg);
            throw new IllegalArgumentException(msg);
        }
    }
    
    /** Creates a suitable String array depending on the system we are running on.  */
    private static String[] _commandArrayFromString(String str) {
        String[] cmd;
        if (AppProperties.isWindows()) {
            cmd = new String[] { "cmd", "/C", str };
        } else {
            cmd = new String[] { "/bin/sh", "-c", str };
        }
        return cmd;
    }
    
}
