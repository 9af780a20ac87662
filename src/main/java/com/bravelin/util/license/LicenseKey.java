/*
 * Holds a four-field license key (expiry, misc data, a CRC over licensee and data, and a CRC over
 * the first three fields), each field four hex digits of a 16-bit value. Fields are kept
 * scrambled: every read of data or validity first calls descramble, works on the plain fields,
 * then calls scramble to restore the stored form, so callers must keep that pairing. Validation
 * recomputes both CRCs from the descrambled fields and compares them as hex strings. Scrambling
 * applies fixed bit-pair exchanges across the 64 bits of the four fields, and descramble replays
 * the same exchanges in reverse order.
 */
package com.bravelin.util.license;

import com.bravelin.util.LoggerUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Date;

import org.apache.log4j.Logger;
import org.apache.regexp.RE;
import org.apache.regexp.RESyntaxException;

public class LicenseKey
{
  protected static Logger _logger = LoggerUtils.getLogger(LicenseKey.class);

  private String licensee;
  /**
   * Each holds four hex digits and is in scrambled form between public calls, except on a key
   * built with the six-argument constructor before scramble has run.
   */
  private String expField, miscField, crcField, keyCrcField;

  /**
   * Fed into the field CRC by calcCrcField, so a key checked with a different appKey fails
   * isValid.
   */
  private int appKey;

  public String unformattedLicense()
  {
    // No dashes and lower case, e.g. fields 1A2B, 3C4D, 5E6F, 7A8B give 1a2b3c4d5e6f7a8b.
    String lic = getExpField() + getMiscField() + getCrcField() + getKeyCrcField();
    return lic.toLowerCase();
  }

  // Create an UNSCRAMBLED LicenseKey from raw fields.
  public LicenseKey(int appKey, String licensee, String expField, String miscField, String crcField, String keyCrcField)
  {
    // Fields are stored as given, unscrambled; isValid and the data getters assume scrambled
    // fields, so scramble must run first, after both CRC fields are set.
    this.appKey = appKey;
    setLicensee(licensee);
    setExpField(expField);
    setMiscField(miscField);
    setCrcField(crcField);
    setKeyCrcField(keyCrcField);
  }

  // Creates a SCRAMBLED LicenseKey from a license.
  // Throws an InvalidKeyException if the license is not valid.
  public LicenseKey(int appKey, String licensee, String license) throws InvalidKeyException, InvalidKeySyntaxException
  {
    this.appKey = appKey;
    setLicensee(licensee);
    // setLicense only splits the text; isValid then descrambles, checks both CRCs and scrambles
    // back, which also rewrites each field through shortToHexStr.
    setLicense(license);
    if (!isValid())
      throw new InvalidKeyException("Invalid license.");
  }

  public static Date unlimitedDate()
  {
    // Epoch zero marks a key with no expiry; it equals the date getExpDate builds from an expiry
    // field of 0 days.
    return new Date(0L);
  }

  public boolean isUnexpiringLicense() throws InvalidKeyException
  {
    // Date.equals compares milliseconds, so only an expiry field whose descrambled value is 0
    // counts.
    return unlimitedDate().equals(getExpDate());
  }
  
  public boolean isExpiredLicense() throws InvalidKeyException
  {
    boolean expired = false;
    
    // Unexpiring keys are checked first so the epoch-zero date is not reported as past; an invalid
    // key makes getExpDate throw InvalidKeyException.
    if (!isUnexpiringLicense() && getExpDate().compareTo(new Date()) < 0)
    {
      expired = true;
    }
    
    return expired;
  }

  // Return the scrambled license key, its four fields separated by dashes
  public String getLicense()
  {
    String lic = getExpField() + "-" + getMiscField() + "-" + getCrcField() + "-" + getKeyCrcField();
    // Upper case with dashes, e.g. 1A2B-3C4D-5E6F-7A8B, a form setLicense accepts back.
    return lic.toUpperCase();
  }

  public String getLicensee()
  {
    return licensee;
  }

  public short getExpData() throws InvalidKeyException
  {
    if (!isValid())
      throw new InvalidKeyException("Invalid key; can't get exp data");

    descramble();
    // The cast keeps 16 bits, so descrambled values above 7fff come out negative, e.g. 8000 gives
    // -32768.
    short expData = (short)Integer.parseInt(getExpField(), 16);
    scramble();

    return expData;
  }

  public short getMiscData() throws InvalidKeyException
  {
    if (!isValid())
      throw new InvalidKeyException("Invalid key; can't get misc data");

    descramble();
    // Same short cast as getExpData, so values above 7fff are negative.
    short miscData = (short)Integer.parseInt(getMiscField(), 16);
    scramble();

    return miscData;
  }

  public String getExpField()
  {
    return expField;
  }

  public String getMiscField()
  {
    return miscField;
  }

  public String getCrcField()
  {
    return crcField;
  }

  public String getKeyCrcField()
  {
    return keyCrcField;
  }

  public void setLicensee(String licensee)
  {
    this.licensee = licensee;
  }

  public void setLicense(String license) throws InvalidKeySyntaxException
  {
    RE regExp = new RE();
    try
    {
      // Accepts four groups of four hex digits with optional single dashes between them and
      // whitespace around, so both 1A2B-3C4D-5E6F-7A8B and 1a2b3c4d5e6f7a8b match; groups keep the
      // case of the input.
      regExp = new RE("^\\s*" +
                "([:xdigit:][:xdigit:][:xdigit:][:xdigit:])-?" +
                "([:xdigit:][:xdigit:][:xdigit:][:xdigit:])-?" +
                "([:xdigit:][:xdigit:][:xdigit:][:xdigit:])-?" +
                "([:xdigit:][:xdigit:][:xdigit:][:xdigit:])\\s*$");


    }
    catch (RESyntaxException syntaxE)
    {
      _logger.error(syntaxE);
    }
    boolean matched = regExp.match(license);
    if (matched)
    {
      // $ expFld[0-9A-F], miscFld[0-9A-F], crcFld[0-9A-F], keyCrcFld[0-9A-F]
      setExpField(regExp.getParen(1));
      setMiscField(regExp.getParen(2));
      setCrcField(regExp.getParen(3));
      setKeyCrcField(regExp.getParen(4));
    }
    else
    {
      // No field is changed when the text does not match.
      throw new InvalidKeySyntaxException();
    }
  }

  public void setExpField(String expField)
  {
    this.expField = expField;
  }

  public void setMiscField(String miscField)
  {
    this.miscField = miscField;
  }

  public void setCrcField(String crcField)
  {
    this.crcField = crcField;
  }

  public void setKeyCrcField(String keyCrcField)
  {
    this.keyCrcField = keyCrcField;
  }

  private byte[] getLicenseeBytes()
  {
    byte[] bytes = new byte[0];
    try
    {
      // Java's UTF-16 encoder writes a big-endian byte-order mark before the characters, and those
      // bytes are part of the CRC input; on an encoding error the empty array is used.
      bytes = licensee.getBytes("UTF-16");
    }
    catch (UnsupportedEncodingException uee)
    {
      _logger.error(uee);
    }
    return bytes;
  }

  private byte[] getExpMiscBytes() {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try
    {
      // Two bytes per field, high byte first, so exp and misc give four bytes.
      bytes.write(hexStrToByteArr(expField));
      bytes.write(hexStrToByteArr(miscField));
    }
    catch (IOException ioe)
    {
      _logger.error(ioe);
    }

    return bytes.toByteArray();
  }

  private byte[] getFirstBytes() {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try
    {
      bytes.write(getExpMiscBytes());
      // Six bytes in all: exp, misc, then crc, the input for calcKeyCrcField.
      bytes.write(hexStrToByteArr(crcField));
    }
    catch (IOException ioe)
    {
      _logger.error(ioe);
    }
    return bytes.toByteArray();
  }

  private byte[] getBytes() {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream(16);
      try
      {
        bytes.write(getFirstBytes());
        bytes.write(hexStrToByteArr(keyCrcField));
      }
      catch (IOException ioe)
      {
        _logger.error(ioe);
      }
      return bytes.toByteArray();
  }

  private static int calcCrc(byte[] bytes)
  {
    CRC16 crc = new CRC16();
    // The CRC16 value comes back as an int; callers cast it to short so only 16 bits reach the hex
    // form.
    crc.update(bytes, 0, bytes.length);
    return (int)crc.getValue();
  }

  // Cardinal bytes order used by shorts
  private static byte[] hexStrToByteArr(String hexStr)
  {
    // The short cast keeps the low 16 bits, e.g. ffff parses to 65535 and becomes -1; the masks
    // below still give the bytes ff ff.
    int val = (short) (Integer.parseInt(hexStr, 16));
    ByteArrayOutputStream bytes = new ByteArrayOutputStream(16);
    bytes.write((0xff & (val >>> 8))); // write MSByte first
    bytes.write((0xff & val));
    return bytes.toByteArray();
  }

  // return a 4 char hex representation of a short
  public static final String shortToHexStr(short val)
  {
    
    HexDumper dmp = new HexDumper();
    byte[] bytes = new byte[2];
    bytes[0] = (byte)(0xff & (val >>> 8)); // write MSByte first
    bytes[1] = (byte)(0xff & val); // write LSByte last
    return new String(dmp.formatBytes(bytes));

  }

  public final String calcCrcField()
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try
    {
      // Input is the licensee bytes, then one byte each for exp, misc and appKey.
      bytes.write(getLicenseeBytes());
    }
    catch (IOException ioe)
    {
      _logger.error(ioe);
    }
    // ByteArrayOutputStream.write(int) keeps only the low 8 bits, so for exp 4a3f only 3f enters
    // the CRC, and likewise for misc and appKey.
    bytes.write((short)Integer.parseInt(expField, 16));
    bytes.write((short)Integer.parseInt(miscField, 16));
    bytes.write(appKey);
    return shortToHexStr((short)calcCrc(bytes.toByteArray()));
  }

  public final String calcKeyCrcField()
  {
    // Covers exp, misc and crc as six bytes, so it must run after crcField is set.
    return shortToHexStr((short)calcCrc(getFirstBytes()));
  }

  public String toString() 
  {
    return getLicense();
  }

  public Date getExpDate() throws InvalidKeyException
  {
    if (!isValid())
      throw new InvalidKeyException("Invalid key; can't get date");

    descramble();
    // Four hex digits give 0 to 65535 days, read unsigned here unlike getExpData; e.g. 0001 gives
    // 86,400,000 ms after the epoch.
    long dateLong = Integer.parseInt(expField, 16);
    Date expDate = new Date(dateLong * 24 * 60 * 60 * 1000);
    scramble();
    return expDate;
  }


  public Date getSupportExpDate() throws InvalidKeyException
  {
    if (!isValid())
      throw new InvalidKeyException("Invalid key; can't get date");

    descramble();
    // The misc field is read as a day count in the same way as the expiry field.
    long dateLong = Integer.parseInt(miscField, 16);
    Date expDate = new Date(dateLong * 24 * 60 * 60 * 1000);
    scramble();
    return expDate;
  }

  public boolean isValid()
  {
    boolean result = false;

    // Both CRCs are checked on the descrambled fields; both sides of each equals come from
    // shortToHexStr, since descramble rewrites every field through it.
    descramble();
    if (getKeyCrcField().equals(calcKeyCrcField()) && getCrcField().equals(calcCrcField()))
    {
      result = true;
    }
    // Runs on both outcomes so the fields are left in stored form, now in shortToHexStr
    // formatting.
    scramble();
    return result;
  }

  /**
   * Treats the four 16-bit fields in fields[][] as one 64-bit block and swaps a single pair of bits.
   *
   * @param fields byte[4][2] - the four fields that are manipulated
   * @param fromBit int - a value between 0 and 63
   * @param toBit int - a value between 0 and 63
   */
  private static void swapBits(byte[][] fields, int fromBit, int toBit)
  {
    // calculate the field, byte and bit we need
    int fromField = fromBit>>>4;
    // Bit n maps to field n/16, byte (n%16)/8 where byte 0 is the high byte, and bit n%8 counted
    // from the low end of that byte; e.g. 27 gives field 1, byte 1, bit 3.
    int fromFieldBit = fromBit - (16 * fromField);
    int fromFieldByte = fromFieldBit>>>3;
    int fromFieldByteBit = fromFieldBit - (8 * fromFieldByte);


    int toField = toBit>>>4;
    int toFieldBit = toBit - (16 * toField);
    int toFieldByte = toFieldBit>>>3;
    int toFieldByteBit = toFieldBit - (8 * toFieldByte);

    // The two reads are compared only with each other; both bits are flipped together when the
    // reads differ, so a second call with the same pair undoes the first.
    int fromBitVal = ((fields[fromField][fromFieldByte] & (1<<fromFieldByteBit)) >>> (fromFieldByteBit-1));
    int toBitVal = ((fields[toField][toFieldByte] & (1<<toFieldByteBit)) >>> (toFieldByteBit-1));

    if (fromBitVal != toBitVal)
    {
      fields[fromField][fromFieldByte] ^= (1<<fromFieldByteBit);
      fields[toField][toFieldByte] ^= (1<<toFieldByteBit);
    }
  } // swapBits

  /**
   * Converts the 4 fields into a byte array of 2 bytes per field.
   */
  private byte[][] getFieldByteArr()
  {
    // Each field becomes two bytes, high byte first, matching the byte order swapBits addresses.
    byte[][] fields = {
        hexStrToByteArr(getExpField())
      , hexStrToByteArr(getMiscField())
      , hexStrToByteArr(getCrcField())
      , hexStrToByteArr(getKeyCrcField())
    };
    return fields;
  }

  private void updateFieldsWithByteArr(byte[][] fields)
  {
    // The low byte is masked with 0xff because a byte like (byte)0xab widens to ffffffab and would
    // overwrite the high byte in the OR; the short cast drops the sign-extended upper bits of the
    // high byte.
    setExpField(shortToHexStr((short)(fields[0][0]<<8 | (fields[0][1] & 0xff))));
    setMiscField(shortToHexStr((short)(fields[1][0]<<8 | (fields[1][1] & 0xff))));
    setCrcField(shortToHexStr((short)(fields[2][0]<<8 | (fields[2][1] & 0xff))));
    setKeyCrcField(shortToHexStr((short)(fields[3][0]<<8 | (fields[3][1] & 0xff))));
  }

  public final void scramble()
  {
    // Works on a copy and writes back at the end, so every field is regenerated through
    // shortToHexStr even if no bit moved.
    byte[][] fields = getFieldByteArr();

    // Scramble the bits 27,55; 35,50; ...
    swapBits(fields, 27, 55);
    // Pairs share bits (10 appears twice), so order matters; descramble replays this exact list
    // backwards.
    swapBits(fields, 35, 50);
    swapBits(fields, 0, 32);
    swapBits(fields, 10, 17);
    swapBits(fields, 63, 2);
    swapBits(fields, 5, 42);
    swapBits(fields, 9, 19);
    swapBits(fields, 58, 10);

    // load the scrambled bits back into the member vars
    updateFieldsWithByteArr(fields);
  } // scramble

  private void descramble()
  {
    byte[][] fields = getFieldByteArr();

    // Reverse order of scramble; since each exchange undoes itself when repeated, the sequence
    // returns the original bits.
    swapBits(fields, 58, 10);
    swapBits(fields, 9, 19);
    swapBits(fields, 5, 42);
    swapBits(fields, 63, 2);
    swapBits(fields, 10, 17);
    swapBits(fields, 0, 32);
    swapBits(fields, 35, 50);
    swapBits(fields, 27, 55);

    // load the descrambled bits back into the member vars
    updateFieldsWithByteArr(fields);
  } // descramble
} // class
