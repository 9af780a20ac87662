/*
 * Builds a one-line summary of a ticket as its subject, then ": ", then its question text, with
 * whitespace runs collapsed and, unless full text is requested, cut so both fit a length budget.
 * Being stateless, the component holds no state between uses: reset clears the cached ticket and
 * strings, and appendToResponse recomputes them from the ticket binding before rendering, so
 * subject and description hold values only during a render.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.MDSUtils;
import com.bravelin.util.WordBreakerFormatter;
import com.bravelin.whd.JobTicket;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;

import er.extensions.components.ERXComponent;

public class TicketListProblemReport extends ERXComponent {

	private static final int _DEFAULT_SHORT_REPORT_LENGTH = 100;

	public static final String _TICKET_KEY = "ticket";
	public static final String _SHORT_REPORT_LENGTH_KEY = "shortReportLength";
	public static final String _IS_HTML_KEY = "isHtml";	
	public static final String _USE_FULL_TEXT_KEY = "useFullText";

	private JobTicket _ticket;
	private String _subject;
	private String _description;

	public TicketListProblemReport(WOContext context) {
        super(context);
    }

	public boolean synchronizesVariablesWithBindings() {
			return false;
	}

	public boolean isStateless() {
			return true;
	}

	/**
	 * Stateless components are shared, so anything cached for one ticket must be dropped here.
	 */
	public void reset() {
			_ticket = null;
			_subject = null;
			_description = null;
	}

	private void _initSubjectAndDescriptionWithTicket(JobTicket ticket) {
		String subject = ticket.subject();
		if (subject == null)
			subject = "";
		// The ": " separator is added only when there is a subject, so an empty subject adds
		// nothing before the description.
		if (!MDSUtils.isEmptyOrNullString(subject)) {
			// Replace runs of whitespace with a single space character.
			subject = subject.replaceAll("\\s+", " ");
			subject = subject + ": ";
		}
		String desc = ticket.questionText();
		if (desc == null)
			desc = "";
		
		// Replace runs of whitespace with a single space character, as for the subject above.
		desc = desc.replaceAll("\\s+", " ");
		
		// If both the subject and questionText are empty, then substitute in a placeholder in the
		// "description" property.
		if (MDSUtils.isEmptyOrNullString(subject) && MDSUtils.isEmptyOrNullString(desc))
			desc = "[Empty]";

		// With a budget of 100 and the subject "Printer jam: " (13 characters), the description is
		// cut to 87; a subject longer than 100 is itself cut and the description left empty.
		if (!useFullText()) {
			// Cut off the description if it's too long.
			int len = shortReportLength();
			int subjectLen = subject.length();
			if (subjectLen > len) {
				subject = MDSUtils.cutoffString(subject, len);
				desc = "";
			} else if (desc.length() > (len - subjectLen))
				desc = MDSUtils.cutoffString(desc, (len - subjectLen));
		}
		
		_subject = subject;
		_description = desc;
	}

	public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		_initSubjectAndDescriptionWithTicket(ticket());
		super.appendToResponse(aResponse, aContext);
	}

	public JobTicket ticket() {
			if (_ticket == null)
				_ticket = (JobTicket)valueForBinding(_TICKET_KEY);
			return _ticket;
	}

	public int shortReportLength() {
			Number length = (Number)valueForBinding(_SHORT_REPORT_LENGTH_KEY);
			// An unbound, null or zero length falls back to 100.
			if (MDSUtils.isZeroOrNull(length))
				length = new Integer(_DEFAULT_SHORT_REPORT_LENGTH);
			return length.intValue();
	}

	public boolean isHtml() {
			// Default is TRUE if no binding is set.
			return !Boolean.FALSE.equals(valueForBinding(_IS_HTML_KEY));  
	}

	public boolean useFullText() {
		// Only a Boolean TRUE or a non-zero Number turns full text on; null or any other type
		// leaves it off.
		boolean useFullText = false;
		Object value = valueForBinding(_USE_FULL_TEXT_KEY);
		if (value != null) {
			if (value instanceof Boolean)
				useFullText = Boolean.TRUE.equals(value);
			else if (value instanceof Number)
				useFullText = !MDSUtils.isZeroOrNull((Number)value);
		}
		return useFullText;
	}

	public String subject() {
		return _subject;
	}

	public String description() {
		// The formatter is applied on each call, while subject is returned as stored.
		return new WordBreakerFormatter(50).format(_description);
	}

}
