/* Stand-in for the EWS Java connector's jec.ExchangeGeneralException, written for this project from its callers (util/exchange/ews). */
package jec;

/**
 * Any failure of the Exchange connector. Server replies are reported with messages such as
 * "Status: 404", connection failures with "Can't connect to: ...".
 */
public class ExchangeGeneralException extends Exception {

	private static final long serialVersionUID = 1L;

	public ExchangeGeneralException(String message) {
		super(message);
	}

	public ExchangeGeneralException(String message, Throwable cause) {
		super(message, cause);
	}
}
