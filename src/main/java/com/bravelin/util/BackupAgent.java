/*
 * Runs the backup command supplied by a subclass and reports its outcome. The command is logged
 * with any password masked. Both the standard output and error pipes are read, with the error pipe
 * on its own thread. After the process exits, the collected text and exit code are built into one
 * message. An exit code of 0 only logs that message. Any other code throws an IOException,
 * formatted through the application's BBCode formatter when it can be found.
 */
package com.bravelin.util;

import com.brimemex.appserver.WOApplication;
import com.brimemex.foundation.NSArray;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.log4j.Logger;

/**
 * Backup process executor.  Abstract - subclasses must provide a properly
 * formatted command for executing a backup.
 */
abstract public class BackupAgent {

    private static Logger _logger = LoggerUtils.getLogger(BackupAgent.class);

    /**
     * Must return the program and its arguments as separate elements, as passed to
     * Runtime.exec(String[]).
     */
    abstract public String[] backupCommand() throws IOException;
    
    public void performBackup() throws IOException {
        String outputString = null;
        String errorString = null;
        int exitCode = 0;
        String[] command = backupCommand();
        
        // for log messages, replace backup password 
        String debugString = new NSArray(command).toString();
        // The lazy match takes the non-space run after "password " up to the next ";", so
        // "password abc123;" becomes "password <removed for log>;"; a value with no ";" directly
        // after it is left as is.
        debugString = debugString.replaceAll("password \\S+?;", "password <removed for log>;");
        _logger.info("Performing backup with command: " + debugString);
        try {
        	Process process = Runtime.getRuntime().exec(command);
        	
        	// capture output and error streams
        	StringBuffer output = new StringBuffer();
        	final StringBuffer error = new StringBuffer();
        	
        	BufferedReader inputStreamReader = 
        		new BufferedReader(new InputStreamReader(process.getInputStream()));
        	final BufferedReader errStreamReader = 
        		new BufferedReader(new InputStreamReader(process.getErrorStream()));
        	// drain the error stream concurrently so neither pipe can fill up
        	Thread errThread = new Thread() {
        		public void run() {
        			try {
        				String errLine;
        				while ((errLine = errStreamReader.readLine()) != null)
        					error.append(errLine);
        			} catch (IOException e) {
        				_logger.error("Error reading backup error stream: " + e, e);
        			}
        		}
        	};
        	errThread.start();
        	
        	try {
        		String line;
        		// Lines are appended without separators, so multi-line output ends up as one
        		// run-on string.
        		while ((line = inputStreamReader.readLine()) != null)
        			output.append(line);
        		// Waiting for the reader thread after stdout hits end of stream makes the error
        		// buffer complete before it is read below.
        		errThread.join();
        		
        	} finally {
        		inputStreamReader.close();
        		errStreamReader.close();
        	}
        	
        	// An interrupt here or in join() is caught below and rethrown as an IOException.
        	process.waitFor();
        	outputString = output.toString();
        	errorString = error.toString();

        	exitCode = process.exitValue();
        	
        } catch (InterruptedException e) {
            _logger.error("Backup process was interrupted: " + e, e);
            throw new IOException("Backup process was interrupted: " + e);
        }
        
        String msg = "Backup command returned exit code " + exitCode + ":";
        // Only non-empty streams are added; stderr text is wrapped in BBCode color tags for the
        // formatter used on failure.
        if (!MDSUtils.isEmptyOrNullString(errorString) || !MDSUtils.isEmptyOrNullString(outputString)) {
        	if (!MDSUtils.isEmptyOrNullString(errorString)) {
        		msg += "\n\n[color=red]" + errorString + "[/color]";
        	}
        	if (!MDSUtils.isEmptyOrNullString(outputString)) {
        		msg += "\n\nOutput: " + outputString;
        	}
        }
        
        if (exitCode == 0 && _logger.isInfoEnabled()) {
          _logger.info(msg);
        } else if (exitCode != 0) {
        	
        	// throw the exception message
        	String htmlMsg = msg;
        	try {
        		// The formatter is looked up on the running application; if the lookup, cast or
        		// formatting fails, the raw BBCode message is thrown instead.
        		BBCodeFormatter bbCodeFormatter = (BBCodeFormatter) WOApplication.application().valueForKey("bbCodeFormatter");
        		htmlMsg = bbCodeFormatter.format(msg);
        	} catch (Exception e) {
        		_logger.error("Error while attmepting to format msg with Application.bbCodeFormatter: " + e, e);
        	}
        	_logger.error(msg);
            throw new IOException(htmlMsg);
        }
    }
    
}
