/*
 * Builds a page title and writes it into the rendered response. After the superclass renders,
 * appendToResponse removes the first title element it finds and inserts a new one into the
 * response head. The text comes from title(), which joins the preference's default page title and
 * an optional title binding.
 */
package com.bravelin.whd.ui;

import com.bravelin.whd.Preference;
import com.bravelin.whd.Session;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;

import er.extensions.appserver.ERXResponseRewriter;

import java.util.regex.Pattern;

public class PageTitleComponent extends MDSDynamicBindingsComponent {
    private static String _TITLE_KEY = "title";
    
    public PageTitleComponent(WOContext context) {
        super(context);
    }
    
    public boolean synchronizesVariablesWithBindings() {
        return false;
    }
    
    public boolean isStateless() {
        return true;
    }
    
    /**
     * Case-insensitive and reluctant, so it matches from the first opening tag to the nearest
     * closing tag; without DOTALL, a title split across lines is not matched.
     */
    private static Pattern titleTagPattern = Pattern.compile("(?i)<title>.*?</title>");
    public void appendToResponse(WOResponse aResponse, WOContext aContext) {
        super.appendToResponse(aResponse, aContext);
        
        ERXResponseRewriter.replaceFirstInResponse(aResponse, aContext, titleTagPattern, ""); 
        ERXResponseRewriter.insertInResponseBeforeHead(aResponse, aContext, "<title>" + title() + "</title>", ERXResponseRewriter.TagMissingBehavior.Inline);
    }
    
    public String title() {
        // Get the generic page title from the preference (if we're in a session)
        String title;
        Preference aPreference;
        
        try {
            aPreference = ((Session) session()).aPreference();
        } catch (ClassCastException e) {
            aPreference = null;
        }
        
        if (aPreference == null) {
            title = Preference.DEFAULT_PAGE_TITLE;
        } else {
            title = aPreference.defaultPageTitle();
        }
        
        // Now, if a page-specific title was passed as the page's title
        // binding, then print that too.
        String titleBinding = (String) valueForBinding(_TITLE_KEY);
        if (titleBinding != null) {
            // A binding of Tickets gives the preference title followed by " - Tickets".
            title = title + " - " + titleBinding;
        }
        
        return title;
    }
}
