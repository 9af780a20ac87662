package com.bravelin.whd.importer;

import com.bravelin.util.importer.ExporterException;
import com.bravelin.util.importer.ObjectParserImpl;
import com.bravelin.whd.Tech;
import com.brimemex.eocontrol.EOEnterpriseObject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Formats a tech for output to Exporter as
 * "[Last Name], [First Name] [[User Name]]".
 */
public class TechUsernameParser extends ObjectParserImpl<Object> {
    private String techKeypathFromRootObject;
    /**
     * A lazy prefix runs up to the first '[', and a greedy group runs to the last ']', with only
     * whitespace after it. For example, "Last, First [user1]" gives "user1", and "a [b [c]]" gives
     * "b [c]".
     */
    private static final Pattern _techNamePattern = Pattern.compile("^.*?\\[(.*)\\]\\s*$");
    
    public TechUsernameParser() {
        this(null);
    }
    
    public TechUsernameParser(String techKeyPathFromRootObject) {
        this.techKeypathFromRootObject = techKeyPathFromRootObject;
    }

    @Override
    public Object parse(String data) {
        // data must be non-null. Text that does not match is returned unchanged.
        Matcher matcher = _techNamePattern.matcher(data);
        if(matcher.matches()) {
            data = matcher.group(1);
        }
        return data;
    }

    @Override
    public String format(Object object, EOEnterpriseObject rootObject) throws ExporterException {
        // With a key path, the passed object is ignored and the tech is read from the root object.
        // A missing tech gives "", with or without a key path (a company without a manager).
        String result = "";
        if(techKeypathFromRootObject != null) {
            Tech aTech = (Tech)rootObject.valueForKeyPath(techKeypathFromRootObject);
            if(aTech != null) {
                result = aTech.lastFirst() + " [" + aTech.userName() + "]";
            }
        }
        else if (object != null) {
            result = object.toString();
        }
        return result;
    }
}
