/*
 * Turns failures raised by the Exchange connector into HTML error messages that a helpdesk user
 * can act on. convertToDescriptiveErrorMessage reads the exception text and picks a builder for a
 * recognized HTTP status or a connect failure. It wraps that builder's text in an EwsException
 * that carries the original stack trace. The per-status builders share the connection-test and
 * support-address fragments, which read the server name and SSL flag from the connection info. An
 * exception that matches no rule is handed back unchanged.
 */
package com.bravelin.util.exchange.ews;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.exchange.ExchangeStore;
import com.bravelin.whd.AppProperties;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jec.ExchangeGeneralException;

import org.apache.log4j.Logger;

public class EwsUtils {

    private static Logger _logger = LoggerUtils.getLogger(EwsUtils.class);

    /**
     * Checked exception that only carries the descriptive message; in the code shown it is created
     * only by ewsExceptionForExceptionAndMsg.
     */
    public static class EwsException extends Exception {
        public EwsException(String msg) {
            super(msg);
        }
    }

    /**
     * Copies the original stack trace onto the new exception so that logs still point to where the
     * Exchange call failed. The original is not attached as a cause, so its text survives only if
     * the builder repeats it, as the connect-failure builder does.
     */
    private static EwsException ewsExceptionForExceptionAndMsg(ExchangeGeneralException e, String msg) {
        EwsException ewsException = new EwsException(msg);
        ewsException.setStackTrace(e.getStackTrace());
        return ewsException;
    }

    /**
     * Returns either a new EwsException or the same exception when no rule applies, so callers get
     * a plain Exception. The tests run in order and the first match wins: 404, 403, 401, 302, any
     * other number, then the connect-failure prefix. Each status test needs the whole message to
     * be a status line, so "Status: 404" matches but "Request failed, status: 404" falls through.
     * The message must be non-null because matches is called on it directly.
     */
    public static Exception convertToDescriptiveErrorMessage(ExchangeGeneralException e,
                                                             ExchangeStore.ConnectionInfo connectionInfo) {
        String message = e.getMessage();
        if (messageHasStatus(message, "404")) {
            EwsException ewsException = ewsExceptionForExceptionAndMsg(e,
                    messageFor404Error(connectionInfo));
            return ewsException;

        }
        else if (messageHasStatus(message, "403")) {
            EwsException ewsException = ewsExceptionForExceptionAndMsg(e,
                    messageFor403Error(connectionInfo));
            return ewsException;
        }
        else if (messageHasStatus(message, "401")) {
            EwsException ewsException = ewsExceptionForExceptionAndMsg(e,
                    messageFor401Error(connectionInfo));
            return ewsException;
        }
        else if (messageHasStatus(message, "302")) {
            EwsException ewsException = ewsExceptionForExceptionAndMsg(e,
                    messageFor302Error(connectionInfo));
            return ewsException;
        }
        else if (messageHasStatus(message, "\\d+")) {
            String status;
            // Builds the same pattern that messageHasStatus has just matched, so capture group 1
            // holds only the digits.
            Pattern pattern = Pattern.compile(statusRegex("\\d+"));
            Matcher m = pattern.matcher(e.getMessage());
            if (m.matches()) {
                status = m.group(1);
            } else {
                _logger.error("Error parsing status from String: '" + e.getMessage() + "'");
                status = e.getMessage();
            }
            EwsException ewsException = ewsExceptionForExceptionAndMsg(e,
                    messageForUnknownStatus(connectionInfo, status));
            return ewsException;
        }
        else if (message.matches("(?i)^\\s*Can't\\sconnect\\sto:.*$")) {
            EwsException ewsException = ewsExceptionForExceptionAndMsg(e,
                    messageForCantConnectError(e, connectionInfo));
            return ewsException;
        }
        return e;
    }

    /**
     * The %s is placed inside capture group 1 and is itself treated as a regular expression, so
     * callers can pass either a literal code or "\\d+". The anchors and the surrounding \s* make
     * the pattern span the entire message.
     */
    private static String STATUS_REGEX_FORMAT = "(?i)^\\s*status:\\s*(%s)\\s*$";

    private static boolean messageHasStatus(String message, String status) {
        return message.matches(statusRegex(status));
    }

    private static String statusRegex(String status) {
        return String.format(STATUS_REGEX_FORMAT, status);
    }

    /**
     * Returns an HTML fragment that links to the EWS endpoint for this connection and explains
     * what a missing XML reply means. It opens with two line breaks so it can be appended after
     * other text.
     */
    public static String ewsConnectionTestInstructions(ExchangeStore.ConnectionInfo connectionInfo) {
        StringBuilder sb = new StringBuilder("<br><br>Please verify your Exchange" +
                " Web Services (EWS) connection directly by pointing your browser to ");
        String ewsUrl =	ewsUrl(connectionInfo);
        sb.append("<a target=\"_blank\" href=\"").append(ewsUrl).append("\">").append(ewsUrl).append("</a>.");
        sb.append("  When prompted, enter the same username/password that you provided in the Exchange"+
                " connection settings for the helpdesk.");
        sb.append("  If you do not get back an xml response, then EWS is not enabled (or not accessible)" +
                " for server '" + connectionInfo.exchangeServer() + "' and you will need to" +
                " enable either that or IMAP/POP3 on your Exchange server before you can continue.");
        return sb.toString();
    }

    /**
     * The scheme is https when useSsl is true and http otherwise. It is followed by the server
     * name as given and the fixed /ews/Exchange.asmx path, and no port is added.
     */
    private static String ewsUrl(ExchangeStore.ConnectionInfo connectionInfo) {
        StringBuilder sb = new StringBuilder();
        sb.append("http");
        if (connectionInfo.useSsl()) {
            sb.append('s');
        }
        sb.append("://").append(connectionInfo.exchangeServer());
        sb.append("/ews/Exchange.asmx");
        return sb.toString();
    }

    /**
     * Shared closing paragraph for every message builder. Like the connection-test fragment, it
     * starts with two line breaks.
     */
    public static String supportAddressInstructions() {
        return "<br><br>Please send any Exchange-related support questions to " + exchangeAddressMailto() + ".";
    }

    private static final String EXCHANGESUPPORT_EMAIL_ADDRESS = "exchangesupport@vendor.example";

    /**
     * The same address serves as both the mailto target and the visible link text.
     */
    public static String exchangeAddressMailto() {
        return "<a title=\"E-Mail Exchange Support\" href=\"mailto:"+ EXCHANGESUPPORT_EMAIL_ADDRESS +
                "\">" + EXCHANGESUPPORT_EMAIL_ADDRESS + "</a>";
    }

    private static String messageFor404Error(ExchangeStore.ConnectionInfo connectionInfo) {
        StringBuilder sb = new StringBuilder("The server '")
                .append(connectionInfo.exchangeServer()).append("'");
        sb.append(" returned a 404 status, indicating that the Exchange Web Services URI (\"/ews/Exchange.asmx\")");
        sb.append(" could not be found on that machine.");
        sb.append("<br><br>Exchange Web Services are available only on Exchange 2007 and up. If you are using Exchange 2003,");
        sb.append(" you will need to enable either the IMAP or POP3 protocol on your Exchange Server and change the settings below accordingly.");
        sb.append(ewsConnectionTestInstructions(connectionInfo));
        sb.append(supportAddressInstructions());
        return sb.toString();
    }

    /**
     * The SSL hint is added only when SSL is off, because that is the only case where a missing
     * SSL setting could explain the 403.
     */
    private static String messageFor403Error(ExchangeStore.ConnectionInfo connectionInfo) {
        StringBuilder sb = new StringBuilder("The server '")
                .append(connectionInfo.exchangeServer()).append("'");
        sb.append(" returned a 403 status, indicating that access" +
                " from the helpdesk machine to the Exchange Web Services URI (\"/ews/Exchange.asmx\")" +
                " was forbidden by IIS on your Exchange Server.");
        if (!connectionInfo.useSsl()) {
            sb.append("<br><br>The most common cause is that your IIS instance may require SSL for the EWS site, but you didn't select the 'SSL' checkbox in the helpdesk connection settings.");
        }
        sb.append(ewsConnectionTestInstructions(connectionInfo));
        sb.append(supportAddressInstructions());
        return sb.toString();
    }

    /**
     * Besides the usual test and support fragments, this message points to the FAQ link for
     * configuring the EWS authentication scheme.
     */
    private static String messageFor401Error(ExchangeStore.ConnectionInfo connectionInfo) {
        StringBuilder sb = new StringBuilder("The server '")
                .append(connectionInfo.exchangeServer()).append("'");
        sb.append(" returned a 401 status, indicating the provided username/password is not authorized to access the Exchange Web Services site.");
        sb.append("<br><br>This typically means that either the username/password was typed incorrectly,");
        sb.append(" or that the EWS site within IIS on your Exchange Server may not be configured with a valid authentication scheme");
        sb.append(" (see ").append(exchangeFaqLink()).append(" for information on configuring the EWS authentication scheme).");
        sb.append(ewsConnectionTestInstructions(connectionInfo));
        sb.append(supportAddressInstructions());
        return sb.toString();
    }

    /**
     * Unlike the other builders, this one leaves out the connection-test instructions and ends
     * directly with the support address.
     */
    private static String messageFor302Error(ExchangeStore.ConnectionInfo connectionInfo) {
        StringBuilder sb = new StringBuilder("The server '").append(connectionInfo.exchangeServer()).append("'");
        sb.append(" returned a 302 status, indicating that the server needs the connection request to be sent to a new location.");
        sb.append("<br><br>The most common cause is that the IIS instance in front of your Exchange server may be" +
                " redirecting all http requests to https. If that is the case, you will just need ensure" +
                " that the 'SSL' checkbox below is checked.");
        sb.append(supportAddressInstructions());
        return sb.toString();
    }

    /**
     * The status is inserted as given, which is normally just the digits captured by the caller.
     */
    private static String messageForUnknownStatus(ExchangeStore.ConnectionInfo connectionInfo, String status) {
        StringBuilder sb = new StringBuilder("The server '")
                .append(connectionInfo.exchangeServer()).append("'");
        sb.append(" returned a ").append(status);
        sb.append(" status.");
        // The debug-logging instructions appear only on installations that are neither hosted nor
        // demo.
        if (! (AppProperties.isHosted() || AppProperties.isDemo())) {
            sb.append("<br><br>Please go to <b>Setup > General > Loggers</b> and change ALL of the" +
                    " loggers under \"Exchange Connector\" to \"Debug\".");
            sb.append(" Then return to the e-mail configuration page and save the Exchange connection settings again." +
                    "  Send the helpdesk.log file");
            String logFilePath = getLogFilePath();
            // The location clause is skipped when the path could not be resolved, and the sentence
            // still reads correctly without it.
            if (logFilePath != null) {
                sb.append(" located at '").append(logFilePath).append('\'');
            }
            sb.append(" to ").append(exchangeAddressMailto()).append(".");
            sb.append(" We recommend returning the logger settings to their previous values as" +
                    " debug logging can create a large log file very quickly.");
        }
        sb.append(ewsConnectionTestInstructions(connectionInfo));
        sb.append(supportAddressInstructions());
        return sb.toString();
    }

    /**
     * Returns the canonical path of the application's log folder. If resolving it throws
     * IOException, the error is logged and null is returned.
     */
    private static String getLogFilePath() {
        String logFilePath;
        try {
            File whdLogFolder = AppProperties.whdLogFolder();
            logFilePath = whdLogFolder.getCanonicalPath();
        } catch (IOException e) {
            _logger.error("Unable to retrieve the log file path.", e);
            logFilePath = null;
        }
        return logFilePath;
    }

    private static String exchangeFaqLink() {
        return "<a target=\"_blank\" href=\"http://support.vendor.example/faq?id=86\">FAQ 86</a>";
    }

    /**
     * Starts with the original exception text, so the user sees the raw connect error followed by
     * the explanation.
     */
    private static String messageForCantConnectError(ExchangeGeneralException e, ExchangeStore.ConnectionInfo connectionInfo) {
        StringBuilder sb = new StringBuilder(e.getMessage());
        sb.append("<br><br>The helpdesk was unable to establish a connection with the Exchange Server '");
        sb.append(connectionInfo.exchangeServer()).append("'. There are several possible causes. See ");
        sb.append(exchangeFaqLink()).append(" for more information.");
        sb.append(ewsConnectionTestInstructions(connectionInfo));
        sb.append(supportAddressInstructions());
        return sb.toString();
    }
}
