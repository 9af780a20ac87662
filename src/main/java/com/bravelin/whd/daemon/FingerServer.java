/*
 * Runs a thread that listens on the TCP port from AppProperties.fingerPort() and lets a finger
 * request trigger an e-mail ticket check. The constructor opens the ServerSocket and starts the
 * thread only if the bind succeeds. Each connection reads one request line. If that line contains
 * nm_notifyuser, the activity monitor task is cancelled, and the e-mail task is run once on this
 * thread and then cancelled. Other lines get a usage reply. Every connection gets a banner line
 * and is closed.
 */
package com.bravelin.whd.daemon;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.AppProperties;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.TimerTask;

import org.apache.log4j.Logger;

public class FingerServer extends Thread {
  /** Define a static logger for this class. */
  protected static Logger _logger = Logger.getLogger("whd.daemon.daemons.emailticket");

  private ServerSocket    sock;
  private TimerTask       _emailDaemon;
  private TimerTask       _activityMonitor;

  /**
   * Either task may be null, as main passes. A valid finger then only logs and gets the banner.
   */
  public FingerServer(TimerTask timerTask, TimerTask activityMonitor) {
    super("Finger Server");
    _emailDaemon = timerTask;
    _activityMonitor = activityMonitor;

    int port = AppProperties.fingerPort();
    try {
      sock = new ServerSocket(port);
      _logger.info("Finger server started on port " + port + ". Fingering the server with 'finger nm_notifyuser' will trigger a check for new e-mail tickets.");
      // The thread starts only after sock is bound, so run never sees a null socket.
      start();
    } catch (IOException ioe) {
      _logger.warn(new StringBuilder().append("Could not create socket on port ").append(port).append(" for finger server.").append(
          " (When finger server is running, fingering with 'finger nm_notifyuser' will trigger a check for new e-mail tickets.)").append(
          " On most systems, the daemon must be started as root in order to connect to ports lower than 1024.").toString());
    }
    _logger.info("Use -DWHDFingerPort=-1 to disable the finger server.");    
  }


  public void run() {
    try {
        Socket client = null;

        // Initialize the logging context for this thread if it is not already initialized.
        LoggerUtils.initNdcIfNecessary();

        // sock is never reassigned, so this loop serves connections until the thread dies. A
        // failed accept skips to the next connection.
        while (sock != null) {
            try {
                client = sock.accept();
            } catch (IOException ioe) {
                _logger.error("Connection was initiated but could not be established.", ioe);
                continue;
            }
            
            try {
                // Open a reader to handle input from client and a writer to send output.
                InputStreamReader isr = new InputStreamReader(client.getInputStream());
                BufferedReader is = new BufferedReader(isr);
                PrintWriter os = new PrintWriter(new BufferedOutputStream(client.getOutputStream()), false);
                boolean validSyntax = false;
                String inLine = null;
                // Only the first line of the request is read. A finger client sends its query,
                // such as the user name, as that line.
                inLine = is.readLine();
                if (inLine != null && inLine.length() > 0) {
                  _logger.info("Received finger '" + inLine + "' from " + client.getRemoteSocketAddress() + ".");
                // The match ignores case and may sit anywhere in the line, so "NM_NotifyUser" or
                // "/W nm_notifyuser" both trigger a check.
                if (inLine.toLowerCase().indexOf("nm_notifyuser") == -1) {
                    if (inLine.length() > 0) {
                        _logger.warn("Invalid syntax: Use 'finger nm_notifyuser' to trigger an e-mail check.");
                        os.println("Web Help Desk mail notification listener");
                        os.println("Use 'finger nm_notifyuser' to trigger an e-mail check.");
                        os.flush();
                    }
                }
                else {
                    // The client asked for an e-mail check.
                    validSyntax = true;
                }
                }
                os.println("Web Help Desk mail notification listener");
                os.flush();

                if (validSyntax && _emailDaemon != null) {
                    _logger.info("Canceling scheduled e-mail ticket checks. E-mail checking will be triggered by finger instead.");
                    if (_activityMonitor != null) {
                        _activityMonitor.cancel();
                    }
                    
                    // run() works synchronously on this thread, so later connections wait until
                    // the check finishes. TimerTask.cancel stops only the timer schedule, so later
                    // valid fingers still run the task directly.
                    _emailDaemon.run();
                    _emailDaemon.cancel();

                }

                // Close all the connections.
                os.close();
                is.close();
                // The finally block closes the socket a second time. Closing an already closed
                // Socket does nothing.
                client.close();
            } catch (Exception e) {
                _logger.error("Error in finger server", e);
            } finally {
                try {
                    // client is never null here, because a failed accept continues before this
                    // block is reached.
                    client.close();
                } catch (IOException ioe) {
                    _logger.error("Could not close finger client connection.", ioe);
                }
            }
        }
    } catch (Throwable t) {
        // Any Throwable ends the loop, and with it the thread, so no more connections are
        // accepted.
        _logger.error("A CRITICAL ERROR OCCURRED THAT MAY HAVE PREVENTED THE DAEMON FROM FINISHING: " + t.toString(), t);
    }
  }
  
  
  public static void main(String[] arguments) {
    // The constructor starts the server thread when the socket could be opened.
    new FingerServer(null, null);
}

}
