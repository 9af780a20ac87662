/*
 * Holds an action as a 16-bit id and 16-bit data that together pack into one int, and converts it
 * to and from a license-key string. Parsing builds a LicenseKey with application id 0 and the
 * license name, then reads the id from its misc data and the data from its expiry data. toString
 * goes the other way: it puts both shorts into a new LicenseKey as hex strings, sets its two CRC
 * fields and scrambles it. A null license name falls back to the default name in every constructor
 * and setter that takes one.
 */
package com.bravelin.util.license;

import com.bravelin.util.LoggerUtils;

import org.apache.log4j.Logger;

public class ActionKey {
	protected static Logger _logger = LoggerUtils.getLogger(ActionKey.class);
	private short _actionId;
	private short _actionData;
	private String _licenseName;
	
	private static final int ACTION_KEY_APP_ID = 0;
	private static final String ACTION_KEY_LICENSE_NAME = "MDS Action Key";
	

	public ActionKey(String actionKey) throws InvalidKeyException  {
		this(actionKey, ACTION_KEY_LICENSE_NAME);
	}
	public ActionKey(String actionKey, String licenseName) throws InvalidKeyException {
        if (actionKey == null) {
            throw new InvalidKeyException("Null action key.");
        }
		if (licenseName == null) {
			licenseName = ACTION_KEY_LICENSE_NAME;
		}
		_licenseName = licenseName;
		try {
		    // Surrounding whitespace is trimmed before parsing, while the error message below
		    // still shows the untrimmed input.
		    LicenseKey lk = new LicenseKey(ACTION_KEY_APP_ID, _licenseName, actionKey.trim());				
			_actionId = lk.getMiscData();
			_actionData = lk.getExpData();
		}
		catch (InvalidKeySyntaxException e) {
			// The syntax exception is rethrown as InvalidKeyException, so callers only need to
			// handle that one type.
			throw new InvalidKeyException("Invalid action key syntax: " + actionKey);
		}
	}

	public ActionKey() {
		_actionData = 0;
		_actionId = 0;
		_licenseName = ACTION_KEY_LICENSE_NAME;
	}
	public ActionKey(short actionId, short actionData, String licenseName) {
		_actionId = actionId;
		_actionData = actionData;
		_licenseName = licenseName;
		if (_licenseName == null) {
			_licenseName = ACTION_KEY_LICENSE_NAME;
		}
	}

	public ActionKey(short actionId, short actionData) {
		this(actionId, actionData, ACTION_KEY_LICENSE_NAME);
	}

	/**
	 * Splits the packed int through setAction, which also sets the default license name.
	 */
	public ActionKey(int actionData) {
		setAction(actionData, ACTION_KEY_LICENSE_NAME);
	}

	public void setAction(int actionData, String licenseName) {
		_licenseName = licenseName;
		if (_licenseName == null) {
			_licenseName = ACTION_KEY_LICENSE_NAME;
		}
		setAction(actionData);
	}

	/**
	 * Reads a short as unsigned, so (short)0xFFFF gives 65535 instead of -1.
	 */
	protected int intFromUnsignedShort(short value) {		
		return value & 0xFFFF;
	}
	public void setAction(int actionData) {
		// The unsigned shift takes the high 16 bits as the id and the mask takes the low 16 as the
		// data, so 0x00030005 gives id 3 and data 5.
		_actionId = (short)((actionData >>> 16));
		_actionData = (short)(actionData & 0xFFFF);
		_logger.debug("ActionKey: Setting action: " + Integer.toString(actionData, 2) + " (actionId: " + Integer.toString(_actionId, 2) + " actionData: " + Integer.toString(intFromUnsignedShort(_actionData), 2) + ")");
	}

	public short id() {
		return _actionId;
	}

	public short data() {
		return _actionData;
	}

	public int action() {
		// Masking the data stops its sign bits from overwriting the id, so id 3 with data
		// (short)0x8000 gives 0x00038000, not a negative value.
		int value = (_actionId << 16) | intFromUnsignedShort(_actionData);
		_logger.debug("ActionKey: Returning action: " + Integer.toString(value, 2) + " (actionId: " + Integer.toString(_actionId, 2) + " actionData: " + Integer.toString(intFromUnsignedShort(_actionData), 2) + ")");
		return value;
	}
	@Override
	public String toString()  {
		LicenseKey key = new LicenseKey(ACTION_KEY_APP_ID, _licenseName, LicenseKey.shortToHexStr(_actionData), LicenseKey.shortToHexStr(_actionId), null, null);
		// Both CRC fields are set from the current field values before scrambling, so the returned
		// string carries checksums of the unscrambled fields.
		key.setCrcField(key.calcCrcField());
		key.setKeyCrcField(key.calcKeyCrcField());		
		key.scramble();
		return key.unformattedLicense();
	}	
}
