package com.bravelin.util.license;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * A registration key with an expiration field and five 16-bit data fields for storing arbitrary
 * application-specific information. The fields are bit-scrambled to make tampering somewhat harder.
 * Uses base 32 for its representation, which avoids commonly confused characters like I, 0, O and V.
 * Registration keys consist of:
 * <ol>
 * <li>a registration key in the form XXXX-XXXX-XXXX etc. (26 characters)</li>
 * <li>the licensee's name, which it stores internally and uses to compute the checksums</li>
 * </ol>
 * Upon construction, a registration key is checked for basic syntax and consistency, but no sanity checks are performed
 * on any field data, which is entirely application-defined. And, although there are two CRC fields used to verify
 * correctness of the key, these are purely internal; there is nothing to protect callers against only partially setting
 * the registration fields (e.g., to intentionally trigger some default value). It is up to the caller to detect such
 * cases.
 */
public class ExtendedLicenseKey
{
    protected static Logger _logger = LoggerUtils.getLogger(ExtendedLicenseKey.class);

    private static final String _LICENSE_CHARS = "123456789ABCDEFGHJKLMNPQRSTUWXYZ";
    private static final int _BITS_PER_CHAR = 5;
    private static final int _NUM_BYTES_IN_KEY = 16; // Must be at least big enough for 8 short fields
    private static final int _BITS_PER_BYTE = 8;
    private static final int _NUM_LICENSE_DIGITS = 26;

    private String licensee;
    private String expField;
    private String dataField0;
    private String dataField1;
    private String dataField2;
    private String dataField3;
    private String dataField4;
    private String crcField;
    private String keyCrcField;

    private int appKey;

    private boolean _ignoreValidityCheck;

    public String unformattedLicense() {
        String lic = getExpField() + getDataField0() + getDataField1() + getDataField2() + getDataField3() +
                getDataField4() + getCrcField() + getKeyCrcField();
        return lic.toLowerCase();
    }

    public ExtendedLicenseKey(int appKey, String licensee, String expField, String dataField0, String dataField1,
                              String dataField2, String dataField3, String dataField4, String crcField,
                              String keyCrcField) {
        this.appKey = appKey;
        setLicensee(licensee);
        setExpField(expField);
        setDataField0(dataField0);
        setDataField1(dataField1);
        setDataField2(dataField2);
        setDataField3(dataField3);
        setDataField4(dataField4);
        setCrcField(crcField);
        setKeyCrcField(keyCrcField);
    }

    public ExtendedLicenseKey(int appKey, String licensee, String license)
            throws InvalidKeyException, InvalidKeySyntaxException {
        this(appKey, licensee, license, false);
    }

    /**
     * Creates a registration key for the specified licensee. A valid license must be supplied as well.
     *
     * @param license The registration license to use. The license must be valid for the specified licensee, otherwise
     *                an InvalidKeyException will be thrown, unless ignoreValidityCheck is set.
     */
    public ExtendedLicenseKey(int appKey, String licensee, String license, boolean ignoreValidityCheck)
            throws InvalidKeyException, InvalidKeySyntaxException {
        _ignoreValidityCheck = ignoreValidityCheck;
        this.appKey = appKey;

        setLicensee(licensee);
        setLicense(license);
        if (!_checkValid())
            throw new InvalidKeyException("Invalid license.");
    }

    /**
     * A date marking a license with no expiry
     *
     * @return the epoch date (time 0)
     */
    public static Date unlimitedDate() {
        return new Date(0);
    }

    /**
     * Indicates if the license is unexpiring
     *
     * @return Boolean indicating that the license does not expire
     * @throws InvalidKeyException If the license is invalid
     */
    public boolean isUnexpiringLicense()
            throws InvalidKeyException {
        return ExtendedLicenseKey.unlimitedDate().equals(getExpDate());
    }

    /**
     * Indicates if the license is expired
     *
     * @return Boolean indicating that the license has an expiration date and is expired
     */
    public boolean isExpiredLicense()
            throws InvalidKeyException {
        boolean expired = false;

        if (!isUnexpiringLicense() && (getExpDate().compareTo(new Date()) < 0))
            expired = true;

        return expired;
    }

    /**
     * Sets the licensee
     *
     * @param licensee A String specifying the identity of the licensee
     */
    public void setLicensee(String licensee) {
        this.licensee = licensee;
    }

    /**
     * Returns the licensee
     *
     * @return A String specifying the identity of the licensee
     */
    public String getLicensee() {
        return this.licensee;
    }

    /**
     * Sets the license using the given string. The string must contain 26 license characters and may contain dashes,
     * spaces or tabs; an exception will be raised if there are more or less than 26 license characters. The license
     * is case-insensitive. Characters not in the set of valid license characters (e.g., 0, I, O) cannot appear in the
     * string.
     *
     * @param license The registration license
     * @throws InvalidKeySyntaxException If there are wrong number of characters, invalid characters, etc.
     */
    public void setLicense(String license)
            throws InvalidKeySyntaxException {
        license = (license == null) ? "" : license;
        license = license.trim();

        if (MDSUtils.isEmptyOrNullString(license))
            throw new InvalidKeySyntaxException("No key provided.");

        String licenseDigits = license.replaceAll("[-\\s]", "");
        if (licenseDigits.length() != _NUM_LICENSE_DIGITS)
            throw new InvalidKeySyntaxException(
                    "Key must contain " + _NUM_LICENSE_DIGITS + " digits (plus optional dashes).");

        byte[] bytes = new byte[_NUM_BYTES_IN_KEY]; // a local licence is 128 bits (8 short values)
        int curByte = 0;
        int curBit = 0;
        int bitsPerKey = bytes.length * 8;
        for (int i = 0; i < license.length(); i++) {
            char c = license.charAt(i);
            if (c == '-' || c == ' ' || c == '\t') // skip separators
                continue;

            int charVal = _LICENSE_CHARS.indexOf(Character.toUpperCase(c));
            if (charVal == -1)
                throw new InvalidKeySyntaxException("Invalid character '" + c + "' in key.");

            int bitsRemainingInCurByte = _BITS_PER_BYTE - (curBit % 8);
            if (bitsRemainingInCurByte >= _BITS_PER_CHAR) {
                // Can place entire char within current byte (i.e., no spillover into next byte)
                byte shiftedVal = (byte) (charVal << (bitsRemainingInCurByte - _BITS_PER_CHAR));
                bytes[curByte] |= shiftedVal;

                if (bitsRemainingInCurByte == _BITS_PER_CHAR)
                    curByte++;
            } else {
                // Place leftmost bits of char within current byte and spill remaining bits to next byte
                int bitsRemainingInCurVal = _BITS_PER_CHAR - bitsRemainingInCurByte;
                byte shiftedVal = (byte) (charVal >>> bitsRemainingInCurVal);
                bytes[curByte++] |= shiftedVal;

                if (curBit + _BITS_PER_CHAR > bitsPerKey) {
                    if (i + 1 < license.length())
                        throw new InvalidKeySyntaxException("Invalid key: too many characters.");
                        // else ignore extra bits in last char
                } else {
                    // Don't OR against 0xff since we don't want to modify current value of other bits
                    bytes[curByte] |=
                            ((byte) (charVal
                                    & ((1 << bitsRemainingInCurVal) - 1)))
                                    << (_BITS_PER_BYTE - bitsRemainingInCurVal);
                }
            }
            curBit += _BITS_PER_CHAR;
        }

        updateFieldsWithByteArr(getFieldByteArrFromBytes(bytes));
    }

    /**
     * Returns the (uppercase) registration key, in groups of four characters separated by dashes
     *
     * @return Registration key
     */
    public String getLicense() {
        String licenseStr = "";
        byte[] bytes = getBytesFromFieldByteArr(getFieldByteArr());

        int curByte = 0;
        int curChar = 0;
        for (int curBit = 0; curBit < bytes.length * _BITS_PER_BYTE; curBit += _BITS_PER_CHAR) {
            int numBitsLeftInByte = _BITS_PER_BYTE - (curBit % 8);

            // Generate char values based on image of bytes bit sequence
            int charVal = 0;
            byte aByte = bytes[curByte];
            if (numBitsLeftInByte >= _BITS_PER_CHAR) {
                charVal = (int) (bytes[curByte] >>> (numBitsLeftInByte - _BITS_PER_CHAR))
                        & ((1 << _BITS_PER_CHAR) - 1);
                if (numBitsLeftInByte == _BITS_PER_CHAR)
                    curByte++;
            } else {
                // Split char computation over current and next byte
                charVal = bytes[curByte] & ((1 << numBitsLeftInByte) - 1);
                curByte++;
                int bitsRemainingForChar = _BITS_PER_CHAR - numBitsLeftInByte;
                charVal = charVal << bitsRemainingForChar;
                if (bitsRemainingForChar > 0 && curByte < bytes.length) {
                    charVal |= ((int) (bytes[curByte] >>> ((_BITS_PER_BYTE
                            - bitsRemainingForChar)) & ((1
                            << bitsRemainingForChar)) - 1));
                }
            }
            if ((curChar > 0) && (curChar % 4 == 0))
                licenseStr += "-";
            licenseStr += _LICENSE_CHARS.charAt(charVal);
            curChar++;
        }

        return licenseStr;
    }

    /**
     * @return A String holding the exp for the license
     */
    public String getExpField() {
        return expField;
    }

    /**
     * @return A String holding the CRC for the license fields
     */
    public String getCrcField() {
        return crcField;
    }

    /**
     * @return A String holding the CRC for the entire license
     */
    public String getKeyCrcField() {
        return keyCrcField;
    }

    /**
     * @return A String holding the data0 for the license
     */
    public String getDataField0() {
        return dataField0;
    }

    /**
     * @return A String holding the data1 for the license
     */
    public String getDataField1() {
        return dataField1;
    }

    /**
     * @return A String holding the data2 for the license
     */
    public String getDataField2() {
        return dataField2;
    }

    /**
     * @return A String holding the data3 for the license
     */
    public String getDataField3() {
        return dataField3;
    }

    /**
     * @return A String holding the data4 for the license
     */
    public String getDataField4() {
        return dataField4;
    }

    /**
     * Sets the licence exp to the given String
     *
     * @param expField A String containing the base 16 encoded exp for the license
     */
    public void setExpField(String expField) {
        this.expField = expField;
    }

    /**
     * Sets the data0 to the given String
     *
     * @param val A String containing the base 16 encoded key data
     */
    public void setDataField0(String val) {
        dataField0 = val;
    }

    /**
     * Sets the data1 to the given String
     *
     * @param val A String containing the base 16 encoded key data
     */
    public void setDataField1(String val) {
        dataField1 = val;
    }

    /**
     * Sets the data2 to the given String
     *
     * @param val A String containing the base 16 encoded key data
     */
    public void setDataField2(String val) {
        dataField2 = val;
    }

    /**
     * Sets the data3 to the given String
     *
     * @param val A String containing the base 16 encoded key data
     */
    public void setDataField3(String val) {
        dataField3 = val;
    }

    /**
     * Sets the data4 to the given String
     *
     * @param val A String containing the base 16 encoded key data
     */
    public void setDataField4(String val) {
        dataField4 = val;
    }

    /**
     * Sets the CRC to the given String
     *
     * @param crcField A String containing the base 16 encoded CRC of the licensee, the exp and data fields and the
     *                 application key
     */
    public void setCrcField(String crcField) {
        this.crcField = crcField;
    }

    /**
     * Sets the "global" CRC to the given String
     *
     * @param keyCrcField A String containing the CRC of the exp, data and CRC fields
     */
    public void setKeyCrcField(String keyCrcField) {
        this.keyCrcField = keyCrcField;
    }

    /**
     * Gets the data from the exp field
     *
     * @return The data associated with the exp, as a signed short.
     */
    public short getExpData()
            throws com.bravelin.util.license.InvalidKeyException {
        if (!_checkValid())
            throw new com.bravelin.util.license.InvalidKeyException("Invalid key; can't get exp data");
        descramble(); // unscramble for internal manipulation, then rescramble at the end
        short expData = (short) Integer.parseInt(getExpField(), 16);
        scramble();
        return expData;
    }

    /**
     * Gets the data from the data0 field
     *
     * @return The data associated with data0, as a signed short.
     */
    public short getData0()
            throws InvalidKeyException {
        if (!_checkValid())
            throw new InvalidKeyException("Invalid key: can't get data field 0");
        descramble(); // unscramble for internal manipulation, then rescramble at the end
        short data = (short) (Integer.parseInt(getDataField0(), 16));
        scramble();
        return data;
    }

    /**
     * Gets the data from the data1 field
     *
     * @return The data associated with data1, as a signed short.
     */
    public short getData1()
            throws InvalidKeyException {
        if (!_checkValid())
            throw new InvalidKeyException("Invalid key: can't get data field 1");
        descramble(); // unscramble for internal manipulation, then rescramble at the end
        short data = (short) (Integer.parseInt(getDataField1(), 16));
        scramble();
        return data;
    }

    /**
     * Gets the data from the data2 field
     *
     * @return The data associated with data2, as a signed short.
     */
    public short getData2()
            throws InvalidKeyException {
        if (!_checkValid())
            throw new InvalidKeyException("Invalid key: can't get data field 2");
        descramble(); // unscramble for internal manipulation, then rescramble at the end
        short data = (short) (Integer.parseInt(getDataField2(), 16));
        scramble();
        return data;
    }

    /**
     * Gets the data from the data3 field
     *
     * @return The data associated with data3, as a signed short.
     */
    public short getData3()
            throws InvalidKeyException {
        if (!_checkValid())
            throw new InvalidKeyException("Invalid key: can't get data field 3");
        descramble(); // unscramble for internal manipulation, then rescramble at the end
        short data = (short) (Integer.parseInt(getDataField3(), 16));
        scramble();
        return data;
    }

    /**
     * Gets the data from the data4 field
     *
     * @return The data associated with data4, as a signed short.
     */
    public short getData4()
            throws InvalidKeyException {
        if (!_checkValid())
            throw new InvalidKeyException("Invalid key: can't get data field 4");
        descramble(); // unscramble for internal manipulation, then rescramble at the end

        short data = (short) (Integer.parseInt(getDataField4(), 16));
        scramble();
        return data;
    }

    private byte[] getLicenseeBytes() {
        byte[] bytes = new byte[0];

        try {
            bytes = licensee.toUpperCase().trim().replaceAll("(\\s+)", " ").getBytes("UTF-16");
        }
        catch (UnsupportedEncodingException e) {
            _logger.error(e);
        }

        return bytes;
    }

    private byte[] getDataBytes() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        try {
            bytes.write(hexStrToByteArr(expField));
            bytes.write(hexStrToByteArr(dataField0));
            bytes.write(hexStrToByteArr(dataField1));
            bytes.write(hexStrToByteArr(dataField2));
            bytes.write(hexStrToByteArr(dataField3));
            bytes.write(hexStrToByteArr(dataField4));
        }
        catch (IOException e) {
            _logger.error(e);
        }

        return bytes.toByteArray();
    }

    private byte[] getAllBytesExceptKeyCrcField() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        try {
            bytes.write(getDataBytes());
            bytes.write(hexStrToByteArr(crcField));
        }
        catch (IOException e) {
            _logger.error(e);
        }

        return bytes.toByteArray();
    }

    /**
     * Returns the licence fields, including both CRC fields
     *
     * @return A byte array
     */
    private byte[] getBytes() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        try {
            bytes.write(getAllBytesExceptKeyCrcField());
            bytes.write(hexStrToByteArr(keyCrcField));
        }
        catch (IOException e) {
            _logger.error(e);
        }

        return bytes.toByteArray();
    }

    private static int calcCrc(byte[] bytes) {
        CRC16 crc = new CRC16();
        crc.update(bytes, 0, bytes.length);
        return (int) crc.getValue();
    }

    /**
     * Converts a base 16 string holding a signed 16-bit value into a 2-byte Big Endian byte array
     *
     * @param hex Base 16 encoded value; null is treated as 0. Out of range values will be truncated to 16 bits.
     * @return Big Endian byte array
     */
    private static byte[] hexStrToByteArr(String hex) {
        if (hex == null)
            hex = "0";

        int val = (short) (Integer.parseInt(hex, 16));

        ByteArrayOutputStream bytes = new ByteArrayOutputStream(_NUM_BYTES_IN_KEY);
        bytes.write(0xff & (val >>> 8)); // MSB
        bytes.write(0xff & val); // LSB

        return bytes.toByteArray();
    }

    /**
     * Converts a given signed 16-bit short value into a base 16 string
     *
     * @param val Signed short value (i.e., -32768 through 32767).
     * @return Base 16 encoded string of the two bytes of the value
     */
    public final static String shortToHexStr(short val) {
        new HexDumper();
        byte[] bytes = new byte[2];
        bytes[0] = (byte) (0xff & (val >>> 8)); // MSB
        bytes[1] = (byte) (0xff & val); // LSB
        String str = new String(HexDumper.formatBytes(bytes));
        return str;
    }

    /**
     * Calculates the CRC checksum over the licensee, the exp and data fields and the application key.
     *
     * @return A String containing a hex value for the CRC, without leading 0x prefix
     */
    public final String calcCrcField() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        try {
            bytes.write(getLicenseeBytes());
        }
        catch (IOException e) {
            _logger.error(e);
        }

        expField = (expField == null) ? "" : expField;
        bytes.write(getBase16Short(expField));
        bytes.write(getBase16Short(dataField0));
        bytes.write(getBase16Short(dataField1));
        bytes.write(getBase16Short(dataField2));
        bytes.write(getBase16Short(dataField3));
        bytes.write(getBase16Short(dataField4));

        bytes.write(appKey);

        String str = shortToHexStr((short) calcCrc(bytes.toByteArray()));
        return str;
    }

    private static String _byteArrayToBinaryString(byte[] arr) {
        String str = "";

        try {
            for (int i = 0; i < arr.length; i++) {
                String binaryStr = Integer.toBinaryString((int) arr[i]);
                binaryStr = MDSUtils.stringPrePaddedToWidth(binaryStr, 8).replaceAll(" ", "0");
                binaryStr = binaryStr.substring(binaryStr.length() - 8, binaryStr.length());
                str += (binaryStr + " ");
            }
        }
        catch (Exception ignore) {
        }


        return str;
    }

    private static String _byteArrayToString(byte[] arr) {
        String str = "";

        try {
            for (int i = 0; i < arr.length; i++) {
                String hexStr = Long.toHexString((long) (((long) arr[i]) & 0xff));
                hexStr = MDSUtils.stringPrePaddedToWidth(hexStr, 2).replaceAll(" ", "0");
                str += (hexStr + " ");
            }
        }
        catch (Exception ignore) {
        }

        return str;
    }

    /**
     * Decodes a base 16 field string into its numeric value. An empty or null string is taken as 0.
     *
     * @param str An exp or data field, base 16 encoded
     * @return A scalar short value
     */
    private static short getBase16Short(String str) {
        short value = 0;

        if (!MDSUtils.isEmptyOrNullString(str))
            value = (short) Integer.parseInt(str, 16);

        return value;
    }

    /**
     * The actual CRC for the entire license
     *
     * @return A String containing a hex value for the CRC, without leading 0x prefix
     */
    public final String calcKeyCrcField() {
        String str = shortToHexStr((short) calcCrc(getAllBytesExceptKeyCrcField()));
        return str;
    }

    /**
     * Returns the uppercase registration key, in groups of four characters separated by dashes, as would be
     * converted by getLicense()
     *
     * @return Registration key
     */
    @Override
    public String toString() {
        String licence = getLicense();
        return licence;
    }

    /**
     * Computes and returns expiration date based on the exp field, which holds days since the epoch.
     *
     * @return The expiration date for this registration key. If the key is unlimited, use isUnexpiringLicense().
     */
    public Date getExpDate()
            throws InvalidKeyException {
        if (!_checkValid())
            throw new InvalidKeyException("Invalid key: can't get date");
        descramble(); // unscramble for internal manipulation, then rescramble at the end

        long dateLong;
        Date expDate = new Date((dateLong = (long) Integer.parseInt(expField, 16)) * 1000 * 60 * 60 * 24);

        scramble();
        return expDate;
    }

    /**
     * Checks this->crcField and this->keyCrcField against the computed CRC values
     *
     * @return true if the license appears valid
     */
    public boolean isValid() {
        boolean result = false;
        descramble(); // unscramble for internal manipulation, then rescramble at the end
        String keyCrcField, calcKeyCrcField;

        scramble();
        descramble();

        String crcField, calcCrcField;
        keyCrcField = getKeyCrcField();
        calcKeyCrcField = calcKeyCrcField();
        crcField = getCrcField();
        calcCrcField = calcCrcField();

        if (keyCrcField.equals(calcKeyCrcField) && crcField.equals(calcCrcField)) {
            result = true;
        }
        scramble();
        return result;
    }

    public boolean _checkValid() {
        return (_ignoreValidityCheck || isValid());
    }

    public String licenseeBytesString() {
        return _byteArrayToString(getLicenseeBytes());
    }

    public String keyBytesString() {
        return _byteArrayToString(getBytes());
    }

    private static void swapBits(byte[][] fields,
                                 int fromBit,
                                 int toBit) {
        int fromField = fromBit >>> 4; // bit / 16 bits per field
        int fromFieldBit = fromBit - (16 * fromField);
        int fromFieldByte = fromFieldBit >>> 3; // fieldBit/8 bits per byte
        int fromFieldByteBit = fromFieldBit - (8 * fromFieldByte);

        int toField = toBit >>> 4; // bit / 16 bits per field
        int toFieldBit = toBit - (16 * toField);
        int toFieldByte = toFieldBit >>> 3; // fieldBit/8 bits per byte
        int toFieldByteBit = toFieldBit - (8 * toFieldByte);

        // get value at bit
        int fromBitVal = (fields[fromField][fromFieldByte] & (1 << fromFieldByteBit)) >>> fromFieldByteBit;
        int toBitVal = (fields[toField][toFieldByte] & (1 << toFieldByteBit)) >>> toFieldByteBit;
        if (fromBitVal != toBitVal) {
            // flip bits
            fields[fromField][fromFieldByte] = (byte) (fields[fromField][fromFieldByte] ^ (1 << fromFieldByteBit));
            fields[toField][toFieldByte] = (byte) (fields[toField][toFieldByte] ^ (1 << toFieldByteBit));
        }
        getBytesFromFieldByteArr(fields);
    }

    private static byte[] getBytesFromFieldByteArr(byte[][] fieldByteArr) {
        byte[] bytes = new byte[fieldByteArr.length * 2]; // a 16-bit short takes two bytes

        int curByte = 0;
        for (int curField = 0; curField < fieldByteArr.length; curField++) {
            bytes[curByte++] = fieldByteArr[curField][0];
            bytes[curByte++] = fieldByteArr[curField][1];
        }

        return bytes;
    }

    private static byte[][] getFieldByteArrFromBytes(byte[] bytes) {
        byte[][] fields = new byte[(int) Math.ceil(bytes.length / 2.0)][2]; // a short field takes two bytes

        int curByte = 0;
        int curField = 0;
        while (curByte < bytes.length) {
            fields[curField][0] = bytes[curByte++];
            fields[curField][1] = bytes[curByte++];
            curField++;
        }

        return fields;
    }


    private byte[][] getFieldByteArr() {
        byte[][] fields = {
                hexStrToByteArr(getExpField()),
                hexStrToByteArr(getDataField0()),
                hexStrToByteArr(getDataField1()),
                hexStrToByteArr(getDataField2()),
                hexStrToByteArr(getDataField3()),
                hexStrToByteArr(getDataField4()),
                hexStrToByteArr(getCrcField()),
                hexStrToByteArr(getKeyCrcField())};
        return fields;
    }

    private void updateFieldsWithByteArr(byte[][] fields) {
        short newExpField = (short) ((fields[0][0] << 8) | (fields[0][1] & 0xFF));
        setExpField(ExtendedLicenseKey.shortToHexStr(newExpField));

        short newDataField0 = (short) ((fields[1][0] << 8) | (fields[1][1] & 0xFF));
        setDataField0(ExtendedLicenseKey.shortToHexStr(newDataField0));

        short newDataField1 = (short) ((fields[2][0] << 8) | (fields[2][1] & 0xFF));
        setDataField1(ExtendedLicenseKey.shortToHexStr(newDataField1));

        short newDataField2 = (short) ((fields[3][0] << 8) | (fields[3][1] & 0xFF));
        setDataField2(ExtendedLicenseKey.shortToHexStr(newDataField2));

        short newDataField3 = (short) ((fields[4][0] << 8) | (fields[4][1] & 0xFF));
        setDataField3(ExtendedLicenseKey.shortToHexStr(newDataField3));

        short newDataField4 = (short) ((fields[5][0] << 8) | (fields[5][1] & 0xFF));
        setDataField4(ExtendedLicenseKey.shortToHexStr(newDataField4));

        short newCrcField = (short) ((fields[6][0] << 8) | (fields[6][1] & 0xFF));
        setCrcField(ExtendedLicenseKey.shortToHexStr(newCrcField));

        short newKeyCrcField = (short) ((fields[7][0] << 8) | (fields[7][1] & 0xFF));
        setKeyCrcField(ExtendedLicenseKey.shortToHexStr(newKeyCrcField));
    }

    public final void scramble() {
        byte[][] fields = getFieldByteArr();
        swapBits(fields, 27, 55);
        swapBits(fields, 35, 50);
        swapBits(fields, 0, 32);
        swapBits(fields, 10, 17);
        swapBits(fields, 63, 2);
        swapBits(fields, 5, 42);
        swapBits(fields, 9, 19);
        swapBits(fields, 58, 10);
        swapBits(fields, 2, 126);
        swapBits(fields, 15, 127);
        swapBits(fields, 7, 33);
        swapBits(fields, 45, 82);
        swapBits(fields, 64, 101);
        swapBits(fields, 92, 105);
        swapBits(fields, 51, 76);
        swapBits(fields, 22, 115);
        swapBits(fields, 54, 61);
        swapBits(fields, 26, 4);
        swapBits(fields, 113, 115);
        swapBits(fields, 9, 24);
        swapBits(fields, 18, 49);

        updateFieldsWithByteArr(fields);
    }

    public void descramble() {
        byte[][] fields = getFieldByteArr();
        // same swaps as scramble(), in reverse order
        swapBits(fields, 18, 49);
        swapBits(fields, 9, 24);
        swapBits(fields, 113, 115);
        swapBits(fields, 26, 4);
        swapBits(fields, 54, 61);
        swapBits(fields, 22, 115);
        swapBits(fields, 51, 76);
        swapBits(fields, 92, 105);
        swapBits(fields, 64, 101);
        swapBits(fields, 45, 82);
        swapBits(fields, 7, 33);
        swapBits(fields, 15, 127);
        swapBits(fields, 2, 126);
        swapBits(fields, 58, 10);
        swapBits(fields, 9, 19);
        swapBits(fields, 5, 42);
        swapBits(fields, 63, 2);
        swapBits(fields, 10, 17);
        swapBits(fields, 0, 32);
        swapBits(fields, 35, 50);
        swapBits(fields, 27, 55);

        updateFieldsWithByteArr(fields);
    }
}
