/*
 * Wraps a Report together with the user viewing it and a translation dictionary, and gives read
 * and write access to the report's argument dictionary. Arguments go through two private helpers.
 * One stores a Java null as NSKeyValueCoding.NullValue and the other turns that marker back into
 * null on read, so callers only ever deal with null.
 */
package com.bravelin.whd.report;

import com.bravelin.util.LocalizationUtils;
import com.bravelin.util.LoggerUtils;
import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Report;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSKeyValueCoding;
import com.brimemex.foundation.NSMutableDictionary;

import org.apache.log4j.Logger;

public class AbstractReport
{
    @SuppressWarnings("unused")
    private static Logger _logger = LoggerUtils.getLogger(AbstractReport.class);

    private Report _report;
    private HelpdeskUser _currentUser;
    private NSDictionary<String, String> _translationDict;

    public AbstractReport(Report report, HelpdeskUser currentUser, NSDictionary<String, String> translationDict)
    {
        _report = report;
        _currentUser = currentUser;
        _translationDict = translationDict;
    }

    public Report report()
    {
        return _report;
    }

    public HelpdeskUser currentUser()
    {
        return _currentUser;
    }

    public boolean isUserDependent()
    {
        return false;
    }

    /**
     * Resolved lazily and then cached. A dictionary passed to the constructor wins; otherwise the
     * current user's dictionary is used, or the localization default when there is no user.
     */
    protected NSDictionary<String, String> translationDict()
    {
        if(_translationDict==null) {
            if(currentUser()==null) {
                _translationDict = LocalizationUtils.defaultTranslationDictionary();
            } else {
                _translationDict = currentUser().translationDict();
            }
        }
        return _translationDict;
    }

    public Object argForKey(Object key)
    {
        return _getDictValue(_report.argsDict(), key);
    }

    public void setArgForKey(Object value, Object key)
    {
        _setDictValue(_report.argsDict(), value, key);
    }

    private void _setDictValue(NSMutableDictionary dict, Object value, Object key)
    {
        // Stores the marker in place of null so a null argument can still be recorded under its
        // key.
        if(value==null) value = NSKeyValueCoding.NullValue;
        dict.setObjectForKey(value, key);
    }

    private Object _getDictValue(NSMutableDictionary dict, Object key)
    {
        Object value = dict.objectForKey(key);
        // Maps the marker back to null, so an argument stored as null and a key never set both
        // read as null.
        if(value==NSKeyValueCoding.NullValue) value = null;
        return value;
    }

}
