package com.bravelin.whd.util;

import com.bravelin.util.LocalizationUtils;
import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Tech;
import com.bravelin.whd.TechGroupLevel;
import com.brimemex.foundation.NSMutableArray;

import org.apache.log4j.Logger;

//////////////////////////////////////////////////////////////////////////////
// Description of an email message to be generated upon ticket escalation.
//////////////////////////////////////////////////////////////////////////////
public class EscalationEmailMessageDescriptor extends AbstractTicketEmailMessageDescriptor
{
	protected static Logger _logger = LoggerUtils.getLogger(EscalationEmailMessageDescriptor.class);
	
	private       JobTicket.ResponsibleParty _oldResponsibleParty;
	private       JobTicket.ResponsibleParty _newResponsibleParty;
	private       TechGroupLevel               _oldTechGroupLevel;	// Tech group level before escalation. Can be null.
	private       JobTicket                    _jobTicket;
	
	//////////////////////////////////////////////////////////////////////////////
	// Initialization / cleanup
	//////////////////////////////////////////////////////////////////////////////
	
	public EscalationEmailMessageDescriptor(JobTicket       aJobTicket,
	                                        JobTicket.ResponsibleParty oldResponsibleParty,
	                                        JobTicket.ResponsibleParty newResponsibleParty
	                                       )
	{
		// The Preference is taken from the ticket, and the third argument is always null.
		super(aJobTicket.preference(), aJobTicket, null);
		
		this._oldResponsibleParty = oldResponsibleParty;
		this._newResponsibleParty = newResponsibleParty;
		// The old tech group level is read once here, at construction. It may be null, which
		// toRecipients() allows for.
		this._oldTechGroupLevel   = aJobTicket.oldTechGroupLevel();
		this._jobTicket           = aJobTicket;
	}
	
	
	//////////////////////////////////////////////////////////////////////////////
	// Accessors / mutators
	//////////////////////////////////////////////////////////////////////////////
	
	@Override
	public String emailTypeStr()
	{
		return "Escalation";
	}
	
	// Escalation emails are supposed to be sent to just techs.
	@Override
	public String clientSubject()
	{
		return "";
	}
	
	private static final String SUBJECT_FOR_EMAIL = "Ticket <id> <statusTypeName>";
	@Override
	public String techSubject()
	{
		// With no previous responsible party, the "escalatedTo" label is used; otherwise
		// "escalatedFromTo" is used. Basic ticket variables are replaced first, then variable 5
		// gets the old party name and variable 6 the new one.
		String key =
			( (_oldResponsibleParty.isNone()) ?
			  "email.msg.escalatedTo.subject.tech" :
			  "email.msg.escalatedFromTo.subject.tech" );
		
		String subject = EmailMessageDescriptorUtils.customLabelForKey(key, techLocale());
		
		subject = EmailMessageDescriptorUtils.replaceBasicSubjectVars(subject, jobTicket());
		subject = LocalizationUtils.replaceVar(subject, 5, _oldResponsibleParty.name());
		subject = LocalizationUtils.replaceVar(subject, 6, _newResponsibleParty.name());
		
		return subject;
	}

	
	@Override
	public HelpdeskEmailRecipients toRecipients()
	{
		NSMutableArray<Tech> toArray = new NSMutableArray();
		
		// If ticket was previously assigned to a tech AND that tech have a specific user
		// preference to receive emails when a ticket they're responsible for is reassigned,
		// include the tech in the recipients...
		Tech oldResponsibleTech = _oldResponsibleParty.techValue();
		// isTech() is tested first, so oldResponsibleTech is only dereferenced when the old party
		// is a tech.
		if (_oldResponsibleParty.isTech()           &&
		    oldResponsibleTech.emailOnTicketReassignmentBoolean())
			toArray.addObject(oldResponsibleTech);
		
		// If ticket is being assigned to a tech AND that tech has a specific user preference
		// to receive emails when he/she is assigned or reassigned a ticket, include the
		// tech in the recipients...
		if (_newResponsibleParty.isTech())
		{
			if (_newResponsibleParty.techValue().emailOnTicketAssignmentBoolean())
				EmailUtils.addTechAndBackupIfNecessary(_newResponsibleParty.techValue(), toArray);
			
			// If the new responsible tech has a manager AND that manager has a specific user
			// preference to be notified when a tech under his/her supervision in reassigned,
			// add the manager.
			Tech supervisor = _newResponsibleParty.techValue().supervisor();
			// The supervisor is checked even when the new tech's own assignment preference is off.
			if (supervisor != null && supervisor.emailOnSupervisedTechReassignmentBoolean())
				EmailUtils.addTechAndBackupIfNecessary(supervisor, toArray);
		}
		
		// If ticket was escalated to a specific group AND techs from groups are
		// supposed to be emailed, include the techs in the recipients...
		if (_newResponsibleParty.isTechGroupLevel())
			EmailUtils.addTechsAndBackupsIfNecessary(_newResponsibleParty.emailTechs(), toArray);
		
		// If the group manager of the ticket is supposed to be emailed
		// when the ticket is escalated, add them to the recipients.
		if (_oldTechGroupLevel != null          &&
		    new Integer(1).equals(_oldTechGroupLevel.emailManagerOnEscalation())
		   )
			toArray.addObject(_jobTicket.groupManager());
		
		// All recipients are passed as the fourth argument; the first three are always null.
		return new HelpdeskEmailRecipients(null,
		                                   null,
		                                   null,
		                                   toArray);
	}
}
