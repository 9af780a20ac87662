/*
 * Describes alert emails sent to techs about a ticket; clients get no subject. The constructor
 * captures the ticket's condition once, and the subjects, the recipients and the SMS filter all
 * read that snapshot. toRecipients expands the condition's recipients with backups, and
 * smsRecipients narrows those techs by their SMS settings. The isRepeat flag selects
 * repeat-specific label keys and limits SMS to techs who accept repeating alerts.
 */
package com.bravelin.whd.util;

import com.bravelin.util.LocalizationUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Condition;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Tech;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSTimestamp;

public class AlertEmailMessageDescriptor extends AbstractTicketEmailMessageDescriptor {

	private boolean _isRepeat;
	private Condition _curCondition;

	public AlertEmailMessageDescriptor( JobTicket aJobTicket, boolean isRepeat ) {
		// No current user is passed, so history entries recorded after an alert have a null
		// creator.
		super( aJobTicket.preference(), aJobTicket, null );
		_isRepeat = isRepeat;
		// Evaluated at construction time, so later changes to the ticket do not alter this
		// descriptor's condition.
		_curCondition = Condition.conditionOfTicketAtTime( jobTicket(), new NSTimestamp() );
	}

	public String emailTypeStr() {
		return "Alert";
	}

	public String clientSubject() {
		return null;
	}

	public String ccClientSubject() {
		return null;
	}

	public String techSubject() {
		String key;
		if ( _isRepeat ) {
			key = "email.msg.alertRepeat.subject.tech";
		} else {
			key = "email.msg.alert.subject.tech";
		}
		return _techSubjectForLabelKey( key );
	}

	public String techSmsSubject() {
		String key;
		if ( _isRepeat ) {
			key = "email.msg.alertRepeat.subject.sms";
		} else {
			key = "email.msg.alert.subject.sms";
		}

		return _techSubjectForLabelKey( key );
	}

	/**
	 * The label is read in techLocale, which is null unless there is exactly one tech recipient.
	 * Basic ticket variables are replaced first. Then placeholder 5 gets the alert level, and
	 * placeholder 6 gets the condition's brief message computed at call time.
	 */
	private String _techSubjectForLabelKey( String key ) {
		String subject = EmailMessageDescriptorUtils.customLabelForKey( key, techLocale() );
		subject = EmailMessageDescriptorUtils.replaceBasicSubjectVars( subject, jobTicket() );
		subject = LocalizationUtils.replaceVar( subject, 5, _curCondition.alert().level() );
		subject = LocalizationUtils.replaceVar( subject, 6, _curCondition.provider().briefMessageForTicketAtTime( jobTicket(), new NSTimestamp() ) );
		return subject;
	}

	public HelpdeskEmailRecipients toRecipients() {
		NSArray<Tech> techArray = ( _curCondition == null ? null : _curCondition.recipientsForTicket( jobTicket() ) );
		NSMutableArray<Tech> techsAndBackupTechs = new NSMutableArray();
		EmailUtils.addTechsAndBackupsIfNecessary( techArray, techsAndBackupTechs );
		return new HelpdeskEmailRecipients( null, null, null, techsAndBackupTechs );
	}

	public HelpdeskEmailRecipients smsRecipients() {
		// Rebuilds the recipients on each call, so backup techs are considered for SMS too.
		NSArray<Tech> techs = toRecipients().techs();
		HelpdeskEmailRecipients smsTechs = new HelpdeskEmailRecipients();

		for ( int i = 0; i < techs.count(); i++ ) {
			Tech aTech = techs.objectAtIndex( i );
			// A lower displayOrder counts as within the threshold. For example, a ticket priority
			// with displayOrder 2 against a threshold of 3 qualifies, and 4 does not. A missing
			// threshold or a missing ticket priority never qualifies.
			boolean withinThreshold = aTech.smsThresholdPriority() != null && jobTicket().prioritytype() != null && jobTicket().prioritytype().displayOrder().intValue() <= aTech.smsThresholdPriority().displayOrder().intValue();
			// All tests must pass: SMS enabled equals 1, within the threshold, a non-empty SMS
			// address, repeating alerts equal to 1 when this is a repeat, and an alert level at or
			// above the tech's alert threshold. For example, level 2 against threshold 3 is
			// excluded.
			if ( new Integer( 1 ).equals( aTech.smsEnabled() ) && withinThreshold && ! MDSUtils.isEmptyOrNullString( aTech.smsEmail() ) && ( ! _isRepeat || new Integer( 1 ).equals( aTech.smsRepeatingAlerts() ) ) && _curCondition.alert().level().intValue() >= aTech.smsThresholdAlertLevel().intValue() ) {
				smsTechs.addTech( aTech );
			}
		}

		return smsTechs;
	}

}
