package com.bravelin.whd.util.helper;

import com.ibm.icu.util.ULocale;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.TagReplacementUtils;
import com.bravelin.whd.EmailTemplate;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Subscriber;
import com.bravelin.whd.util.HelpdeskUserUtils;
import com.brimemex.eocontrol.EOQualifier;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;

import er.extensions.eof.ERXQ;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class EmailTemplateHelper {

	private static Logger _logger;
	
	static {
		_logger = LoggerUtils.getLogger(EmailTemplateHelper.class);
	}
	

	
	
	/**
	 * @param aTemplate An EmailTemplate
	 * @return true if the template may have a localized version, i.e. is not an UNRECOGNIZED_EMAIL_TEMPLATE
	 */
	public static boolean isLocalizable(EmailTemplate aTemplate) {
		return EmailTemplate.Type.UNRECOGNIZED_EMAIL_TEMPLATE != aTemplate.typeObj();
	}
	

	/**
	 * @return If there is no localized template for the locale, the default template is used.
	 */
	public static String templateTextLocalizedIfPossible (
			EmailTemplate.Type type, Subscriber subscriber, ULocale userLocale) {
		EmailTemplate template = EmailTemplateHelper
				.templateForSubscriberAndType(subscriber, type);
		EmailTemplate localizedTemplate = getLocalizedTemplateIfAvailable(
				template, userLocale);
		String message;
		if (localizedTemplate == null) {
			message = template.templateText();
		} else {
			message = localizedTemplate.templateText();
		}

		return message;
	}
	
	
	/**
	 * Picks the localized template matching the user's language, preferring one that also matches the country.
	 * Returns null if none matches.
	 */
	public static EmailTemplate getLocalizedTemplateIfAvailable (EmailTemplate parent, ULocale userLocale) {
		EmailTemplate localizedTemplate = null;
		
		NSArray<EmailTemplate> localizedTemplates = parent.localizedTemplates();
		// An empty template list or a null locale gives null, and callers then fall back to the
		// parent template.
		if ( !MDSUtils.isEmptyOrNullArray(localizedTemplates) && userLocale != null ) {
			EOQualifier matchingLanguageQualifier = ERXQ.equals("localeObject.language", userLocale.getLanguage()); 
			NSArray<EmailTemplate> templatesMatchingLanguage = ERXQ.filtered(localizedTemplates, matchingLanguageQualifier);
			// With several language matches, the country narrows the choice, and among what
			// remains the last entry wins. For example, locale fr_CA with fr, fr_FR and fr_CA
			// picks fr_CA. With a single language match the country is ignored, so fr_CA with only
			// fr_FR gets fr_FR.
			if (templatesMatchingLanguage.count() > 1) {
				EOQualifier matchingCountryQualifier = ERXQ.equals("localeObject.country", userLocale.getCountry()); 
				NSArray<EmailTemplate> templatesMatchingCountry = ERXQ.filtered(templatesMatchingLanguage, matchingCountryQualifier);
				if (templatesMatchingCountry.count() > 0) {
					localizedTemplate = templatesMatchingCountry.lastObject();
				}
				else {
					localizedTemplate = templatesMatchingLanguage.lastObject();
				}
			}
			else if (templatesMatchingLanguage.count() == 1) {
				localizedTemplate = templatesMatchingLanguage.lastObject();
			}
		}
		return localizedTemplate;
	}
	
	
	
	public static EmailTemplate templateLocalizedIfPossible (EmailTemplate.Type type, Subscriber subscriber, ULocale userLocale) {
		EmailTemplate template = templateForSubscriberAndType(subscriber, type);
		EmailTemplate localizedTemplate = getLocalizedTemplateIfAvailable(template, userLocale);
		if (localizedTemplate == null) {
			return template;
		}
		else {
			return localizedTemplate;
		}
	}
	

    public static String templateTextForSubscriberAndType(Subscriber subscriber, EmailTemplate.Type type) {
        EmailTemplate aTemplate = templateForSubscriberAndType(subscriber, type);
        return aTemplate.templateText();
    }

    public static EmailTemplate templateForSubscriberAndType(
            Subscriber subscriber, EmailTemplate.Type type) {
        // These binding names must match the variables of the "TemplateForType" fetch
        // specification. The type is bound by its id.
        NSDictionary<String, Object> bindings = new NSMutableDictionary<String, Object>();
        bindings.takeValueForKey(subscriber, "subscriber");
        bindings.takeValueForKey(type.id, "type");
        return MDSDatabaseUtils
                .objectWithFetchSpecificationAndBindings(
                        subscriber.editingContext(), EmailTemplate.class,
                        "TemplateForType", bindings);
    }


    public static String smsMessageForTicket(JobTicket aJobTicket) {
        String templateText = templateTextLocalizedIfPossible(EmailTemplate.Type.SMS_TEMPLATE, aJobTicket.subscriber(), HelpdeskUserUtils.localeForUser(aJobTicket.clientReporter()));
        return TagReplacementUtils.replaceSmsTagsForTicket(templateText, aJobTicket);
    }

    public static boolean textMatchesTemplate(String msgBody, String templateText, boolean ignoreWhitespace) {

    	// An empty or null body matches only an empty or null template, and no regex is built.
    	if (MDSUtils.isEmptyOrNullString(msgBody)) {
    		if (MDSUtils.isEmptyOrNullString(templateText)) {
    			return true;
    		}
    		else {
    			return false;
    		}
    	}

    	Pattern pattern = createRegexPatternFromRawTemplate(templateText, ignoreWhitespace);
    	
    	// Whitespace is stripped from both sides so the body and the template are compared on the
    	// same terms.
    	String textToCompare = 
    		ignoreWhitespace? msgBody.replaceAll("\\s", "") : msgBody;
    	
		Matcher m = pattern.matcher(textToCompare);
		// matches() requires the whole text to fit the pattern, not just a substring.
		boolean textMatchesTemplate = m.matches();
		
		return textMatchesTemplate;
    }


    /**
     * Creates a regex pattern which, when matching, means that the compared-to text 
     * matches the pattern of the template.
     */
	private static Pattern createRegexPatternFromRawTemplate(String templateText,
			boolean removeWhitespace) {
		
		try {
			if (templateText == null)
				templateText = "";
			// strip all the whitespace from the template
			if (removeWhitespace) {
				templateText = templateText.replaceAll("\\s", "");
			}
			
			// if the template contains no tags (or contains quoting sequences), we're done
			// the template is matched literally
			if (MDSUtils.isEmptyOrNullString(templateText) || !templateText.contains("<") || templateText.contains("\\Q") || templateText.contains("\\E"))
				return Pattern.compile(templateText, Pattern.LITERAL);
			
			// otherwise, set up a regex that matches all tags of the style "<TagName>"
			String tagRegex = "<\\s*[^\\s>]+\\s*>";
			
			// set an array of patterns which should exist as a literals in the compared-to string
			String[] sections = templateText.split(tagRegex); // quoted below
			Pattern fullRegexPattern;
			if (sections != null) {
				NSArray<String> quotedSections = new NSMutableArray<String>();
				for(String quotedSection:sections){
					quotedSections.add("\\Q"+quotedSection+"\\E");
				}
				
				// this creates an ungreedy regex match, allowing any characters (wild cards) between the patterns.
				// this is the equivalent of regex: "section1(.*?)section2(.*?)...(.*?)sectionN". 
				String fullRegex = "(?s)"+quotedSections.componentsJoinedByString(".*?");
				
				// If the template starts with a tag, the combined regex can start with wild cards.
				if (templateText.matches("(?s)^" + tagRegex + ".*?$")) {
					fullRegex = ".*?" + fullRegex;
				}
				// If the template ends with a tag, the combined regex can end with wild cards.
				if (templateText.matches("(?s).*?" + tagRegex + "$")) {
					// split drops the empty section after a final tag, so without this the text
					// would have to end right at the last literal.
					fullRegex = fullRegex + ".*?";
				}
				
				fullRegexPattern = Pattern.compile(fullRegex);
			} else {
				fullRegexPattern = null;
			}
			return fullRegexPattern;
		} catch (Exception e) {
			// Any failure is logged and yields a null pattern.
			_logger.error("Error while attempting to create a regex pattern for template text: \"" + templateText + "\"", e);
			return null;
		}
	}
	
}
