/*
 * Email template whose body is either the plain messageBody string or a component built lazily
 * from a descriptor, optionally with attachments. The public key constants name those same fields,
 * and anAttachment holds the current item while attachments are listed.
 */
package com.bravelin.whd;

import com.bravelin.util.EmbeddableResourcesManager;
import com.bravelin.whd.ui.ComponentInstanceDescriptor;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.foundation.NSArray;

/**
 * Sends a message with a dynamically specified body.
 */
public class GenericMessage extends HelpdeskUserMessageTemplate {

  public final static String MESSAGE_BODY_KEY = "messageBody";
  public final static String PARTIAL_DOCUMENT_KEY = "partialDocument";
	public final static String ATTACHMENTS_KEY = "attachments";
	public final static String BODY_COMPONENT_DESCRIPTOR_KEY = "bodyComponentDescriptor";
  public boolean partialDocument = false;
  public String messageBody = "";
  public NSArray<EmailAttachment> attachments = null;
  public EmailAttachment anAttachment;
  public ComponentInstanceDescriptor bodyComponentDescriptor;
  protected WOComponent _messageBodyComponent;

  public GenericMessage(WOContext context) {
    super(context);
  }

  public void init(
  		Preference preference, EmbeddableResourcesManager mgr,
      HelpdeskUser recipientHelpdeskUser, NSArray allRecipientAddresses) {
    // Forwards to the superclass initializer, always passing false as its last argument.
    super.init(preference,mgr,recipientHelpdeskUser,allRecipientAddresses,false);
  }

  /**
   * Builds the body component on the first call that finds a descriptor, then returns that same
   * instance. Without a descriptor it returns null.
   */
  public WOComponent messageBodyComponent() {
  	if (_messageBodyComponent == null && bodyComponentDescriptor != null) {
  		_messageBodyComponent = bodyComponentDescriptor.createComponentInstance(this);
  	}
  	return _messageBodyComponent;
  }
}
