/*
 * Exposes one stored record of help-desk-wide settings as typed getters and setters, most of which
 * read or write a named attribute through storedValueForKey and takeStoredValueForKey. Many
 * getters substitute a default when the attribute is null. Several derive their answer from other
 * settings or from AppProperties deployment flags (hosted, standard deployment, demo), so the
 * value returned can differ from what was stored. Numeric flags use 1 for on, and the Boolean
 * wrappers compare against an Integer of 1. URL builders combine protocol, host and port rules
 * with the saved login URL, which the protocol and host setters refresh, while the license,
 * formatters, custom field accessors and urgency images are cached in instance fields.
 */
package com.bravelin.whd;

import com.ibm.icu.util.Calendar;
import com.ibm.icu.util.GregorianCalendar;
import com.bravelin.util.LocalizationUtils;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSCalendarUtils;
import com.bravelin.util.MDSTimePeriod;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.TagReplacementUtils;
import com.bravelin.util.WorkCalendar;
import com.bravelin.whd.util.helper.NumberHelper;
import com.brimemex.appserver.WOApplication;
import com.brimemex.appserver.WOMessage;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSData;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;
import com.brimemex.foundation.NSNumberFormatter;
import com.brimemex.foundation.NSTimeZone;
import com.brimemex.foundation.NSTimestamp;

import java.math.BigDecimal;
import java.text.Format;

import javax.mail.internet.InternetAddress;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.log4j.Logger;

public class Preference extends MDSGenericRecord {
	/**
	 * Class-wide logger, used for debug output in useHttps and for error reports when an
	 * InternetAddress cannot be built.
	 */
	protected static Logger _logger = LoggerUtils.getLogger(Preference.class);
	
	protected boolean useDepartmentsBoolean;
	protected boolean useDepartmentTechsBoolean;
	
	/**
	 * These four fields are filled as a side effect of mostUrgentTime and nextMostUrgentTime. The
	 * image getters return whatever those calls last stored, so they return null before the first
	 * call.
	 */
	protected Number mostUrgentTime;
    protected Number nextMostUrgentTime;
    protected String mostUrgentImage;
    protected String nextMostUrgentImage;
    
    public static final int EMAIL_WIDTH = 255;
    public static final int SECONDARY_EMAIL_WIDTH = 255;

    /**
     * Value maxPopupItems returns when nothing is stored.
     */
    public static final int DEFAULT_MAX_POPUP_ITEMS = 35;
    
    /**
     * Same charset name that charset() always returns.
     */
    public static final String DEFAULT_CHARSET = "UTF-8";
    
    /**
     * Instance-level copies of the mail protocol ids, readable from a Preference without going
     * through EmailAccount. mailTicketsProtocol falls back to the IMAP id.
     */
    public final int IMAP = EmailAccount.MailProtocol.IMAP.id;
    public final int POP3 = EmailAccount.MailProtocol.POP3.id;
    public final int EXCHANGE = EmailAccount.MailProtocol.EXCHANGE_WEB_SERVICES.id;
    
    /**
     * Codes for loginAttribute. Any other stored number is treated as e-mail by
     * friendlyLoginAttributeString and attributeNameForLoginAttributeId.
     */
    public static final int LOGIN_ATTRIBUTE_EMAIL = 1;
    public static final int LOGIN_ATTRIBUTE_USER_NAME = 2;
    
    /**
     * Value clientSessionTimeout returns when nothing is stored.
     */
    public static final int DEFAULT_CLIENT_SESSION_TIMEOUT = 15;
    
    /**
     * Codes for passwordResetAttribute. Only RANDOM, USERNAME, EMAIL and CUSTOM_FIELD pass through
     * that getter unchanged. The CUSTOM1 to CUSTOM4 codes (3 to 6) are collapsed to RANDOM there.
     */
    public static final Integer PASSWORD_RESET_RANDOM = new Integer(0);
    public static final Integer PASSWORD_RESET_USERNAME = new Integer(1);
    public static final Integer PASSWORD_RESET_EMAIL = new Integer(2);
    public static final Integer PASSWORD_RESET_CUSTOM1 = new Integer(3);
    public static final Integer PASSWORD_RESET_CUSTOM2 = new Integer(4);
    public static final Integer PASSWORD_RESET_CUSTOM3 = new Integer(5);
    public static final Integer PASSWORD_RESET_CUSTOM4 = new Integer(6);
    public static final Integer PASSWORD_RESET_CUSTOM_FIELD = new Integer(8);
    
    /**
     * Codes for rejectUnknownMail, which returns REJECT_UNKNOWN_MAIL when unset.
     */
    public static final Integer ACCEPT_UNKNOWN_MAIL = new Integer(0);
    public static final Integer REJECT_UNKNOWN_MAIL = new Integer(1);
    public static final Integer ACCEPT_UNKNOWN_MAIL_IF_LOC_MATCH = new Integer(2);
    
    /**
     * Codes for the selfEnroll setting. selfEnroll itself returns the raw stored value with no
     * default.
     */
    public static final Integer SELF_ENROLL_DISABLED = new Integer(0);
    public static final Integer SELF_ENROLL_ENABLED = new Integer(1);
    public static final Integer SELF_ENROLL_ENABLED_IF_LOC_MATCH = new Integer(2);
    
    /**
     * Codes for sendReceiptConfirmation. Creation-only and all-updates both count as mailing the
     * client on ticket creation. Only all-updates counts for later updates, and NO_EMAIL counts
     * for neither.
     */
    public static final Integer EMAIL_ON_TICKET_CREATION_ONLY = new Integer(0);
    public static final Integer EMAIL_ON_ALL_CLIENT_UPDATES = new Integer(1);
    public static final Integer NO_EMAIL_ON_CLIENT_UPDATES = new Integer(2);
    
    /**
     * Codes for defaultEmailImageDisplayMode, where WEB is the default. The *_CONST fields below
     * expose the same objects as instance fields.
     */
    public static final Integer EMAIL_IMAGES_WEB = new Integer(0);
    public static final Integer EMAIL_IMAGES_EMBEDDED = new Integer(1);
    public static final Integer EMAIL_IMAGES_NONE = new Integer(2);
    public final Integer EMAIL_IMAGES_WEB_CONST = EMAIL_IMAGES_WEB;
    public final Integer EMAIL_IMAGES_EMBEDDED_CONST = EMAIL_IMAGES_EMBEDDED;
    public final Integer EMAIL_IMAGES_NONE_CONST = EMAIL_IMAGES_NONE;

    
    /**
     * Codes for clientEmailStyle. They are declared as Number but autoboxed to Integer, so the
     * equals test in useSimpleClientEmailStyle matches a stored Integer of the same value.
     */
    public static final Number CLIENT_EMAIL_STYLE_DETAILED = 0;
    public static final Number CLIENT_EMAIL_STYLE_SIMPLE = 1;
    public final Number CLIENT_EMAIL_STYLE_DETAILED_CONST = CLIENT_EMAIL_STYLE_DETAILED;
    public final Number CLIENT_EMAIL_STYLE_SIMPLE_CONST = CLIENT_EMAIL_STYLE_SIMPLE;
    

    public static final int CLIENT_HELP_REQUEST = 1;
    public static final int CLIENT_HELP_HISTORY = 2;
    public static final int CLIENT_FAQS = 3;
    public static final int CLIENT_PROFILE = 4;
    public static final int CLIENT_ASSETS = 5;
    
    /**
     * Codes for emailEncodingPlainText. The value 2 selects base64 and is also the default; any
     * other stored value yields 7bit.
     */
    public static final Integer CONTENT_TRANSFER_ENCODING_7BIT = new Integer(1);
    public static final Integer CONTENT_TRANSFER_ENCODING_BASE64 = new Integer(2);
    
    /**
     * Codes for useHttps. In a standard deployment, the AppProperties port settings can replace
     * the stored code.
     */
    public static final Integer FORCE_HTTPS_NEVER = new Integer(0);
    public static final Integer FORCE_HTTPS_ALWAYS = new Integer(1);
    public static final Integer FORCE_HTTPS_FOR_LOGIN_ONLY = new Integer(2);
    
    /**
     * Codes for ticketApprovalMethod and resolutionConfirmationMethod; both fall back to
     * EMAIL_ACTION_EMAIL when unset.
     */
    public static final Integer EMAIL_ACTION_EMAIL = new Integer(0);
    public static final Integer EMAIL_ACTION_WEB = new Integer(1);
    
    /**
     * Codes for clientAssetSearchLimitations, which returns LOCATION_AND_ASSIGNED_ONLY when unset.
     */
    public static final Number LOCATION_AND_ASSIGNED_ONLY = new Integer(0);
    public static final Number RESERVABLE_AND_ASSIGNED_ONLY = new Integer(1);
    
	/**
	 * Only delegates to the superclass. No defaults are set at insertion, so the default email
	 * template prefs must be created through setupDefaultEmailTemplatePrefsIfNecessary.
	 */
	@Override	
	public void awakeFromInsertion(EOEditingContext ec) {
		super.awakeFromInsertion(ec);
	}
	
	/**
	 * Creates whichever of the tech and client EmailTemplatePref objects is missing and leaves
	 * existing ones untouched, so a second call changes nothing. Each new object is inserted into
	 * the given editing context before its defaults are applied and before it is linked, so it
	 * joins this record's context before the relationship is set.
	 */
	public void setupDefaultEmailTemplatePrefsIfNecessary(EOEditingContext ec)
	{
		EmailTemplatePref emailPref = this.techEmailTemplatePref();
		if (emailPref == null)
		{
			emailPref = new EmailTemplatePref();
			ec.insertObject(emailPref);
			emailPref.setToDefaultValues();
			this.setTechEmailTemplatePref(emailPref);
		}
		
		emailPref = this.clientEmailTemplatePref();
		if (emailPref == null)
		{
			emailPref = new EmailTemplatePref();
			ec.insertObject(emailPref);
			emailPref.setToDefaultValues();
			this.setClientEmailTemplatePref(emailPref);
		}
	}
	
	public Number showReferenceableUrlIcons() {
		return (Number) this.storedValueForKey("showReferenceableUrlIcons");
	}

	public void setShowReferenceableUrlIcons(Number value) {
		this.takeStoredValueForKey(value, "showReferenceableUrlIcons");
	}

	/**
	 * Integer.equals only matches an Integer of the same value, so a null or a non-Integer Number
	 * reads as false. Most of the *Boolean accessors below use this same test.
	 */
	public boolean showReferenceableUrlIconsBoolean() {
		return (new Integer(1)).equals(this.showReferenceableUrlIcons());
	}

	/**
	 * Boolean setters store 1 or 0 rather than a Boolean, matching what the getters compare
	 * against.
	 */
	public void setShowReferenceableUrlIconsBoolean(boolean value) {
		this.setShowReferenceableUrlIcons(new Integer(value?1:0));
	}

    public Number emailAttachmentsEmbedded() {
        return (Number) this.storedValueForKey("emailAttachmentsEmbedded");
    }

    public void setEmailAttachmentsEmbedded(Number value) {
        this.takeStoredValueForKey(value, "emailAttachmentsEmbedded");
    }

    public boolean emailAttachmentsEmbeddedBoolean() {
        return (new Integer(1)).equals(this.emailAttachmentsEmbedded());
    }

    public void setEmailAttachmentsEmbeddedBoolean(boolean value) {
        this.setEmailAttachmentsEmbedded(new Integer(value?1:0));
    }
	
	public NSTimestamp lastPhoneHomeDate() {
		return (NSTimestamp) this.storedValueForKey("lastPhoneHomeDate");
	}
	public void setLastPhoneHomeDate(NSTimestamp value) {
		this.takeStoredValueForKey(value, "lastPhoneHomeDate");
	}
	
	public Message newVersionMessage() {
		return (Message) this.storedValueForKey("newVersionMessage");
	}
	public void setNewVersionMessage(String value) {
		this.takeStoredValueForKey(value, "newVersionMessage");
	}
	
	public boolean hideNewVersionAlertsBoolean() {
		return (new Integer(1)).equals(this.hideNewVersionAlerts());
	}
	public void setHideNewVersionAlertsBoolean(boolean value) {
		this.setHideNewVersionAlerts(new Integer(value?1:0));
	}
	/**
	 * A missing value reads as 1, so alerts stay hidden until the setting is explicitly stored as
	 * 0.
	 */
	public Number hideNewVersionAlerts() {
		Number value = (Number) this.storedValueForKey("hideNewVersionAlerts");
		if (value == null) {
			value = new Integer(1);
		}
		return value;
	}
	public void setHideNewVersionAlerts(Number value) {
		this.takeStoredValueForKey(value, "hideNewVersionAlerts");
	}
	
	public boolean authenticateExternalLinksBoolean() {
		return (new Integer(1)).equals(this.authenticateExternalLinks());
	}
	public void setAuthenticateExternalLinksBoolean(boolean value) {
		this.setAuthenticateExternalLinks(new Integer(value?1:0));
	}
	/**
	 * Reads as 0 when unset, so external links are not authenticated by default.
	 */
	public Number authenticateExternalLinks() {
		Number value = (Number) this.storedValueForKey("authenticateExternalLinks");
		if (value == null) {
			value = new Integer(0);
		}
		return value;
	}
	public void setAuthenticateExternalLinks(Number value) {
		this.takeStoredValueForKey(value, "authenticateExternalLinks");
	}
	
	/**
	 * Created on first use and then reused for the life of this object. Because the field is
	 * transient, it is not serialized and is rebuilt lazily after deserialization.
	 */
	private transient CustomFieldDefinitionAccessors customFieldDefAccessors = null;
	public CustomFieldDefinitionAccessors customFieldDefinitionAccessors() {
		if (this.customFieldDefAccessors == null) {
			this.customFieldDefAccessors = new CustomFieldDefinitionAccessors(this);
		}
		return this.customFieldDefAccessors;
	}
	
	/**
	 * isLite consults this selection only when the loaded license is a demo license.
	 */
	public boolean isLiteTrialSelectedBoolean() {
		return (new Integer(1)).equals(this.isLiteTrialSelected());
	}
	public void setIsLiteTrialSelectedBoolean(boolean value) {
		this.setIsLiteTrialSelected(new Integer(value?1:0));
	}
	public Number isLiteTrialSelected() {
		return (Number) this.storedValueForKey("isLiteTrialSelected");
	}
	public void setIsLiteTrialSelected(Number value) {
		this.takeStoredValueForKey(value, "isLiteTrialSelected");
	}
	
	public BusinessZone defaultBusinessZone() {
		return (BusinessZone) this.storedValueForKey("defaultBusinessZone");
	}
	public void setDefaultBusinessZone(BusinessZone value) {
		this.takeStoredValueForKey(value, "defaultBusinessZone");
	}
	
	/**
	 * Counts whole UTC days since the epoch for now (milliseconds divided by 86,400,000) and
	 * subtracts the day recovered from initCode, giving a 30-day countdown floored at 0. Example:
	 * a code created on day 19000, read on day 19012, gives 30 - 12 = 18; on day 19045 it gives
	 * max(0, -15) = 0. With no initCode the recovered day is 0, so the result is 0.
	 */
	public int demoDaysRemaining() {
		return Math.max(0, 30 - 
				(int) ((new NSTimestamp().getTime() / 86400000L) - Preference.valueForInitCode(this.initCode()))
		);
	}

	/**
	 * XORs today's epoch day number with a fixed constant. XOR is its own inverse, so
	 * valueForInitCode applied to this result gives back the same day number. For example, day
	 * 19000 becomes 19000 ^ constant, and XOR with the constant again yields 19000.
	 */
	public static Number newInitCode() {
		return new Integer(((int) (new NSTimestamp().getTime() / 86400000L)) ^ 0xbabeface);
	}
	
	/**
	 * Reverses newInitCode. A null code yields 0, which demoDaysRemaining treats as a start day
	 * long past.
	 */
	public static int valueForInitCode(Number initCode) {
		return (initCode == null) ? 0 : (0xbabeface ^ initCode.intValue());
	}
	/**
	 * Day number recovered from the stored code; initCodeStringValue below gives its decimal text.
	 */
	public int initCodeIntValue() {
		return Preference.valueForInitCode(this.initCode());
	}
	public String initCodeStringValue() {
		return String.valueOf(this.initCodeIntValue());
	}
	public Number initCode() {
		return (Number) this.storedValueForKey("initCode");
	}
	public void setInitCode(Number value) {
		this.takeStoredValueForKey(value, "initCode");
	}
	
	/**
	 * Defaults to 0, so the plain Save button is the default unless 1 is stored.
	 * isSaveButtonDefault is the exact negation of the Boolean form.
	 */
	public Number isSaveAndSendButtonDefault() {
		Number value = (Number) this.storedValueForKey("isSaveAndSendButtonDefault");
		if (value == null) {
			value = new Integer(0);
		}
		return value;
	}
	public void setIsSaveAndSendButtonDefault(Number value) {
		this.takeStoredValueForKey(value, "isSaveAndSendButtonDefault");
	}
	public boolean isSaveAndSendButtonDefaultBoolean() {
		return (new Integer(1)).equals(this.isSaveAndSendButtonDefault());
	}
	public boolean isSaveButtonDefault() {
		return !this.isSaveAndSendButtonDefaultBoolean();
	}
	
	/**
	 * No default here: null reads as false.
	 */
	public boolean applyDiscountsBeforeTaxBoolean() {
		return (new Integer(1)).equals(this.applyDiscountsBeforeTax());
	}
	public Number applyDiscountsBeforeTax() {
		return (Number) this.storedValueForKey("applyDiscountsBeforeTax");
	}
	public void setApplyDiscountsBeforeTax(Number value) {
		this.takeStoredValueForKey(value, "applyDiscountsBeforeTax");
	}
	
	/**
	 * Both tests go through defaultEmailImageDisplayMode, so an unset mode counts as WEB and
	 * neither test returns true.
	 */
	public boolean useEmbeddedImagesDefault() {
		return EMAIL_IMAGES_EMBEDDED.equals(this.defaultEmailImageDisplayMode());
	}
	
	public boolean useNoImagesDefault() {
		return EMAIL_IMAGES_NONE.equals(this.defaultEmailImageDisplayMode());
	}
	
	/**
	 * Stored under the emailImageDisplayMode attribute, not under the method's own name; WEB when
	 * unset.
	 */
	public Number defaultEmailImageDisplayMode() {
		Number value = (Number) this.storedValueForKey("emailImageDisplayMode");
		if (value == null) {
			value = EMAIL_IMAGES_WEB;
		}
		return value;
	}
	public void setDefaultEmailImageDisplayMode(Number value) {
		this.takeStoredValueForKey(value, "emailImageDisplayMode");
	}
	
	public boolean emailNoWebLinksBoolean() {
		return (new Integer(1)).equals(this.emailNoWebLinks());
	}
	
	public void setEmailNoWebLinksBoolean(boolean value) {
		this.setEmailNoWebLinks(new Integer(value?1:0));
	}
	
	public Number emailNoWebLinks() {
		return (Number) this.storedValueForKey("emailNoWebLinks");
	}
	
	public void setEmailNoWebLinks(Number value) {
		this.takeStoredValueForKey(value, "emailNoWebLinks");
	}
	
	public Number adminHasNeverLoggedIn() {
		return (Number) this.storedValueForKey("adminHasNeverLoggedIn");
	}
	
	public void setAdminHasNeverLoggedIn(Number value)
	{
		this.takeStoredValueForKey(value, "adminHasNeverLoggedIn");
	}
	
	public String emailDomainFilter() {
		return (String) this.storedValueForKey("emailDomainFilter");
	}
	
	public void setEmailDomainFilter(String value) {
		this.takeStoredValueForKey(value, "emailDomainFilter");
	}

	/**
	 * Falls back to DEFAULT_MAX_POPUP_ITEMS (35) when unset.
	 */
	public Number maxPopupItems() {
		Number value = (Number) this.storedValueForKey("maxPopupItems");
		if (value == null) {
			value = new Integer(DEFAULT_MAX_POPUP_ITEMS);
		}
		return value;
	}

	public void setMaxPopupItems(Number value) {
		this.takeStoredValueForKey(value, "maxPopupItems");
	}
	
	
	/**
	 * Maps the normalised reset attribute to display text. Since passwordResetAttribute folds null
	 * and unknown codes into RANDOM, the last branch also covers those. The custom-field branch
	 * reads the definition's label with no null check, so passwordResetCustomFieldDef must be set
	 * whenever CUSTOM_FIELD is chosen.
	 */
	public String passwordResetAttributeLabel() {
		String label = "";
		Number attributeId = this.passwordResetAttribute();
		if ( PASSWORD_RESET_EMAIL.equals(attributeId) ){
			label = "E-Mail";
		} else if ( PASSWORD_RESET_USERNAME.equals(attributeId) ) {
			label = "User Name";
		} else if ( PASSWORD_RESET_CUSTOM_FIELD.equals(attributeId) ) {
			label = this.passwordResetCustomFieldDef().label();
		} else {
			label = "Random";
		}
		return label;
	}

	public CustomFieldDefinition passwordResetCustomFieldDef() {
		return (CustomFieldDefinition) this.storedValueForKey("passwordResetCustomFieldDef");
	}
	public void setPasswordResetCustomFieldDef(CustomFieldDefinition value) {
		this.takeStoredValueForKey(value, "passwordResetCustomFieldDef");
	}

	/**
	 * Normalises the stored code. Anything other than EMAIL (2), USERNAME (1) or CUSTOM_FIELD (8),
	 * including null, becomes RANDOM (0); for example, a stored 4 returns 0. The comparisons use
	 * Integer.equals, so only Integer values can match.
	 */
	public Number passwordResetAttribute() {
		Number value = (Number) this.storedValueForKey("passwordResetAttribute");
		if (!PASSWORD_RESET_EMAIL.equals(value) &&
		    !PASSWORD_RESET_USERNAME.equals(value) && 
		    !PASSWORD_RESET_CUSTOM_FIELD.equals(value) ) {
			value = PASSWORD_RESET_RANDOM;
		}
		return value;
	}
	
	public void setPasswordResetAttribute(Number value) {
		this.takeStoredValueForKey(value, "passwordResetAttribute");
	}

	/**
	 * A missing value means mail from unknown senders is rejected.
	 */
	public Number rejectUnknownMail() {
		Number value = (Number) this.storedValueForKey("rejectUnknownMail");
		if (value == null) {
			value = REJECT_UNKNOWN_MAIL;
		}
		return value;
	}
	
	public void setRejectUnknownMail(Number value) {
		this.takeStoredValueForKey(value, "rejectUnknownMail");
	}
	
	/**
	 * Only FORCE_HTTPS_ALWAYS switches ordinary pages to https, while the login-page variant below
	 * also accepts FORCE_HTTPS_FOR_LOGIN_ONLY. Both read useHttps, so the standard-deployment port
	 * overrides apply here too.
	 */
	public String httpProtocolStringForNonLoginPage() {
		return (this.forceHttpsAlways()) ? "https" : "http";
	}
	public String httpProtocolStringForLoginPage() {
		return ((this.forceHttpsForLoginOnly() || this.forceHttpsAlways())) ? "https" : "http";
	}

	/**
	 * Reads as 0 when unset.
	 */
	public Number emailOnAccountCreation() {
		Number value = (Number) this.storedValueForKey("emailOnAccountCreation");
		if (value == null) {
			value = new Integer(0);
		}
		return value;
	}

	public void setEmailOnAccountCreation(Number value) {
		this.takeStoredValueForKey(value, "emailOnAccountCreation");
	}

	public boolean forceHttpsAlways() {
		return FORCE_HTTPS_ALWAYS.equals(this.useHttps());
	}
	
	public boolean forceHttpsForLoginOnly() {
		return FORCE_HTTPS_FOR_LOGIN_ONLY.equals(this.useHttps());
	}
	
	/**
	 * Also true when nothing is stored, because useHttps then returns FORCE_HTTPS_NEVER.
	 */
	public boolean forceHttpsNever() {
		return FORCE_HTTPS_NEVER.equals(this.useHttps());
	}
	
	/**
	 * In a standard deployment the configured ports take precedence over the stored code. A secure
	 * port of -1 forces NEVER; otherwise an insecure port of -1 forces ALWAYS, and when both ports
	 * are set the stored code is kept. Outside standard deployments the stored code is used as is,
	 * and a null from any path becomes NEVER. Example: secure port 443 with insecure port -1 gives
	 * ALWAYS even if FOR_LOGIN_ONLY is stored.
	 */
	public Number useHttps() {
		Number value = (Number) this.storedValueForKey("useHttps");
		
		if (AppProperties.isStandardDeployment()) {
			if (AppProperties.securePort() == -1) {
				// If the port is set to -1, then that means we do not support https.
				value = FORCE_HTTPS_NEVER;
			} else if (AppProperties.insecurePort() == -1) {
				value = FORCE_HTTPS_ALWAYS;
			}
			// The isDebugEnabled guard skips building this long message unless debug logging is
			// on.
			if (_logger.isDebugEnabled()) _logger.debug("Preference.useHttps(): AppProperties.isStandardDeployment = true; AppProperties.securePort = " + AppProperties.securePort() + " AppProperties.insecurePort = " + AppProperties.insecurePort() + " value = " + value);
		}		
		
		if (value == null) {
			value = FORCE_HTTPS_NEVER;
		}
		return value;
	}
	
	/**
	 * The code must be stored before loginUrl runs, because loginUrl reads the protocol through
	 * useHttps. The resulting URL is then saved, so appUrl and later links reflect the new
	 * protocol.
	 */
	public void setUseHttps(Number value) {
		this.takeStoredValueForKey(value, "useHttps");
		this.setSavedLoginUrl(this.loginUrl());
	}
	
	
	public String dbBackupCommand() {
		return (String) this.storedValueForKey("dbBackupCommand");
	}
	
	public void setDbBackupCommand(String value) {
		this.takeStoredValueForKey(value, "dbBackupCommand");
	}
	
	
	public NSTimestamp lastSupportExpNotificationDate() {
		return (NSTimestamp) this.storedValueForKey("lastSupportExpNotificationDate");
	}
	public void setLastSupportExpNotificationDate(NSTimestamp aDate) {
		this.takeStoredValueForKey(aDate, "lastSupportExpNotificationDate");
	}
	
	public NSTimestamp lastDbBackupDate() {
		return (NSTimestamp) this.storedValueForKey("lastDbBackupDate");
	}
	public void setLastDbBackupDate(NSTimestamp aDate) {
		this.takeStoredValueForKey(aDate, "lastDbBackupDate");
	}
	
	public Number dbBackupMinuteOfDay() {
		return (Number) this.storedValueForKey("dbBackupMinuteOfDay");
	}
	public void setDbBackupMinuteOfDay(Number value) {
		this.takeStoredValueForKey(value, "dbBackupMinuteOfDay");
	}
	
	public Number dbBackupDaysFlags() {
		return (Number) this.storedValueForKey("dbBackupDaysFlags");
	}
	public void setDbBackupDaysFlags(Number value) {
		this.takeStoredValueForKey(value, "dbBackupDaysFlags");
	}
	
	/**
	 * Returns null whenever the default-folder flag is 1, which is also what the flag reads when
	 * never stored. Only an explicit 0 exposes the stored folder path.
	 */
	public String dbBackupFolder() {
		if ((new Integer(1)).equals(this.dbBackupFolderIsDefault())) {
			return null;
		} else {
			return (String) this.storedValueForKey("dbBackupFolder");
		}
	}
	public void setDbBackupFolder(String value) {
		this.takeStoredValueForKey(value, "dbBackupFolder");
	}
	
	public Number dbBackupFolderIsDefault() {
		Number value = (Number) this.storedValueForKey("dbBackupFolderIsDefault");
		if (value == null) {
			value = new Integer(1);
		}
		return value;
	}
	public void setDbBackupFolderIsDefault(Number value) {
		this.takeStoredValueForKey(value, "dbBackupFolderIsDefault");
	}
	
	/**
	 * Builds a direct action URL for CommonActions/emailIcon with the subscriber id as the id
	 * parameter, using the non-login protocol and host rules. Unlike directActionUrlForAction, it
	 * does not strip session or instance ids.
	 */
	public String emailIconUrl() {
		NSDictionary queryDict = new NSDictionary(this.subscriberId(), "id");
		return MDSUtils.directActionURLForActionNamed(this.httpProtocolStringForNonLoginPage(), this.hostAddressAndPortForLinks(), this.appUrl(), "CommonActions/emailIcon", queryDict);
	}
	
	public String httpProtocolAndHostAddress() {
		return this.httpProtocolStringForNonLoginPage() + "://" + this.hostAddressAndPortForLinks();
	}
	
	/**
	 * Full URL written by setUseHttps and setHostAddress. appUrl parses its path out, so it must
	 * hold a complete URL with a scheme.
	 */
	public String savedLoginUrl() {
		return (String) this.storedValueForKey("savedLoginUrl");
	}
	public void setSavedLoginUrl(String value) {
		this.takeStoredValueForKey(value, "savedLoginUrl");
	}
	
	public String loginUrlForTicket(JobTicket aTicket) {
		String loginUrl = this.loginUrl();

		int stripIdx = loginUrl.indexOf(".woa");
		if (stripIdx != -1) {
			// Strip off the .woa
			loginUrl = loginUrl.substring(0, stripIdx);
		}
		loginUrl = loginUrl + ".woa";
		loginUrl = loginUrl + "/wa/ticket?ticketId=" + aTicket.jobTicketId();
		if (AppProperties.isHosted()) {
			loginUrl = loginUrl + "&id=" + this.subscriberId();
		}
		return loginUrl;
	}
	
	/**
	 * Works on a copy of the caller's dictionary, so the argument is left unchanged, and null is
	 * accepted. The id entry is always set to the subscriber id, replacing any id the caller
	 * passed. The session id and then the instance id are stripped, so the returned URL carries
	 * neither.
	 */
	public String directActionUrlForAction(String action, NSDictionary queryDict) {
		NSMutableDictionary mutableQueryDict = queryDict == null ? new NSMutableDictionary() : queryDict.mutableClone();
		mutableQueryDict.setObjectForKey(this.subscriberId(), "id");
		
		String url = MDSUtils.directActionURLForActionNamed(this.httpProtocolStringForNonLoginPage(), this.hostAddressAndPortForNonLoginPage(), this.appUrl(), action, mutableQueryDict);
		url = MDSUtils.stripInstanceIdFromUrl(MDSUtils.stripWosidFromDirectActionUrl(url));
		return url;
	}
	
	/**
	 * Builds a direct action URL for the empty action name with the subscriber's id, using the
	 * login-page protocol and host rules. Hosted installs strip the session and instance ids.
	 * Other installs cut the URL just before .woa, which requires the generated URL to contain
	 * .woa. This method reads subscriber(), so that relationship must be set.
	 */
	public String loginUrl() {
		NSDictionary queryDict = new NSDictionary(this.subscriber().id(), "id");
		String url = MDSUtils.directActionURLForActionNamed(this.httpProtocolStringForLoginPage(), this.hostAddressAndPortForLoginPage(), this.appUrl(), "", queryDict);
		
		if (AppProperties.isHosted()) {
			url = MDSUtils.stripInstanceIdFromUrl(MDSUtils.stripWosidFromDirectActionUrl(url));
		} else {
			url = url.substring(0, url.indexOf(".woa"));
		}
		return url;
	}
	
	public String appUrl() {
		String loginUrl = this.savedLoginUrl();
		if (loginUrl == null) {
			return null;
		}
		
		int startIdx = loginUrl.indexOf("://");
		startIdx = loginUrl.indexOf("/", (startIdx == -1) ? 0 : startIdx + "://".length());
		
		int endIdx = loginUrl.indexOf("WebObjects");
		if (endIdx != -1) {
			endIdx = loginUrl.indexOf("/", endIdx);
			// When the slash after WebObjects is the last character, the path ends at that slash
			// and excludes it. Otherwise the search moves on to the slash after the next segment,
			// and if none follows, the path runs to the end.
			if ( (endIdx != -1) && (endIdx + 1 < loginUrl.length()) ) {
				endIdx = loginUrl.indexOf("/", endIdx + 1);
			}
		}
		
		if (endIdx == -1) {
			endIdx = loginUrl.length();
		}
		
		String appUrl = loginUrl.substring(startIdx, endIdx);
		if (!appUrl.endsWith("woa")) {
			appUrl = appUrl + ".woa";
		}
		
		return appUrl;
	}
	
	/**
	 * Defaults to on, since an unset value reads as 1.
	 */
	public boolean showICalendarLinks() {
		return (new Integer(1)).equals(this.showICalendarLinksInteger());
	}
	
	public void setShowICalendarLinks(boolean value) {
		this.setShowICalendarLinksInteger(new Integer(value?1:0));
	}
	
	public Number showICalendarLinksInteger() {
		Number value = (Number) this.storedValueForKey("showICalendarLinksInteger");
		if (value == null) {
			value = new Integer(1);
		}
		return value;
	}
	
	public void setShowICalendarLinksInteger(Number value) {
		this.takeStoredValueForKey(value, "showICalendarLinksInteger");
	}
	
	/**
	 * Reads as 0 when unset.
	 */
	public Number emailDaemonTimeoutCounter() {
		Number value = (Number) this.storedValueForKey("emailDaemonTimeoutCounter");
		if (value == null) {
			value = new Integer(0);
		}
		return value;
	}
	
	public void setEmailDaemonTimeoutCounter(Number value) {
		this.takeStoredValueForKey(value, "emailDaemonTimeoutCounter");
	}
	
	public Number clientAssetNumber() {
		Number value = (Number) this.storedValueForKey("clientAssetNumber");
		if (value == null) {
			value = new Integer(0);
		}
		return value;
	}
	public void setClientAssetNumber(Number value) {
		this.takeStoredValueForKey(value, "clientAssetNumber");
	}
	
	/**
	 * Starts from now, in the default zone and locale of the ICU calendar, and moves back
	 * calendarPreviousMonths months (3 if unset). The end date below moves forward
	 * calendarFutureMonths in the same way, giving a six-month window by default. Month arithmetic
	 * clamps the day of month, so May 31 minus three months lands on the last day of February.
	 */
	public NSTimestamp calendarWindowStartDate() {
		Calendar cal = new GregorianCalendar();
		cal.add(Calendar.MONTH, -(this.calendarPreviousMonths().intValue()));
		return new NSTimestamp(cal.getTime());
	}
	
	public NSTimestamp calendarWindowEndDate() {
		Calendar cal = new GregorianCalendar();
		cal.add(Calendar.MONTH, this.calendarFutureMonths().intValue());
		return new NSTimestamp(cal.getTime());
	}
	
	public Number calendarFutureMonths() {
		Number value = (Number) this.storedValueForKey("calendarFutureMonths");
		if (value == null) {
			value = new Integer(3);
		}
		return value;
	}
	public void setCalendarFutureMonths(Number value) {
		this.takeStoredValueForKey(value, "calendarFutureMonths");
	}
	public Number calendarPreviousMonths() {
		Number value = (Number) this.storedValueForKey("calendarPreviousMonths");
		if (value == null) {
			value = new Integer(3);
		}
		return value;
	}
	public void setCalendarPreviousMonths(Number value) {
		this.takeStoredValueForKey(value, "calendarPreviousMonths");
	}
	
	public StatusType statusTypeClosed() {
		return (StatusType) this.storedValueForKey("statusTypeClosed");
	}
	public void setStatusTypeClosed(StatusType value) {
		this.takeStoredValueForKey(value, "statusTypeClosed");
	}
	
	public StatusType statusTypeCancelled() {
		return (StatusType) this.storedValueForKey("statusTypeCancelled");
	}
	public void setStatusTypeCancelled(StatusType value) {
		this.takeStoredValueForKey(value, "statusTypeCancelled");
	}
	
	public StatusType statusTypeOpen() {
		return (StatusType) this.storedValueForKey("statusTypeOpen");
	}
	public void setStatusTypeOpen(StatusType value) {
		this.takeStoredValueForKey(value, "statusTypeOpen");
	}
	
	public StatusType statusTypeResolved() {
		return (StatusType) this.storedValueForKey("statusTypeResolved");
	}
	public void setStatusTypeResolved(StatusType value) {
		this.takeStoredValueForKey(value, "statusTypeResolved");
	}
	

	public StatusType statusTypeNeedsApproval() {
		return (StatusType) this.storedValueForKey("statusTypeNeedsApproval");
	}
	public void setStatusTypeNeedsApproval(StatusType value) {
		this.takeStoredValueForKey(value, "statusTypeNeedsApproval");
	}
	public StatusType statusTypeApproved() {
		return (StatusType) this.storedValueForKey("statusTypeApproved");
	}
	public void setStatusTypeApproved(StatusType value) {
		this.takeStoredValueForKey(value, "statusTypeApproved");
	}
	public StatusType statusTypeApprovalDenied() {
		return (StatusType) this.storedValueForKey("statusTypeApprovalDenied");
	}
	public void setStatusTypeApprovalDenied(StatusType value) {
		this.takeStoredValueForKey(value, "statusTypeApprovalDenied");
	}
	
	/**
	 * True when any one of the three approval status types is unset. For example, approved and
	 * denied set but needs-approval null gives true.
	 */
	public boolean missingApprovalStatusDefinition() {
		return this.statusTypeNeedsApproval() == null || this.statusTypeApproved() == null || 
			this.statusTypeApprovalDenied() == null;
	}
	
	/** 
	 * <UL>
	 * <LI>LOGIN_ATTRIBUTE_EMAIL = 1</LI>
	 * <LI>LOGIN_ATTRIBUTE_USER_NAME = 2</LI>
	 * </UL>
	 */
	public Number loginAttribute() {
		// Reads the attribute twice, and an unset value falls back to LOGIN_ATTRIBUTE_EMAIL.
		return (((Number) this.storedValueForKey("loginAttribute")) != null) ? ((Number) this.storedValueForKey("loginAttribute")) : new Integer(LOGIN_ATTRIBUTE_EMAIL) ;
	}

	public void setLoginAttribute(Number value) {
		this.takeStoredValueForKey(value, "loginAttribute");
	}
	
	/**
	 * Any code other than 1 or 2 also falls through to the e-mail label.
	 */
	public String friendlyLoginAttributeString() {
		switch (this.loginAttribute().intValue()) {
			case LOGIN_ATTRIBUTE_EMAIL: 
				return new String("E-Mail");
				
			case LOGIN_ATTRIBUTE_USER_NAME:
				return new String("User Name");			
		}
		return new String("E-Mail");
	}
	
	/**
	 * Only code 2 maps to userName; null, 1 and every other code map to email. Being static, it
	 * can translate an id without a Preference instance.
	 */
	public static String attributeNameForLoginAttributeId(Number loginAttribute) {
		String name = "email";
		if (loginAttribute != null) {
			switch (loginAttribute.intValue()) {
				case LOGIN_ATTRIBUTE_USER_NAME:
					name = "userName";
					break;
				default:
					break;
			}
		}
		return name;
	}
	
	/**
	 * 
	 * @return Should be either &quot;email&quot; or &quot;userName&quot; depending on what the help desk's
	 * current login preference is.
	 */
	public String loginAttributeString() {
		return attributeNameForLoginAttributeId(this.loginAttribute());
	}
	
	/**
	 * loginAttribute supplies 1 when unset, so an unset record counts as using e-mail.
	 */
	public boolean usingEmailAttribute() {
		return this.loginAttribute().intValue() == LOGIN_ATTRIBUTE_EMAIL;
	}

	public boolean lockTicketLocationBoolean() {
		return (new Integer(1)).equals(this.lockTicketLocation()); 
	}

	public void setLockTicketLocationBoolean(boolean value) {
		this.setLockTicketLocation(new Integer(value?1:0));
	}

	/**
	 * Reads as 0 when unset, leaving ticket location unlocked.
	 */
	public Number lockTicketLocation() {
		return (this.storedValueForKey("lockTicketLocation") != null) ?
			(Number) this.storedValueForKey("lockTicketLocation") : new Integer(0);
	}
	
	public void setLockTicketLocation(Number value) {
		this.takeStoredValueForKey(value, "lockTicketLocation");
	}
	
	public Number useRooms() {
		return (Number) this.storedValueForKey("useRooms");
	}
	
	public void setUseRooms(Number value) {
		this.takeStoredValueForKey(value, "useRooms");
	}
	
	/**
	 * Legacy combined mail option, 3 when unset. defaultSendClientEmail and defaultSendTechEmail
	 * read it as a fallback.
	 */
	public Number oldDefaultMailOption() {
		return (this.storedValueForKey("oldDefaultMailOption") == null) ? new Integer(3) :
			(Number) this.storedValueForKey("oldDefaultMailOption");
	}

	/**
	 * Packs the two send flags into one code: tech only is 1, client only is 2, both is 3 and
	 * neither is 0. Example: tech flag 1 with client flag 0 gives 1.
	 */
	public Number defaultMailOption() {
		Number mailOption;
		boolean sendToTech = (new Integer(1)).equals(this.defaultSendTechEmail());
		boolean sendToClient = (new Integer(1)).equals(this.defaultSendClientEmail());
		if (sendToTech && sendToClient) {
			mailOption = new Integer(3);
		} else if (sendToClient) {
			mailOption = new Integer(2);
		} else if (sendToTech) {
			mailOption = new Integer(1);
		} else {
			mailOption = new Integer(0);
		}
		return mailOption;
	}
	
	/**
	 * Uses the stored flag when present. Otherwise it derives the flag from the legacy option,
	 * where 1 or 3 mean the client gets mail. With nothing stored at all, the legacy default of 3
	 * turns this on.
	 */
	public Number defaultSendClientEmail() {
		Number defaultSendClientEmail = (Number) this.storedValueForKey("defaultSendClientEmail");
		if (defaultSendClientEmail == null) {
			Number oldDefaultMailOption = this.oldDefaultMailOption();
			if ((oldDefaultMailOption.intValue() == 1) || (oldDefaultMailOption.intValue() == 3)) {
				defaultSendClientEmail = new Integer(1);
			} else {
				defaultSendClientEmail = new Integer(0);
			}
		}
		return defaultSendClientEmail;
	}
	public void setDefaultSendClientEmail(Number value) {
		this.takeStoredValueForKey(value, "defaultSendClientEmail");
	}
	
	/**
	 * Same fallback as defaultSendClientEmail, but legacy values 2 or 3 turn the tech flag on. A
	 * legacy 1 alone therefore gives client on and tech off, which defaultMailOption then reports
	 * as 2.
	 */
	public Number defaultSendTechEmail() {
		Number defaultSendTechEmail = (Number) this.storedValueForKey("defaultSendTechEmail");
		if (defaultSendTechEmail == null) {
			Number oldDefaultMailOption = this.oldDefaultMailOption();
			if ((oldDefaultMailOption.intValue() == 2) || (oldDefaultMailOption.intValue() == 3)) {
				defaultSendTechEmail = new Integer(1);
			} else {
				defaultSendTechEmail = new Integer(0);
			}
		}
		return defaultSendTechEmail;
	}
	public void setDefaultSendTechEmail(Number value) {
		this.takeStoredValueForKey(value, "defaultSendTechEmail");
	}
	
	public Number roomType() {
		return (Number) this.storedValueForKey("roomType");
	}
	
	public void setRoomType(Number value) {
		this.takeStoredValueForKey(value, "roomType");
	}
	
	/**
	 * True only for a stored roomType of 1; null reads as false.
	 */
	public boolean roomPopup() {
		return (this.roomType() != null) && (this.roomType().intValue() == 1);
	}
	
	/**
	 * Reads as 0 when unset.
	 */
	public Number showRoomAssets() {
		return (this.storedValueForKey("showRoomAssets") == null) ? new Integer(0) :
			(Number) this.storedValueForKey("showRoomAssets");
	}
	
	public void setShowRoomAssets(Number value) {
		this.takeStoredValueForKey(value, "showRoomAssets");
	}
	
	public Number requireRoom() {
		return (Number) this.storedValueForKey("requireRoom");
	}
	
	public void setRequireRoom(Number value) {
		this.takeStoredValueForKey(value, "requireRoom");
	}
		
	public Number preferenceId() {
		return (Number) this.storedValueForKey("preferenceId");
	}
	
	public void setPreferenceId(Number value) {
		this.takeStoredValueForKey(value, "preferenceId");
	}
	
	/**
	 * charset() always returns UTF-8, so the choice depends only on whether the available charset
	 * list contains MDS-UTF-16LE-BOM. Otherwise US-ASCII is used.
	 */
	public String exporterCharset() {
		NSArray charsets = MDSUtils.availableCharsets();
		String exporterCharset = "US-ASCII";
		if ("UTF-8".equals(this.charset()) && charsets.containsObject("MDS-UTF-16LE-BOM")) {
			exporterCharset = "MDS-UTF-16LE-BOM";
		} 
		return exporterCharset;
	}
	
	/**
	 * Hosted installs always import as US-ASCII. Other installs use the stored charset. If none is
	 * stored, they start from the message default encoding but switch to US-ASCII whenever that
	 * charset is available, so the default encoding is kept only when US-ASCII is missing.
	 */
	public String importerCharset() {
		String value = "US-ASCII";
		
		if (!AppProperties.isHosted()) {
			value = (String) this.storedValueForKey("importerCharset");
			if (value == null) {
				value = WOMessage.defaultEncoding();
				NSArray availableCharsets = MDSUtils.availableCharsets();
				if (availableCharsets.containsObject("US-ASCII")) {
					value = "US-ASCII";
				} 
			}
		}
		return value;
	}
	
	/**
	 * Only a stored code of 2, which is also the default, gives base64; 1 or any other code gives
	 * 7bit. HTML mail below always uses base64.
	 */
	public String contentTransferEncodingForPlainTextEmail() {
		String encoding = "7bit";
		if (this.emailEncodingPlainText().equals(CONTENT_TRANSFER_ENCODING_BASE64)) {
			encoding = "base64";
		}
		return encoding;		
	}
	
	public String contentTransferEncodingForHtmlEmail() {
		return "base64";
	}
	
	public Number emailEncodingPlainText() {
		Number value = (Number) this.storedValueForKey("emailEncodingPlainText");
		if (value == null) {
			value = Preference.CONTENT_TRANSFER_ENCODING_BASE64;
		}
		return value;
	}
	
	public void setEmailEncodingPlainText(Number value) {
		this.takeStoredValueForKey(value, "emailEncodingPlainText");
	}
	
	public void setImporterCharset(String value) {
		this.takeStoredValueForKey(value, "importerCharset");
	}
	
	/**
	 * Header value such as text/html; charset=UTF-8, built from charset().
	 */
	public String htmlContentTypeString() {
		return "text/html; charset=" + this.charset();
	}
	
	/**
	 * Returns the fixed name whatever setCharset stored. htmlContentTypeString and both
	 * InternetAddress builders use it for encoding.
	 */
	public String charset() {
		return "UTF-8";
	}
	
	public void setCharset(String value) {
		this.takeStoredValueForKey(value, "charset");
	}
	
	/**
	 * Falls back to a placeholder address when unset, so this never returns null. internetAddress
	 * and replyToAddress rely on that.
	 */
	public String email() {
		return (this.storedValueForKey("email") == null) ? "helpdesk@yourdomain.com" :
			(String) this.storedValueForKey("email");
	}
	
	public void setEmail(String value) {
		this.takeStoredValueForKey(value, "email");
	}
	
	public String emailFilter() {
		return (String) this.storedValueForKey("emailFilter");
	}
	
	public void setEmailFilter(String value) {
		this.takeStoredValueForKey(value, "emailFilter");
	}
	
	public String emailSubjectFilter() {
		return (String) this.storedValueForKey("emailSubjectFilter");
	}
	
	public void setEmailSubjectFilter(String value) {
		this.takeStoredValueForKey(value, "emailSubjectFilter");
	}
	
	public String emailBodyFilter() {
		return (String) this.storedValueForKey("emailBodyFilter");
	}
	
	public void setEmailBodyFilter(String value) {
		this.takeStoredValueForKey(value, "emailBodyFilter");
	}
	

    public String emailAttachmentFilter()
    {
    	return (String) this.storedObjectForKey("emailAttachmentFilter");
    }
    public void setEmailAttachmentFilter(String value)
    {
    	this.takeStoredValueForKey(value, "emailAttachmentFilter");
    }

	public String emailAccountName() {
		return (String) this.storedValueForKey("emailAccountName");
	}
	
	public void setEmailAccountName(String value) {
		this.takeStoredValueForKey(value, "emailAccountName");
	}
	
	/**
	 * Reads as 1 when unset, so signatures are stripped by default.
	 */
	public Number stripEmailSignatures() {
		Number value = (Number) this.storedValueForKey("stripEmailSignatures");
		if (value == null) {
			value = new Integer(1);
		}
		return value;
	}
	
	public void setStripEmailSignatures(Number value) {
		this.takeStoredValueForKey(value, "stripEmailSignatures");
	}
	
	/**
	 * Builds the help desk sender address: a bare address when no account name is set, otherwise
	 * the name attached and encoded with charset(). Any parse or encoding failure is logged and an
	 * empty InternetAddress is returned, so callers get an object rather than null.
	 */
	public InternetAddress internetAddress() {
		String friendlyName = this.emailAccountName();
		InternetAddress address;
		try {
			if (friendlyName == null) {
				address = new InternetAddress(this.email());
			} else {
				address = new InternetAddress(this.email(), friendlyName, this.charset());
			}
		} catch (Exception e) {
			_logger.error("Could not create Internet address object from the Helpdesk's email address: " + this.email(), e);
			address = new InternetAddress();
		}
		return address;
 	}
	
	
	/**
	 * The greetings for open, closed, other and resolved tickets are stored under the signature,
	 * signature2, signature3 and signature4 attributes. The approved and denied greetings use
	 * attributes named after themselves.
	 */
	public String emailGreetingOpenTicket() {
		return (String) this.storedValueForKey("signature");
	}
	public void setEmailGreetingOpenTicket(String value) {
		this.takeStoredValueForKey(value, "signature");
	}
	
	public String emailGreetingClosedTicket() {
		return (String) this.storedValueForKey("signature2");
	}
	public void setEmailGreetingClosedTicket(String value) {
		this.takeStoredValueForKey(value, "signature2");
	}
	
	public String emailGreetingOtherTicket() {
		return (String) this.storedValueForKey("signature3");
	}
	public void setEmailGreetingOtherTicket(String value) {
		this.takeStoredValueForKey(value, "signature3");
	}
	
	public String emailGreetingResolvedTicket() {
		return (String) this.storedValueForKey("signature4");
	}
	public void setEmailGreetingResolvedTicket(String value) {
		this.takeStoredValueForKey(value, "signature4");
	}
	
	public String emailGreetingApprovedTicket() {
		return (String) this.storedValueForKey("emailGreetingApprovedTicket");
	}
	public void setEmailGreetingApprovedTicket(String value) {
		this.takeStoredValueForKey(value, "emailGreetingApprovedTicket");
	}
	public String emailGreetingDeniedTicket() {
		return (String) this.storedValueForKey("emailGreetingDeniedTicket");
	}
	public void setEmailGreetingDeniedTicket(String value) {
		this.takeStoredValueForKey(value, "emailGreetingDeniedTicket");
	}
    
	/**
	 * Default account creation text. The angle-bracket tags stay in place for a later tag
	 * replacement step.
	 */
	public String defaultAccountCreationMessage() {
		String msg = "Hello <first_name>,\n\n";
		msg += "A new <helpdesk_name> account has been created for you at\n\n";
		msg += "\t<login_url>\n\n";
		msg += "You may log in with the following:\n\n";
		msg += "\tLogin ID:  <login_id>\n";
		msg += "\tPassword:  <password>\n";
		
		return msg;
	}
	
	public String clientEmailAddNoteMessage() {
		return (String) this.storedValueForKey("clientEmailAddNoteMessage");
	}
	public void setClientEmailAddNoteMessage(String value) {
		this.takeStoredValueForKey(value, "clientEmailAddNoteMessage");
	}
	
	public String clientEmailCancelTktMessage() {
		return (String) this.storedValueForKey("clientEmailCancelTktMessage");
	}
	public void setClientEmailCancelTktMessage(String value) {
		this.takeStoredValueForKey(value, "clientEmailCancelTktMessage");
	}
	
	public String clientEmailConfResMessage() {
		return (String) this.storedValueForKey("clientEmailConfResMessage");
	}
	public void setClientEmailConfResMessage(String value) {
		this.takeStoredValueForKey(value, "clientEmailConfResMessage");
	}
	
	public String clientEmailRejectResMessage() {
		return (String) this.storedValueForKey("clientEmailRejectResMessage");
	}
	public void setClientEmailRejectResMessage(String value) {
		this.takeStoredValueForKey(value, "clientEmailRejectResMessage");
	}	
	
	/**
	 * Applies the application-wide formatter registered under bbCodeTextFormatter. The lookup
	 * happens on every call, so the application must have set that key first.
	 */
	private String _textFormattedMessage(String msg) {
		Format bbCodeFormatter = (Format) WOApplication.application().valueForKey("bbCodeTextFormatter");
		
		msg =  bbCodeFormatter.format(msg);
		
		return msg;
	}
	

	/**
	 * Empty stored text, as well as null, falls back to the default, so clearing the field
	 * restores the default message.
	 */
	public String disabledAccountMessage() {
		String value = (String) this.storedValueForKey("disabledAccountMessage");
		if (MDSUtils.isEmptyOrNullString(value)) value = this.defaultDisabledAccountMessage();
		return value;
	}
	public void setDisabledAccountMessage(String value) {
		this.takeStoredValueForKey(value, "disabledAccountMessage");
	}
	public String defaultDisabledAccountMessage() {
		String msg;
		msg = "E-mail tickets are currently disabled for your account.\n\n";
		msg += "<helpdesk_contact_info>\n\n";
		msg += "----------------\n\n";
		msg += "<original_email_content>";
		return msg;
	}
	
	
	/**
	 * Same empty-or-null fallback as disabledAccountMessage.
	 */
	public String unrecognizedEmailMessage() {
		String value = (String) this.storedValueForKey("unrecognizedEmailMessage");
		if (MDSUtils.isEmptyOrNullString(value)) value = this.defaultUnrecognizedEmailMessage();
		return value;
	}
	public void setUnrecognizedEmailMessage(String value) {
		this.takeStoredValueForKey(value, "unrecognizedEmailMessage");
	}
	public String defaultUnrecognizedEmailMessage() {
		String msg;
		msg = "We're sorry, your e-mail address was not recognized by the help desk, so your request for support could not be submitted.\n\n";
		msg += "<helpdesk_contact_info>\n\n";
		msg += "----------------\n\n";
		msg += "<original_email_content>";
		return msg;
	}
	
	public void setHelpDeskContactInfo(String value) {
		this.takeStoredValueForKey(value, "helpDeskContactInfo");
	}
	
	/**
	 * In demo mode a fixed contact block is returned, and the stored value is ignored.
	 */
	public String helpDeskContactInfo() {
		String value;
		if (AppProperties.isDemo()) {
			value = "Web Help Desk\nsales@vendor.example\n1-800-555-0100";
		} else {
			value = (String) this.storedValueForKey("helpDeskContactInfo");
		}
		return value;
	}
	
	/**
	 * Prefixes two newlines so the text can follow a message body, or returns an empty string when
	 * there is no contact info. The getter is called twice, once to test and once to build.
	 */
	public String helpDeskContactInfoAppendage() {
		String text = "";
		if (MDSUtils.isEmptyOrNullString(this.helpDeskContactInfo()) == false) {
			text = "\n\n" + this.helpDeskContactInfo();
		}
		return text;
	}
	
	/**
	 * Empty or null stored text falls back to defaultAccountCreationMessage.
	 */
	public String accountCreationMessage() {
		String msg = null;
		
		msg = (String) this.storedValueForKey("accountCreationMessage");
		// Provide a default if necessary
		if (MDSUtils.isEmptyOrNullString(msg)) {
			msg = this.defaultAccountCreationMessage();
		}
		return msg;
	}
	public void setAccountCreationMessage(String value) {
		this.takeStoredValueForKey(value, "accountCreationMessage");
	}
	
	public String defaultPasswordResetMessage() {
		String msg = "Hello <first_name>,\n\n";
		msg += "Here is your <helpdesk_name> login information.  You may log in at\n\n";
		msg += "\t<login_url>\n\n";
		msg += "You may log in with the following:\n\n";
		msg += "\tLogin ID:  <login_id>\n";
		msg += "\tPassword:  <password>\n";

		return msg;
	}
	
	/**
	 * Fetches the localized template from translationDict under
	 * email.msg.passwordResetByClientMessage, so translationDict must not be null. It fills the
	 * user tags, substitutes variable 1 with the page title, and only then applies BB code
	 * formatting. Because formatting runs last, the inserted values pass through the formatter as
	 * well.
	 */
	public String passwordResetByClientMessageForUser(HelpdeskUser aUser, boolean formatForHtml, NSDictionary translationDict) {
		String msg;
		String preTagReplacementMsg = (String) translationDict.objectForKey("email.msg.passwordResetByClientMessage");
		
		msg = TagReplacementUtils.replaceTagsForUser(preTagReplacementMsg, aUser, formatForHtml, this);
		msg = LocalizationUtils.replaceVar(msg, 1, this.defaultPageTitle());
		
		Format bbCodeFormatter = (Format) WOApplication.application().valueForKey("bbCodeTextFormatter");
		
		msg =  bbCodeFormatter.format(msg);
		
		return msg;
	}
	
	/**
	 * Empty or null stored text falls back to defaultPasswordResetMessage.
	 */
	public String passwordResetMessage() {
		String msg = null;
		
		msg = (String) this.storedValueForKey("passwordResetMessage");
		// Provide a default if necessary
		if (MDSUtils.isEmptyOrNullString(msg)) {
			msg = this.defaultPasswordResetMessage();
		}
		return msg;
	}
	public void setPasswordResetMessage(String value) {
		this.takeStoredValueForKey(value, "passwordResetMessage");
	}
	
	/**
	 * Default SMS layout: a header line with type, priority, client, phone and room-location,
	 * followed by model, subject and report lines.
	 */
	public String defaultSmsMessageTemplate() {
		String msg = "<request_type> (<priority_type>) <client> <client_phone> Rm <room>-<location>\n";
		msg += "[Model] <model>\n";
		msg += "[Subj] <subject>\n";
		msg += "[Report] <report>";
		return msg;
	}
	
	/**
	 * Unlike the message getters above, only null falls back to the default; a stored empty string
	 * is returned as is.
	 */
	public String smsMessageTemplate() {
		String template = (String) this.storedValueForKey("smsMessageTemplate");
		if (template == null) {
			template = this.defaultSmsMessageTemplate();
		}
		return template;
	}
	
	public void setSmsMessageTemplate(String value) {
		this.takeStoredValueForKey(value, "smsMessageTemplate");
	}
		
	/**
	 * No default: null when unset.
	 */
	public Number selfEnroll() {
		return (Number) this.storedValueForKey("selfEnroll");
	}
	
	public void setSelfEnroll(Number value) {
		this.takeStoredValueForKey(value, "selfEnroll");
	}
	
	/**
	 * Each custom label getter falls back to its generic Custom N label only when unset; an empty
	 * stored label is kept.
	 */
	public String clientCustom1Label() {
		return ((String) this.storedValueForKey("clientCustom1Label") != null) ? 
			(String) this.storedValueForKey("clientCustom1Label") : new String("Custom 1");
	}
	
	public void setClientCustom1Label(String value) {
		this.takeStoredValueForKey(value, "clientCustom1Label");
	}
	
	public String clientCustom2Label() {
		return ((String) this.storedValueForKey("clientCustom2Label") != null) ? 
			(String) this.storedValueForKey("clientCustom2Label") : new String("Custom 2");
	}
	
	public void setClientCustom2Label(String value) {
		this.takeStoredValueForKey(value, "clientCustom2Label");
	}
	
	public String assetCustom1Label() {
		return ((String) this.storedValueForKey("assetCustom1Label") != null) ? 
			(String) this.storedValueForKey("assetCustom1Label") : new String("Custom 1");
	}
	
	public void setAssetCustom1Label(String value) {
		this.takeStoredValueForKey(value, "assetCustom1Label");
	}
	
	public String assetCustom2Label() {
		return ((String) this.storedValueForKey("assetCustom2Label") != null) ? 
			(String) this.storedValueForKey("assetCustom2Label") : new String("Custom 2");
	}
	
	public void setAssetCustom2Label(String value) {
		this.takeStoredValueForKey(value, "assetCustom2Label");
	}
	
	/**
	 * The enabled flags have no default, so their Boolean forms read null as false.
	 */
	public Number clientCustom1Enabled() {
		return (Number) this.storedValueForKey("clientCustom1Enabled");
	}
	
	public boolean clientCustom1EnabledBoolean() {
		return (new Integer(1)).equals(this.clientCustom1Enabled());
	}
	
	public void setClientCustom1Enabled(Number value) {
		this.takeStoredValueForKey(value, "clientCustom1Enabled");
	}
	
	public Number clientCustom2Enabled() {
		return (Number) this.storedValueForKey("clientCustom2Enabled");
	}
	
	public boolean clientCustom2EnabledBoolean() {
		return (new Integer(1)).equals(this.clientCustom2Enabled());
	}
	
	public void setClientCustom2Enabled(Number value) {
		this.takeStoredValueForKey(value, "clientCustom2Enabled");
	}
	
	public Number assetCustom1Enabled() {
		return (Number) this.storedValueForKey("assetCustom1Enabled");
	}
	
	public boolean assetCustom1EnabledBoolean() {
		return (new Integer(1)).equals(this.assetCustom1Enabled());
	}
	
	public void setAssetCustom1Enabled(Number value) {
		this.takeStoredValueForKey(value, "assetCustom1Enabled");
	}
	
	public Number assetCustom2Enabled() {
		return (Number) this.storedValueForKey("assetCustom2Enabled");
	}
	
	public boolean assetCustom2EnabledBoolean() {
		return (new Integer(1)).equals(this.assetCustom2Enabled());
	}
	
	public void setAssetCustom2Enabled(Number value) {
		this.takeStoredValueForKey(value, "assetCustom2Enabled");
	}
	
	public String clientCustom3Label() {
		return ((String) this.storedValueForKey("clientCustom3Label") != null) ? 
			(String) this.storedValueForKey("clientCustom3Label") : new String("Custom 3");
	}
	
	public void setClientCustom3Label(String value) {
		this.takeStoredValueForKey(value, "clientCustom3Label");
	}
	
	public String clientCustom4Label() {
		return ((String) this.storedValueForKey("clientCustom4Label") != null) ? 
			(String) this.storedValueForKey("clientCustom4Label") : new String("Custom 4");
	}
	
	public void setClientCustom4Label(String value) {
		this.takeStoredValueForKey(value, "clientCustom4Label");
	}
	
	public Number clientCustom3Enabled() {
		return (Number) this.storedValueForKey("clientCustom3Enabled");
	}
	
	public boolean clientCustom3EnabledBoolean() {
		return (new Integer(1)).equals(this.clientCustom3Enabled());
	}
	
	public void setClientCustom3Enabled(Number value) {
		this.takeStoredValueForKey(value, "clientCustom3Enabled");
	}
	
	public Number clientCustom4Enabled() {
		return (Number) this.storedValueForKey("clientCustom4Enabled");
	}
	
	public void setClientCustom4Enabled(Number value) {
		this.takeStoredValueForKey(value, "clientCustom4Enabled");
	}
	
	public boolean clientCustom4EnabledBoolean() {
		return (new Integer(1)).equals(this.clientCustom4Enabled());
	}
	
	/**
	 * Returns null when no selections are stored, otherwise a new mutable array parsed from the
	 * semicolon-delimited text. Every custom selections array getter below works the same way.
	 */
	public NSMutableArray clientCustom1SelectionsArray() {
		String selectionsString = this.clientCustom1Selections();
		if (selectionsString == null) {
			return null;
		} else {
			return MDSUtils.parseValuesFromSemicolonDelimitedString(selectionsString, true);
		}
	}
	
	public String clientCustom1Selections() {
		return (String) this.storedValueForKey("clientCustom1Selections");
	}
	
	public void setClientCustom1Selections(String value) {
		this.takeStoredValueForKey(value, "clientCustom1Selections");
	}
	
	public NSMutableArray clientCustom2SelectionsArray() {
		String selectionsString = this.clientCustom2Selections();
		if (selectionsString == null) {
			return null;
		} else {
			return MDSUtils.parseValuesFromSemicolonDelimitedString(selectionsString, true);
		}
	}
	
	public String clientCustom2Selections() {
		return (String) this.storedValueForKey("clientCustom2Selections");
	}
	
	public void setClientCustom2Selections(String value) {
		this.takeStoredValueForKey(value, "clientCustom2Selections");
	}
	
	public NSMutableArray clientCustom3SelectionsArray() {
		String selectionsString = this.clientCustom3Selections();
		if (selectionsString == null) {
			return null;
		} else {
			return MDSUtils.parseValuesFromSemicolonDelimitedString(selectionsString, true);
		}
	}
	
	public String clientCustom3Selections() {
		return (String) this.storedValueForKey("clientCustom3Selections");
	}
	
	public void setClientCustom3Selections(String value) {
		this.takeStoredValueForKey(value, "clientCustom3Selections");
	}
	
	public NSMutableArray clientCustom4SelectionsArray() {
		String selectionsString = this.clientCustom4Selections();
		if (selectionsString == null) {
			return null;
		} else {
			return MDSUtils.parseValuesFromSemicolonDelimitedString(selectionsString, true);
		}
	}
	
	public String clientCustom4Selections() {
		return (String) this.storedValueForKey("clientCustom4Selections");
	}
	
	public void setClientCustom4Selections(String value) {
		this.takeStoredValueForKey(value, "clientCustom4Selections");
	}
	
	/**
	 * Editing is forced off (0) whenever techs may not view assets. Otherwise an unset value
	 * allows editing (1).
	 */
	public Number editAsset() {
		if( !(new Integer(1)).equals(this.allowTechViewAssets()) ){
			return new Integer(0);
		}  
		return (this.storedValueForKey("editAsset") == null) ? new Integer(1) :
			(Number) this.storedValueForKey("editAsset");
	}
	
	public void setEditAsset(Number value) {
		this.takeStoredValueForKey(value, "editAsset");
	}
	
	public Number createAsset() {
		return (Number) this.storedValueForKey("createAsset");
	}
	
	public void setCreateAsset(Number value) {
		this.takeStoredValueForKey(value, "createAsset");
	}
	
	public Number useMyAssets() {
		return (Number) this.storedValueForKey("useMyAssets");
	}
	
	public void setUseMyAssets(Number value) {
		this.takeStoredValueForKey(value, "useMyAssets");
	}
	
	/**
	 * True only when useServicePoints is 1, and that getter reads 0 when unset.
	 */
	public boolean useServicePointsBoolean() {
		return (new Integer(1)).equals(this.useServicePoints());
	}
	
	public void setUseServicePointsBoolean(boolean value) {
		this.setUseServicePoints(new Integer(value?1:0));
	}
	
	public Number useServicePoints() {
		Number value = (Number) this.storedValueForKey("useServicePoints");
		if (value == null) {
			value = new Integer(0);
		}
		return value;
	}
	public void setUseServicePoints(Number value) {
		this.takeStoredValueForKey(value, "useServicePoints");
	}
	
	
	/*
	 * Client Email Reminders
	 */
	public Number __reminderEnabled() {
		// Reminders read as off (0) when unset.
		return (Number) ((this.storedValueForKey("reminderEnabled") == null) 
				? new Integer(0)
				: this.storedValueForKey("reminderEnabled"));
	}
	
	public void __setReminderEnabled(Number value) {
		this.takeStoredValueForKey(value, "reminderEnabled");
	}
	
	public Number reminderLevel1() {
		return (Number) this.storedValueForKey("reminderLevel1");
	}
	
	public void setReminderLevel1(Number value) {
		this.takeStoredValueForKey(value, "reminderLevel1");
	}
	
	public Number reminderLevel2() {
		return (Number) this.storedValueForKey("reminderLevel2");
	}
	
	public void setReminderLevel2(Number value) {
		this.takeStoredValueForKey(value, "reminderLevel2");
	}
	
	
	public Number __reminderUnit() {
		return (Number) this.storedValueForKey("reminderUnit");
	}
	
	public void __setReminderUnit(Number value) {
		this.takeStoredValueForKey(value, "reminderUnit");
	}
	
	public Number __reminderInterval() {
		return (Number) this.storedValueForKey("reminderInterval");
	}
	
	public void __setReminderInterval(Number value) {
		this.takeStoredValueForKey(value, "reminderInterval");
	}
	
	/**
	 * Wraps the stored interval and unit in an MDSTimePeriod. Both are cast to Integer, so they
	 * must be stored as Integer or null. The setter writes the amount and unit back as two
	 * separate attributes.
	 */
	public MDSTimePeriod __clientReminderIntervalPeriod() {
		return new MDSTimePeriod((Integer) this.__reminderInterval(), (Integer) this.__reminderUnit());
	}
	
	public void __setClientReminderIntervalPeriod(MDSTimePeriod value) {
		this.__setReminderInterval(value.amount());
		this.__setReminderUnit(value.unit());
	}
	
	public String ticketCustom1Label() {
		return ((String) this.storedValueForKey("ticketCustom1Label") != null) ? 
			(String) this.storedValueForKey("ticketCustom1Label") : new String("Custom 1");
	}
	
	public void setTicketCustom1Label(String value) {
		this.takeStoredValueForKey(value, "ticketCustom1Label");
	}
	
	public Number ticketCustom1Enabled() {
		return (Number) this.storedValueForKey("ticketCustom1Enabled");
	}
	
	public void setTicketCustom1Enabled(Number value) {
		this.takeStoredValueForKey(value, "ticketCustom1Enabled");
	}
	
	public String ticketCustom2Label() {
		return ((String) this.storedValueForKey("ticketCustom2Label") != null) ? 
			(String) this.storedValueForKey("ticketCustom2Label") : new String("Custom 2");
	}
	
	public void setTicketCustom2Label(String value) {
		this.takeStoredValueForKey(value, "ticketCustom2Label");
	}
	
	public Number ticketCustom2Enabled() {
		return (Number) this.storedValueForKey("ticketCustom2Enabled");
	}
	
	public void setTicketCustom2Enabled(Number value) {
		this.takeStoredValueForKey(value, "ticketCustom2Enabled");
	}
	
	public Number ticketCustom3Enabled() {
		return (Number) this.storedValueForKey("ticketCustom3Enabled");
	}
	
	public void setTicketCustom3Enabled(Number value) {
		this.takeStoredValueForKey(value, "ticketCustom3Enabled");
	}
	
	public String ticketCustom3Label() {
		return ((String) this.storedValueForKey("ticketCustom3Label") != null) ? 
			(String) this.storedValueForKey("ticketCustom3Label") : new String("Custom 3");
	}
	
	public void setTicketCustom3Label(String value) {
		this.takeStoredValueForKey(value, "ticketCustom3Label");
	}
	
	public Number ticketCustom4Enabled() {
		return (Number) this.storedValueForKey("ticketCustom4Enabled");
	}
	
	public void setTicketCustom4Enabled(Number value) {
		this.takeStoredValueForKey(value, "ticketCustom4Enabled");
	}
	
	public String ticketCustom4Label() {
		return ((String) this.storedValueForKey("ticketCustom4Label") != null) ? 
			(String) this.storedValueForKey("ticketCustom4Label") : new String("Custom 4");
	}
	
	public void setTicketCustom4Label(String value) {
		this.takeStoredValueForKey(value, "ticketCustom4Label");
	}
	
	public NSMutableArray ticketCustom1SelectionsArray() {
		String selectionsString = this.ticketCustom1Selections();
		if (selectionsString == null) {
			return null;
		} else {
			return MDSUtils.parseValuesFromSemicolonDelimitedString(selectionsString, true);
		}
	}
	
	public String ticketCustom1Selections() {
		return (String) this.storedValueForKey("ticketCustom1Selections");
	}
	
	public void setTicketCustom1Selections(String value) {
		this.takeStoredValueForKey(value, "ticketCustom1Selections");
	}
	
	public NSMutableArray ticketCustom2SelectionsArray() {
		String selectionsString = this.ticketCustom2Selections();
		if (selectionsString == null) {
			return null;
		} else {
			return MDSUtils.parseValuesFromSemicolonDelimitedString(selectionsString, true);
		}
	}
	
	
	public String ticketCustom2Selections() {
		return (String) this.storedValueForKey("ticketCustom2Selections");
	}
	
	public void setTicketCustom2Selections(String value) {
		this.takeStoredValueForKey(value, "ticketCustom2Selections");
	}
	
	public NSMutableArray ticketCustom3SelectionsArray() {
		String selectionsString = this.ticketCustom3Selections();
		if (selectionsString == null) {
			return null;
		} else {
			return MDSUtils.parseValuesFromSemicolonDelimitedString(selectionsString, true);
		}
	}
	
	public String ticketCustom3Selections() {
		return (String) this.storedValueForKey("ticketCustom3Selections");
	}
	
	public void setTicketCustom3Selections(String value) {
		this.takeStoredValueForKey(value, "ticketCustom3Selections");
	}
	
	public NSMutableArray ticketCustom4SelectionsArray() {
		String selectionsString = this.ticketCustom4Selections();
		if (selectionsString == null) {
			return null;
		} else {
			return MDSUtils.parseValuesFromSemicolonDelimitedString(selectionsString, true);
		}
	}
	
	public String ticketCustom4Selections() {
		return (String) this.storedValueForKey("ticketCustom4Selections");
	}
	
	public void setTicketCustom4Selections(String value) {
		this.takeStoredValueForKey(value, "ticketCustom4Selections");
	}
	
	/**
	 * Stored under the techLock attribute; 0 when unset.
	 */
	public Number editOthersTickets() {
		return (Number) ((this.storedValueForKey("techLock") == null) ? new Integer(0) :
			this.storedValueForKey("techLock")); 
	}
	public void setEditOthersTickets(Number value) {
		this.takeStoredValueForKey(value, "techLock");
	}
	
	public Number useDepartments() {
		return (Number) this.storedValueForKey("useDepartments");
	}
	
	public boolean useDepartmentsBoolean() {
		return (new Integer(1)).equals(this.useDepartments());
	}
	
	/**
	 * Unset reads as false, and only an exact 1 counts as on.
	 */
	public boolean useRoomsBoolean() {
		return (this.useRooms() != null) && (this.useRooms().intValue() == 1);
	}
	
	public boolean allowLoginIdCookieBoolean() {
		return (new Integer(1)).equals(this.allowLoginIdCookie());
	}
	public void setAllowLoginIdCookieBoolean(boolean value) {
		this.setAllowLoginIdCookie(new Integer(value?1:0));
	}
	/**
	 * Defaults to 1, so the login id cookie is allowed until turned off.
	 */
	public Number allowLoginIdCookie() {
		Number value = (Number) this.storedValueForKey("allowLoginIdCookie");
		if (value == null) {
			value = new Integer(1);
		}
		return value;
	}
	public void setAllowLoginIdCookie(Number value) {
		this.takeStoredValueForKey(value, "allowLoginIdCookie");
	}
	
	public boolean allowAutoLoginBoolean() {
		return (new Integer(1)).equals(this.allowAutoLogin());
	}
	public void setAllowAutoLoginBoolean(boolean value) {
		this.setAllowAutoLogin(new Integer(value?1:0));
	}
	/**
	 * Reads as 0 when unset, so automatic login is off by default.
	 */
	public Number allowAutoLogin() {
		Number value = (Number) this.storedValueForKey("allowAutoLogin");
		if (value == null) {
			value = new Integer(0);
		}
		return value;
	}
	public void setAllowAutoLogin(Number value) {
		this.takeStoredValueForKey(value, "allowAutoLogin");
	}
	
	public boolean allowBugReportsBoolean() {
		return (new Integer(1)).equals(this.allowBugReports());
	}
	public void setAllowBugReportsBoolean(boolean value) {
		this.setAllowBugReports(new Integer(value?1:0));
	}
	public Number allowBugReports() {
		return (Number) this.storedValueForKey("allowBugReports");
	}
	public void setAllowBugReports(Number value) {
		this.takeStoredValueForKey(value, "allowBugReports");
	}
	
	public boolean defaultUseHTMLEmailBoolean() {
		return (new Integer(1)).equals(this.defaultUseHTMLEmail());
	}
	public void setDefaultUseHTMLEmailBoolean(boolean value) {
		this.setDefaultUseHTMLEmail(new Integer(value?1:0));
	}
	/**
	 * Stored under useHTMLEmailForClients and defaults to 1, so HTML mail is on unless turned off.
	 */
	public Number defaultUseHTMLEmail() {
		Number value = (Number) this.storedValueForKey("useHTMLEmailForClients");
		return (value == null) ? new Integer(1) : value;
	}
	public void setDefaultUseHTMLEmail(Number value) {
		this.takeStoredValueForKey(value, "useHTMLEmailForClients");
	}

	public Number allowProfileEdit() {
		return (Number) this.storedValueForKey("allowProfileEdit");
	}
	public void setAllowProfileEdit(Number value) {
		this.takeStoredValueForKey(value, "allowProfileEdit");
	}
	/**
	 * Uses intValue rather than Integer.equals, so any Number type holding 1 counts, and null
	 * reads as false.
	 */
	public boolean allowProfileEditBoolean() {
		Number value = this.allowProfileEdit();
		return value != null && value.intValue() == 1;
	}
	
    public void setUseDepartments(Number aUseDepartments) {
		this.takeStoredValueForKey(aUseDepartments, "useDepartments");
    }

	public String assetCustom3Label() {
		return ((String) this.storedValueForKey("assetCustom3Label") != null) ? 
			(String) this.storedValueForKey("assetCustom3Label") : new String("Custom 3");
	} 
	
	public void setAssetCustom3Label( String value ) {
		this.takeStoredValueForKey(value, "assetCustom3Label");
	}

	public Number assetCustom3Enabled() {
		return (Number) this.storedValueForKey("assetCustom3Enabled");
	}
	
	public boolean assetCustom3EnabledBoolean() {
		return (new Integer(1)).equals(this.assetCustom3Enabled());
	}
	
	public void setAssetCustom3Enabled(Number value) {
		this.takeStoredValueForKey(value, "assetCustom3Enabled");
	}
	
	public String assetCustom4Label() {
		return ((String) this.storedValueForKey("assetCustom4Label") != null) ? 
			(String) this.storedValueForKey("assetCustom4Label") : new String("Custom 4");
	}
	
	public void setAssetCustom4Label(String value) {
		this.takeStoredValueForKey(value, "assetCustom4Label");
	}
	
	public Number assetCustom4Enabled() {
		return (Number) this.storedValueForKey("assetCustom4Enabled");
	}
	
	public boolean assetCustom4EnabledBoolean() {
		return (new Integer(1)).equals(this.assetCustom4Enabled());
	}
	
	public void setAssetCustom4Enabled(Number value) {
		this.takeStoredValueForKey(value, "assetCustom4Enabled");
	}
	
	public NSMutableArray assetCustom1SelectionsArray() {
		String selectionsString = this.assetCustom1Selections();
		if (selectionsString == null) {
			return null;
		} else {
			return MDSUtils.parseValuesFromSemicolonDelimitedString(selectionsString, true);
		}
	}
	
	public String assetCustom1Selections() {
		return (String) this.storedValueForKey("assetCustom1Selections");
	}
	
	public void setAssetCustom1Selections(String value) {
		this.takeStoredValueForKey(value, "assetCustom1Selections");
	}
	
	public NSMutableArray assetCustom2SelectionsArray() {
		String selectionsString = this.assetCustom2Selections();
		if (selectionsString == null) {
			return null;
		} else {
			return MDSUtils.parseValuesFromSemicolonDelimitedString(selectionsString, true);
		}
	}
	
	public String assetCustom2Selections() {
		return (String) this.storedValueForKey("assetCustom2Selections");
	}
	
	public void setAssetCustom2Selections(String value) {
		this.takeStoredValueForKey(value, "assetCustom2Selections");
	}
	
	public NSMutableArray assetCustom3SelectionsArray() {
		String selectionsString = this.assetCustom3Selections();
		if (selectionsString == null) {
			return null;
		} else {
			return MDSUtils.parseValuesFromSemicolonDelimitedString(selectionsString, true);
		}
	}
	
	public String assetCustom3Selections() {
		return (String) this.storedValueForKey("assetCustom3Selections");
	}
	
	public void setAssetCustom3Selections(String value) {
		this.takeStoredValueForKey(value, "assetCustom3Selections");
	}
	
	public NSMutableArray assetCustom4SelectionsArray() {
		String selectionsString = this.assetCustom4Selections();
		if (selectionsString == null) {
			return null;
		} else {
			return MDSUtils.parseValuesFromSemicolonDelimitedString(selectionsString, true);
		}
	}
	
	public String assetCustom4Selections() {
		return (String) this.storedValueForKey("assetCustom4Selections");
	}
	
	public void setAssetCustom4Selections(String value) {
		this.takeStoredValueForKey(value, "assetCustom4Selections");
	}

	public Number editAssetNumber() {
		return (Number) this.storedValueForKey("editAssetNumber");
	}

	public void setEditAssetNumber(Number aNumber) {
		this.takeStoredValueForKey(aNumber, "editAssetNumber");
	}

	public Number useDepartmentTechs() {
		return (Number) this.storedValueForKey("useDepartmentTechs");
	}
	
	public void setUseDepartmentTechs(Number aUseDepartmentTechs) {
		this.takeStoredValueForKey(aUseDepartmentTechs, "useDepartmentTechs");
	}

	/**
	 * Never returns null, since an unset name reads as an empty string; licenseKey below does the
	 * same.
	 */
	public String licenseName() {
		String name = (String) this.storedValueForKey("licenseName");
		return name == null ? "" : name;
	}
	
	/**
	 * Prefers the name from the loaded license and falls back to the stored licenseName when no
	 * license could be loaded.
	 */
	public String whdLicenseName() {
		WHDLicense license = this.license();
		return license == null ? this.licenseName() : license.name();
	}
	
	/**
	 * Cached license. setWhdLicenseKey clears it, so the next license() call loads the new key.
	 */
	private WHDLicense _license;
	/**
	 * Lazily loads and caches the license for this preference object.
	 * @return The WHDLicense object, or null if it could not be loaded.
	 */
	public WHDLicense license() {
		// A failed load leaves the cache null, so the next call tries again. Any exception is
		// swallowed and shows up only as a null result.
		if(_license == null) {
			try {
				_license = WHDLicense.licenseForPreference(this);
			} catch(Exception ignore){}
		}
		return _license;
	}
	
	public void setLicenseName(String licenseName) {
		this.takeStoredValueForKey(licenseName, "licenseName");
	}
	
	public String licenseKey() {
		String key = (String) this.storedValueForKey("licenseKey");
		return key == null ? "" : key;
	}
	
	public void setLicenseKey(String licenseKey) {
		this.takeStoredValueForKey(licenseKey, "licenseKey");
	}
	
	public String whdLicenseKey() {
		return (String) this.storedObjectForKey("whdLicenseKey");
	}

	/**
	 * Writes the key, then drops the cached license so license() reloads it from the new key.
	 */
	public void setWhdLicenseKey(String value) {
		this.takeStoredValueForKey(value, "whdLicenseKey");
		_license = null;
	}
	
	/**
	 * Always false for hosted installs. Otherwise true only when a license loads and reports
	 * itself as a demo.
	 */
	public boolean isTrial() {
		boolean isTrial = false;
		if (!AppProperties.isHosted()) {
			WHDLicense lk = this.license();
			isTrial = (lk != null) && lk.isDemo();
		}
		return isTrial;
	}
	
	/**
	 * A demo license defers to the stored trial selection, while a full license reports its own
	 * edition. With no loadable license the result is not lite, so isPro returns true.
	 */
	public boolean isLite() {
		boolean isLite = false;
		WHDLicense lk = this.license();
		if (lk != null) {
			isLite = lk.isDemo() ? isLiteTrialSelectedBoolean() : lk.isLite();
		}
		return isLite;
	}
	
	public boolean isPro() {
		return !this.isLite();
	}
	 
	public Number subscriberId() {
		return (Number) this.storedValueForKey("subscriberId");
	}
	
	/**
	 * Department techs count only while departments are on too; for example, useDepartmentTechs 1
	 * with useDepartments 0 gives false.
	 */
	public boolean useDepartmentTechsBoolean() {
		return this.useDepartmentsBoolean() && (new Integer(1)).equals(this.useDepartmentTechs());
	}
	
	public void setSubscriberId(Number subscriberId) {
		this.takeStoredValueForKey(subscriberId, "subscriberId");
	}
	
	/**
	 * Related subscriber object. loginUrl and mailTicketsEmail read it, while the other URL
	 * builders use the stored subscriberId number.
	 */
	public Subscriber subscriber() {
		return (Subscriber) this.storedValueForKey("subscriber");
	}
	
	public void setSubscriber(Subscriber subscriber) {
		this.takeStoredValueForKey(subscriber, "subscriber");
	}
	
	/**
	 * The calendar titles fall back to tag templates when empty or null. The Tech variants show
	 * the client where the others show the assignee.
	 */
	public String calDueDateTitle() {
		String value = (String) this.storedValueForKey("calDueDateTitle");
		if (MDSUtils.isEmptyOrNullString(value)) {
			value = "<ticket_id> due (<assigned_to_short>)";
		}
		return value;
	}
	
	public void setCalDueDateTitle(String title) {
		this.takeStoredValueForKey(title, "calDueDateTitle");
	}
	
	public String calDueDateTitleTech() {
		String value = (String) this.storedValueForKey("calDueDateTitleTech");
		if (MDSUtils.isEmptyOrNullString(value)) {
			value = "<ticket_id> due (<client_short>)";
		}
		return value;
	}
	
	public void setCalDueDateTitleTech(String title) {
		this.takeStoredValueForKey(title, "calDueDateTitleTech");
	}
	
	public String calWorkTimeTitle() {
		String value = (String) this.storedValueForKey("calWorkTimeTitle");
		if (MDSUtils.isEmptyOrNullString(value)) {
			value = "<ticket_id> (<assigned_to_short>) <work_time>";
		}
		return value;
	}
	
	public void setCalWorkTimeTitle(String title) {
		this.takeStoredValueForKey(title, "calWorkTimeTitle");
	}
	
	public String calWorkTimeTitleTech() {
		String value = (String) this.storedValueForKey("calWorkTimeTitleTech");
		if (MDSUtils.isEmptyOrNullString(value)) {
			value = "<ticket_id> (<client_short>) <work_time>";
		}
		return value;
	}
	
	public void setCalWorkTimeTitleTech(String title) {
		this.takeStoredValueForKey(title, "calWorkTimeTitleTech");
	}
	
	/**
	 * Business hours are minutes from midnight: the start default of 540 is 9:00, and the end
	 * default of 1020 is 17:00.
	 */
	public Number __bizStartTime() {
		Number startTime = (Number) this.storedValueForKey("bizStartTime");
		if (startTime == null) {
			startTime = new Integer(540);
		}
		
		return startTime;
	}
	public void __setBizStartTime(Number value) {
		this.takeStoredValueForKey(value, "bizStartTime");
	}
	
	public Number __bizEndTime() {
		Number endTime = (Number) this.storedValueForKey("bizEndTime");
		if (endTime == null) {
			endTime = new Integer(1020);
		}
		return endTime;
	}
	public void __setBizEndTime(Number value) {
		this.takeStoredValueForKey(value, "bizEndTime");
	}
    
    /**
     * Weekends are excluded (0) unless 1 is stored.
     */
    public Number __bizWeekendsIncluded() {
        Number weekendsIncluded = (Number) this.storedValueForKey("bizWeekendsIncluded");
        if (weekendsIncluded == null) {
            weekendsIncluded = new Integer(0);
        }
        return weekendsIncluded;
    }
    public void __setBizWeekendsIncluded(Number value) {
        this.takeStoredValueForKey(value, "bizWeekendsIncluded");
    }
	
	public DateFormat __dateformat() {
		return (DateFormat) this.storedValueForKey("dateformat");
	}
	
	public void __setDateformat(DateFormat dateformat) {
		this.takeStoredValueForKey(dateformat, "dateformat");
	}
    
    /**
     * Twelve-hour display unless 1 is stored.
     */
    public boolean __use24HourTimeBoolean() {
        return (new Integer(1).equals(this.__use24HourTime()));
    }
    
    public Number __use24HourTime() {
        Number value = (Number) this.storedValueForKey("use24HourTime");
        return (value != null) ? value : new Integer(0);
    }
    public void __setUse24HourTime(Number value) {
        this.takeStoredValueForKey(value, "use24HourTime");
    }
	
	/**
	 * Uses the stored zone name when present, otherwise the platform default zone.
	 */
	public NSTimeZone __timeZoneObject() {
		if (this.__timeZone() != null) {
			return NSTimeZone.timeZoneWithName(this.__timeZone(), true); 
		} 
		
		return NSTimeZone.defaultTimeZone();
	}
	
	public String __timeZone() {
		return (String) this.storedValueForKey("timeZone");
	}
	
	public void __setTimeZone(String timeZone) {
		this.takeStoredValueForKey(timeZone, "timeZone");
	}
	
	/**
	 * Same configured calendar as __newWorkCalendar, set to the given time.
	 */
	public WorkCalendar __newWorkCalendarForTime(NSTimestamp time) {
		WorkCalendar cal = this.__newWorkCalendar();
		cal.setTime(time);
		return cal;
	}
	
	/**
	 * Each call returns a new calendar configured from the current settings. The time zone passes
	 * through calendarSafeTimeZone, weekends count only when the flag is exactly 1, and the
	 * business start and end minutes are applied. Nothing is shared between calls, so a changed
	 * setting affects only calendars created afterwards.
	 */
	public WorkCalendar __newWorkCalendar() {
		WorkCalendar cal = new WorkCalendar();
		cal.setTimeZone(MDSCalendarUtils.calendarSafeTimeZone(this.__timeZoneObject()));
        cal.setIncludeWeekends(this.__bizWeekendsIncluded().intValue() == 1);
		cal.setWorkTimeStartMinute(this.__bizStartTime().intValue());
		cal.setWorkTimeEndMinute(this.__bizEndTime().intValue());
		
		return cal;
	}
	
	public void setDefaultPriority(PriorityType priority) {
		this.takeStoredValueForKey(priority, "defaultPriority");
	}
	public PriorityType defaultPriority() {
		return (PriorityType) this.storedValueForKey("defaultPriority");
	}
	
	/**
	 * Reads as 0 when unset.
	 */
	public Number clientPrioritySelect() {
		return (Number) ((this.storedValueForKey("clientPrioritySelect") != null) ? 
			this.storedValueForKey("clientPrioritySelect") : new Integer(0));
	}
	
	public void setClientPrioritySelect(Number value) {
		this.takeStoredValueForKey(value, "clientPrioritySelect");
	}
	
	/**
	 * Defaults to the IMAP protocol id.
	 */
	public Number mailTicketsProtocol() {
		Number value = (Number) this.storedValueForKey("mailTicketsProtocol");
		if (value == null) {
			value = EmailAccount.MailProtocol.IMAP.id;
		}
		return value;
	}
	public void setMailTicketsProtocol(Number protocol) {
		this.takeStoredValueForKey(protocol, "mailTicketsProtocol");
	}
	
	public String mailTicketsHost() {
		String address = (String) this.storedValueForKey("mailTicketsHost");
	
		return address;
	}
	public void setMailTicketsHost(String host) {
		this.takeStoredValueForKey(host, "mailTicketsHost");
	}
	
	/**
	 * The attribute written by setMailTicketsEmail is read back through oldMailTicketsEmail. This
	 * getter instead asks the subscriber's default email account and returns null when there is
	 * none.
	 */
	public String mailTicketsEmail() {
		EmailAccount emailAccount = EmailAccount.defaultEmailAccountForSubscriber(this.subscriber());
		if (emailAccount != null) {
			return emailAccount.mailTicketsEmail();
		}
		return null;
	}
	public String oldMailTicketsEmail() {
		return (String) this.storedValueForKey("mailTicketsEmail");
	}
	/**
	 * Writes the attribute read by oldMailTicketsEmail.
	 */
	public void setMailTicketsEmail(String email) {
		this.takeStoredValueForKey(email, "mailTicketsEmail");
	}
	
	public String mailTicketsAccount() {
		return (String) this.storedValueForKey("mailTicketsAccount");
	}
	public void setMailTicketsAccount(String account) {
		this.takeStoredValueForKey(account, "mailTicketsAccount");
	}
	
	public String mailTicketsPassword() {
		return (String) this.storedValueForKey("mailTicketsPassword");
	}
	public void setMailTicketsPassword(String password) {
		this.takeStoredValueForKey(password, "mailTicketsPassword");
	}
	
	/**
	 * Reads as 0 when unset.
	 */
	public Number techPriorityEdit() {
		return ((this.storedValueForKey("techPriorityEdit") != null) ? 
			((Number) this.storedValueForKey("techPriorityEdit")) : new Integer(0));
	}
	public void setTechPriorityEdit(Number value) {
		this.takeStoredValueForKey(value, "techPriorityEdit");
	}

	/**
	 * Reads as 1 when unset.
	 */
	public Number emailActionLinks() {
		return ((this.storedValueForKey("emailActionLinks") != null) ? 
				((Number) this.storedValueForKey("emailActionLinks")) : new Integer(1));
	}
	public void setEmailActionLinks(Number value) {
		this.takeStoredValueForKey(value, "emailActionLinks");
	}

	public String smtpPassword() {
		return (String) this.storedValueForKey("smtpPassword");
	}
	
	public void setSmtpPassword(String value) {
		this.takeStoredValueForKey(value, "smtpPassword");
	}
	
	public String smtpUsername() {
		return (String) this.storedValueForKey("smtpUsername");
	}
	public void setSmtpUsername(String value) {
		this.takeStoredValueForKey(value, "smtpUsername");
	}
	
	public Number smtpStatus() {
		return (Number) this.storedValueForKey("smtpStatus");
	}
	public void setSmtpStatus(Number value) {
		this.takeStoredValueForKey(value, "smtpStatus");
	}

	public Number smtpUseSsl() {
		return (Number) this.storedValueForKey("smtpUseSsl");
	}
	public void setSmtpUseSsl(Number value) {
		this.takeStoredValueForKey(value, "smtpUseSsl");
	}
	
	/**
	 * Tests the effective auth type, after the hosted override in smtpAuthTypeId.
	 */
	public boolean isSmtpAnonymous() {
		return SmtpServer.SMTP_ANONYMOUS.equals(this.smtpAuthTypeId());
	}
	
	/**
	 * A hosted install whose SMTP host preference names the hosted relay always reports anonymous,
	 * ignoring the stored type. Every other case uses the stored type, and null also becomes
	 * anonymous.
	 */
	public Number smtpAuthTypeId() {
		Number value = (Number) this.storedValueForKey("smtpAuthTypeId");
		
		if (AppProperties.isHosted()) {
			String host = this.smtpHostAddressPreference();
			if (host != null && host.contains("smtp.hosted-mail.example")) {
				value = SmtpServer.SMTP_ANONYMOUS;
			}
		}
		
		if (value == null) {
			value = SmtpServer.SMTP_ANONYMOUS;
		}
		
		return value;
	}
	public void setSmtpAuthTypeId(Number value) {
		this.takeStoredValueForKey(value, "smtpAuthTypeId");
	}
	
	
	/**
	 * Raw host preference; a hosted install with nothing stored gets the hosted relay name.
	 * smtpHostAddress, smtpPort and smtpAuthTypeId all test for that name.
	 */
	public String smtpHostAddressPreference() {
		String address = (String) this.storedValueForKey("smtpHostAddress");
		if (address == null && AppProperties.isHosted()) address = "smtp.hosted-mail.example";
		return address;		
	}
	public void setSmtpHostAddressPreference(String value) {
		this.takeStoredValueForKey(value, "smtpHostAddress");
	}
	
	/**
	 * Replaces the hosted relay name with the whd.smtp.host property and passes other values
	 * through unchanged. This check looks only at the host text, not at the hosted flag.
	 */
	public String smtpHostAddress() {
		String host = this.smtpHostAddressPreference();
		
		if (host != null && host.contains("smtp.hosted-mail.example")) {
			host = AppProperties.getProperty("whd.smtp.host");
		}
		
		return host;
	}

	/**
	 * Port 25 when unset.
	 */
	public Number smtpPortPreference() {
		Number value = (Number) this.storedValueForKey("smtpPort");
		if (value == null) {
			value = new Integer(25);
		}
		return value;
	}
	
	public void setSmtpPortPreference(Number value) {
		this.takeStoredValueForKey(value, "smtpPort");
	}
	
	/**
	 * Only hosted installs that use the relay name take the whd.smtp.port property. Everything
	 * else uses the stored port, or 25 when unset.
	 */
	public Number smtpPort() {
		
		String host = this.smtpHostAddressPreference();
		
		Number value;
		if (AppProperties.isHosted() && host != null && host.contains("smtp.hosted-mail.example")) {
			value = new Integer(AppProperties.getIntProperty("whd.smtp.port"));
		} else {
			value = this.smtpPortPreference();
		}
		
		return value;
	}
	
	/**
	 * Threshold defaults are 8 for red and 16 for yellow. The urgency methods below order the two.
	 */
	public Number statusRed() {
		return (Number) ((this.storedValueForKey("statusRed") != null) ? 
			(this.storedValueForKey("statusRed")) : new Integer(8));
	}
	
	public void setStatusRed(Number value) {
		this.takeStoredValueForKey(value, "statusRed");
	}
	
	public Number statusYellow() {
		return (Number) ((this.storedValueForKey("statusYellow") != null) ? 
			(this.storedValueForKey("statusYellow")) : new Integer(16));
	}
	
	public void setStatusYellow(Number value) {
		this.takeStoredValueForKey(value, "statusYellow");
	}
	
	/**
	 * Picks the smaller of the two thresholds along with its image, and red wins a tie. Example:
	 * red 8 with yellow 16 gives 8 and the red image, while red 20 with yellow 10 gives 10 and the
	 * yellow image. As a side effect it sets the fields mostUrgentImage returns, so it must run
	 * before that getter.
	 */
	public Number mostUrgentTime() {
		this.mostUrgentTime = this.statusRed();
		this.mostUrgentImage = "/helpdesk/status_red.gif";
		
		if (this.statusRed().intValue() > this.statusYellow().intValue()) {
			this.mostUrgentTime = this.statusYellow();
			this.mostUrgentImage = "/helpdesk/status_yellow.gif";
		}
		return this.mostUrgentTime;
	}
		
	/**
	 * Mirror of mostUrgentTime that picks the larger threshold. On a tie yellow is chosen, so 12
	 * and 12 give 12 with the yellow image. Sets the field that nextMostUrgentImage returns.
	 */
	public Number nextMostUrgentTime() {
		this.nextMostUrgentTime = this.statusYellow();
		this.nextMostUrgentImage = "/helpdesk/status_yellow.gif";
		
		if (this.statusRed().intValue() > this.statusYellow().intValue()) {
			this.nextMostUrgentTime = this.statusRed();
			this.nextMostUrgentImage = "/helpdesk/status_red.gif";
		}
		return this.nextMostUrgentTime;
	}
	
	public String mostUrgentImage() {
		return this.mostUrgentImage;
	}
	
	public String nextMostUrgentImage() {
		return this.nextMostUrgentImage;
	}
	
	/**
	 * The rates default to zero when unset, so callers always receive a BigDecimal instead of
	 * null.
	 */
	public BigDecimal __laborTaxRate() {
		return (this.storedValueForKey("laborTaxRate") == null) ? new BigDecimal(0) :
							 (BigDecimal) this.storedValueForKey("laborTaxRate"); 
	}
	public void __setLaborTaxRate(BigDecimal value) {
		this.takeStoredValueForKey(value, "laborTaxRate");
	}
	
	public BigDecimal __partsTaxRate() {
		return (this.storedValueForKey("partsTaxRate") == null) ? new BigDecimal(0) :
			(BigDecimal) this.storedValueForKey("partsTaxRate"); 
	}
	public void __setPartsTaxRate(BigDecimal value) {
		this.takeStoredValueForKey(value, "partsTaxRate");
	}
	
	public BigDecimal __hourlyRate() {
		return (this.storedValueForKey("hourlyRate") == null) ? new BigDecimal(0) :
			(BigDecimal) this.storedValueForKey("hourlyRate"); 
	}
	public void __setHourlyRate(BigDecimal value) {
		this.takeStoredValueForKey(value, "hourlyRate");
	}
	
	public BigDecimal __hourlyTravelRate() {
		return (this.storedValueForKey("hourlyTravelRate") == null) ? new BigDecimal(0) :
			(BigDecimal) this.storedValueForKey("hourlyTravelRate"); 
	}
	public void __setHourlyTravelRate(BigDecimal value) {
		this.takeStoredValueForKey(value, "hourlyTravelRate");
	}	
	
	public String billingAddress1() {
		return (String) this.storedValueForKey("billingAddress1");
	}
	
	public void setBillingAddress1(String value) {
		this.takeStoredValueForKey(value, "billingAddress1");
	}
	
	public String billingAddress2() {
		return (String) this.storedValueForKey("billingAddress2");
	}
	
	public void setBillingAddress2(String value) {
		this.takeStoredValueForKey(value, "billingAddress2");
	}
	
	public String billingCity() {
		return (String) this.storedValueForKey("billingCity");
	}
	
	public void setBillingCity(String value) {
		this.takeStoredValueForKey(value, "billingCity");
	}
	
	public String billingEmail() {
		return (String) this.storedValueForKey("billingEmail");
	}
	
	public void setBillingEmail(String value) {
		this.takeStoredValueForKey(value, "billingEmail");
	}
	
	public String billingFax() {
		return (String) this.storedValueForKey("billingFax");
	}
	
	public void setBillingFax(String value) {
		this.takeStoredValueForKey(value, "billingFax");
	}
	
	public String billingName() {
		return (String) this.storedValueForKey("billingName");
	}
	
	public void setBillingName(String value) {
		this.takeStoredValueForKey(value, "billingName");
	}
	
	public String billingPhone() {
		return (String) this.storedValueForKey("billingPhone");
	}
	
	public void setBillingPhone(String value) {
		this.takeStoredValueForKey(value, "billingPhone");
	}
	
	public String billingState() {
		return (String) this.storedValueForKey("billingState");
	}
	
	public void setBillingState(String value) {
		this.takeStoredValueForKey(value, "billingState");
	}
	
	public String billingZip() {
		return (String) this.storedValueForKey("billingZip");
	}
	
	public void setBillingZip(String value) {
		this.takeStoredValueForKey(value, "billingZip");
	}
	
	public BillingLogo billingLogo() {
		return (BillingLogo) this.storedValueForKey("billingLogo");
	}
	
	public void setBillingLogo(BillingLogo value) {
		this.takeStoredValueForKey(value, "billingLogo");
	}
	
	/**
	 * Null when no logo is linked, otherwise the linked logo's image bytes. The custom and email
	 * logo variants below follow the same rule.
	 */
	public NSData billingLogoImage() {
		if (this.billingLogo() == null) {
			return null;
		}
		return this.billingLogo().imageData();
	}
	
	public CustomLogo customLogo() {
		return (CustomLogo) this.storedValueForKey("customLogo");
	}
	
	public void setCustomLogo(CustomLogo value) {
		this.takeStoredValueForKey(value, "customLogo");
	}
	
	public NSData customLogoImage() {
		if (this.customLogo() == null) {
			return null;
		}
		return this.customLogo().imageData();
	}
		
	
	public EmailLogo emailLogo() {
		return (EmailLogo) this.storedValueForKey("emailLogo");
	}
	
	public void setEmailLogo(EmailLogo value) {
		this.takeStoredValueForKey(value, "emailLogo");
	}
	
	public NSData emailLogoImage() {
		if (this.emailLogo() == null) {
			return null;
		}
		return this.emailLogo().imageData();
	}
		
	/**
	 * Defaults to 1, which billByLocation treats as billing by location.
	 */
	public Number billingEntity() {
		return (this.storedValueForKey("billingEntity") == null) ? new Integer(1) : 
			(Number) this.storedValueForKey("billingEntity"); 
	}
	public void setBillingEntity(Number value) {
		this.takeStoredValueForKey(value, "billingEntity");
	}
	public boolean billByLocation() {
		return (new Integer(1).equals(this.billingEntity()));
	}
	
	/**
	 * Only null counts as absent, so an empty string still reports true.
	 */
	public boolean hasBillingAddress2() {
		return (this.billingAddress2() != null);
	}

	public String billingTerms() {
		return (String) this.storedValueForKey("billingTerms");
	}

	public void setBillingTerms(String value) {
		this.takeStoredValueForKey(value, "billingTerms");
	}

	public Number applyTravelTax() {
		return (this.storedValueForKey("applyTravelTax") == null) ? new Integer(0) : 
			(Number) this.storedValueForKey("applyTravelTax"); 
	}
	public void setApplyTravelTax(Number value) {
		this.takeStoredValueForKey(value, "applyTravelTax");
	}

	public Number allowTechReports() {
		return (this.storedValueForKey("allowTechReports") == null) ? new Integer(0) : 
			(Number) this.storedValueForKey("allowTechReports"); 
	}
	public void setAllowTechReports(Number value) {
		this.takeStoredValueForKey(value, "allowTechReports");
	}

	public Number allowTechReportsEdit() {
		return (this.storedValueForKey("allowTechReportsEdit") == null) ? new Integer(0) : 
			(Number) this.storedValueForKey("allowTechReportsEdit"); 
	}
	public void setAllowTechReportsEdit(Number value) {
		this.takeStoredValueForKey(value, "allowTechReportsEdit");
	}
	
	/**
	 * Stored under allowTechSelfAssign; 0 when unset.
	 */
	public Number allowTechReassign() {
		return (this.storedValueForKey("allowTechSelfAssign") == null) ? new Integer(0) : 
			(Number) this.storedValueForKey("allowTechSelfAssign"); 
	}
	public void setAllowTechReassign(Number value) {
		this.takeStoredValueForKey(value, "allowTechSelfAssign");
	}
	
	public BigDecimal laborMarkupRate() {
		return (this.storedValueForKey("laborMarkupRate") == null) ? new BigDecimal(0) : 
			(BigDecimal) this.storedValueForKey("laborMarkupRate"); 
	}
	public void setLaborMarkupRate(BigDecimal value) {
		this.takeStoredValueForKey(value, "laborMarkupRate");
	}

	public BigDecimal partMarkupRate() {
		return (this.storedValueForKey("partMarkupRate") == null) ? new BigDecimal(0) : 
			(BigDecimal) this.storedValueForKey("partMarkupRate"); 
	}
	public void setPartMarkupRate(BigDecimal value) {
		this.takeStoredValueForKey(value, "partMarkupRate");
	}

	public Number applyTravelMarkup() {
		return (this.storedValueForKey("applyTravelMarkup") == null) ? new Integer(0) : 
			(Number) this.storedValueForKey("applyTravelMarkup"); 
	}
	public void setApplyTravelMarkup(Number value) {
		this.takeStoredValueForKey(value, "applyTravelMarkup");
	}
	
	public Number clientLookupByEmail() {
		return (this.storedValueForKey("clientLookupByEmail") == null) ? new Integer(0) : 
			(Number) this.storedValueForKey("clientLookupByEmail"); 
	}
	public void setClientLookupByEmail(Number value) {
		this.takeStoredValueForKey(value, "clientLookupByEmail");
	}
	
	/**
	 * Picks the label from clientLookupByEmail, which reads 0 when unset, so last name is the
	 * default.
	 */
	public String clientLookupLabel() {
		return (this.clientLookupByEmail().intValue() == 1) ?
			"Client E-Mail" : "Client Last Name";
	}

	public Number allowTechApprovedFaqEdit() {
		return (this.storedValueForKey("allowTechApprovedFaqEdit") == null) ? new Integer(0) : 
			(Number) this.storedValueForKey("allowTechApprovedFaqEdit"); 
	}
	public void setAllowTechApprovedFaqEdit(Number value) {
		this.takeStoredValueForKey(value, "allowTechApprovedFaqEdit");
	}
	
	public Number allowTechProblemEdit() {
		Number value = (Number) this.storedValueForKey("allowTechProblemEdit");
		if (value == null) {
			value = new Integer(0);
		}
		return value; 
	}
	public void setAllowTechProblemEdit(Number value) {
		this.takeStoredValueForKey(value, "allowTechProblemEdit");
	}
	
	public Number allowTechFaqEdit() {
		return (this.storedValueForKey("allowTechFaqEdit") == null) ? new Integer(1) : 
			(Number) this.storedValueForKey("allowTechFaqEdit"); 
	}
	public void setAllowTechFaqEdit(Number value) {
		this.takeStoredValueForKey(value, "allowTechFaqEdit");
	}
	
	public Number allowTechPartEdit() {
		return (this.storedValueForKey("allowTechPartEdit") == null) ? new Integer(0) : 
			(Number) this.storedValueForKey("allowTechPartEdit"); 
	}
	public void setAllowTechPartEdit(Number value) {
		this.takeStoredValueForKey(value, "allowTechPartEdit");
	}
	
	public Number allowTechClientEdit() {
		return (this.storedValueForKey("allowTechClientEdit") == null) ? new Integer(1) : 
			(Number) this.storedValueForKey("allowTechClientEdit"); 
	}
	public void setAllowTechClientEdit(Number value) {
		this.takeStoredValueForKey(value, "allowTechClientEdit");
	}

	public Number allowTechLocationEdit() {
		return (this.storedValueForKey("allowTechLocationEdit") == null) ? new Integer(0) : 
			(Number) this.storedValueForKey("allowTechLocationEdit"); 
	}
	public void setAllowTechLocationEdit(Number value) {
		this.takeStoredValueForKey(value, "allowTechLocationEdit");
	}
	
	public Number allowTechLocationImport() {
		Number value = (Number) this.storedValueForKey("allowTechLocationImport");
		if (value == null) {
			value = new Integer(0);
		}
		return value; 
	}
	public void setAllowTechLocationImport(Number value) {
		this.takeStoredValueForKey(value, "allowTechLocationImport");
	}

	public Number allowTechDeptEdit() {
		return (this.storedValueForKey("allowTechDeptEdit") == null) ? new Integer(0) : 
			(Number) this.storedValueForKey("allowTechDeptEdit"); 
	}
	public void setAllowTechDeptEdit(Number value) {
		this.takeStoredValueForKey(value, "allowTechDeptEdit");
	}

	/**
	 * A stored or default value of 1 is overridden to 0 for lite editions, whatever was saved. The
	 * Boolean and disabled forms below inherit this override.
	 */
	public Number billingEnabled() {
		Number value = (Number) this.storedValueForKey("billingEnabled"); 
		if (value == null) {
			value = new Integer(1);
		}
		if (this.isLite()) {
			value = new Integer(0);
		}
		return value;
	}
	public void setBillingEnabled(Number value) {
		this.takeStoredValueForKey(value, "billingEnabled");
	}

	public Number allowTechModelEdit() {
		return (this.storedValueForKey("allowTechModelEdit") == null) ? new Integer(0) : 
			(Number) this.storedValueForKey("allowTechModelEdit"); 
	}
	public void setAllowTechModelEdit(Number value) {
		this.takeStoredValueForKey(value, "allowTechModelEdit");
	}
	
	/**
	 * Step for asset numbering, 1 when unset.
	 */
	public Number assetNumberIncrement() {
		Number value = (this.storedValueForKey("assetNumberIncrement") == null) ? new Integer(1) : 
			(Number) this.storedValueForKey("assetNumberIncrement");
		return value;
	}
	public void setAssetNumberIncrement(Number value) {
		this.takeStoredValueForKey(value, "assetNumberIncrement");
	}
	
	public String assetNumberNextValue() {
		return (String) this.storedValueForKey("assetNumberNextValue");
	}
	public void setAssetNumberNextValue(String value) {
		this.takeStoredValueForKey(value, "assetNumberNextValue");
	}

	public String nextAssetReservationNumber() {
		return (String) this.storedValueForKey("nextAssetReservationNumber");
	}
	public void setNextAssetReservationNumber(String value) {
		this.takeStoredValueForKey(value, "nextAssetReservationNumber");
	}

	public boolean billingDisabled() {
		return !this.billingEnabledBoolean();
	}
	
	public boolean billingEnabledBoolean() {
		return (new Integer(1)).equals(this.billingEnabled());
	}
	public void setBillingEnabledBoolean(boolean value) {
		this.setBillingEnabled(new Integer(value?1:0));
	}

	public Number invoiceContactPref() {
		return (this.storedValueForKey("invoiceContactPref") == null) ? new Integer(1) : 
			(Number) this.storedValueForKey("invoiceContactPref"); 
	}
	public void setInvoiceContactPref(Number value) {
		this.takeStoredValueForKey(value, "invoiceContactPref");
	}
	
	/**
	 * Reads the ticketAttachments attribute through ticketAttachments_2, which defaults to 1.
	 */
	public boolean ticketAttachmentsBoolean() {
		return new Integer(1).equals(this.ticketAttachments_2());
	}
	
	public Number ticketAttachments_2() {
		Number value = (Number) this.storedValueForKey("ticketAttachments");
		if (value == null) {
			value = new Integer(1);
		}
		return value;
	}
	public void setTicketAttachments(Number value) {
		this.takeStoredValueForKey(value, "ticketAttachments");
	}

	/**
	 * Defaults to 60 when unset, and negative stored values are clamped to 0; for example, a
	 * stored -5 returns 0.0.
	 */
	public double techSessionTimeout() {
		double timeout = 60d;
		Number value = (Number) this.storedValueForKey("techSessionTimeout");
		if (value != null) {
			timeout = Math.max(0d, value.doubleValue());
		} 
		return timeout;
	}
	public void setTechSessionTimeout(Number value) {
		this.takeStoredValueForKey(value, "techSessionTimeout");
	}
	
	/**
	 * Uses its own stored value when present, clamped at 0. Otherwise it returns the tech session
	 * timeout, so it tracks that setting until set separately.
	 */
	public double concurrentTechSessionTimeout() {
		double timeout = this.techSessionTimeout();
		Number value = (Number) this.storedValueForKey("concurrentTechTimeout");
		if (value != null) {
			timeout = Math.max(0d, value.doubleValue());
		} 
		return timeout;
	}
	public void setConcurrentTechSessionTimeout(Number value) {
		this.takeStoredValueForKey(value, "concurrentTechTimeout");
	}
	
	/**
	 * Returns DEFAULT_CLIENT_SESSION_TIMEOUT (15) when unset, and negatives clamp to 0.
	 */
	public double clientSessionTimeout() {
		double timeout = DEFAULT_CLIENT_SESSION_TIMEOUT;
		Number value = (Number) this.storedValueForKey("clientSessionTimeout");
		if (value != null) {
			timeout = Math.max(0d, value.doubleValue());
		} 
		return timeout;
	}
	public void setClientSessionTimeout(Number value) {
		this.takeStoredValueForKey(value, "clientSessionTimeout");
	}
	
	public Number showLoginMessage() {
		return (this.storedValueForKey("showLoginMessage") == null) ? new Integer(0) : 
			(Number) this.storedValueForKey("showLoginMessage"); 
	}
	public void setShowLoginMessage(Number value) {
		this.takeStoredValueForKey(value, "showLoginMessage");
	}
	
	public Number showForgotPasswordBtn() {
		return ((this.storedValueForKey("showForgotPasswordBtn") == null) ? new Integer(1) : 
			(Number) this.storedValueForKey("showForgotPasswordBtn")); 
	}
	public void setShowForgotPasswordBtn(Number value) {
		this.takeStoredValueForKey(value, "showForgotPasswordBtn");
	}
	
	public Number showTechEmailInClientMessage() {
		return ((this.storedValueForKey("showTechEmailInClientMessage") == null) ? new Integer(1) : 
			(Number) this.storedValueForKey("showTechEmailInClientMessage")); 
	}
	
	/**
	 * Calls equals on the getter's result, which is never null because the getter defaults to 1.
	 */
	public boolean showTechEmailInClientMessageBoolean() {
		return this.showTechEmailInClientMessage().equals(new Integer(1));
	}
	
	public void setShowTechEmailInClientMessage(Number value) {
		this.takeStoredValueForKey(value, "showTechEmailInClientMessage");
	}
	
	/**
	 * Empty or null falls back to a generic prompt.
	 */
	public String forgotPasswordMessage() {
		String msg = (String) this.storedValueForKey("forgotPasswordMessage");
		if (MDSUtils.isEmptyOrNullString(msg)) {
			msg = "Please provide your e-mail address.";
		}
		return msg;
	}
	public void setForgotPasswordMessage(String value) {
		this.takeStoredValueForKey(value, "forgotPasswordMessage");
	}
	
	public String loginMessage() {
		String loginMessage = (String) this.storedValueForKey("loginMessage");
		
		return loginMessage;
	}
	public void setLoginMessage(String value) {
		this.takeStoredValueForKey(value, "loginMessage");
	}

	public Number allowPOEdit() {
		Number value = (Number) this.storedValueForKey("allowPOEdit");
		if (value == null) {
			value = new Integer(0);
		}
		return value;
	}
	public void setAllowPOEdit(Number value) {
		this.takeStoredValueForKey(value, "allowPOEdit");
	}
	
	public Number showDueDateInEmail() {
		return (Number) this.storedValueForKey("showDueDateInEmail");
	}
	public void setShowDueDateInEmail(Number aBool) {
		this.takeStoredValueForKey(aBool, "showDueDateInEmail");
	}
	public boolean showDueDateInEmailBoolean() {
		return (new Integer(1).equals(this.showDueDateInEmail()));
	}
	public void setShowDueDateInEmailBoolean(boolean aBool) {
		this.setShowDueDateInEmail(new Integer(aBool?1:0));
	}
	
	public Number showScheduledDateInEmail() {
		return (Number) this.storedValueForKey("showScheduledDateInEmail");
	}
	public void setShowScheduledDateInEmail(Number aBool) {
		this.takeStoredValueForKey(aBool, "showScheduledDateInEmail");
	}
	public boolean showScheduledDateInEmailBoolean() {
		return (new Integer(1).equals(this.showScheduledDateInEmail()));
	}
	public void setShowScheduledDateInEmailBoolean(boolean aBool) {
		this.setShowScheduledDateInEmail(new Integer(aBool?1:0));
	}
	
	/**
	 * Reads as 1 when unset.
	 */
	public Number __techGroupEscalation() {
		Number value = (Number) this.storedValueForKey("techGroupEscalation");
		if (value == null) {
			value = new Integer(1);
		}
		return value;
	}
	public void __setTechGroupEscalation(Number value) {
		this.takeStoredValueForKey(value, "techGroupEscalation");
	}
	
	/**
	 * Host for https links plus a port suffix only when the port is not a default; null, 0 and 443
	 * are omitted. Example: host h with secure port 8443 gives h:8443, and with 443 it gives h.
	 */
	private String _sslHostAddressAndPort() {
		return hostAddressSsl() + ((MDSUtils.isZeroOrNull(hostPortSsl()) || new Integer(443).equals(hostPortSsl())) ? "" : ":" + hostPortSsl());
	}
	
	/**
	 * Same rule for plain http, where null, 0 and 80 are omitted.
	 */
	private String _nonSslHostAddressAndPort() {
		return hostAddress() + ((MDSUtils.isZeroOrNull(hostPort()) || new Integer(80).equals(hostPort())) ? "" : ":" + hostPort());
	}
	
	/**
	 * Login pages use the secure host when https is forced always or for login only.
	 */
	public String hostAddressForLoginPage() {
		return (forceHttpsAlways() || forceHttpsForLoginOnly()) ? hostAddressSsl() : hostAddress();
	}
	
	public String hostAddressAndPortForLoginPage()
	{
		return ((forceHttpsAlways() || forceHttpsForLoginOnly())) ? _sslHostAddressAndPort() : _nonSslHostAddressAndPort();
	}
	
	/**
	 * Ordinary pages use the secure host and port only when https is forced always.
	 */
	public String hostAddressAndPortForNonLoginPage() {
		return ((forceHttpsAlways())) ? _sslHostAddressAndPort() : _nonSslHostAddressAndPort();
	}
	
	/**
	 * Hosted installs use the dedicated secure host name; other installs reuse hostAddress.
	 */
	public String hostAddressSsl() {
		
		return (AppProperties.isHosted()) ? AppProperties.secureHostedHostName() : hostAddress();
	}
	
	/**
	 * Links follow the non-login page host and port rules.
	 */
	public String hostAddressAndPortForLinks() {
		return this.hostAddressAndPortForNonLoginPage();
	}
	
	/**
	 * Hosted installs ignore the stored address and use the configured hosted name.
	 */
	public String hostAddress() {
		if (AppProperties.isHosted()) {
			return AppProperties.hostedHostName();
		} 
		return (String) this.storedValueForKey("hostAddress");
	}
	/**
	 * Reduces the input to its host part with hostFromUrl before storing it. It then refreshes
	 * savedLoginUrl so the saved URL matches the new host.
	 */
	public void setHostAddress(String value) {
		value = MDSUtils.hostFromUrl(value);
		
		this.takeStoredValueForKey(value, "hostAddress");
		this.setSavedLoginUrl(this.loginUrl());
	}
	
	/**
	 * Standard deployments take the insecure port from AppProperties, or 80 when that is -1.
	 * Hosted installs always use 80. Only other installs read the stored port, with 80 when unset.
	 */
	public Number hostPort() {
		Number value = null;  

		if (AppProperties.isStandardDeployment()) {
			if (AppProperties.insecurePort() != -1) {
				value = new Integer(AppProperties.insecurePort());
			} else {
				value = new Integer(80);
			}
		} else if (AppProperties.isHosted()) {
			value = new Integer(80);
		} else {
			value = (Number) this.storedValueForKey("hostPort");
			if (value == null) {
				value = new Integer(80);
			}
		}
		return value;
	}
	
	public void setHostPort(Number value) {
		this.takeStoredValueForKey(value, "hostPort");
	}
	
	/**
	 * Same structure for https, with 443 as every fallback.
	 */
	public Number hostPortSsl() {
		Number value = null;  
		
		if (AppProperties.isStandardDeployment()) {
			if (AppProperties.securePort() != -1) {
				value = new Integer(AppProperties.securePort());
			} else {
				value = new Integer(443);
			}
		} else if (AppProperties.isHosted()) {
			value = new Integer(443);
		} else {
			value = (Number) this.storedValueForKey("hostPortSsl");
			if (value == null) {
				value = new Integer(443);
			}
		}
		return value;
	}
	
	public void setHostPortSsl(Number value) {
		this.takeStoredValueForKey(value, "hostPortSsl");
	}
	
	/**
	 * Reads as 0 when unset.
	 */
	public Number emailTicketsEnabled() {
		return (this.storedValueForKey("emailTicketsEnabled") == null) ? new Integer(0) : 
			(Number) this.storedValueForKey("emailTicketsEnabled");
	}
	
	public void setEmailTicketsEnabled(Number value) {
		this.takeStoredValueForKey(value, "emailTicketsEnabled");
	}
	
	public Number allowTicketReplies() {
		return (this.storedValueForKey("allowTicketReplies") == null) ? new Integer(0) : 
						 (Number) this.storedValueForKey("allowTicketReplies"); 
	}
	public boolean allowTicketRepliesBoolean() {
		return (new Integer(1)).equals(this.allowTicketReplies());
	}
	public void setAllowTicketReplies(Number value) {
		this.takeStoredValueForKey(value, "allowTicketReplies");
	}
	
	/**
	 * When replies are allowed (1), the reply address is the ticket mailbox from the default email
	 * account, which may be null. Otherwise it is the help desk sender address.
	 */
	public String replyToAddress() {
		if ( (new Integer(1)).equals(this.allowTicketReplies()) ){
			return this.mailTicketsEmail();
		} else {
			return this.email();
		}
	}
	
	/**
	 * Unlike internetAddress, this returns null after logging when construction fails, so callers
	 * must handle null.
	 */
	public InternetAddress replyToInternetAddress() {
		String friendlyName = this.emailAccountName();
		InternetAddress address;
		try {
			if (friendlyName == null) {
				address = new InternetAddress(this.replyToAddress());
			} else {
				address = new InternetAddress(this.replyToAddress(), friendlyName, this.charset());
			}
		} catch (Exception e) {
			_logger.error("Preference.replyToInternetAddress: Could not create replyTo InternetAddress", e);
			address = null;
		}
		return address;
	}
	
	/**
	 * True for the creation-only and all-updates codes and false for NO_EMAIL. An unset value
	 * counts as all-updates, so it is true.
	 */
	public boolean isEmailSentToClientOnClientTicketCreation() {
		return (EMAIL_ON_TICKET_CREATION_ONLY.equals(this.sendReceiptConfirmation()) || 
				EMAIL_ON_ALL_CLIENT_UPDATES.equals(this.sendReceiptConfirmation()));
	}
	
	public boolean isEmailSentToClientOnClientTicketUpdates() {
		return EMAIL_ON_ALL_CLIENT_UPDATES.equals(this.sendReceiptConfirmation());
	}
	
	public Number sendReceiptConfirmation() {
		return (this.storedValueForKey("sendReceiptConfirmation") == null) ? EMAIL_ON_ALL_CLIENT_UPDATES : 
			(Number) this.storedValueForKey("sendReceiptConfirmation");
	}
	public void setSendReceiptConfirmation(Number value) {
		this.takeStoredValueForKey(value, "sendReceiptConfirmation");
	}
	
	public Number noteVisibleDefault() {
		return (this.storedValueForKey("noteVisibleDefault") == null) ? new Integer(0) : 
			(Number) this.storedValueForKey("noteVisibleDefault"); 
	}
	public void setNoteVisibleDefault(Number value) {
		this.takeStoredValueForKey(value, "noteVisibleDefault");
	}
	
	public Number passwordLocked() {
		return (this.storedValueForKey("passwordLocked") == null) ? new Integer(0) : 
			(Number) this.storedValueForKey("passwordLocked"); 
	}
	public void setPasswordLocked(Number value) {
		this.takeStoredValueForKey(value, "passwordLocked");
	}
	
	public Number limitTicketView() {
		return (this.storedValueForKey("limitTicketView") == null) ? new Integer(0) : 
			(Number) this.storedValueForKey("limitTicketView");
	}
	public void setLimitTicketView(Number value) {
		this.takeStoredValueForKey(value, "limitTicketView");
	}
	
	public Number limitTicketByTechGroup() {
		return (this.storedValueForKey("limitTicketByTechGroup") == null) ? new Integer(0) : 
			(Number) this.storedValueForKey("limitTicketByTechGroup");
	}
	public void setLimitTicketByTechGroup(Number value) {
		this.takeStoredValueForKey(value, "limitTicketByTechGroup");
	}
	
	public ClientPermission clientPermission() {
		return (ClientPermission) this.storedValueForKey("clientPermission");
	}
	public void setClientPermission(ClientPermission value) {
		this.takeStoredValueForKey(value, "clientPermission");
	}
	
	public Number allowDateEdit() {
		return (this.storedValueForKey("allowDateEdit") == null) ? new Integer(0) : 
		 				 (Number) this.storedValueForKey("allowDateEdit"); 
	}
	public void setAllowDateEdit(Number value) {
		this.takeStoredValueForKey(value, "allowDateEdit");
	}
	
	public Number allowTechTaskEdit() {
		return (this.storedValueForKey("allowTechTaskEdit") == null) ? new Integer(1) : 
						 (Number) this.storedValueForKey("allowTechTaskEdit"); 
	}
	public void setAllowTechTaskEdit(Number value) {
		this.takeStoredValueForKey(value, "allowTechTaskEdit");
	}
	
	public Number allowTechTicketDelete() {
		return (this.storedValueForKey("allowTechTicketDelete") == null) ? new Integer(0) : 
			(Number) this.storedValueForKey("allowTechTicketDelete"); 
	}
	public void setAllowTechTicketDelete(Number value) {
		this.takeStoredValueForKey(value, "allowTechTicketDelete");
	}
	
	public Number allowTechAssetDelete() {
		return (this.storedValueForKey("allowTechAssetDelete") == null) ? new Integer(0) : 
			(Number) this.storedValueForKey("allowTechAssetDelete"); 
	}
	public void setAllowTechAssetDelete(Number value) {
		this.takeStoredValueForKey(value, "allowTechAssetDelete");
	}
	
	public Number allowTechEditAssetAttachment() {
		return (this.storedValueForKey("allowTechEditAssetAttachment") == null) ? new Integer(1) : 
			(Number) this.storedValueForKey("allowTechEditAssetAttachment"); 
	}
	public void setAllowTechEditAssetAttachment(Number value) {
		this.takeStoredValueForKey(value, "allowTechEditAssetAttachment");
	}
	
	public Number allowTechClientDelete() {
		return (this.storedValueForKey("allowTechClientDelete") == null) ? new Integer(0) : 
			(Number) this.storedValueForKey("allowTechClientDelete"); 
	}
	public void setAllowTechClientDelete(Number value) {
		this.takeStoredValueForKey(value, "allowTechClientDelete");
	}
	
	public Number allowTechCreateTechMessages() {
		return (this.storedValueForKey("allowTechCreateTechMessages") == null) ? new Integer(0) : 
			(Number) this.storedValueForKey("allowTechCreateTechMessages"); 
	}
	public void setAllowTechCreateTechMessages(Number value) {
		this.takeStoredValueForKey(value, "allowTechCreateTechMessages");
	}
	
	public Number allowTechCreatePublicMessages() {
		return (this.storedValueForKey("allowTechCreatePublicMessages") == null) ? new Integer(0) : 
			(Number) this.storedValueForKey("allowTechCreatePublicMessages"); 
	}
	public void setAllowTechCreatePublicMessages(Number value) {
		this.takeStoredValueForKey(value, "allowTechCreatePublicMessages");
	}
	
	public Number allowTechVacationOption() {
		return (this.storedValueForKey("allowTechVacationOption") == null) ? new Integer(0) : 
			(Number) this.storedValueForKey("allowTechVacationOption"); 
	}
	public void setAllowTechVacationOption(Number value) {
		this.takeStoredValueForKey(value, "allowTechVacationOption");
	}
	
	public Number allowTechViewTechs() {
		return (this.storedValueForKey("allowTechViewTechs") == null) ? new Integer(1) : 
			(Number) this.storedValueForKey("allowTechViewTechs"); 
	}
	public void setAllowTechViewTechs(Number value) {
		this.takeStoredValueForKey(value, "allowTechViewTechs");
	}
	
	public Number allowTechViewAssets() {
		return (this.storedValueForKey("allowTechViewAssets") == null) ? new Integer(1) : 
			(Number) this.storedValueForKey("allowTechViewAssets");
	}
	public void setAllowTechViewAssets(Number value) {
		this.takeStoredValueForKey(value, "allowTechViewAssets");
	}
	
	/**
	 * Returns the stored import flag only when it is set and createAsset is exactly 1; otherwise
	 * 0. Turning asset creation off therefore also turns import off.
	 */
	public Number allowTechAssetImport() { 
		return ((this.storedValueForKey("allowTechAssetImport") != null) && 
			(new Integer(1)).equals(this.createAsset())) ?
			(Number) this.storedValueForKey("allowTechAssetImport") :new Integer(0);
	}
	public void setAllowTechAssetImport(Number value) {
		this.takeStoredValueForKey(value, "allowTechAssetImport");
	}
	
	/**
	 * Import follows client edit rights: the stored flag counts only while allowTechClientEdit is
	 * 1, which is that setting's default.
	 */
	public Number allowTechClientImport() {
		return ((this.storedValueForKey("allowTechClientImport") != null) && 
				(new Integer(1)).equals(this.allowTechClientEdit())) ?
					(Number) this.storedValueForKey("allowTechClientImport") :new Integer(0);
	}
	public void setAllowTechClientImport(Number value) {
		this.takeStoredValueForKey(value, "allowTechClientImport");
	}
	
	/**
	 * Same gate using allowTechFaqEdit, which also defaults to 1.
	 */
	public Number allowTechFaqImport() {
		return ((this.storedValueForKey("allowTechFaqImport") != null) && 
				(new Integer(1)).equals(this.allowTechFaqEdit())) ?
					(Number) this.storedValueForKey("allowTechFaqImport") :new Integer(0);
	}
	public void setAllowTechFaqImport(Number value) {
		this.takeStoredValueForKey(value, "allowTechFaqImport");
	}
	
	public Number allowTechTicketImport() {
		return ((this.storedValueForKey("allowTechTicketImport") == null) ? new Integer(0) : 
			(Number) this.storedValueForKey("allowTechTicketImport")); 
	}
	public void setAllowTechTicketImport(Number value) {
		this.takeStoredValueForKey(value, "allowTechTicketImport");
	}
	
	public Number allowTechPOImport() {
		return ((this.storedValueForKey("allowTechPOImport") == null) ? new Integer(0) : 
			(Number) this.storedValueForKey("allowTechPOImport")); 
	}
	public void setAllowTechPOImport(Number value) {
		this.takeStoredValueForKey(value, "allowTechPOImport");
	}
	 
	/**
	 * Defaults to 1, but lite editions always get 0.
	 */
	public Number useAssets() {
		Number value = (Number) this.storedValueForKey("useAssets"); 
		if (value == null) {
			value = new Integer(1);
		}
		if (this.isLite()) {
			value = new Integer(0);
		}
		return value;
	}
	public void setUseAssets(Number value) {
		this.takeStoredValueForKey(value, "useAssets");
	}
	
	/**
	 * Inherits the lite override from useAssets.
	 */
	public boolean useAssetsBoolean() {
		return (new Integer(1)).equals(this.useAssets());
	}
	
	public Number useRemoteLoggers() {
		return (Number) this.storedValueForKey("useRemoteLoggers");
	}
	public void setUseRemoteLoggers(Number value) {
		this.takeStoredValueForKey(value, "useRemoteLoggers");
	}

	public String remoteLoggerServers() {
		return (String) this.storedValueForKey("remoteLoggerServers");
	}
	public void setRemoteLoggerServers(String value) {
		this.takeStoredValueForKey(value, "remoteLoggerServers");
	}
	
	public TicketPermission ticketPermission() {
		return (TicketPermission) this.storedValueForKey("ticketPermission");
	}
	public void setTicketPermission(TicketPermission value) {
		this.takeStoredValueForKey(value, "ticketPermission");
	}
	
	public AssetPermission assetPermission() {
		return (AssetPermission) this.storedValueForKey("assetPermission");
	}
	public void setAssetPermission(AssetPermission value) {
		this.takeStoredValueForKey(value, "assetPermission");
	}
	
	public Number ticketReopenEnabled() {
		return (this.storedValueForKey("ticketReopenEnabled") == null) ? new Integer(0) : 
						 (Number) this.storedValueForKey("ticketReopenEnabled");
	}
	public void setTicketReopenEnabled(Number value) {
		this.takeStoredValueForKey(value, "ticketReopenEnabled");
	}
	
	/**
	 * Falls back to the open status type when no reopen status is stored, and may still be null if
	 * that is unset too.
	 */
	public StatusType ticketReopenStatus() {
		StatusType reopenStatus = (StatusType) this.storedValueForKey("ticketReopenStatus");
		if (reopenStatus == null) {
			reopenStatus = this.statusTypeOpen();
		}
		return reopenStatus;
	}
	public void setTicketReopenStatus(StatusType value) {
		this.takeStoredValueForKey(value, "ticketReopenStatus");
	}
	
	/**
	 * Both stored parts are cast to Integer, so they must be Integer or null.
	 */
	public MDSTimePeriod autoCloseIntervalPeriod() {
		return new MDSTimePeriod((Integer) this.autoCloseInterval(), (Integer) this.autoCloseIntervalUnit());
	}
	public void setAutoCloseIntervalPeriod(MDSTimePeriod value) {
		this.setAutoCloseInterval(value.amount());
		this.setAutoCloseIntervalUnit(value.unit());
	}
	
	public Number autoCloseIntervalUnit() {
		return (Number) this.storedValueForKey("autoCloseIntervalUnit");
	}
	public void setAutoCloseIntervalUnit(Number value) {
		this.takeStoredValueForKey(value, "autoCloseIntervalUnit");
	}
	
	public Number autoCloseInterval() {
		return (Number) this.storedValueForKey("autoCloseInterval");
	}
	public void setAutoCloseInterval(Number value) {
		this.takeStoredValueForKey(value, "autoCloseInterval");
	}

	/**
	 * Dollar sign when unset.
	 */
	public String __currencySymbol() {
		String currencySymbol = (String) this.storedValueForKey("currencySymbol");
		return (currencySymbol == null) ? "$" : currencySymbol;
	}
	/**
	 * Pushes the new symbol into any formatter that already exists. Formatters not yet created
	 * read the symbol when first built, so both stay in step with the stored value.
	 */
	public void __setCurrencySymbol(String value) {
		this.takeStoredValueForKey(value, "currencySymbol");
		
		if (_simpleCurrencyFormatter != null) {
			_simpleCurrencyFormatter.setCurrencySymbol(this.__currencySymbol());
		}
		
		if (_presentationCurrencyFormatter != null) {
			_presentationCurrencyFormatter.setCurrencySymbol(this.__currencySymbol());
		}
	}
	
	/**
	 * Cached on first use with a plain two-decimal pattern. The presentation formatter below adds
	 * thousands grouping.
	 */
	private NSNumberFormatter _simpleCurrencyFormatter = null;
	public NSNumberFormatter __simpleCurrencyFormatter() {
		if (_simpleCurrencyFormatter == null) {
			_simpleCurrencyFormatter = new NSNumberFormatter("$0.00");
			_simpleCurrencyFormatter.setCurrencySymbol(this.__currencySymbol());
		}

		return _simpleCurrencyFormatter;
	}
	
	private NSNumberFormatter _presentationCurrencyFormatter = null;
	public NSNumberFormatter __presentationCurrencyFormatter() {
		if (_presentationCurrencyFormatter == null) {
			_presentationCurrencyFormatter = new NSNumberFormatter("$#,##0.00");
			_presentationCurrencyFormatter.setCurrencySymbol(this.__currencySymbol());
		}
		
		return _presentationCurrencyFormatter;
	}
	
	public Survey defaultSurvey() {
		return (Survey) this.storedValueForKey("defaultSurvey");
	}
	
	public void setDefaultSurvey(Survey value) {
		this.takeStoredValueForKey(value, "defaultSurvey");
	}
    
    /**
     * Reads as 1 when unset.
     */
    public Number usePrecedenceBulk() {
        Number value = (Number) this.storedValueForKey("usePrecedenceBulk");
        if (value == null) {
            value = new Integer(1);
        }
        return value;
    }
    public void setUsePrecedenceBulk(Number value) {
        this.takeStoredValueForKey(value, "usePrecedenceBulk");
    }
    
    public boolean usePrecedenceBulkBoolean() {
        return (new Integer(1)).equals(this.usePrecedenceBulk());
    }
	
	/**
	 * Reads as 0 when unset, which noteOrderAscending reports as not ascending.
	 */
	public Number noteSortOrder() {
		return (this.storedValueForKey("noteSortOrder") == null) ? new Integer(0) : 
			(Number) this.storedValueForKey("noteSortOrder"); 
	}
	public boolean noteOrderAscending() {
		return (new Integer(1)).equals(this.noteSortOrder());
	}
	public void setNoteSortOrder(Number value) {
		this.takeStoredValueForKey(value, "noteSortOrder");
	}
	
	public Number ticketClientRequired() {
		return (this.storedValueForKey("ticketClientRequired") == null) ? new Integer(0) : 
			(Number) this.storedValueForKey("ticketClientRequired"); 
	}
	public void setTicketClientRequired(Number value) {
		this.takeStoredValueForKey(value, "ticketClientRequired");
	}
	
	public EmailAccount emailAccount() {
		return (EmailAccount) this.storedValueForKey("emailAccount");
	}
	public void setEmailAccount(EmailAccount emailAccount) {
		this.takeStoredValueForKey(emailAccount, "emailAccount");
	}
	
	public NSArray customFieldDefs() {
		return (NSArray) this.storedValueForKey("customFieldDefs");
	}
	/**
	 * Any change to the custom field definitions clears the static CustomFieldDefinitionsCache, so
	 * cached definitions are rebuilt after the change; add and remove below do the same.
	 */
	public void setCustomFieldDefs(NSArray value) {
		this.takeStoredValueForKey(value, "customFieldDefs");
		CustomFieldDefinitionsCache.clear();
	}
    
    public void addToCustomFieldDefs(CustomFieldDefinition object) {
        this.includeObjectIntoPropertyWithKey(object, "customFieldDefs");
        CustomFieldDefinitionsCache.clear();
    }
    
    public void removeFromCustomFieldDefs(CustomFieldDefinition object) {
        this.excludeObjectFromPropertyWithKey(object, "customFieldDefs");
        CustomFieldDefinitionsCache.clear();
    }
	
	
	public boolean clientCCEnabledBoolean() {
		return NumberHelper.booleanValue(this.clientCCEnabled());
	}
	/**
	 * Reads as 0 when unset; the Boolean form above converts it through NumberHelper.
	 */
	public Number clientCCEnabled() {
		return (this.storedValueForKey("clientCCEnabled") == null) ? new Integer(0) : 
						 (Number) this.storedValueForKey("clientCCEnabled"); 
	}
	public void setClientCCEnabled(Number value) {
		this.takeStoredValueForKey(value, "clientCCEnabled");
	}
	
	public Number allowUserLookupByClient() {
		return (Number) this.storedObjectForKey("allowUserLookupByClient");
	}
	public void setAllowUserLookupByClient(Number value) {
		this.takeStoredValueForKey(value, "allowUserLookupByClient");
	}
    
    public boolean allowUserLookupByClientBoolean() {
        return NumberHelper.booleanValue(this.allowUserLookupByClient());
    }
	
	/**
	 * Title defaultPageTitle returns when no title is stored.
	 */
	public static String DEFAULT_PAGE_TITLE = "Web Help Desk";
	/**
	 * Template userDisplayNameTemplate returns when none is stored.
	 */
	private static final String _DEFAULT_USER_DISPLAY_NAME_TEMPLATE = "<first_name> <last_name>";
	
	public String defaultPageTitle() {
		String pageTitle = (String) this.storedValueForKey("defaultPageTitle");
		return (pageTitle == null) ? DEFAULT_PAGE_TITLE : pageTitle;
		
	}
	public void setDefaultPageTitle(String value) {
		this.takeStoredValueForKey(value, "defaultPageTitle");
	}
	
	public Number emailNoteLimitForClients() {
		return (Number) this.storedValueForKey("emailNoteLimitForClients"); 
	}
	public void setEmailNoteLimitForClients(Number value) {
		this.takeStoredValueForKey(value, "emailNoteLimitForClients");
	}

	public Number emailNoteLimitForTechs() {
		return (Number) this.storedValueForKey("emailNoteLimitForTechs"); 
	}
	public void setEmailNoteLimitForTechs(Number value) {
		this.takeStoredValueForKey(value, "emailNoteLimitForTechs");
	}

	public EmailTemplatePref clientEmailTemplatePref() {
		return (EmailTemplatePref) this.storedValueForKey("clientEmailTemplatePref"); 
	}
	public void setClientEmailTemplatePref(EmailTemplatePref value) {
		this.takeStoredValueForKey(value, "clientEmailTemplatePref");
	}

	public EmailTemplatePref techEmailTemplatePref() {
		return (EmailTemplatePref) this.storedValueForKey("techEmailTemplatePref");
	}
	public void setTechEmailTemplatePref(EmailTemplatePref value) {
		this.takeStoredValueForKey(value, "techEmailTemplatePref");
	}
	
	public Number maxFetchResults() {
		return (Number) this.storedValueForKey("maxFetchResults"); 
	}
	public void setMaxFetchResults(Number value) {
		this.takeStoredValueForKey(value, "maxFetchResults");
	}
    
    /**
     * Clamps the stored size to AppProperties.maxAllowableBatchSize, which must be non-null, and
     * an unset value also yields that maximum. Example: a stored 5000 with a maximum of 1000 gives
     * 1000, while a stored 200 gives 200.
     */
    public Number maxBatchSize() {
        Number maxBatchSize = (Number) this.storedValueForKey("maxBatchSize"); 
        Integer maxAllowableBatchSize = AppProperties.maxAllowableBatchSize();
        if ( (maxBatchSize == null) ||
             (maxBatchSize.intValue() > maxAllowableBatchSize.intValue()) ) {
            maxBatchSize = maxAllowableBatchSize;
        }
        
        return maxBatchSize;
    }
    public void setMaxBatchSize(Number value) {
        this.takeStoredValueForKey(value, "maxBatchSize");
    }
	
	/**
	 * Reads as 0 when unset.
	 */
	public Number enableTktCancellationByClient() {
		Number enableCancellation = (Number) this.storedValueForKey("enableTktCancellationByClient"); 
		return (enableCancellation == null) ? new Integer(0) : enableCancellation;
	}
	public void setEnableTktCancellationByClient(Number value) {
		this.takeStoredValueForKey(value, "enableTktCancellationByClient");
	}
	
	/**
	 * Integer.MAX_VALUE when unset, a threshold that no int note count can exceed.
	 */
	public Number noteCollapsingTresholdForClients() {
		Number thresh = (Number) this.storedValueForKey("noteCollapsingTresholdForClients"); 
		return (thresh == null) ? new Integer(Integer.MAX_VALUE) : thresh;
	}
	public void setNoteCollapsingTresholdForClients(Number value) {
		this.takeStoredValueForKey(value, "noteCollapsingTresholdForClients");
	}
	
	public Number emailDeleteConfirmation() {
		return (this.storedValueForKey("emailDeleteConfirmation") == null) ? new Integer(1) : 
			(Number) this.storedValueForKey("emailDeleteConfirmation"); 
	}
	public void setEmailDeleteConfirmation(Number value) {
		this.takeStoredValueForKey(value, "emailDeleteConfirmation");
	}
	
	public String billingText() {
		return (String) this.storedValueForKey("billingText");
	}
	public void setBillingText(String value) {
		this.takeStoredValueForKey(value, "billingText");
	}

	public Number allowTechTicketClose() {
		return ((this.storedValueForKey("allowTechTicketClose") == null) ? new Integer(1) : 
			(Number) this.storedValueForKey("allowTechTicketClose")); 
	}
	public void setAllowTechTicketClose(Number value) {
		this.takeStoredValueForKey(value, "allowTechTicketClose");
	}
	
	/**
	 * Forced to 0 unless billing is by location. Otherwise returns the stored flag, 0 when unset.
	 */
	public Number serviceTimeEnabled() {
		if (!billByLocation()) {
			return new Integer(0);
		}
		
		return ((this.storedValueForKey("serviceTimeEnabled") == null) ? new Integer(0) : 
			(Number) this.storedValueForKey("serviceTimeEnabled")); 
	}
	public void setServiceTimeEnabled(Number value) {
		this.takeStoredValueForKey(value, "serviceTimeEnabled");
	}
	public boolean serviceTimeEnabledBoolean() {
		return (new Integer(1)).equals(this.serviceTimeEnabled());
	}
	/**
	 * Negation of the Boolean form, so also true whenever billing is not by location.
	 */
	public boolean serviceTimeDisabled() {
		return !this.serviceTimeEnabledBoolean();
	}
	
	/**
	 * Reads as 1 when unset.
	 */
	public Number maxAttachmentSize() {
		return ((this.storedValueForKey("maxAttachmentSize") == null) ? new Integer(1) : 
			(Number) this.storedValueForKey("maxAttachmentSize")); 
	}
	public void setMaxAttachmentSize(Number value) {
		this.takeStoredValueForKey(value, "maxAttachmentSize");
	}
	
	public Number createWebTickets() {
		return ((this.storedValueForKey("createWebTickets") == null) ? new Integer(1) : 
			(Number) this.storedValueForKey("createWebTickets")); 
	}
	public void setCreateWebTickets(Number value) {
		this.takeStoredValueForKey(value, "createWebTickets");
	}
	
	public Number createEmailTickets() {
		return ((this.storedValueForKey("createEmailTickets") == null) ? new Integer(1) : 
			(Number) this.storedValueForKey("createEmailTickets")); 
	}
	public void setCreateEmailTickets(Number value) {
		this.takeStoredValueForKey(value, "createEmailTickets");
	}
	
	public Number clientModuleOption() {
		return ((this.storedValueForKey("clientModuleOption") == null) ? new Integer(1) : 
			(Number) this.storedValueForKey("clientModuleOption")); 
	}
	public void setClientModuleOption(Number value) {
		this.takeStoredValueForKey(value, "clientModuleOption");
	}

	public Number clientLoginEnabled() {
		return ((this.storedValueForKey("clientLoginEnabled") == null) ? new Integer(1) : 
			(Number) this.storedValueForKey("clientLoginEnabled")); 
	}
	public void setClientLoginEnabled(Number value) {
		this.takeStoredValueForKey(value, "clientLoginEnabled");
	}
	
	public Number showClientAddressToTech() {
		return ((this.storedValueForKey("showClientAddressToTech") == null) ? new Integer(0) : 
			(Number) this.storedValueForKey("showClientAddressToTech")); 
	}
	public void setShowClientAddressToTech(Number value) {
		this.takeStoredValueForKey(value, "showClientAddressToTech");
	}
	
	public Number printNoteVisibility() {
		return ((this.storedValueForKey("printNoteVisibility") == null) ? new Integer(0) : 
			(Number) this.storedValueForKey("printNoteVisibility")); 
	}
	public void setPrintNoteVisibility(Number value) {
		this.takeStoredValueForKey(value, "printNoteVisibility");
	}
	
	public Number allowSurveyEdit() {
		return ((this.storedValueForKey("allowSurveyEdit") == null) ? new Integer(0) : 
			(Number) this.storedValueForKey("allowSurveyEdit")); 
	}
	public void setAllowSurveyEdit(Number value) {
		this.takeStoredValueForKey(value, "allowSurveyEdit");
	}
	
	public Number defaultTicketPdfType() {
		return ((this.storedValueForKey("defaultTicketPdfType") == null) ? new Integer(1) : 
			(Number) this.storedValueForKey("defaultTicketPdfType")); 
	}
	public void setDefaultTicketPdfType(Number value) {
		this.takeStoredValueForKey(value, "defaultTicketPdfType");
	}
	
	public Number autoCloseMailOverride() {
		return ((this.storedValueForKey("autoCloseMailOverride") == null) ? new Integer(0) : 
			(Number) this.storedValueForKey("autoCloseMailOverride")); 
	}
	public void setAutoCloseMailOverride(Number value) {
		this.takeStoredValueForKey(value, "autoCloseMailOverride");
	}
	
	public Number autoCloseClientEmail() {
		return ((this.storedValueForKey("autoCloseClientEmail") == null) ? new Integer(0) : 
			(Number) this.storedValueForKey("autoCloseClientEmail")); 
	}
	public void setAutoCloseClientEmail(Number value) {
		this.takeStoredValueForKey(value, "autoCloseClientEmail");
	}

	public Number autoCloseTechEmail() {
		return ((this.storedValueForKey("autoCloseTechEmail") == null) ? new Integer(0) : 
			(Number) this.storedValueForKey("autoCloseTechEmail")); 
	}
	public void setAutoCloseTechEmail(Number value) {
		this.takeStoredValueForKey(value, "autoCloseTechEmail");
	}

	public Number autoCloseCcEmail() {
		return ((this.storedValueForKey("autoCloseCcEmail") == null) ? new Integer(0) : 
			(Number) this.storedValueForKey("autoCloseCcEmail")); 
	}
	public void setAutoCloseCcEmail(Number value) {
		this.takeStoredValueForKey(value, "autoCloseCcEmail");
	}

	public Number showDueTicketsCalendar() {
		return ((this.storedValueForKey("showDueTicketsCalendar") == null) ? new Integer(1) : 
			(Number) this.storedValueForKey("showDueTicketsCalendar")); 
	}
	public void setShowDueTicketsCalendar(Number value) {
		this.takeStoredValueForKey(value, "showDueTicketsCalendar");
	}

	public Number showScheduledTicketsCalendar() {
		return ((this.storedValueForKey("showScheduledTicketsCalendar") == null) ? new Integer(1) : 
			(Number) this.storedValueForKey("showScheduledTicketsCalendar")); 
	}
	public void setShowScheduledTicketsCalendar(Number value) {
		this.takeStoredValueForKey(value, "showScheduledTicketsCalendar");
	}
	
	/**
	 * Both null and 0 fall back to 30, so a zero timeout is never returned; mailTimeout reuses
	 * this value.
	 */
	public Number smtpTimeout() {
		Number value = (Number) this.storedValueForKey("smtpTimeout");
		if (MDSUtils.isZeroOrNull(value)) {
			value = new Integer(30);
		}
		return value;
	}
	public void setSmtpTimeout(Number value) {
		this.takeStoredValueForKey(value, "smtpTimeout");
	}
	public Number mailTimeout() {
		return this.smtpTimeout();
	} 
	
	public Number assetAlertEnabled() {
		return ((this.storedValueForKey("assetAlertEnabled") == null) ? new Integer(0) : 
			(Number) this.storedValueForKey("assetAlertEnabled")); 
	}
	public void setAssetAlertEnabled(Number value) {
		this.takeStoredValueForKey(value, "assetAlertEnabled");
	}
	
	public Tech assetAlertTech() {
		return (Tech) this.storedValueForKey("assetAlertTech");
	}
	public void setAssetAlertTech(Tech value) {
		this.takeStoredValueForKey(value, "assetAlertTech");
	}

	/**
	 * Uses the same Integer casts as the other period getters, so both parts must be Integer or
	 * null.
	 */
	public MDSTimePeriod assetAlertTimePeriod() {
		return new MDSTimePeriod((Integer) this.assetAlertTimeNumber(), (Integer) this.assetAlertTimeUnit());
	}
	public void setAssetAlertTimePeriod(MDSTimePeriod value) {
		this.setAssetAlertTimeNumber(value.amount());
		this.setAssetAlertTimeUnit(value.unit());
	}
	
	public Number assetAlertTimeNumber() {
		return (Number) this.storedValueForKey("assetAlertTimeNumber");
	}
	public void setAssetAlertTimeNumber(Number value) {
		this.takeStoredValueForKey(value, "assetAlertTimeNumber");
	}
	
	public Number assetAlertTimeUnit() {
		return (Number) this.storedValueForKey("assetAlertTimeUnit");
	}
	public void setAssetAlertTimeUnit(Number value) {
		this.takeStoredValueForKey(value, "assetAlertTimeUnit");
	}

	public MDSTimePeriod assetOverdueReminderPeriod() {
		return new MDSTimePeriod((Integer) this.assetOverdueReminderNumber(), (Integer) this.assetOverdueReminderUnit());
	}
	public void setAssetOverdueReminderPeriod(MDSTimePeriod value) {
		this.setAssetOverdueReminderNumber(value.amount());
		this.setAssetOverdueReminderUnit(value.unit());
	}
	
	public Number assetOverdueReminderNumber() {
		return (Number) this.storedValueForKey("assetOverdueReminderNumber");
	}
	public void setAssetOverdueReminderNumber(Number value) {
		this.takeStoredValueForKey(value, "assetOverdueReminderNumber");
	}
	
	public Number assetOverdueReminderUnit() {
		return (Number) this.storedValueForKey("assetOverdueReminderUnit");
	}
	public void setAssetOverdueReminderUnit(Number value) {
		this.takeStoredValueForKey(value, "assetOverdueReminderUnit");
	}
	
	public Number limitByDeptGroup() {
		return ((this.storedValueForKey("limitByDeptGroup") == null) ? new Integer(0) : 
			(Number) this.storedValueForKey("limitByDeptGroup")); 
	}
	public void setLimitByDeptGroup(Number value) {
		this.takeStoredValueForKey(value, "limitByDeptGroup");
	}
	
	public Number allowTechEditTechs() {
		return ((this.storedValueForKey("allowTechEditTechs") == null) ? new Integer(0) : 
			(Number) this.storedValueForKey("allowTechEditTechs")); 
	}
	public void setAllowTechEditTechs(Number value) {
		this.takeStoredValueForKey(value, "allowTechEditTechs");
	}
	
	public StatusType clientUpdateStatusType() {
		return (StatusType) this.storedValueForKey("clientUpdateStatusType");
	}
	public void setClientUpdateStatusType(StatusType value) {
		this.takeStoredValueForKey(value, "clientUpdateStatusType");
	}
	
	public Number allowTechTicketCreateForOtherGroups() {
		return ((this.storedValueForKey("allowTechTicketCreateForOtherGroups") == null) ? new Integer(1) : 
			(Number) this.storedValueForKey("allowTechTicketCreateForOtherGroups")); 
	}
	public void setAllowTechTicketCreateForOtherGroups(Number value) {
		this.takeStoredValueForKey(value, "allowTechTicketCreateForOtherGroups");
	}
	
	public Number useSubjectField() {
		return ((this.storedValueForKey("useSubjectField") == null) ? new Integer(1) : 
			(Number) this.storedValueForKey("useSubjectField")); 
	}
	public void setUseSubjectField(Number value) {
		this.takeStoredValueForKey(value, "useSubjectField");
	}


	public Number allowTechAssignOverride() {
		return ((this.storedValueForKey("allowTechAssignOverride") == null) ? new Integer(0) : 
			(Number) this.storedValueForKey("allowTechAssignOverride")); 
	}
	public void setAllowTechAssignOverride(Number value) {
		this.takeStoredValueForKey(value, "allowTechAssignOverride");
	}
	
	public Number allowNonUserCcUpdates() {
		return ((this.storedValueForKey("allowNonUserCcUpdates") == null) ? new Integer(0) : 
			(Number) this.storedValueForKey("allowNonUserCcUpdates")); 
	}
	public void setAllowNonUserCcUpdates(Number value) {
		this.takeStoredValueForKey(value, "allowNonUserCcUpdates");
	}	
	
	// These methods are for the default survey settings
	public MDSTimePeriod defaultSurveyReminderPeriod() {
		// Period built from the default survey reminder interval and unit; both must be Integer or
		// null.
		return new MDSTimePeriod((Integer) this.dfltSurveyReminderItvl(), (Integer) this.dfltSurveyReminderItvlUnit());
	}
	public void setDefaultSurveyReminderPeriod(MDSTimePeriod value) {
		this.setDfltSurveyReminderItvl(value.amount());
		this.setDfltSurveyReminderItvlUnit(value.unit());
	}

	public Number dfltSurveyReminderItvl() {
		return (Number) this.storedValueForKey("dfltSurveyReminderItvl");
	}
	public void setDfltSurveyReminderItvl(Number value) {
		this.takeStoredValueForKey(value, "dfltSurveyReminderItvl");
	}
	
	public Number dfltSurveyReminderItvlUnit() {
		return (Number) this.storedValueForKey("dfltSurveyReminderItvlUnit");
	}
	public void setDfltSurveyReminderItvlUnit(Number value) {
		this.takeStoredValueForKey(value, "dfltSurveyReminderItvlUnit");
	}
	
	/**
	 * Reads as 0 when unset.
	 */
	public Number defaultMaxSurveyInvitations() {
		Number maxInvitations = (Number) this.storedValueForKey("defaultMaxSurveyInvitations");
		
		return (maxInvitations == null) ? new Integer(0) : maxInvitations;
	}
	public void setDefaultMaxSurveyInvitations(Number value) {
		this.takeStoredValueForKey(value, "defaultMaxSurveyInvitations");
	}
	
	public String dfltSurveyReminderSubject() {
		return (String) this.storedValueForKey("dfltSurveyReminderSubject");
	}
	public void setDfltSurveyReminderSubject(String value) {
		this.takeStoredValueForKey(value, "dfltSurveyReminderSubject");
	}
	
	public String dfltSurveyReminderMessage() {
		return (String) this.storedValueForKey("dfltSurveyReminderMessage");
	}
	public void setDfltSurveyReminderMessage(String value) {
		this.takeStoredValueForKey(value, "dfltSurveyReminderMessage");
	}

	/**
	 * Reads as 1 when unset.
	 */
	public Number allowTechDownloadClientTsv() {
		Number allowTechDownloadClientTsv = (Number) this.storedValueForKey("allowTechDownloadClientTsv");
		
		return (allowTechDownloadClientTsv == null) ? new Integer(1) : allowTechDownloadClientTsv;
	}
	public void setAllowTechDownloadClientTsv(Number value) {
		this.takeStoredValueForKey(value, "allowTechDownloadClientTsv");
	}
	
	public MDSTimePeriod inventoryAlertPeriod() {
		return new MDSTimePeriod((Integer) this.inventoryAlertInterval(), (Integer) this.inventoryAlertIntervalUnit());
	}
	public void setInventoryAlertPeriod(MDSTimePeriod value) {
		this.setInventoryAlertInterval(value.amount());
		this.setInventoryAlertIntervalUnit(value.unit());
	}
	
	public Number inventoryAlertInterval() {
		return (Number) this.storedValueForKey("inventoryAlertInterval");
	}
	public void setInventoryAlertInterval(Number value) {
		this.takeStoredValueForKey(value, "inventoryAlertInterval");
	}
	
	public Number inventoryAlertIntervalUnit() {
		return (Number) this.storedValueForKey("inventoryAlertIntervalUnit");
	}
	public void setInventoryAlertIntervalUnit(Number value) {
		this.takeStoredValueForKey(value, "inventoryAlertIntervalUnit");
	}
	
	public String inventoryAlertAddresses() {
		return (String) this.storedValueForKey("inventoryAlertAddresses");
	}
	public void setInventoryAlertAddresses(String value) {
		this.takeStoredValueForKey(value, "inventoryAlertAddresses");
	}
	
	public Number clientAssetSearchEnabled() {
		Number value = (Number) this.storedValueForKey("clientAssetSearchEnabled");
		return value == null ? new Integer(0) : value;
	}
	
	public void setClientAssetSearchEnabled(Number value) {
		this.takeStoredValueForKey(value, "clientAssetSearchEnabled");
	}
	
	/**
	 * LOCATION_AND_ASSIGNED_ONLY when unset. clientAssetSearchLimitedToReservable is true only for
	 * RESERVABLE_AND_ASSIGNED_ONLY.
	 */
	public Number clientAssetSearchLimitations() {
		Number value = (Number) this.storedObjectForKey("clientAssetSearchLimitations");
		return value == null ? LOCATION_AND_ASSIGNED_ONLY : value;
	}
	
	public void setclientAssetSearchLimitations(Number value) {
		this.takeStoredValueForKey(value, "clientAssetSearchLimitations");
	}
	
	public boolean clientAssetSearchLimitedToReservable() {
		return RESERVABLE_AND_ASSIGNED_ONLY.equals(this.clientAssetSearchLimitations());
	}

	/**
	 * Detailed style when unset.
	 */
	public Number clientEmailStyle() {
		Number style = (Number) this.storedObjectForKey("clientEmailStyle");
		return style == null ? CLIENT_EMAIL_STYLE_DETAILED : style;
	}
	public void setClientEmailStyle(Number value) {
		this.takeStoredValueForKey(value,  "clientEmailStyle");
	}

	public boolean useSimpleClientEmailStyle() {
		return CLIENT_EMAIL_STYLE_SIMPLE.equals(this.clientEmailStyle());
	}
	
	/**
	 * Null, or anything other than an Integer of 1, reads as false. The matching setter is
	 * setCcForNewEmailTickets, which writes the same attribute.
	 */
	public boolean immediatelyCopyNewEmailCcsBoolean() {
		return NumberUtils.INTEGER_ONE.equals(this.immediatelyCopyNewEmailCcs());
	}
	
	public Number immediatelyCopyNewEmailCcs() {
		return (Number) this.storedObjectForKey("immediatelyCopyNewEmailCcs");
	}
	
	public void setCcForNewEmailTickets(Number num) {
		this.takeStoredValueForKey(num, "immediatelyCopyNewEmailCcs");
	}
	
	public String userDisplayNameTemplate() {
		String template = (String) this.storedObjectForKey("userDisplayNameTemplate");
		return template == null ? _DEFAULT_USER_DISPLAY_NAME_TEMPLATE: template;
	}
	
	public void setUserDisplayNameTemplate(String template) {
		this.takeStoredValueForKey(template, "userDisplayNameTemplate");
	}
	
	/**
	 * E-mail method when unset; resolutionConfirmationMethod below uses the same default.
	 */
	public Number ticketApprovalMethod() {
		Number approvalMethod = (Number) this.storedObjectForKey("ticketApprovalMethod");
		return approvalMethod == null ? EMAIL_ACTION_EMAIL : approvalMethod;
	}
	public void setTicketApprovalMethod(Number value) {
		this.takeStoredValueForKey(value, "ticketApprovalMethod");
	}
	
	public Number resolutionConfirmationMethod() {
		Number approvalMethod = (Number) this.storedObjectForKey("resolutionConfirmationMethod");
		return approvalMethod == null ? EMAIL_ACTION_EMAIL : approvalMethod;
	}
	public void setResolutionConfirmationMethod(Number value) {
		this.takeStoredValueForKey(value, "resolutionConfirmationMethod");
	}
	
	public Number assetNotesVisibleToClientsDefault() {
		return (Number) this.storedObjectForKey("assetNotesVisibleToClientsDefault"); // may be null
	}
	public void setAssetNotesVisibleToClientsDefault(Number value) {
		this.takeStoredValueForKey(value, "assetNotesVisibleToClientsDefault");
	}
	
	public Number requireEmailAuthentication() {
		return (Number) this.storedObjectForKey("requireEmailAuthentication");
	}
	public void setRequireEmailAuthentication(Number value) {
		this.takeStoredValueForKey(value, "requireEmailAuthentication");
	}
	
	/**
	 * Codes for ticketLockingPermission. ALLOW makes both the warn and block tests false.
	 */
	public final static Integer ALLOW = 0;
	public final static Integer WARN = 1;
	public final static Integer BLOCK = 2;
	
	/**
	 * WARN when unset, so an existing lock produces a warning by default.
	 */
	public Number ticketLockingPermission() {
		Number permission = (Number) this.storedObjectForKey("ticketLockingPermission"); 
		return permission == null ? WARN : permission;
	}
	public void setTicketLockingPermission(Number value) {
		this.takeStoredValueForKey(value, "ticketLockingPermission");
	}
	
	public boolean warnIfTicketLockExists() {
		return WARN.equals(this.ticketLockingPermission());
	}
	
	public boolean blockIfTicketLockExists() {
		return BLOCK.equals(this.ticketLockingPermission());
	}
	
	public Number useCompanies() {
		return (this.storedValueForKey("useCompanies") == null) ? new Integer(0) : 
			(Number) this.storedValueForKey("useCompanies"); 
	}
	
	public void setUseCompanies(Number value) {
		this.takeStoredValueForKey(value, "useCompanies");
	}

	public boolean useCompaniesBoolean() {
		return (new Integer(1)).equals(this.useCompanies());
	}
	
	/**
	 * Returns 1 whenever companies are off, ignoring the stored value; otherwise the stored value,
	 * or 1 when unset. companyManagerPrecedence needs companies on and a value of 2.
	 */
	public Number locationManagerPrecedence() {
		if (!this.useCompaniesBoolean()) {
			return new Integer(1);
		} 
		return ((this.storedValueForKey("locationManagerPrecedence") == null) ? new Integer(1) : 
							 (Number) this.storedValueForKey("locationManagerPrecedence")); 
	}
	
	public void setLocationManagerPrecedence(Number value) {
		this.takeStoredValueForKey(value, "locationManagerPrecedence");
	}
	
	public boolean companyManagerPrecedence() {
		return (this.useCompaniesBoolean() && (new Integer(2)).equals(this.locationManagerPrecedence()));
	}
	
	public StatusType techNoteEmailStatusType() {
		return (StatusType) this.storedObjectForKey("techNoteEmailStatusType");
	}
	
	public void setTechNoteEmailStatusType(StatusType value) {
		this.takeStoredValueForKey(value, "techNoteEmailStatusType");
	}
	
	 public EmailTemplate emailFooter() {
	    	return (EmailTemplate) this.storedObjectForKey("emailFooter");
	 }

	 public void setEmailFooter(EmailTemplate footer) {
	    	this.takeStoredValueForKey(footer, "emailFooter");
	 }
	
}
