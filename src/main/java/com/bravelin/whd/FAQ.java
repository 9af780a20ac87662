/*
 * An FAQ entry record that keeps its question, answer, flags and relationships as stored key
 * values and builds display strings, sorted lists and links from them. Flag getters treat a
 * missing value as 0, so callers can compare against the 1 and 0 constants without null checks.
 * When the record is inserted, awakeFromInsertion stamps the date, sets every scope flag to 0 and
 * marks the record new. validateForSave restamps the date and clears that mark. Derived views such
 * as locations(), audienceString() and averageRating() read the stored values on each call and
 * cache nothing.
 */
package com.bravelin.whd;

import com.bravelin.util.MDSUtils;
import com.bravelin.whd.util.FaqLinkFormatter;
import com.brimemex.appserver.WOApplication;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOSortOrdering;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSTimestamp;

import er.extensions.foundation.ERXArrayUtilities;

import java.text.Format;
import java.util.Collection;
import java.util.Enumeration;

public class FAQ extends MDSGenericRecord implements BookmarkableEntity {

	/**
	 * Flag values are 1 for yes and 0 for no. Because Integer.equals only matches Integer
	 * instances, a stored Long 1 would not equal _YES in the comparisons below.
	 */
	private static Integer _YES = new Integer(1);
	private static Integer _NO = new Integer(0);

	/** Set to true when the record is inserted and reset to false once it is
	 * validated for save. In the mean while it says if the record is new or not.
	 */
	private boolean _isNew =false;
	/**
	 * Plain object state kept outside the stored values, so it is not part of what the editing
	 * context tracks for this record.
	 */
	public boolean answerVisible=false;
	
	
	/**
	 * The superclass runs first, and then every scope flag starts at 0, meaning the FAQ applies
	 * everywhere, is public and is not approved.
	 */
	public void awakeFromInsertion(EOEditingContext ec) {
		super.awakeFromInsertion(ec);		
		setDate(new NSTimestamp());
		setDeleted(_NO);
		setApproved(_NO);
		setSpecificModels(_NO);//Default value is "Everywhere" so specificModels = false
		setSpecificLocations(_NO);//Default value is "All Locations of the subscriber" so Specific Locations=false
		setSpecificCompanies(_NO);
		setIsPrivate(_NO); //FAQ are public by default
		this._isNew=true;
	}
	
	public void validateForSave(){
		super.validateForSave();
		// The date is replaced on every save validation, so it holds the last save time rather
		// than the creation time.
		setDate(new NSTimestamp());
		this._isNew=false;
	}
	
	public boolean isNew() {
		return _isNew;
	}
	public void setIsNew(boolean newIsNew) {
		_isNew = newIsNew;
	}
	
	/**
	 * Returns "Yes" only when approved is exactly 1. approved() substitutes 0 for a missing value,
	 * so the null test always passes and a missing value yields "No".
	 */
	public String approvalString() {
		String approvalString = new String("No");
		if (approved() != null) {
			approvalString = (approved().intValue()==1)?new String("Yes"):new String("No");
		}
		return approvalString;
	}

	public boolean hasAttachments() {
		return attachments().count() != 0;
	}

	public Double averageRating() {
		double rating = 0;
		if (totalRatingVotes().intValue() > 0) {
			// The average is rounded to one decimal. For example, 14 points over 3 votes gives
			// 10*14/3 = 46.67, which rounds to 47 and then divides to 4.7. With zero votes the
			// division is skipped and 0.0 is returned.
			rating = (double)Math.round( 10.0 * totalRatingPoints().intValue() / (double)totalRatingVotes().intValue() ) / (double)10;
		}
		return new Double(rating);
	}
	
    public Number totalRatingPoints() {
        // A missing stored value falls back to 0, so averageRating can call intValue without a
        // null check.
        Number value = (Number)storedValueForKey("totalRatingPoints");
		if (value == null) {
			value = _NO;
		}
		return value;
    }

    public void setTotalRatingPoints(Number value) {
        takeStoredValueForKey(value, "totalRatingPoints");
    }

    public Number totalRatingVotes() {
        Number value = (Number)storedValueForKey("totalRatingVotes");
		if (value == null) {
			value = _NO;
		}
		return value;
    }

    public void setTotalRatingVotes(Number value) {
        takeStoredValueForKey(value, "totalRatingVotes");
    }

    public Number faqId() {
        return (Number) storedValueForKey("faqId");
    }

    public void setFaqId(Number value) {
        takeStoredValueForKey(value, "faqId");
    }
	
	/** This method returns the FAQ number or null if faqId is null
	 * @return the String repr faqId or null
	 */
	public String faqNumber(){
		// The id is converted with toString, so the returned text follows whatever Number type is
		// stored.
		return ((faqId() != null)?faqId().toString():null);
	}

    public Number problemTypeId() {
        return (Number) storedValueForKey("problemTypeId");
    }

    public void setProblemTypeId(Number value) {
        takeStoredValueForKey(value, "problemTypeId");
    }

    public String answer() {
        return (String) storedValueForKey("answer");
    }

    public void setAnswer(String value) {
        takeStoredValueForKey(value, "answer");
    }

    public Number deleted() {
        return (Number) storedValueForKey("deleted");
    }

    public void setDeleted(Number value) {
        takeStoredValueForKey(value, "deleted");
    }

    public NSTimestamp date() {
        return (NSTimestamp) storedValueForKey("date");
    }

    public void setDate(NSTimestamp value) {
        takeStoredValueForKey(value, "date");
    }

    public String question() {
        return (String) storedValueForKey("question");
    }

    public void setQuestion(String value) {
        takeStoredValueForKey(value, "question");
    }

    public Number subscriberId() {
        return (Number) storedValueForKey("subscriberId");
    }

    public void setSubscriberId(Number value) {
        takeStoredValueForKey(value, "subscriberId");
    }

    public Number approved() {
		// The stored value is read twice, once for the null test and once for the result.
		return ((Number) storedValueForKey("approved") == null) ? _NO : (Number) storedValueForKey("approved");
	}

    public void setApproved(Number value) {
        takeStoredValueForKey(value, "approved");
    }

    public ProblemType problemtype() {
        return (ProblemType) storedValueForKey("problemtype");
    }

    public void setProblemtype(ProblemType value) {
        takeStoredValueForKey(value, "problemtype");
    }

    public Subscriber subscriber() {
        return (Subscriber) storedValueForKey("subscriber");
    }

    public void setSubscriber(Subscriber value) {
        takeStoredValueForKey(value, "subscriber");
    }

    public NSArray faqAttachmentsSortedByDate() {
		NSMutableArray sortOrderings = new NSMutableArray();
		// Attachments with the same upload date fall back to their file name, compared without
		// regard to case.
		sortOrderings.addObject(new EOSortOrdering("uploadDate", EOSortOrdering.CompareAscending));
		sortOrderings.addObject(new EOSortOrdering("fileName", EOSortOrdering.CompareCaseInsensitiveAscending));
		return EOSortOrdering.sortedArrayUsingKeyOrderArray(this.attachments(), sortOrderings);
    }

    public NSArray /*<FAQAttachment>*/ attachments() {
        return (NSArray) storedValueForKey("attachments");
    }

    public void setAttachments(NSMutableArray value) {
        takeStoredValueForKey(value, "attachments");
    }

    public void addToAttachments(FAQAttachment object) {
        NSMutableArray array = (NSMutableArray)attachments();
        // willChange is called before the shared relationship array is mutated in place, so the
        // editing context records a change. The other add and remove methods follow the same
        // pattern.
        willChange();
        array.addObject(object);
    }

    public void removeFromAttachments(FAQAttachment object) {
        NSMutableArray array = (NSMutableArray)attachments();
        willChange();
        array.removeObject(object);
    }

    public NSArray /*<Location>*/ locations() {
		// When the FAQ targets specific companies, at least one company is set and no specific
		// locations are chosen, the result is the union of those companies' locations, built fresh
		// on each call. For example, companies with {L1,L2} and {L2,L3} give L1, L2, L3. The first
		// company is merged twice, but duplicates are dropped, so the result is unchanged. In
		// every other case the stored relationship is returned.
		if (_YES.equals(this.specificCompanies()) && this.companies().count() > 0 && _NO.equals(this.specificLocations())) {
			NSArray locations = ((Company)ERXArrayUtilities.firstObject(this.companies())).locations();
			Collection<Company> companies = this.companies();
			for (Company aCompany : companies) {
				locations = ERXArrayUtilities.arrayByAddingObjectsFromArrayWithoutDuplicates(locations, aCompany.locations());
			}
			return locations;
		}
		return (NSArray) storedValueForKey("locations");
    }

    public void setLocations(NSMutableArray value) {
        takeStoredValueForKey(value, "locations");
    }

    public void addToLocations(Location object) {
        // This mutates the stored relationship, not the company-derived array locations() may return.
        NSMutableArray array = (NSMutableArray)storedValueForKey("locations");
        willChange();
        array.addObject(object);
    }

    public void removeFromLocations(Location object) {
        // Like addToLocations, this acts on the stored relationship, so it has no effect on a
        // company-derived array.
        NSMutableArray array = (NSMutableArray)storedValueForKey("locations");
        willChange();
        array.removeObject(object);
    }

    public NSArray /*<Model>*/ models() {
        return (NSArray) storedValueForKey("models");
    }

    public void setModels(NSMutableArray value) {
        takeStoredValueForKey(value, "models");
    }

    public void addToModels(Model object) {
        NSMutableArray array = (NSMutableArray)models();
        willChange();
        array.addObject(object);
    }

    public void removeFromModels(Model object) {
        NSMutableArray array = (NSMutableArray)models();
        willChange();
        array.removeObject(object);
    }	

    public Number specificLocations() {
        // A missing flag reads as 0, which means the scope is not restricted. The other specific*
        // getters behave the same way.
        return (Number)((storedValueForKey("specificLocations") == null) ? _NO : storedValueForKey("specificLocations"));
    }

    public void setSpecificLocations(Number value) {
        takeStoredValueForKey(value, "specificLocations");
    }
	
    public Number specificCompanies() {
        return (Number)((storedValueForKey("specificCompanies") == null) ? _NO : storedValueForKey("specificCompanies"));
    }

    public void setSpecificCompanies(Number value) {
        takeStoredValueForKey(value, "specificCompanies");
    }

    public Number specificModels() {
        return (Number)	((storedValueForKey("specificModels") == null) ? _NO : storedValueForKey("specificModels"));
    }

    public void setSpecificModels(Number value) {
        takeStoredValueForKey(value, "specificModels");
    }

    public Tech techCreator() {
        return (Tech) storedValueForKey("techCreator");
    }

    public void setTechCreator(Tech value) {
        takeStoredValueForKey(value, "techCreator");
		// Setting the creator also overwrites the updater, so a call made after later edits resets
		// techUpdater to the creator.
		setTechUpdater(value);
    }

    public Tech techUpdater() {
        return (Tech) storedValueForKey("techUpdater");
    }

    public void setTechUpdater(Tech value) {
        takeStoredValueForKey(value, "techUpdater");
    }

    public Number isPrivate() {
        return (Number) ((storedValueForKey("isPrivate") == null) ? _NO : storedValueForKey("isPrivate"));
    }
    public void setIsPrivate(Number value) {
        takeStoredValueForKey(value, "isPrivate");
    }
	
	public String isPrivateString() {
		// Private is recognised only when the value is the Integer 1. Any other value, including
		// the default 0, reads as "Everyone".
		return ((new Integer(1).equals(isPrivate()))?"Techs Only":"Everyone");
	}
	
	//------------------------------------------------
	// BookmarkableEntity interface methods
	//------------------------------------------------

	public String bookmarkableLink() {
		// Without an id the link is the empty string. The formatter is built from the subscriber's
		// preference and needs subscriber() to be set.
		String url = "";
		if (faqId() != null) {
			FaqLinkFormatter formatter = new FaqLinkFormatter(subscriber().preference(),1);
			url = formatter.faqLinkForFaqId(faqId().intValue());
		}
		return url;
	}
    
	
	/** Returns the answer rendered through the application's BBCode formatter,
	 * with its FAQ links formatted for this subscriber.
	 * @return the formatted answer
	 */
	public String faqFormattedAnswer() {
		// The BBCode formatter is looked up by key on the running application. Its output, not the
		// raw answer, is then passed through the FAQ link formatter, so the link formatting is
		// applied after BBCode conversion.
		Format bbCodeFormatter = (Format)WOApplication.application().valueForKey("bbCodeFormatter");			
		FaqLinkFormatter formatter = new FaqLinkFormatter(subscriber().preference(),2);
		return formatter.format(bbCodeFormatter.format(answer()));
	}
	
    public NSArray /*<TechGroup>*/ techGroups() {
        return (NSArray) storedValueForKey("techGroups");
    }

    public void setTechGroups(NSMutableArray value) {
        takeStoredValueForKey(value, "techGroups");
    }

    public void addToTechGroups(TechGroup object) {
        NSMutableArray array = (NSMutableArray)techGroups();
        willChange();
        array.addObject(object);
    }

    public void removeFromTechGroups(TechGroup object) {
        NSMutableArray array = (NSMutableArray)techGroups();
        willChange();
        array.removeObject(object);
    }
	
    public Number specificTechGroups() {
		Number value = (Number)storedValueForKey("specificTechGroups");
		if (value == null) {
			value = _NO;
		}
		return value;
    }

    public void setSpecificTechGroups(Number value) {
        takeStoredValueForKey(value, "specificTechGroups");
    }	
	
	/**
	 * Three audience strings are possible. A non-private FAQ gives "Everyone". A private FAQ
	 * without specific tech groups gives "All Techs". A private FAQ with specific groups gives the
	 * group names in name order, each followed by "<br>", or "Undefined Tech Groups" when there
	 * are none.
	 */
	public String audienceString() {
		String audienceString = "";
		if (!new Integer(1).equals(isPrivate())) {
			audienceString = "Everyone";
		}
		if (new Integer(1).equals(isPrivate()) && !new Integer(1).equals(specificTechGroups())) {
			audienceString = "All Techs";
		}
		if (new Integer(1).equals(isPrivate()) && new Integer(1).equals(specificTechGroups())) {
			// sortedTechGroups() sorts anew on each call, so the group list is sorted twice here,
			// once for the count and once for the loop.
			if (this.sortedTechGroups().count() > 0) {
				for (Enumeration enumerator = this.sortedTechGroups().objectEnumerator();enumerator.hasMoreElements();) {
					TechGroup aTechGroup = (TechGroup)enumerator.nextElement();
					audienceString += aTechGroup.name()+"<br>";
				}
			}
			else {
				audienceString = "Undefined Tech Groups";
			}
		}
		return audienceString;
	}

	public NSArray /*<TechGroup>*/ sortedTechGroups() {
		// Tech groups are ordered by the name key, ascending.
		EOSortOrdering nameOrder = EOSortOrdering.sortOrderingWithKey("name", EOSortOrdering.CompareAscending);
		NSArray orderings = new NSArray ( nameOrder );
		return EOSortOrdering.sortedArrayUsingKeyOrderArray(this.techGroups(),orderings);
	}
	
	public NSArray /*<Location>*/ sortedLocations() {
		EOSortOrdering nameOrder = EOSortOrdering.sortOrderingWithKey("locationName", EOSortOrdering.CompareAscending);
		NSArray orderings = new NSArray ( nameOrder );
		// This goes through locations(), so a company-derived union is sorted as well as the
		// stored relationship.
		return EOSortOrdering.sortedArrayUsingKeyOrderArray(this.locations(),orderings);
	}
	
    public Number specificDepartments() {
        return (Number) ((storedValueForKey("specificDepartments") == null) ? _NO : storedValueForKey("specificDepartments"));
    }
    public void setSpecificDepartments(Number value) {
        takeStoredValueForKey(value, "specificDepartments");
    }
	
	public NSTimestamp expirationDate() {
		return (NSTimestamp)storedValueForKey("expirationDate");
	}
	
	public void setExpirationDate(NSTimestamp value) {
		takeStoredValueForKey(value,"expirationDate");
	}

    public NSArray /*<Department>*/ departments() {
        return (NSArray)storedValueForKey("departments");
    }

    public void setDepartments(NSMutableArray value) {
        takeStoredValueForKey(value, "departments");
    }

    public void addToDepartments(Department object) {
        NSMutableArray array = (NSMutableArray)departments();
        willChange();
        array.addObject(object);
    }

    public void removeFromDepartments(Department object) {
        NSMutableArray array = (NSMutableArray)departments();
        willChange();
        array.removeObject(object);
    }
	
	public NSArray /*<Department>*/ sortedDepartments() {
		EOSortOrdering nameOrder = EOSortOrdering.sortOrderingWithKey("name", EOSortOrdering.CompareAscending);
		NSArray orderings = new NSArray ( nameOrder );
		// Departments are ordered by name, ascending, in the same way as sortedTechGroups.
		return EOSortOrdering.sortedArrayUsingKeyOrderArray(this.departments(), orderings);
	}

	public NSArray /*<Company>*/ companies() {
		return (NSArray)storedValueForKey("companies");
	}
	
	public void setCompanies(NSMutableArray value) {
		takeStoredValueForKey(value, "companies");
	}
	
	public void addToCompanies(Company object) {
		NSMutableArray array = (NSMutableArray)companies();
		willChange();
		array.addObject(object);
	}
		
	public void removeFromCompanies(Company object) {
		NSMutableArray array = (NSMutableArray)companies();
		willChange();
		array.removeObject(object);
	}
	
	public boolean availableToPublic() {
		// Both conditions are needed. The FAQ must not be private, and the expiration date must be
		// either absent or strictly later than the current time. A FAQ expiring at the current
		// instant is not available.
		return _NO.equals(isPrivate()) && (expirationDate() == null || expirationDate().after(new NSTimestamp()));
	}
	
	public String shortQuestion() {
		String shortQuestion = question();
		// A null or empty question becomes "[Empty]". Otherwise each run of whitespace, including
		// newlines, collapses to a single space before the length check.
		shortQuestion = (MDSUtils.isEmptyOrNullString(shortQuestion))?"[Empty]":shortQuestion.replaceAll("\\s+", " ");
		// Longer text is cut to 100 characters with "..." appended, so the result is at most 103
		// characters.
		if (shortQuestion.length() > 100) {
			shortQuestion = shortQuestion.substring(0,100)+"...";
		}
		return shortQuestion;
	}
	
	//This method is used to allow direct linking to the faq div for the given faq
	public String faqNumberDiv() {
		// String concatenation turns a null faqNumber into "div_null".
		return "div_"+faqNumber();
	}
	
}
