/*
 * Checks that ExchangeMessage.parseHeadersFromHeaderStr turns a block of header lines into
 * InternetHeaders that can be looked up by name. The test feeds it a fixed header block and checks
 * the Content-Type lookup.
 */
package com.bravelin.util.exchange;

import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Test cases for ExchangeMessage.
 */
public class ExchangeMessageTest {

	private ExchangeMessage _message;
	
	@Before
	public void setUp() throws Exception {
		_message = new ExchangeMessage(null, 1);
	}
	
	/**
	 * The value is folded: its second and third lines start with a space after a bare CR, as
	 * continuation lines do in mail headers.
	 */
	private static final String RECEIVED_HEADER_VALUE = 
		"from WINDOWS-SERVER.corp.example ([fe80::8853:e509:451f:2c10]) by\r" +
		" WINDOWS-SERVER.corp.example ([fe80::8853:e509:451f:2c10%10]) with mapi;\r" +
		" Wed, 18 Mar 2009 10:22:22 -0600";

	private static final String CONTENTTYPE_HEADER_VALUE =
		"application/ms-tnef; name=\"winmail.dat\"";
	
	/**
	 * Each header, including the last, ends with a lone '\r' rather than CRLF, and X-MS-Has-Attach
	 * has an empty value.
	 */
	private static final String HEADER_STR =
		"Received: " + RECEIVED_HEADER_VALUE + '\r' +
		"Content-Type: " + CONTENTTYPE_HEADER_VALUE + '\r' +
		"Content-Transfer-Encoding: binary\r" +
		"From: John Doe <johndoe@corp.example>\r" +
		"To: John Doe <johndoe@corp.example>\r" + 
		"Date: Wed, 18 Mar 2009 10:22:19 -0600\r" + 
		"Subject: test\r" + 
		"Thread-Topic: test\r" + 
		"Thread-Index: Acmn5bVSdVIxQCWUQf2aEkjH+InNhA==\r" + 
		"Message-ID: <AB7973C4625A554CAAC26EED4E7AD7670FEACD05@WINDOWS-SERVER.corp.example>\r" + 
		"Accept-Language: en-US\r" + 
		"Content-Language: en-US\r" + 
		"X-MS-Has-Attach:\r" + 
		"X-MS-Exchange-Organization-SCL: -1\r" + 
		"X-MS-TNEF-Correlator: <AB7973C4625A554CAAC26EED4E7AD7670FEACD05@WINDOWS-SERVER.corp.example>\r" + 
		"MIME-Version: 1.0\r";
	
	@Test
	public void testParseHeadersFromHeaderStr() throws MessagingException {
		
		// Setup.
		InternetHeaders headers = ExchangeMessage.parseHeadersFromHeaderStr(HEADER_STR);
		
		// Test and Verify results.
		String[] contentTypeList = headers.getHeader("content-type");
		// The header block holds one Content-Type line, so the lookup must return exactly one
		// value.
		Assert.assertEquals(Integer.valueOf(1), Integer.valueOf(contentTypeList.length));
		// The value must match character for character, quoted name parameter included.
		Assert.assertEquals(CONTENTTYPE_HEADER_VALUE, contentTypeList[0]);
		
	} // testParseHeadersFromHeaderStr
	
} // ExchangeMessageTest{}
