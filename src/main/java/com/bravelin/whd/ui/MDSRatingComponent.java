package com.bravelin.whd.ui;

import com.bravelin.util.CookieListHandler;
import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.Session;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSNumberFormatter;

import er.extensions.components.ERXComponent;

import org.apache.log4j.Logger;

/**
 MDSRatingComponent is the class of the rating feature. It should be inserted in any 
 component in which a user can rate an item.
 <br /><br />
 The parent must provide two bindings:
 - points: an integer counting the total amount of points
 - numVotes: an integer counting the number of votes 
 
 The addRating() method adds the rating of "selectedRatingOption", chosen from
 the RatingOption objects returned by ratingList(), to points and increments
 numVotes. addRating() returns no page.
 <br /><br />
 The rating is shown as one of the images rating00.gif to rating10.gif, picked
 from the average rating normalized to the range 0 to 1.
 <br /><br />
 Votes already made are remembered through the optional 'cookieListHandler'
 and 'itemId' bindings.
**/

public class MDSRatingComponent extends ERXComponent {

	private static Logger _logger = LoggerUtils.getLogger(MDSRatingComponent.class);

	public static final String RATING_ICON_CONTEXT = 
                        "/helpdesk/ratings/stars/";

        /* Number of icons used from 0 to N. Icons start at rating00 to rating10 */
        public static final int NUM_RATING_ICONS = 11;

        /* Maximum rating is this number */
        public static final int MAX_RATING = 5;

	private Integer _numVotes = null;
	private Integer _points = null; 
	private Boolean _canEdit = null; 
        public RatingOption aRatingOption;
	public RatingOption selectedRatingOption;
	/**
	 * Null means not yet checked for the current response.
	 */
	private Boolean _voteHasAlreadyBeenMade; // cached cookieListHandler check
	public boolean _needToSaveCookie; // cookie must be written on next response
	
	/**
	 * Inner class handling a pair [String label, Integer rating value] for every entry of 
	 * the selection list.
	 */
	public static class RatingOption {

		public String label;
		public Integer rating; 
		
		public RatingOption(String label, Integer rating) {
			this.label = label;
			this.rating = rating;
		}

		/*
		 * Different and more meaningful labels (instead of rating numbers) 
		 * for each entry of the selection/option list
		 */
		public static NSArray options() {
			// A new array is built on each call, with ratings 1 to MAX_RATING. The number of
			// bullet entities in each label equals its rating.
			return new NSArray(new RatingOption[]{
					new RatingOption("&#8226;", new Integer(1)),
					new RatingOption("&#8226;&#8226;", new Integer(2)),
					new RatingOption("&#8226;&#8226;&#8226;", new Integer(3)),
					new RatingOption("&#8226;&#8226;&#8226;&#8226;", new Integer(4)),
					new RatingOption("&#8226;&#8226;&#8226;&#8226;&#8226;", new Integer(5))
			});
		}

	}
	
	/**
	 * Standard constructor.
	 * @param context
	 */
	public MDSRatingComponent(WOContext context) {
		super(context);
	}

    public boolean synchronizesVariablesWithBindings() {
        return false;
    }
	/**
	 * Clear cached values before taking the request values.
	 */
	public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {
		// The rating must be reloaded from the bindings, hence we clear the cache...
		_numVotes = null;
		_points = null;
		_canEdit = null;
		super.takeValuesFromRequest(aRequest, aContext);
	}
	
	/**
	 * Write the cookie of the cookieListHandler to the response if the
	 * user has just rated this item.
	 */
	public void appendToResponse(WOResponse aResponse, WOContext aContext) {

		// Invalidate cache
		_voteHasAlreadyBeenMade = null;

		// Set only by addRating when a handler and an itemId exist. It is cleared after writing,
		// so the cookie is sent on one response only.
		if (_needToSaveCookie) {

			_logger.debug("In MDSRatingComponent.appendToResponse(). Writing cookie...");
			CookieListHandler handler = (CookieListHandler) this.valueForBinding("cookieListHandler");
			if (handler != null) {
				handler.writeCookieToMessage(aResponse);
			}
			
			_needToSaveCookie = false;
		}
		
		super.appendToResponse(aResponse, aContext);
	}

	
	/**
	 * Check if this rating has already been made using cookie data.
	 * Just checks the valueForBinding() in the cookieListHandler.
	 * @return
	 */
	public Boolean voteHasAlreadyBeenMade() {
		
		// The cache is reset at the start of every appendToResponse, so the handler is asked at
		// most once per render.
		if (_voteHasAlreadyBeenMade == null) {
			_logger.debug("In MDSRatingComponent.voteHasAlreadyBeenMade()...");		

			boolean voteHasBeenMade = false;
			CookieListHandler handler = (CookieListHandler) this.valueForBinding("cookieListHandler");
			if (handler != null) {
				Object itemId = this.valueForBinding("itemId");
				if (itemId != null) {
					voteHasBeenMade = handler.containsValue(itemId);
				}
			}
			
			// A missing handler or itemId counts as no vote made.
			_voteHasAlreadyBeenMade = new Boolean(voteHasBeenMade);

		}
		
		return _voteHasAlreadyBeenMade;
	}
	
	public String src() {
                /* Icons are numbered from 0 to NUM_RATING_ICONS - 1 */
                int iconNumber = (int)Math.round((NUM_RATING_ICONS - 1) * this.normalizedRating());
		
                return RATING_ICON_CONTEXT + "rating" + 
				new NSNumberFormatter("00").format(new Integer(iconNumber)) + ".gif";
	}
	
	/**
	 * Binding wrapper for numVotes.
	 * @return item number of votes.
	 */
	public Integer numVotes() {
		// An unbound or null 'numVotes' counts as zero. The cache is refreshed on every call.
		_numVotes = (Integer) this.valueForBinding("numVotes");		
		if (_numVotes == null) {
			_numVotes = new Integer(0);
		}
		return _numVotes;
	}
	
	/**
	 * Binding wrapper for points.
	 * @return item overall number of points.
	 */
	public Integer points() {
		_points = (Integer) this.valueForBinding("points");		
		if (_points == null) {
			_points = new Integer(0);
		}
		return _points;
	}
	
	/**
	 * Should we allow editing of rating? Only if no vote has been made yet
	 * and the canEdit binding is true.
	 * @return true or false.
	 */
	public Boolean canEdit() {
		
		// A vote recorded in the cookie overrides the 'canEdit' binding. An unbound or null
		// 'canEdit' means read-only.
		if (Boolean.TRUE.equals(this.voteHasAlreadyBeenMade())) {
			_canEdit = new Boolean(false);
		} else {
			_canEdit = (Boolean) this.valueForBinding("canEdit");		
			if (_canEdit == null) {
				_canEdit = new Boolean(false);
			}
		}

		return _canEdit;
	}
	
	/**
	 * Normalized rating, between 0 and 1 where ratings range from 0 to MAX_RATING.
	 */
	private double normalizedRating() {
		double rating = 0.0;
		int numVotes = this.numVotes().intValue();
		int points = this.points().intValue();
		// With zero votes the rating stays 0.0, which avoids dividing by zero. For example, 12
		// points from 3 votes gives 12 / 15 = 0.8. This stays within 0 to 1 only while every vote
		// adds 1 to MAX_RATING points.
		if (numVotes > 0) {
			rating = ((double) points) / (MAX_RATING * numVotes);
		}

		return rating;
	}

	public String ratingString() {
                /* Handles case of no rating, gracefully */
                double rating = (double)MAX_RATING * this.normalizedRating();		
		// For example, 0.8 times 5 gives "4.0", and no votes gives "0.0".
		return new NSNumberFormatter("0.0").format(new Double(rating));
	}
	
	public String alt() {
		return "Rating: " + this.ratingString() + " (" + numVotes() + " votes)";
	}
	
	/**
	 * Add a selected rating to the total rating of this item.
	 * The selected rating comes from selectedRatingOption binding.
	 */
	public WOComponent addRating() {
		_logger.debug("In MDSRatingComponent().addRating()...");		

		// Must have a selected rating first
		if (this.selectedRatingOption != null) {
		
			// Add selected user rating
			_points = new Integer(this.points().intValue() + this.selectedRatingOption.rating.intValue()); // add the new rating
			// Both points and numVotes are pushed to the parent before saveChanges, so one save on
			// the session's default editing context commits both.
			this.setValueForBinding(_points, "points");
			
			_numVotes = new Integer(this.numVotes().intValue() + 1); // add a new vote
			this.setValueForBinding(_numVotes, "numVotes");
	
			this.session().defaultEditingContext().saveChanges();
			
			// Now get handle to cookie list handler
			CookieListHandler handler = (CookieListHandler) this.valueForBinding("cookieListHandler");
			if (handler != null) {
				Object itemId = this.valueForBinding("itemId");
				_logger.debug("  itemId = " + itemId);
				if (itemId != null) {
					handler.addValue(itemId);
					// The item id joins the handler's list now, but the cookie is only written out
					// in the next appendToResponse.
					_needToSaveCookie = true;
				}
			}
		}

		// We should clear the selectedRatingOption
		selectedRatingOption = null;
		
		return null;
	}

	/**
	 * 'vote' string depending on 'numVotes' value
	 */
	public String votesString() {
		
		String str;

		// Only exactly one vote uses the singular label, and zero uses the plural.
		if (this.numVotes().intValue() == 1) {
			str = ((Session) this.session()).translationDict().objectForKey("lbl.voteSingular");
		} else {
			str = ((Session) this.session()).translationDict().objectForKey("lbl.votePlural");
		}

		return str;
	}

	/**
	 * Wide or narrow format for titles?
	 */
	public boolean wideFormat() {
		Boolean wideFormat = (Boolean) this.valueForBinding("wideFormat");
		if (wideFormat == null) {
			wideFormat = new Boolean(false);
		}
		return wideFormat;
	}
	
	/**
	 * Reset rating to 0 (zero).
	 */
	public WOComponent clearRatings() {
		
		this.setValueForBinding(new Integer(0), "points");
		this.setValueForBinding(new Integer(0), "numVotes");
		
		this.session().defaultEditingContext().saveChanges();
		// After saving the reset counts, cached object state is discarded so that it is read again
		// from the database.
		this.session().defaultEditingContext().refaultAllObjects();
		
		return null;
	}

	/*
	 * Pulldown list of different avaliable ratings
	 */
	public NSArray ratingList() {
		return RatingOption.options();
	}

}
