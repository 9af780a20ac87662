package com.bravelin.whd;

import com.bravelin.util.EmbeddableResourcesManager;
import com.bravelin.util.LocalizationUtils;
import com.bravelin.util.LoggerUtils;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.foundation.NSDictionary;

import er.extensions.components.ERXComponent;

import org.apache.log4j.Logger;

/**
 * Generates an email invitation message for the provided surveyResponse
 * object. The client of surveyResponse is used to localize the message
 * given the "last login" it has on record for the client.
 * <p>
 * Bindings:
 * <ul>
 *  <li>surveyResponse: The SurveyResponse record for which to generate an invitation.
 * </ul>
 */

public class SurveyInvitationMessage extends ERXComponent
{
    /**
     * Registered resource manager for embedding resources in the message; this class never reads
     * it.
     */
    public EmbeddableResourcesManager embeddableResourcesManager;

    // Statics
    protected static Logger _logger = LoggerUtils.getLogger(SurveyInvitationMessage.class);
    private static boolean		_SAVE_CHANGES_TO_CURRENT_EC_ONLY = true;
   
   /**
    * Key of the binding that ec() reads before falling back to the session's default editing
    * context.
    */
   private static final String _EC_KEY = "ec";
   
   
    /***************************************************************************
     * Initializers                                                            *
     ***************************************************************************/
    public SurveyInvitationMessage(WOContext context) {
        super(context);
    }
   /**
    * This component does not synchronize its variables
    * with its bindings automatically.
    */   
   public boolean synchronizesVariablesWithBindings() {
      // With automatic synchronization off, binding values are pulled on demand through
      // valueForBinding, as ec() does, rather than pushed into fields before each phase.
      return false;
   }
   

    /***************************************************************************
     * Page Renderer                                                           *
     ***************************************************************************/
	public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		// Undo last cached context
		_ecCache = null;
	   	// Clearing the cache first makes ec() re-read the 'ec' binding on every render, so a
	   	// reused instance never carries an editing context over from an earlier response.
	   	super.appendToResponse(aResponse, aContext);
	}
    public void takeValuesFromRequest(WORequest aRequest, WOContext aContext) {

        super.takeValuesFromRequest(aRequest, aContext);
    }
    
    /**
     * Cached reference to the editing context as determined
     * by bindings and context.
     */
    private EOEditingContext _ecCache = null;
    /**
     * Registers a cached reference to the EOEditingContext,
     * taken from the 'ec' binding or, failing that, the
     * session's default editing context.
     * @return  The currently relevant EOEditingContext
     */
    public EOEditingContext ec() {
        // If we are already cached, simply return,
        // otherwise, perform the normal lookup
        // of said EditingContext
        if (_ecCache == null) {
            // Has an editing context been specified 
            // via bindings?
            _ecCache = (EOEditingContext) valueForBinding(_EC_KEY);
            // A missing or null binding falls back to the session's default editing context, and
            // that result is cached exactly like a bound one until the next appendToResponse.
            if (_ecCache == null) {
                _logger.debug("SurveyInvitationMessage: No 'ec' binding provided; using session-default editing context.");
                _ecCache = this.session().defaultEditingContext();
            }
        }
        return _ecCache;
    }

	/**
	 * Internal cache of the translation dictionary
	 * to be used in extracting localized resource
	 * data.
	 */
	private NSDictionary _translationDict;
    /**
     * Computed once per instance and, unlike _ecCache, never cleared by appendToResponse.
     * surveyResponse is pulled from its binding when not already set; if neither provides it,
     * surveyResponse.client() throws NullPointerException.
     */
    public NSDictionary translationDict() {
    	if (_translationDict == null) {
    		if (surveyResponse == null) {
    			surveyResponse = (SurveyResponse) valueForBinding("surveyResponse");
    		}
    		Client client = surveyResponse.client();
    		if (client != null) {
	    		// Set translationDict based on client's last login
	    		_translationDict = client.translationDictionaryFromLastLogin();
    		} else {
    			// Set translationDict based on default localization for null argument.
    			_translationDict = LocalizationUtils.translationDictionaryForLocale(null).dictWithSubstitutions();
    		}
    	}
		return _translationDict;
	}
    
    /***************************************************************************
     * Local Context                                                           *
     ***************************************************************************/
    /**
     * The SurveyResponse record whose client is up
     * for an invitation.
     */
    public SurveyResponse surveyResponse;

}
