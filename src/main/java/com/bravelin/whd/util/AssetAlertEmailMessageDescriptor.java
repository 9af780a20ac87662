/*
 * Builds asset expiration alert emails for one tech, the asset alert tech set in the subscriber's
 * preference. Only the tech template and tech subject are set. The client, cc-client and SMS
 * templates and subjects are null, and the cc, bcc and SMS recipients are empty. The alert type
 * picks the label key and the expiration date, which fill placeholders 1 and 2 together with the
 * asset number.
 */
package com.bravelin.whd.util;

import com.bravelin.util.LocalizationUtils;
import com.bravelin.whd.Asset;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableDictionary;
import com.brimemex.foundation.NSTimestamp;
import com.brimemex.foundation.NSTimestampFormatter;

public class AssetAlertEmailMessageDescriptor extends AbstractEmailMessageDescriptor {

	private static final String TEMPLATE_NAME_FOR_CLIENTS = null;
	private static final String TEMPLATE_NAME_FOR_CC_CLIENTS = null;
	private static final String TEMPLATE_NAME_FOR_TECHS = "AssetAlertTechMessage";
	private static final String TEMPLATE_NAME_FOR_SMS = null;

	/**
	 * These are the only accepted values of alertType. Any other value passes the constructor but
	 * makes techSubject throw.
	 */
	public static final int CONTRACT_EXPIRATION = 1;
	public static final int LEASE_EXPIRATION = 2;
	public static final int WARRANTY_EXPIRATION = 3;

	private int _alertType;
	private Asset _asset;

	public AssetAlertEmailMessageDescriptor( Asset asset, int alertType ) {
		super( asset.preference() );
		_asset = asset;
		_alertType = alertType;
	}

	public String emailTypeStr() {
		return "Asset Alert";
	}

	/**
	 * Holds only the asset under "asset". There is no ticket binding, because this class does not
	 * extend the ticket descriptor.
	 */
	public NSDictionary templateBindings() {
		NSMutableDictionary bindings = new NSMutableDictionary();
		bindings.setObjectForKey( _asset, "asset" );
		return bindings;
	}

	public String templateNameForClients() {
		return TEMPLATE_NAME_FOR_CLIENTS;
	}

	public String templateNameForCcClients() {
		return TEMPLATE_NAME_FOR_CC_CLIENTS;
	}

	public String templateNameForTechs() {
		return TEMPLATE_NAME_FOR_TECHS;
	}

	public String templateNameForSms() {
		return TEMPLATE_NAME_FOR_SMS;
	}

	public String clientSubject() {
		return null;
	}

	public String ccClientSubject() {
		return null;
	}

	public String techSubject() {
		String key;
		NSTimestamp expDate = null;

		switch ( _alertType ) {
			case CONTRACT_EXPIRATION:
				key = "email.msg.asset.subject.contractExpiration";
				expDate = _asset.contractExpiration();
				break;
			case LEASE_EXPIRATION:
				key = "email.msg.asset.subject.leaseExpiration";
				expDate = _asset.leaseExpirationDate();
				break;
			case WARRANTY_EXPIRATION:
				key = "email.msg.asset.subject.warrantyExpiration";
				expDate = _asset.warrantyExpirationDate();
				break;
			default:
				// The alert type is checked only here, when the subject is built, not in the
				// constructor.
				throw new RuntimeException( "INTERNAL ERROR: Unrecognized asset alert type: " + _alertType );
		}

		// The locale comes from the single tech that toRecipients adds.
		String subject = EmailMessageDescriptorUtils.customLabelForKey( key , techLocale() );
		subject = LocalizationUtils.replaceVar( subject, 1, _asset.assetNumber() );
		// The date is formatted with the subscriber's default business zone formatter. For
		// example, WARRANTY_EXPIRATION puts the formatted warranty expiration date into
		// placeholder 2.
		NSTimestampFormatter formatter = _asset.subscriber().preference().defaultBusinessZone().dateFormatter();
		subject = LocalizationUtils.replaceVar( subject, 2, formatter.format( expDate ) );
		return subject;
	}

	public String techSmsSubject() {
		return null;
	}

	public HelpdeskEmailRecipients toRecipients() {
		HelpdeskEmailRecipients recipients = new HelpdeskEmailRecipients();
		// Rebuilt on each call from the current preference, so a change of the asset alert tech
		// takes effect on the next call.
		recipients.addTech( _asset.subscriber().preference().assetAlertTech() );
		return recipients;
	}

	public HelpdeskEmailRecipients ccRecipients() {
		return HelpdeskEmailRecipients.EMPTY_RECIPIENTS;
	}

	public HelpdeskEmailRecipients bccRecipients() {
		return HelpdeskEmailRecipients.EMPTY_RECIPIENTS;
	}

	public HelpdeskEmailRecipients smsRecipients() {
		return HelpdeskEmailRecipients.EMPTY_RECIPIENTS;
	}

}
