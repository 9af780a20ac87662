/*
 * Lets a user choose out and in dates for an asset reservation on a JavaScript calendar that also
 * shows the other reservations sharing its assets. Each render rebuilds the list of asset-linked
 * reservations and reports any overlap through the dialog message object and validDateSelected. It
 * also writes locale day and month names into the page head. Ajax actions read the raw query
 * string saved in takeValuesFromRequest and parse millisecond dates or a calendar height from it.
 * Dates are moved to noon in the user's zone and stored as scheduled or actual dates. All edits
 * stay in a nested editing context created by setParentEc, which must run before
 * setAssetReservation; saving pushes the changes to the parent, and cancel reverts them.
 */
package com.bravelin.whd.ui;

import com.ibm.icu.text.DateFormatSymbols;
import com.ibm.icu.util.GregorianCalendar;
import com.bravelin.util.CollectionUtils;
import com.bravelin.util.DateUtils;
import com.bravelin.util.MDSCalendarUtils;
import com.bravelin.util.MDSEditingContext;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Asset;
import com.bravelin.whd.AssetReservation;
import com.bravelin.whd.Client;
import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Session;
import com.bravelin.whd.util.AssetReservationNumberGenerator;
import com.bravelin.whd.util.helper.AssetReservationHelper;
import com.brimemex.appserver.WOActionResults;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSTimeZone;
import com.brimemex.foundation.NSTimestamp;

import er.ajax.AjaxUtils;

import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringEscapeUtils;

public class ReservationDateSelector extends DetailComponent {
	
  /**
   * Names of the query string parameters the calendar script sends; the patterns below hard-code
   * the same literal names, so renaming one means renaming the other.
   */
  private static final String OUT_DATE_QUERYSTRING_PROP = "outDate";
  private static final String IN_DATE_QUERYSTRING_PROP = "inDate";
  private static final String CAL_HEIGHT_QUERYSTRING_PROP = "calendarHeight";
  
  /**
   * reservationAsJsEvent picks one of these per event: the edited reservation gets current or
   * conflicting depending on validDateSelected, and every other reservation gets other.
   */
  private static final String CURRENT_RESERVATION_CSS_CLASS = "currentReservation";
  private static final String OTHER_RESERVATION_CSS_CLASS = "otherReservation";
  private static final String CONFLICTING_RESERVATION_CSS_CLASS = "conflictingReservation";
	
  /**
   * Each pattern captures the digits after its parameter name anywhere in the query string; the
   * surrounding .* is needed because matches() must cover the whole string, and being greedy it
   * picks the last occurrence if a name repeats.
   */
  private final Pattern OUT_DATE_PATTERN = Pattern.compile("^.*outDate=(\\d+).*$");
  private final Pattern IN_DATE_PATTERN = Pattern.compile("^.*inDate=(\\d+).*$");
  private final Pattern CALENDAR_HEIGHT_PATTERN = Pattern.compile("^.*calendarHeight=(\\d+).*$");
  
  /**
   * Assigned through setAssetReservation so that it always belongs to the nested editing context.
   */
  public AssetReservation assetReservation;
  /**
   * Nested editing context built by setParentEc; it is null until then, so ec(),
   * setAssetReservation and the save and cancel actions depend on setParentEc having run.
   */
  private EOEditingContext _ecCache = null;
  
  public String jsCallbackFunctionName;
  public boolean isClientInterface;
  public boolean allowReservationDetailEditing;
  
  public boolean validateAndSaveChanges /* binding */;
  public boolean hideClientSelector;
  public boolean hideCheckoutButton;
  /**
   * Recomputed on every render and after each date change; false when the edited reservation
   * overlaps another reservation in currentReservations().
   */
  public boolean validDateSelected = true;
  /**
   * Captured before the action runs; the date and height parsers read only this string.
   */
  public String queryStringFromLastRequest;
  
  public String currentReservationCssClass = CURRENT_RESERVATION_CSS_CLASS;
  public String otherReservationCssClass = OTHER_RESERVATION_CSS_CLASS;
  public String conflictingReservationCssClass = CONFLICTING_RESERVATION_CSS_CLASS;
  
  /**
   * Loop item and index filled in by the template while it iterates currentReservations().
   */
  public AssetReservation aReservation;
  public int reservationIndex;
  /**
   * Cache that is cleared at the start of each render and after a successful date change.
   */
  private NSArray<AssetReservation> _currentReservations;
  
  public String outDateQuerystringProp = OUT_DATE_QUERYSTRING_PROP;
  public String inDateQuerystringProp = IN_DATE_QUERYSTRING_PROP;
  public String calHeightQuerystringProp = CAL_HEIGHT_QUERYSTRING_PROP;
  /**
   * Replaced only by a positive height taken from the query string.
   */
  public int calendarHeight = 650;
  /**
   * Set by pushChangesToParent always, and by saveChanges only when validation and saving succeed.
   */
  public boolean closeWindow = false;
  
  /**
   * Built lazily by assetReservationNumberGenerator() and dropped on every render.
   */
  private AssetReservationNumberGenerator _assetReservationNumberGenerator;
	
  public ReservationDateSelector(WOContext context) {
    super(context);
  }
	
  /** 
   * Overridden to set the locale for the inline calendar javascript object.
   */
  @Override
  public void appendToResponse(WOResponse response, WOContext context) {
    // reset the currentReservations array cache so that the current 
    // request response is generated from the current state of 
    // the reservation table
    _currentReservations = null;
    
    // reset the asset reservation number generator
    _assetReservationNumberGenerator = null;
    
    
    // assert that the time span of the current reservation does
    // not conflict with others to which it is linked by assets
    NSArray<AssetReservation> conflictingReservations = 
    		assetReservation.conflictingReservationsAmongList(currentReservations());
    
    // An empty or null list means no overlap; the error is queued before super.appendToResponse
    // renders the page.
    if(!MDSUtils.isEmptyOrNullArray(conflictingReservations)) {
    	String msg = AssetReservation.conflictingReservationsMsg(conflictingReservations, translationDict());
      dialogMessageObject().displayErrorMessage(msg);
      validDateSelected = false;
    }	else {
    	validDateSelected = true;
    }
	
    super.appendToResponse(response, context);
	
    // The locale comes from the session's localizer and supplies both the JavaScript culture names
    // and the first day of the week.
    Locale locale = ((Session) session()).localizer().locale();
	
    // The client takes priority over the tech when both are set; the business zone's formatter
    // supplies the zone used for the first-day-of-week calendar.
    HelpdeskUser currentUser = (currentClient == null ? currentTech : currentClient);
    NSTimeZone timeZone = currentUser.resolvedBusinessZone().dateTimeFormatter().defaultFormatTimeZone();
	
    setLocaleInfoForJsObjects(locale, timeZone, response, context);
  }
	
	// TODO this method makes an assumption about the ordering of the day and month 
	// names
	private void setLocaleInfoForJsObjects(Locale locale, NSTimeZone timeZone, WOResponse response, WOContext context) {
		// Without an argument, getDisplayLanguage names the language in the JVM's default display
		// locale.
		String displayLanguage = locale.getDisplayLanguage();
		String countryCode = locale.getCountry();
		String languageCode = locale.getLanguage();

		// Produces a tag such as "en-US"; a locale with no country yields "en-".
		String language = languageCode + '-' + countryCode;

		DateFormatSymbols dateSymbols = new DateFormatSymbols(locale);

		// getWeekdays is indexed by the calendar day constants, so after index 0 is removed the
		// names run from Sunday at index 0 to Saturday at index 6.
		NSArray<String> weekdays = new NSArray((String[]) ArrayUtils.remove(dateSymbols.getWeekdays(), 0)); // remove empty string element
		NSArray<String> months = new NSArray(dateSymbols.getMonths());

		// Joining with the quoted delimiter and wrapping the result in [" and "] produces a
		// JavaScript array literal of quoted names.
		String dayNames = "[\"" + CollectionUtils.toDelimitedString(weekdays, "\",\"") + "\"]";
		String monthNames = "[\"" + CollectionUtils.toDelimitedString(months, "\",\"") + "\"]";

		/*
		 * ICU4J numbers the days of the week starting with SUNDAY = 1;
		 * the value is shifted down by two for the javascript calendar.
		 */
		GregorianCalendar cal = new GregorianCalendar(MDSCalendarUtils.calendarSafeTimeZone(timeZone), locale);
		// For example, a locale whose week starts on Monday (2) gives 0.
		int firstDayOfWeek = cal.getFirstDayOfWeek() - 2;

		// Each call adds a separate head script that overwrites one field of Date.CultureInfo.
		AjaxUtils.addScriptCodeInHead(response, context, "Date.CultureInfo.name=\"" + language + "\";");
		AjaxUtils.addScriptCodeInHead(response, context, "Date.CultureInfo.englishName=\"" + displayLanguage + "\";");
		AjaxUtils.addScriptCodeInHead(response, context, "Date.CultureInfo.dayNames=" + dayNames + ';');
		AjaxUtils.addScriptCodeInHead(response, context, "Date.CultureInfo.firstDayOfWeek=" + firstDayOfWeek + ';');
		AjaxUtils.addScriptCodeInHead(response, context, "Date.CultureInfo.monthNames=" + monthNames + ';');

	}
	
	@SuppressWarnings("unused")
	private int getFirstDayOfWeekIndex(String dayNames) {
		NSMutableArray<String> days = MDSUtils.parseValuesFromDelimitedString(dayNames, "\",\"");
		
		// The label comes from the translation dictionary, not from the locale's date symbols.
		String firstDayLbl = translationDict().objectForKey("cal.firstDayOfWeek");
		
		// An exact match is tried first, but the substring loop below overrides it with the first
		// name that contains the label.
		int firstDayOfWeekIndex = days.indexOf(firstDayLbl);
		
		// in case the day label contains extra stuff
		for(int i = 0; i < days.count(); i++) {
			String day = days.get(i);
			if(day.contains(firstDayLbl)) {
				firstDayOfWeekIndex = i;
				break;
			}
		} 
		
		// indexOf returns -1 when nothing matches, and the loop leaves that value in place if it
		// finds no match either.
		if(firstDayOfWeekIndex < 0) {  // firstDayLbl not found
			firstDayOfWeekIndex = 0;  // default to the first day in the list
		}
		return firstDayOfWeekIndex;
	}
	
  /**
   * Overridden to store the query string for comparison later.
   */
  @Override
  public void takeValuesFromRequest(WORequest request, WOContext context) {
    // In the request loop, takeValuesFromRequest runs before the action, so the action sees this
    // request's query string.
    queryStringFromLastRequest = request.queryString();
    super.takeValuesFromRequest(request, context);
  }
  
  /**
   * Returning false means bindings are not pushed automatically; ReservationDateSelectorLink sets
   * these values through the setters below.
   */
  public boolean synchronizesVariablesWithBindings() {
    return false;
  }
	
  /**
   * Requires ec() to be non-null. A reservation with no editing context is inserted into the
   * nested one; otherwise its local instance is used, so edits stay out of the parent until they
   * are saved.
   */
  public void setAssetReservation(AssetReservation reservation) {
    // an object without an editing context must be inserted in the nested ec
    if(reservation.editingContext() == null) {
      ec().insertObject(reservation);
      assetReservation = reservation;
    }	else {
      // otherwise use its instance in the nested ec
      assetReservation = MDSUtils.localInstanceOfObject(ec(), reservation);
    }
  }
	
  public void setValidateAndSaveChanges(boolean value) {
    validateAndSaveChanges = value;
  }
	
  public void setHideClientSelector(boolean value) {
    hideClientSelector = value;
  }
  
  public void setHideCheckoutButton(boolean value) {
    hideCheckoutButton = value;
  }
	
  public void setJsCallbackFunctionName(String jsCallbackFunctionName) {
    this.jsCallbackFunctionName = jsCallbackFunctionName;
  }
	
  public void setIsClientInterface(boolean value) {
    isClientInterface = value;
  }
	
  public void setAllowReservationDetailEditing(boolean value) {
    allowReservationDetailEditing = value;
  }
	
	
  /////////////////////////////////////////////////////////
  /////// Editing Context Overrides ///////////////////////
  /////////////////////////////////////////////////////////
	
  @Override
  protected boolean usingNestedEditingContext() {
    return true;
  }
	
  @Override
  public EOEditingContext ec() {
    return _ecCache;
  }
	
  public void setParentEc(EOEditingContext parentEc) {
    // Creates a child of parentEc, and each call replaces the previous nested context; the string
    // is only a descriptive label.
    _ecCache = MDSEditingContext.newEditingContext(parentEc, "nested from [" + parentEc.toString() +"]");
  }
	
  public AssetReservationNumberGenerator assetReservationNumberGenerator() {
    if(_assetReservationNumberGenerator == null) {
      // Numbers reservations using the nested context and the subscriber's preferences.
      _assetReservationNumberGenerator = new AssetReservationNumberGenerator(ec(), subscriber().preference());
    }
		
    return _assetReservationNumberGenerator;
  }
	
  public NSArray<AssetReservation> currentReservations() {
    if(_currentReservations == null) {
      // Uses the reservations already known without forcing a fetch, then appends the edited
      // reservation if it is absent, for example when it is new and unsaved, so the list always
      // includes it.
      _currentReservations = assetReservation.otherReservationsWithMatchingAssets(/* forceFetch */ false);
      if(!MDSUtils.eoArrayContainsEo(_currentReservations, assetReservation)) {
        _currentReservations.add(assetReservation);
      }
    }
    return _currentReservations;
  }
	
  public boolean isLastReservation() {
    // For example, with 4 reservations this is true only when the index is 3.
    return reservationIndex == (currentReservations().count() - 1);
  }
  
  public String aReservationAsJsEvent() {
    // Both variants pass assetReservation as the current reservation, so only the event that
    // matches it is marked editable.
    return reservationAsJsEvent(aReservation, assetReservation, validDateSelected);
  }
  
  public String currentReservationAsJsEvent() {
    return reservationAsJsEvent(assetReservation, assetReservation, validDateSelected);
  }
	
  public String calendarStartDateJsStr() {
    NSTimestamp startDate = assetReservation.outOrScheduledOutDate();
    // A reservation with no date makes the calendar open on today.
    if(startDate == null) {
      startDate = new NSTimestamp();
    }
    
    return "new Date(" + startDate.getTime() + ")";
  }
	
  public String currentOutDateJsStr() {
    NSTimestamp outDate = assetReservation.outOrScheduledOutDate();
    
    // Emits the JavaScript literal null so the script can tell that no date is set.
    return (outDate == null ? "null" : "new Date(" + outDate.getTime() + ')');
  }
  
  public String currentInDateJsStr() {
    NSTimestamp inDate = assetReservation.inOrScheduledInDate();
    
    return (inDate == null ? "null" : "new Date(" + inDate.getTime() + ')');
  }
  
  public String eventIdForNewReservations() {
    // Used as both the event ID and the title of unsaved reservations.
    return translationDict().objectForKey("lbl.new");
  }
  
  public WOActionResults setReservationDates() {
    // Without a query string the action does nothing and returns null, keeping the same page.
    if(!MDSUtils.isEmptyOrNullString(queryStringFromLastRequest)) {
      NSTimestamp outDateBeforeChange = assetReservation.outOrScheduledOutDate();
      NSTimestamp inDateBeforeChange = assetReservation.inOrScheduledInDate();
      
      NSTimestamp requestedOutDate = getRequestedOutDate();
      NSTimestamp requestedInDate = getRequestedInDate();

      // A missing parameter keeps the current date, so the script can send only one end of the
      // range.
      if(requestedOutDate == null) requestedOutDate = outDateBeforeChange;
      if(requestedInDate == null) requestedInDate = inDateBeforeChange;
      
      // For example, an out date on the 10th with an in date on the 8th moves the in date to the
      // 10th.
      if((requestedOutDate != null && requestedInDate != null) && 
          !DateUtils.dayOnOrBeforeDay(requestedOutDate, requestedInDate)) { 

        // if requestedOutDate > requestedInDate, set the in date = out date
        requestedInDate = requestedOutDate;
      }

      if(requestedOutDate != null) {
        // No date has been changed yet at this point, so returning here leaves the reservation
        // untouched.
        if(assetReservation.isNew() && DateUtils.dayIsBeforeDay(requestedOutDate, new NSTimestamp())) {
          // a new reservation may not start in the past
          String msg = translationDict().objectForKey("assetRes.msg.reservationInThePast");
          dialogMessageObject().displayWarningMessage(msg);
          return null;
        } else if(assetReservation.actualOutDate() != null) {
          if(!DateUtils.dayOnOrBeforeDay(requestedOutDate, new NSTimestamp())) {
            String msg = translationDict().objectForKey("assetRes.msg.checkoutSetToFutureDate");
            dialogMessageObject().displayErrorMessage(msg);
            return null;
          }
          assetReservation.setActualOutDate(requestedOutDate);
        } else {
          // set the scheduled out date, and the scheduled in date too
          // if there is none yet
          assetReservation.setScheduledOutDate(requestedOutDate);
          // A first scheduled out date with no in date yet gives a one-day reservation.
          if(assetReservation.scheduledInDate() == null) {
            assetReservation.setScheduledInDate(requestedOutDate);
          }
        }
      }
      
      if(requestedInDate != null) {
        // Any out-date change made above stays in the nested context when this check returns
        // early.
        if(assetReservation.actualInDate() != null) {
          
          if(!DateUtils.dayOnOrBeforeDay(requestedInDate, new NSTimestamp())) {
            String msg = translationDict().objectForKey("assetRes.msg.checkinSetToFutureDate");
            dialogMessageObject().displayErrorMessage(msg);
            return null;
          }
          assetReservation.setActualInDate(requestedInDate);
        } else {
          assetReservation.setScheduledInDate(requestedInDate);
        }
      }
      
      // The cached list holds the same objects that were just changed, so the check sees the new
      // dates.
      NSArray<AssetReservation> conflictingReservations = 
      		assetReservation.conflictingReservationsAmongList(currentReservations());
			
      if(!MDSUtils.isEmptyOrNullArray(conflictingReservations)) {
      	String msg = AssetReservation.conflictingReservationsMsg(conflictingReservations, translationDict());
        dialogMessageObject().displayErrorMessage(msg);
        validDateSelected = false;
        return null;
      }	else {
        validDateSelected = true;
        _currentReservations = null;  // reset the cache to query reservation events from the updated, current state of our ec
      }
    }
    return null;
  }

  public WOActionResults setCalendarHeightAction() {
    if(!MDSUtils.isEmptyOrNullString(queryStringFromLastRequest)) {
      int height = getNewCalendarHeight();
      // A missing parameter yields -1, so the current height stays.
      if(height > 0) calendarHeight = height;
    }
    return null;
  }
	
  /**
   * Saves the changes into the parent editing context and closes the window.
   */
  public WOActionResults pushChangesToParent() {
    // Saving a nested context pushes its changes into the parent context rather than committing
    // them further.
    ec().saveChanges();
    closeWindow = true;
    return null;
  }
  
  public WOActionResults saveChanges() {
    // closeWindow becomes true only when the helper reports success; failures are shown through
    // the dialog message object.
    closeWindow = AssetReservationHelper.validateAndSaveReservation(assetReservation, ec(), dialogMessageObject(), 
        translationDict(), assetReservationNumberGenerator());
    return null;
  }
  
  @Override
  public WOComponent cancel() {
    // Discards every change made in the nested context; returning null keeps this page.
    ec().revert();
    return null;
  }
  
  private NSTimestamp getRequestedOutDate() {
    NSTimestamp requestedOutDate = null;
		
    Matcher m = OUT_DATE_PATTERN.matcher(queryStringFromLastRequest);
		
    if(m.matches()) {
			String dateStr = m.group(1);
			
      // The pattern guarantees digits only, but a value too large for a long still throws
      // NumberFormatException.
      long dateMillis = Long.parseLong(dateStr);

      long offsetMillis = currentUserTimeZone().secondsFromGMT() * 1000L;

      // shift the date by the current user's GMT offset
      long adjustedDateMillis = dateMillis + offsetMillis;
			
      long outTimeMillis = rollToStandardInOutTime(adjustedDateMillis);
			
      requestedOutDate = new NSTimestamp(outTimeMillis);
		}
		
    return requestedOutDate;
	}
	
	/**
	 * Works the same way as getRequestedOutDate, but reads the inDate parameter.
	 */
	private NSTimestamp getRequestedInDate() {
    NSTimestamp requestedInDate = null;
		
    Matcher m = IN_DATE_PATTERN.matcher(queryStringFromLastRequest);
		
    if(m.matches()) {
			String dateStr = m.group(1);
			
      long dateMillis = Long.parseLong(dateStr);

      long offsetMillis = currentUserTimeZone().secondsFromGMT() * 1000L;

      // shift the date by the current user's GMT offset
      long adjustedDateMillis = dateMillis + offsetMillis;
			
      long inTimeMillis = rollToStandardInOutTime(adjustedDateMillis);
			
      requestedInDate = new NSTimestamp(inTimeMillis);
		}
		
    return requestedInDate;
	}
	
  /**
   * Keeps the calendar day in the user's zone and sets the time to 12:00:00.000, so any two
   * requests for the same day give the same instant.
   */
  private long rollToStandardInOutTime(long dateMillis) {
    NSTimeZone timeZone = currentUserTimeZone();
    
    Calendar inCal = Calendar.getInstance(timeZone);
    inCal.setTimeInMillis(dateMillis);
		
    // set the time to noon of the date
    inCal.set(Calendar.HOUR_OF_DAY, 12);
    inCal.set(Calendar.MINUTE, 0);
    inCal.set(Calendar.SECOND, 0);
    inCal.set(Calendar.MILLISECOND, 0);
		
    long timeInMillis = inCal.getTimeInMillis();
    
    return timeInMillis;
  }
  
  /**
   * This zone comes from the session's current user and differs from the business zone used for
   * the calendar locale settings.
   */
  public NSTimeZone currentUserTimeZone() {
    HelpdeskUser currentUser = ((Session) session()).currentUser();
    return currentUser.timeZoneProvider().timeZoneObject();
  }
  
  private int getNewCalendarHeight() {
    // -1 marks an absent parameter; Integer.parseInt throws if the digits do not fit in an int.
    int height = -1;
    
    Matcher m = CALENDAR_HEIGHT_PATTERN.matcher(queryStringFromLastRequest);
    
    if(m.matches()) {
      String heightStr = m.group(1);
      height = Integer.parseInt(heightStr);
    }
    
    return height;
  }
  
	/**
   * This method creates a JavaScript string representing the reservation for use
   * by the JavaScript calendar component that displays reservations.
   * 
   * @param reservation
   * @param currentReservation
   * @param validDateSelected
   * @return a string representing a JavaScript object with the parameters
   * that the JavaScript calendar component uses to display a reservation.
   */
  private String reservationAsJsEvent(AssetReservation reservation, AssetReservation currentReservation, boolean validDateSelected) {
    NSTimestamp eventStartDate = reservation.outOrScheduledOutDate();
    NSTimestamp eventEndDate = reservation.inOrScheduledInDate();
      
    // fall back to the other date when one is missing
    if(eventStartDate == null) {
      eventStartDate = eventEndDate;
    }
    if(eventEndDate == null) {
      eventEndDate = eventStartDate;
    }
      
    String eventStartJsDate = toJsDate(eventStartDate);
    String eventEndJsDate = toJsDate(eventEndDate);

    String newReservationLbl = eventIdForNewReservations();
    // Unsaved reservations have no id and get the "new" label instead.
    String reservationId = (reservation.id() == null ? newReservationLbl : reservation.id().toString());
      
    Client client = reservation.client();

    String number = reservation.reservationNumber();
      
    // The title is the reservation number, or the "new" label, followed by the client's display
    // name in parentheses when a client is set.
    String title = (number == null ? newReservationLbl : number) + 
      (client == null ? "" : " (" + client.displayName() + ')'); 

    // Only the reservation being edited can be dragged on the calendar.
    boolean editable = MDSUtils.eoEqualsEo(currentReservation, reservation);
    String cssClass;
    if(editable) {
      cssClass = (validDateSelected ? CURRENT_RESERVATION_CSS_CLASS : CONFLICTING_RESERVATION_CSS_CLASS);
    } else {
      cssClass = OTHER_RESERVATION_CSS_CLASS;
    }
    
    String description = getHtmlDescriptionForReservation(reservation, currentReservation, reservationId);
    
    String jsEvent = createJsEvent(reservationId, eventStartJsDate, eventEndJsDate, title, description, 
        cssClass, editable);
    
    return jsEvent;
  }
  
  /**
   * Lists each asset as its number and full model name, HTML-escaped. Assets shared with the
   * edited reservation are shown in bold, and entries are separated by <br>; a null asset list
   * gives an empty string.
   */
  private String getHtmlDescriptionForReservation(AssetReservation reservation, AssetReservation currentReservation, String reservationId) {
    StringBuilder sb = new StringBuilder();
    
    NSArray<Asset> assets = reservation.assets();
    if(assets != null) {
      NSArray<Asset> currentReservationAssets = currentReservation.assets();
      
      for(Iterator<Asset> iter = assets.iterator(); iter.hasNext();) {
        Asset asset = iter.next();
        
        String assetDesc = StringEscapeUtils.escapeHtml(asset.assetNumber() + ": " + asset.model().fullModelName());

        if(MDSUtils.eoArrayContainsEo(currentReservationAssets, asset)) {
          sb.append("<strong>").append(assetDesc).append("</strong>");
        } else {
          sb.append(assetDesc);
        }
        
        if(iter.hasNext()) {
          sb.append("<br>");
        }
      }
    }
    
    return sb.toString();
  }
  
  private static String createJsEvent(String eventId, String eventStartJsDate, String eventEndJsDate, String title, 
      String description, String cssClass, boolean editable) {
    // EventID is written first without a leading comma; each appendAttribute call then prefixes ",
    // ".
    StringBuilder sb = new StringBuilder("{ ");
    sb.append("\"EventID\": \"").append(eventId).append("\"");
    appendAttribute(sb, "StartDateTime", eventStartJsDate);
    appendAttribute(sb, "EndDateTime", eventEndJsDate);
    appendAttribute(sb, "Title", title);
    appendAttribute(sb, "URL", "#");
    appendAttribute(sb, "Description", description);
    appendAttribute(sb, "CssClass", cssClass);
    appendAttribute(sb, "Editable", editable);
    sb.append("}");
    
    return sb.toString();
  }
  
  private static void appendAttribute(StringBuilder sb, String attributeName, String attributeValue) {
    // escape backslashes and quotes so the value stays inside the string literal
    String escapedValue = (attributeValue == null ? null : attributeValue.replace("\\", "\\\\").replace("\"", "\\\""));
    sb.append(", \"" + attributeName + "\": \"").append(escapedValue).append('\"');
  }
  
  private static void appendAttribute(StringBuilder sb, String attributeName, boolean attributeValue) {
    // Booleans are written unquoted, as true or false.
    sb.append(", \"" + attributeName + "\": ").append(attributeValue);
  }
  
  private static String toJsDate(NSTimestamp date) {
    // Uses the JVM default zone. Only the year, month and day are kept, so the 5th of March
    // becomes new Date(y, 2, 5) and the script treats it as midnight in the browser.
    Calendar cal = Calendar.getInstance();	
    
    // a missing date is mapped to the epoch date
    if(date == null) {
      cal.setTime(new NSTimestamp(0L));
    } else {
      cal.setTime(date);
    }
    
    StringBuilder dateSb = new StringBuilder();
    dateSb
      .append("new Date(")
      // both Calendar and the JavaScript Date() object count months
      // from zero, so no month value conversion is necessary.
      .append(cal.get(Calendar.YEAR)).append(", ").append(cal.get(Calendar.MONTH)).append(", ").append(cal.get(Calendar.DAY_OF_MONTH))
      .append(')');

    return dateSb.toString();
  }

}
