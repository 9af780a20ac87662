/*
 * Supplies display strings describing the application and the Java runtime it runs in. Each string
 * is read fresh from system properties, the Runtime, app properties or the request whenever it is
 * asked for. The only state kept is whether the system parameter table is shown, which
 * toggleSysParamTableVisible flips and then returns null so the same page renders again.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LocalizationUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.AppProperties;
import com.bravelin.whd.Preference;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSNumberFormatter;

public class JavaSystemProperties extends DetailComponent {
    
    // Pseudo-accessors
    public boolean isSysParamTableVisible = false;
    
    public Preference aPreference;
    
    public DialogMessage dialogMessageObject;
    
    // Constructors
    public JavaSystemProperties(WOContext context) {
        super(context);
    }
    
    // Pseudo-accessors
    public String version() {
        return AppProperties.appVersion();
    }
    
    public String javaExtDirs() {
        // Splits the path on both ':' and ';' so either separator works, then rejoins the entries
        // with "<br>:" between them so each shows on its own line.
        return MDSUtils.joinStringArrayWithToken(MDSUtils.readTokens(System.getProperty("java.ext.dirs"), ":;"), "<br>:");
    }
    
    public String javaVersion() {
        return System.getProperty("java.version") + " (" + System.getProperty("java.vendor") + ")";
    }
    
    public String javaClasspath() {
        return MDSUtils.joinStringArrayWithToken(MDSUtils.readTokens(System.getProperty("java.class.path"), ":;"), "<br>:");
    }
    
    public String javaOSInfo() {
        return System.getProperty("os.name") + " " + System.getProperty("os.version") + " (user '" + System.getProperty("user.name") + "')";
    }
    
    public String javaHome() {
        return System.getProperty("java.home");
    }
    
    public String javaMemoryUsage() {
        NSNumberFormatter formatter = new NSNumberFormatter("#,##0.0");
        Runtime rt = Runtime.getRuntime();
        // Counts memory in decimal megabytes of 1,000,000 bytes; for example 512,000,000 total and
        // 128,000,000 free give "384.0MB used, 512.0MB total (75%)", and the percentage is
        // truncated, not rounded.
        float freeMem = (float)rt.freeMemory() / 1000000.0f;
        float totalMem = (float)rt.totalMemory() / 1000000.0f;
        float usedMem = totalMem - freeMem;
        String usedMemStr = formatter.stringForObjectValue(new Float(usedMem));
        String totalMemStr = formatter.stringForObjectValue(new Float(totalMem));
        String percentUsedStr = String.valueOf((int)(usedMem / totalMem * 100.0f));
        return usedMemStr + "MB used, " + totalMemStr + "MB total (" + percentUsedStr + "%)";
    }
    
    public String javaGraphics() {
        // Any letter case of "true" counts as headless; an unset property shows as not headless.
        return System.getProperty("java.awt.graphicsenv") + ("true".equalsIgnoreCase(System.getProperty("java.awt.headless")) ? " (headless)" : " (not headless)");
    }
    
    // Actions
    public WOComponent toggleSysParamTableVisible() {
        isSysParamTableVisible = !isSysParamTableVisible;
        return null;
    }
    
    // Accessors
    public String browserLocale() {
        // Turns each locale taken from the request into its toString form before joining them with
        // commas.
        NSArray localeList = (NSArray)LocalizationUtils.getLocalesFromRequest(context().request()).valueForKey("toString");
        return localeList.componentsJoinedByString(", ");
    }

    public String daemonMode() {
        String mode;
        // Any mode other than the two named ones shows as none.
        switch (AppProperties.daemonMode()) {
        case DEDICATED: mode="dedicated"; break;
        case BACKGROUND: mode="background"; break;
        default: mode="none";
        }
        return mode;
    }
}
