/*
 * Describes an email whose type, subject, body, attachments and four recipient lists all come from
 * the caller, so one subject and one template name serve clients, cc clients, techs, SMS and
 * approval messages. All four constructors lead to the last one, which stores every value. The two
 * component-descriptor constructors leave the text body null and then set the body descriptor.
 * templateBindings later checks that descriptor to decide which body binding the template
 * receives.
 */
package com.bravelin.whd.util;

import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.EmailAttachment;
import com.bravelin.whd.Preference;
import com.bravelin.whd.ui.ComponentInstanceDescriptor;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableDictionary;

import org.apache.log4j.Logger;

public class GenericEmailMessageDescriptor extends AbstractEmailMessageDescriptor {
	private static Logger _logger = LoggerUtils.getLogger(GenericEmailMessageDescriptor.class);

	private static final String TEMPLATE_NAME = "GenericMessage";

	private String _body;
	private String _messageType;
	private String _subject;
	private NSArray<EmailAttachment> _attachments;
	/**
	 * Set only by the component-descriptor constructors; when non-null, templateBindings binds it
	 * in place of _body.
	 */
	private ComponentInstanceDescriptor _bodyComponentDescriptor;

	HelpdeskEmailRecipients _toRecipients;
	HelpdeskEmailRecipients _ccRecipients;
	HelpdeskEmailRecipients _bccRecipients;
	HelpdeskEmailRecipients _smsRecipients;

	public GenericEmailMessageDescriptor(Preference aPreference, String messageType, String subject, String body,
			HelpdeskEmailRecipients toRecipients, HelpdeskEmailRecipients ccRecipients,
			HelpdeskEmailRecipients bccRecipients, HelpdeskEmailRecipients smsRecipients) {
		// Passes a null attachment list, so templateBindings will add no attachments entry.
		this(aPreference, messageType, subject, body, (NSArray<EmailAttachment>) null, toRecipients, ccRecipients,
				bccRecipients, smsRecipients);
	}

	public GenericEmailMessageDescriptor(Preference aPreference, String messageType, String subject, ComponentInstanceDescriptor bodyComponentDescriptor,
			HelpdeskEmailRecipients toRecipients, HelpdeskEmailRecipients ccRecipients, HelpdeskEmailRecipients bccRecipients,
			HelpdeskEmailRecipients smsRecipients) {
		this(aPreference, messageType, subject, bodyComponentDescriptor, (NSArray<EmailAttachment>) null, toRecipients, ccRecipients, bccRecipients,
				smsRecipients);
	}

	public GenericEmailMessageDescriptor(Preference aPreference, String messageType, String subject, ComponentInstanceDescriptor bodyComponentDescriptor,
			NSArray<EmailAttachment> attachments, HelpdeskEmailRecipients toRecipients, HelpdeskEmailRecipients ccRecipients, HelpdeskEmailRecipients bccRecipients,
			HelpdeskEmailRecipients smsRecipients) {
		// The (String) cast on null is needed because both nine-argument constructors accept a
		// null fourth argument, so an uncast null would not compile as ambiguous; it selects the
		// storing constructor.
		this(aPreference, messageType, subject, (String) null, attachments, toRecipients, ccRecipients, bccRecipients,
				smsRecipients);
		// Assigned after delegation because the this(...) call must come first; _body stays null,
		// so only this descriptor reaches the template.
		_bodyComponentDescriptor = bodyComponentDescriptor;
	}

	public GenericEmailMessageDescriptor(Preference aPreference, String messageType, String subject, String body,
			NSArray<EmailAttachment> attachments, HelpdeskEmailRecipients toRecipients, HelpdeskEmailRecipients ccRecipients,
			HelpdeskEmailRecipients bccRecipients, HelpdeskEmailRecipients smsRecipients) {
		super(aPreference);

		_messageType = messageType;
		_subject = subject;
		_body = body;
		_toRecipients = toRecipients;
		_ccRecipients = ccRecipients;
		_bccRecipients = bccRecipients;
		_smsRecipients = smsRecipients;
		_attachments = attachments;
	}

	/**
	 * The body is bound either as plain text or as a component descriptor.
	 */
	
	@Override
	public NSDictionary<String, Object> templateBindings() {
		NSMutableDictionary<String, Object> bindings = new NSMutableDictionary<String, Object>();
		
		// Exactly one body key is bound. With body "Hello" and no descriptor the result is
		// {messageBody: "Hello"}; with a descriptor d it is {bodyComponentDescriptor: d}, and any
		// text body is ignored.
		if (_bodyComponentDescriptor == null) {
			bindings.setObjectForKey(_body, "messageBody");
		} else {
			bindings.setObjectForKey(_bodyComponentDescriptor, "bodyComponentDescriptor");
		}
		
		// When no attachments were given the key is left out entirely rather than bound to null.
		if (_attachments != null)
			bindings.setObjectForKey(_attachments, "attachments");
		
		return bindings;
	}

	@Override
	public String emailTypeStr() {
		return _messageType;
	}

	/**
	 * The name of the template used for clients.
	 */

	@Override
	public String templateNameForClients() {
		// Every template-name method returns this same constant, so content differs between
		// audiences only through the bindings.
		return TEMPLATE_NAME;
	}

	/**
	 * The name of the template used for cc clients.
	 */

	@Override
	public String templateNameForCcClients() {
		return TEMPLATE_NAME;
	}

	/**
	 * The name of the template used for ALL techs.
	 */

	@Override
	public String templateNameForTechs() {
		return TEMPLATE_NAME;
	}

	/**
	 * The name of the template used for SMS notifications.
	 */

	@Override
	public String templateNameForSms() {
		return TEMPLATE_NAME;
	}

	/**
	 * The name of the template for approval messages.
	 */

	public String templateNameForApproval() {
		return TEMPLATE_NAME;
	}

	/**
	 * The subject to use when emailing the client.
	 */

	@Override
	public String clientSubject() {
		// Each subject method returns the one caller-supplied subject unchanged, including null if
		// none was given.
		return _subject;
	}

	/**
	 * The subject to use when emailing the client cc.
	 */

	@Override
	public String ccClientSubject() {
		return _subject;
	}

	/**
	 * The subject to use when emailing the techs.
	 */

	@Override
	public String techSubject() {
		return _subject;
	}
	
	@Override
	public String techSmsSubject() {
		return _subject;
	}

	/**
	 * The subject to use for approval messages.
	 */

	public String approvalSubject() {
		return _subject;
	}

	/**
	 * Recipient lists are returned exactly as they were passed to the constructor, with no
	 * defaulting or merging.
	 */
	@Override
	public HelpdeskEmailRecipients toRecipients() {
		return _toRecipients;
	}

	@Override
	public HelpdeskEmailRecipients ccRecipients() {
		return _ccRecipients;
	}

	@Override
	public HelpdeskEmailRecipients bccRecipients() {
		return _bccRecipients;
	}
	
	@Override
	public HelpdeskEmailRecipients smsRecipients() {
		return _smsRecipients;
	}
}
