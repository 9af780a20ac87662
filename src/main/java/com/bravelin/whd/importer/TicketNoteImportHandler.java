/*
 * Converts ticket notes between a tagged text form and model objects, in both directions. On
 * import, createNoteInfoObjectsFromNotesString splits the input into note elements with regular
 * expressions and pulls out each attribute. It hands the raw strings to _noteInfoFromRawSource,
 * which resolves type, date, author and billing data into a NoteInfo. Author lookup goes through
 * the locators using the ImporterContext and JobTicket held in fields, so setImporterContext and
 * setJobTicket must be called before parsing. On export, the static methods render each TicketNote
 * as one note element using the attribute names and type words the parser reads back, join the
 * elements with carriage returns and pass the result through TSVFormatter.
 */
package com.bravelin.whd.importer;

import com.bravelin.util.MDSUtils;
import com.bravelin.util.TSVFormatter;
import com.bravelin.util.importer.DateParser;
import com.bravelin.util.importer.EOLocator;
import com.bravelin.util.importer.ImporterContext;
import com.bravelin.util.importer.ImporterException;
import com.bravelin.util.importer.ImporterRelationship;
import com.bravelin.whd.BillingRate;
import com.bravelin.whd.Client;
import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.Tech;
import com.bravelin.whd.TechNote;
import com.bravelin.whd.TicketNote;
import com.brimemex.eocontrol.EOEnterpriseObject;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSTimestamp;
import com.brimemex.foundation.NSTimestampFormatter;

import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TicketNoteImportHandler
{
    /**
     * Attribute names read by the parse patterns and written by the export methods, so changing
     * one changes both sides of the format.
     */
    public static final String DATE_ATTR_KEY           = "date";
    public static final String AUTHOR_ATTR_KEY         = "author";
    public static final String TYPE_ATTR_KEY           = "type";
    public static final String BILLING_MINUTES_ATTR_KEY= "time";
    public static final String BILLING_RATE_ATTR_KEY   = "rate";
    
    /**
     * Type words accepted case-insensitively on import and written on export.
     */
    public static final String TECH_TYPE_STR           = "tech";
    public static final String HIDDEN_TYPE_STR         = "hidden";
    public static final String CLIENT_TYPE_STR         = "client";
    
    /**
     * Codes stored in NoteInfo.type; HIDDEN is also the result when a note has no type value.
     */
    public static final int TECH                       = 0;
    public static final int HIDDEN                     = 1;
    public static final int CLIENT                     = 2;
    
    
    
    /**
     * Locator and relationship pairs that resolve an author string: the client pair is used for
     * CLIENT notes, the tech pair for TECH and HIDDEN notes.
     */
    private EOLocator _techLocator;
    private ImporterRelationship _techRel;
    private EOLocator _clientLocator;
    private ImporterRelationship _clientRel;
    /**
     * Parses the date attribute; its result is cast to NSTimestamp.
     */
    private DateParser _dateParser;
    /**
     * Rates searched by name for tech and hidden notes; when this is null, any named rate fails
     * lookup with an ImporterException.
     */
    private NSArray _billingRateArray;
    /**
     * Per-invocation state passed to the locators; the constructor leaves both fields null, so
     * they must be set through the setters before parsing.
     */
    private ImporterContext _importerContext;
    private JobTicket _jobTicket;
    
    
    public TicketNoteImportHandler( 
    		EOLocator techLocator, 
    		ImporterRelationship techRel,
    		EOLocator clientLocator,
    		ImporterRelationship clientRel,
    		DateParser dateParser,
    		NSArray billingRateArray
	)
    {
        _techLocator = techLocator;
        _techRel = techRel;
        _clientLocator = clientLocator;
        _clientRel = clientRel;
        _dateParser = dateParser;
        _billingRateArray = billingRateArray;
    }
    
    
    
    
    // Note: although we keep the ImporterContext and JobTicket on present invocation, 
    // they could easily be method parameters.
    
    public void setImporterContext( ImporterContext context )
    {
        _importerContext = context;
    }
    
    
    public void setJobTicket( JobTicket aTicket )
    {
        _jobTicket = aTicket;
    }
    
    
    
    
    /**
     * 
     * Convenience class to encapsulate the xml data of a ticket note
     * object.
     *
     */
    public static class NoteInfo
    {
        public NSTimestamp creationDate;
        public HelpdeskUser creator;
        public int type;
        public Number billingMinutes;
        public BillingRate billingRate;
        public String noteText;
        
        
        public NoteInfo(
                NSTimestamp date,
                HelpdeskUser author,
                int type,
                Number time,
                BillingRate rate,
                String note )
        {
            this.creationDate     = date;
            this.creator        = author;
            this.type           = type;
            this.billingMinutes = time;
            this.billingRate    = rate;
            this.noteText       = note;
        }
    }
    
    
    
    
    /**
     * @see #NoteInfo
     * 
     * @param noteTagStr
     * @return An array of {@link NoteInfo} objects.
     * @throws ImporterException
     */
    public NSArray createNoteInfoObjectsFromNotesString( String noteTagStr ) throws ImporterException
    {
        String noteTag          = null;
        String dateStr          = null;
        String authorStr        = null;
        String typeStr          = null;
        String timeStr          = null;
        String rateStr          = null;
        String noteStr          = null;
        Matcher noteTagMatcher  = _noteTagPattern.matcher( noteTagStr );
        Matcher tagElementMatcher;
        NSMutableArray noteInfoObjects = new NSMutableArray();
        int start               = 0;
        
        if ( ! noteTagMatcher.matches() ) // No note tag found: treat the whole string as a single note.
            noteTagMatcher = _noteTagPattern.matcher("<note>" + noteTagStr + "</note>");
            
            
        // The trailing lazy .*? lets matches() succeed on the whole input as long as it holds at
        // least one complete note element, and this check runs after the wrap, so the wrapped form
        // is what gets tested.
        if ( noteTagMatcher.matches() )
        {
            // find(start) resets the matcher, and the leading lazy .*? makes group 1 the first
            // whole note element at or after start; the loop ends when no further element follows.
            // For example, with '<note>a</note><note>b</note>' the first pass yields the first
            // element and end() is 14, so the second pass starts at the second element.
            while ( noteTagMatcher.find(start) )
            {
                // Process the note inside the given string
                
                // Grab each note tag
                noteTag = noteTagMatcher.group(1);
                
                // Grab each note element
                
                tagElementMatcher = _datePattern.matcher( noteTag );
                // Each attribute pattern must match the whole element, and its lazy prefix makes
                // it take the first case-insensitive occurrence of the name followed by = and a
                // quoted value anywhere in the element, note text included; a missing attribute
                // leaves the string null.
                dateStr = tagElementMatcher.matches() 
                            ? tagElementMatcher.group(1).trim() 
                            : null;
                
                
                tagElementMatcher = _authorPattern.matcher( noteTag );
            
                authorStr = tagElementMatcher.matches()
                            ? tagElementMatcher.group(1).trim()
                            : null;
                            
                
                tagElementMatcher = _typePattern.matcher( noteTag );
            
                typeStr = tagElementMatcher.matches()
                            ? tagElementMatcher.group(1).trim()
                            : null;
                            
                
                tagElementMatcher = _timePattern.matcher( noteTag );
            
                timeStr = tagElementMatcher.matches()
                            ? tagElementMatcher.group(1).trim()
                            : null;
                            
                
                tagElementMatcher = _ratePattern.matcher( noteTag );
            
                rateStr = tagElementMatcher.matches()
                            ? tagElementMatcher.group(1).trim()
                            : null;
                            
                
                tagElementMatcher = _notePattern.matcher( noteTag );
            
                // The body is the text between the first '>' of the opening tag and the closing
                // tag, trimmed.
                noteStr = tagElementMatcher.matches()
                            ? tagElementMatcher.group(1).trim()
                            : null;
                            
                noteInfoObjects.addObject( 
                        _noteInfoFromRawSource( dateStr, authorStr, typeStr, timeStr, rateStr, noteStr )
                    );
                    
                // Resume after the closing tag so the same element is not found again.
                start = noteTagMatcher.end();
            }
            
            return noteInfoObjects;
        }
        else
            throw new ImporterException( "Malformed ticket note: " + noteTagStr );
    }
    
    
    
    
    /**
     * Turns the raw strings of one note into typed values. Type is resolved first because it
     * decides both which locator finds the author and whether billing data is read at all.
     */
    private NoteInfo _noteInfoFromRawSource(
            String dateStr,
            String authorStr,
            String typeStr,
            String timeStr,
            String rateStr,
            String noteStr
        )
        throws ImporterException
    {
        NSTimestamp date            = null;
        HelpdeskUser author       = null;
        int type                    = 0;
        Number billingMinutes     = null;
        BillingRate billingRate     = null;
        
        
        type = _typeFromTypeStr( typeStr );
        
        // A blank or missing date leaves the date null instead of failing.
        if ( ! MDSUtils.isEmptyOrNullString(dateStr) )
            date = (NSTimestamp)_dateParser.parse(dateStr);
            
        
        if ( ! MDSUtils.isEmptyOrNullString(authorStr) )
        {
            if ( type == CLIENT )
            {
                // The author string goes to the locator together with the current context, ticket
                // and relationship; the result is cast to Client or Tech according to the type.
                author = (Client)_clientLocator.locateRelatedObject( _importerContext, _jobTicket, _clientRel, authorStr );
            }
            else // Either TECH or HIDDEN
            {
                author = (Tech)_techLocator.locateRelatedObject( _importerContext, _jobTicket, _techRel, authorStr );
            }
        }
        
        
        if ( type != CLIENT ) // i.e., is tech or hidden
        {
            // Time must be a whole number of minutes; a value such as '1.5' makes Integer.valueOf
            // throw NumberFormatException, not ImporterException.
            if ( ! MDSUtils.isEmptyOrNullString( timeStr ) )
                billingMinutes = Integer.valueOf( timeStr );
                
            // Client notes skip both billing fields, so a time or rate given on a client note is
            // ignored.
            billingRate = _billingRateForRateName( _billingRateArray, rateStr );
        }
        // else we can stop at the creator
        
        
        return new NoteInfo(date, author, type, billingMinutes, billingRate, noteStr);
    }
    
    
    
    
    /**
     * Maps the type word case-insensitively, so 'Tech' gives TECH. A blank or missing word gives
     * HIDDEN, and any other word throws ImporterException listing the accepted values.
     */
    private int _typeFromTypeStr( String typeStr ) throws ImporterException
    {
        int type = 0;
        
        if ( ! MDSUtils.isEmptyOrNullString(typeStr) )
        {
            if ( TECH_TYPE_STR.equalsIgnoreCase(typeStr) )
            {
                type = TECH;
            }
            else if ( CLIENT_TYPE_STR.equalsIgnoreCase(typeStr) )
            {
                type = CLIENT;
            }
            else if ( HIDDEN_TYPE_STR.equalsIgnoreCase(typeStr) )
            {
                type = HIDDEN;
            }
            else // Bad input from the user
            {
                throw new ImporterException( 
                        "Ticket note has invalid '"+ TYPE_ATTR_KEY + "' attribute: " + typeStr +
                        ". Your choices are '" + CLIENT_TYPE_STR +
                        "', '" + TECH_TYPE_STR + 
                        "', or '" + HIDDEN_TYPE_STR + "'."
                    );
            }
        }
        else
        {
            type = HIDDEN;
        }
            
        
        return type;
    }
    
    
    
    /**
     * 
     * Finds the billing rate whose name matches the given name, ignoring case,
     * and throws an exception when a name is given but nothing is found.
     * 
     * @param billingRateArray
     * @param rateName
     * @return The found {@link BillingRate}, or null if no name is given.
     * @throws ImporterException
     */
    private static BillingRate _billingRateForRateName( NSArray billingRateArray, String rateName )
        throws ImporterException
    {
        BillingRate matchingBillingRate = null;
        BillingRate aBillingRate;
        
        // The first rate whose name equals rateName, ignoring case, wins; a blank name skips the
        // search and returns null.
        if ( 
                billingRateArray != null &&
                ! MDSUtils.isEmptyOrNullString( rateName )
            )
        {
            Enumeration brEnum = billingRateArray.objectEnumerator();
            
            while ( brEnum.hasMoreElements() )
            {
                aBillingRate = (BillingRate)brEnum.nextElement();
                
                if ( rateName.equalsIgnoreCase(aBillingRate.rateName()) )
                {
                    matchingBillingRate = aBillingRate;
                    break;
                }
            }
        }
        
        
        // A given name that matched nothing is an error, not a silent null; this includes the case
        // where billingRateArray is null.
        if ( ! MDSUtils.isEmptyOrNullString(rateName) && matchingBillingRate == null )
        {
            throw new ImporterException(
                    "No Billing Rate found in database with name: '" + rateName +
                    "'. Check the '" + BILLING_RATE_ATTR_KEY + "' attribute of your ticket note."
                );
        }
            
            
        return matchingBillingRate;
    }
    
    
    
    
    // <note date="innerContent" author="innerContent" type="[client | tech | hidden]" time="innerContent" rate="innerContent">
    // Note text.
    // </note>
    private static Pattern _noteTagPattern    = Pattern.compile( "(?s)(?i).*?(<\\s*note.*?>.*?<\\s*/\\s*note\\s*>).*?" );
    /**
     * (?s) lets . span line breaks and (?i) ignores case, so multi-line note text and upper-case
     * attribute names are accepted.
     */
    private static Pattern _datePattern       = Pattern.compile( "(?s)(?i).*?" + DATE_ATTR_KEY + "\\s*=\\s*\"(.*?)\".*?" );
    private static Pattern _authorPattern     = Pattern.compile( "(?s)(?i).*?" + AUTHOR_ATTR_KEY + "\\s*=\\s*\"(.*?)\".*?" );
    private static Pattern _typePattern       = Pattern.compile( "(?s)(?i).*?" + TYPE_ATTR_KEY + "\\s*=\\s*\"(.*?)\".*?" );
    private static Pattern _timePattern       = Pattern.compile( "(?s)(?i).*?" + BILLING_MINUTES_ATTR_KEY + "\\s*=\\s*\"(.*?)\".*?" );
    private static Pattern _ratePattern       = Pattern.compile( "(?s)(?i).*?" + BILLING_RATE_ATTR_KEY + "\\s*=\\s*\"(.*?)\".*?" );
    /**
     * Unlike the attribute patterns, this one has no leading or trailing wildcard, so it matches
     * only a string that is exactly one note element, as group 1 of _noteTagPattern is.
     */
    private static Pattern _notePattern       = Pattern.compile( "(?s)(?i)<\\s*note.*?>(.*?)<\\s*/\\s*note\\s*>" );
    
    
    
    
    /**
     * Renders every note with ticketNoteToXmlString and separates the notes with a carriage
     * return, with none after the last; an empty array gives an empty string, which is still
     * passed to TSVFormatter.
     */
    public static String ticketNotesToTSVFormattedXmlString( NSArray ticketNotes, NSTimestampFormatter timeFormatter )
    {
        String xmlString = "";
        Enumeration ticketNotesEnum = ticketNotes.objectEnumerator();
        TicketNote aTicketNote;
        
        while( ticketNotesEnum.hasMoreElements() )
        {
            aTicketNote = (TicketNote)ticketNotesEnum.nextElement();
            xmlString += ticketNoteToXmlString(aTicketNote, timeFormatter)
                         + (ticketNotesEnum.hasMoreElements() ? "\r" : "");
        }
        
        return new TSVFormatter().format( xmlString );
    }
    
    
    
    
    /**
     * The note text is appended unchanged after the opening tag.
     */
    public static String ticketNoteToXmlString( TicketNote note, NSTimestampFormatter timeFormatter )
    {
        String xmlString = _openingXmlTagForTicketNote( note, timeFormatter ) + note.noteText() + "</note>";
        
        return xmlString;
    }
    
    
    
    private static String _openingXmlTagForTicketNote( TicketNote note, NSTimestampFormatter timeFormatter )
    {
        String typeStr = null;
        String xmlString;
        
        // Type is derived as the reverse of _typeFromTypeStr: a hidden tech note becomes 'hidden',
        // any other tech note becomes 'tech', and anything else becomes 'client', so exported
        // notes parse back to the same type.
        if ( note.isTechNote() )
        {
            if ( note.isHidden() )
            {
                typeStr = HIDDEN_TYPE_STR;
            }
            else
            {
                typeStr = TECH_TYPE_STR;
            }
        }
        else
        {
            typeStr = CLIENT_TYPE_STR;
        }
        
        xmlString = "<note";
        // A null date or creator is written as an empty value, which the parser reads back as
        // null.
        xmlString += " "+ DATE_ATTR_KEY +"=\""+ (note.date() == null ? "" : timeFormatter.format(note.date())) +"\"";
        xmlString += " "+ AUTHOR_ATTR_KEY +"=\""+ (note.creatorObject() == null ? "" : note.creatorObject().loginId()) +"\"";
        xmlString += " "+ TYPE_ATTR_KEY + "=\"" + typeStr +"\"";
        
        // Only tech notes carry time and rate, matching the parser, which reads them only for
        // non-client types. For a tech note with 30 billing minutes and a rate named 'Standard',
        // this adds time="30" rate="Standard".
        if ( note.isTechNote() )
        {
            xmlString += " "+ BILLING_MINUTES_ATTR_KEY +"=\""+ _emptyStringIfNull((TechNote)note, "billingMinutes") +"\"";
            xmlString += " " + BILLING_RATE_ATTR_KEY + "=\"" + _emptyStringIfNull((TechNote)note, "billingRate.rateName") + "\"";
        }
        
        xmlString += '>';
        
        return xmlString;
    }
    
    
    
    
    /**
     * Reads the key path through key-value coding and turns a null object or a null value into an
     * empty string, so missing billing data yields an empty attribute.
     */
    private static String _emptyStringIfNull( EOEnterpriseObject object, String keyPath )
    {
        if ( object == null )
            return "";
            
        Object valueForKey = object.valueForKeyPath( keyPath );
        
        return (valueForKey == null ? "" : valueForKey.toString());
    }
}
