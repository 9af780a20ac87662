package com.bravelin.util;

import er.extensions.appserver.ERXBrowserFactory;

public class MDSBrowserFactory extends ERXBrowserFactory {

    // Some mobile user agents are reported as the "iPhone" platform
    @Override
    public String parsePlatform(String ua){
        String p = "Unknown Platform";
        // Android, Bolt and Nokia3250 agents are reported as the iPhone platform. The initial
        // value is always replaced.
        if(ua.indexOf("Android") > -1
            || ua.indexOf("Bolt") > -1
            || ua.indexOf("Nokia3250") > -1){
            p = "iPhone";
        }else{
            p = super.parsePlatform(ua);
        }
        return p;
    }

}
