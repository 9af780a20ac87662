package com.bravelin.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.apache.commons.lang.StringUtils;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class BBCodeToHTMLRendererTest {
	
	private BBCodeToHTMLRenderer renderer;

	@Before
	public void setUp() throws Exception {
		// The path is relative, so tests must run from the project folder, which holds the
		// resources in src/main/resources.
		File bbConfigDir = new File("src/main/resources");
		File bbConfigXmlFile = new File(bbConfigDir, "bb_config.xml");

		InputStream bbCodeConfigXml = new FileInputStream(bbConfigXmlFile);
		// The stream constructor needs no running application.
		renderer = new BBCodeToHTMLRenderer(bbCodeConfigXml);
	}

	@Test
	public void testRenderWithUrls() {
		// URL's without a protocol specification should default to HTTP
		assertUrlWorks("", "http://www.somewhere.com?id=14&foobar;", "Stuff %s more stuff");
		assertUrlWorks("", "http://www.somewhere.com?id=14&", "Stuff %s more stuff");
		assertUrlWorks("", "http://www.somewhere.com?id=14&amp;", "Stuff %s more stuff");
		assertUrlWorks("", "http://www.somewhere.com?id=14&something=blah&", "Stuff %s more stuff");

		assertUrlWorks("", "http://www.somewhere.com?id=14&something=blah&", "Stuff %s");
		assertUrlWorks("", "http://www.somewhere.com?id=14&something=blah&", "Stuff %s<some other tag/>");
		assertUrlWorks("", "http://www.somewhere.com?id=14&something=blah&", "Stuff %s.");
		
		assertUrlWorks("http://", "www.somewhere.com?id=14&", "Stuff %s more stuff");
		assertUrlWorks("http://", "www.somewhere.com?id=14&amp;", "Stuff %s more stuff");
		assertUrlWorks("http://", "www.somewhere.com?id=14&something=blah&", "Stuff %s more stuff");
		
		assertUrlWorks("ftp://", "ftp.somewhere.com/some/path&", "Stuff %s more stuff");
		assertUrlWorks("ftp://", "ftp.somewhere.com/some/path&amp;", "Stuff %s more stuff");
		assertUrlWorks("", "ftp://ftp.somewhere.com/some/path&", "Stuff %s<some other tag/>");
		
		assertUrlWorks("file://", "\\\\some\\path\\jack&", "Stuff %s more stuff");
		assertUrlWorks("file://", "\\\\some\\path\\jack&amp;", "Stuff %s more stuff");
		assertUrlWorks("file://", "\\\\some\\path\\jack&jill&", "Stuff %s more stuff");
	}
	
	private void assertUrlWorks(String urlPrefix, String unencodedUrl, String textFormat) {
		String textToRender = String.format(textFormat, unencodedUrl);
		String expectedFormattedText = getExpectedFormattedText(urlPrefix, unencodedUrl, textFormat);
		// false skips the config reload, which would need a running application.
		String actualFormattedText = renderer.render(textToRender, false);
		Assert.assertEquals(expectedFormattedText, actualFormattedText);
	}

	private static final String ANCHOR_TAG_FORMAT = "<a href=\"%s%s\" target=\"_blank\" rel=\"nofollow\">%s</a>";
	
	/**
	 * & < > are escaped in both the URL and the surrounding text, so an existing &amp; is expected
	 * as &amp;amp;. The prefix goes into href only, not into the link text.
	 */
	private String getExpectedFormattedText(String urlPrefix, String unencodedUrl, String textFormat) {
		String encodedUrl = simpleUrlEncode(unencodedUrl);
		String anchorTag = String.format(ANCHOR_TAG_FORMAT, urlPrefix, encodedUrl, encodedUrl);
		String expectedFormattedText = String.format(simpleUrlEncode(textFormat), anchorTag);
		
		return expectedFormattedText;
	}
	
	private String simpleUrlEncode(String str) {
		// & must be replaced first, or the & inside &lt; and &gt; would be escaped again.
		String encodedStr = StringUtils.replace(str, "&", "&amp;");
		encodedStr = StringUtils.replace(encodedStr, "<", "&lt;");
		encodedStr = StringUtils.replace(encodedStr, ">", "&gt;");
		
		return encodedStr;
	}
	
}
