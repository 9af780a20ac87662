/*
 * Unit tests for EmailUtils' address-matching helpers, checking that matches ignore letter case,
 * that null inputs give false, and that a mailbox name is taken from an address. A jMock Mockery
 * supplies a mock HelpdeskUser whose email() returns a different address on each call.
 * dummyAddressList builds a fresh mixed-case list for the list-based tests.
 */
package com.bravelin.whd.util;

import com.bravelin.whd.HelpdeskUser;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.jmock.Expectations;
import org.jmock.Mockery;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class EmailUtilsTest {
	
	/**
	 * JUnit 4 creates a new instance for each test method, so each test gets its own Mockery from
	 * the constructor.
	 */
	private Mockery context; 
	
	public EmailUtilsTest() {
		super();
		context = new Mockery();
		
	}

	@Before
	public void setUp() throws AddressException {
		
	}

	@Test
	public void testAddressListContainsUserPrimaryEmail() throws AddressException {
		final HelpdeskUser user = context.mock(HelpdeskUser.class);
		context.checking(new Expectations() {{
			exactly(4).of(user).email(); will(onConsecutiveCalls(
					returnValue("user@domain.com"), 
					returnValue("user2@domain.com"), 
					returnValue("user3@domain.com"), 
					returnValue("john@domain.com")
			));
		}});

		NSMutableArray<InternetAddress> addressList = dummyAddressList();
		Assert.assertFalse(EmailUtils
				.addressListContainsUserPrimaryEmail(addressList, null));
		Assert.assertTrue(EmailUtils.addressListContainsUserPrimaryEmail(addressList,
				user));
		Assert.assertTrue(EmailUtils.addressListContainsUserPrimaryEmail(addressList,
				user));
		Assert.assertTrue(EmailUtils.addressListContainsUserPrimaryEmail(addressList,
				user));
		Assert.assertFalse(EmailUtils.addressListContainsUserPrimaryEmail(addressList,
				user));
	}

	private NSMutableArray<InternetAddress> dummyAddressList()
			throws AddressException {
		NSMutableArray<InternetAddress> addressList = new NSMutableArray<InternetAddress>();
		// The three entries differ in case from the lookups used by the tests, so a match only
		// succeeds if the comparison ignores case.
		addressList.add(new InternetAddress("user@domain.com"));
		addressList.add(new InternetAddress("User2@domain.com"));
		addressList.add(new InternetAddress("USER3@domain.com"));
		return addressList;
	}

	@Test
	public void testEmailIsInAddressList() throws AddressException {

		NSMutableArray<InternetAddress> addressList = dummyAddressList();
		Assert.assertTrue(EmailUtils.addressListContainsAddressStr(addressList,
				"user@domain.com"));
		// An upper-case domain also matches, so both the part before @ and the domain are compared
		// without case.
		Assert.assertTrue(EmailUtils.addressListContainsAddressStr(addressList,
				"USER@domain.COM"));
		Assert.assertTrue(EmailUtils.addressListContainsAddressStr(addressList,
				"user2@domain.com"));
		Assert.assertTrue(EmailUtils.addressListContainsAddressStr(addressList,
				"user3@domain.com"));
		Assert.assertFalse(EmailUtils.addressListContainsAddressStr(addressList,
				"john@domain.com"));
		Assert.assertFalse(EmailUtils.addressListContainsAddressStr(addressList, null));
		// The cast selects the NSArray overload, since a bare null would fit both the String and
		// NSArray versions.
		Assert.assertFalse(EmailUtils.addressListContainsAddressStr(
				(NSArray<InternetAddress>) null, "john@domain.com"));
	}

	@Test
	public void testAddressListContainsAddressStr() {

		// Comma and semicolon both separate entries here, and each of the three addresses must be
		// found.
		String addressList = "user@domain.com, USER2@domain.com; user3@domain.com";
		Assert.assertTrue(EmailUtils.addressListContainsAddressStr(addressList,
				"USER@domain.com"));
		Assert.assertTrue(EmailUtils.addressListContainsAddressStr(addressList,
				"User2@domain.com"));
		Assert.assertTrue(EmailUtils.addressListContainsAddressStr(addressList,
				"USER3@domain.com"));
		// A bare local part must not match, so a partial match of an address is not enough.
		Assert.assertFalse(EmailUtils.addressListContainsAddressStr(addressList,
				"USER3"));
		Assert.assertFalse(EmailUtils.addressListContainsAddressStr(addressList, null));
		Assert.assertFalse(EmailUtils.addressListContainsAddressStr((String) null,
				"USER3"));

	}
	
	@Test
	public void testMailboxNameForAddress() {
		// Null and empty input both give null, text without @ comes back whole, and otherwise the
		// part before @ is returned.
		Assert.assertEquals(null, EmailUtils.mailboxNameForAddress(null));
		Assert.assertEquals(null, EmailUtils.mailboxNameForAddress(""));
		Assert.assertEquals("mailbox", EmailUtils.mailboxNameForAddress("mailbox"));
		Assert.assertEquals("mailbox", EmailUtils.mailboxNameForAddress("mailbox@nowhere.com"));
	}

}
