/*
 * Translates hardware model identifier strings into readable display names through one static
 * dictionary that is built on the first call and reused on every later call. The single method
 * fills the table lazily, then looks up the given ID as a whole-string key and falls back to the
 * ID itself when no entry matches. Because the method is static and synchronized, the first-call
 * fill and every later lookup run under the class lock, so no caller can see the table half built.
 * The class keeps no other state.
 */
package com.bravelin.whd.discovery.util;

import com.brimemex.foundation.NSMutableDictionary;

/**
 * Map a Mac model ID to a user friendly display name.
 */
public class MacModelInfo {

  /**
   * Shared lookup table from model ID to display name. It stays null until the first call of
   * nameForModelId, and only that method reads or writes it, always while holding the class lock.
   */
  private static NSMutableDictionary _modelNameDict = null;

  /**
   * Maps a model ID to a user friendly display name.
   * @param modelId The model ID.
   * @return If a mapping is found, the display name, if not, the ID itself.
   */
  public static synchronized String nameForModelId(String modelId) {
    // One-time build: the null check and the fill both run inside the synchronized method, so two
    // threads making their first call at the same moment cannot both build the table, and every
    // later call skips straight to the lookup.
    if (_modelNameDict == null) {
      // The table is assigned to the field before any entry is added; this is harmless only
      // because no code outside this synchronized method touches the field, so no other caller can
      // observe it while it is still being filled.
      _modelNameDict = new NSMutableDictionary();
      // Arguments run value first, key second: this call stores the name "PC Compatible" under the
      // key "GenericPC", and the lookup below passes the model ID as the key.
      _modelNameDict.setObjectForKey("PC Compatible", "GenericPC");
      _modelNameDict.setObjectForKey("Macintosh Intel DPS", "ADP2,1");
      _modelNameDict.setObjectForKey("PowerMac G3 series", "AAPL,Gossamer");
      _modelNameDict.setObjectForKey("PowerBook G3 series", "AAPL,PowerBook1998");
      _modelNameDict.setObjectForKey("PowerMac G3", "AAPL,PowerMac G3");
      _modelNameDict.setObjectForKey("PowerBook G3 Series 1999", "PowerBook1,1");
      // Several IDs share one display name, e.g. "PowerBook2,1" here and "PowerBook4,4" below both
      // yield "iBook", and three IDs further down yield "MacBook Air", so a display name cannot be
      // turned back into a unique ID.
      _modelNameDict.setObjectForKey("iBook", "PowerBook2,1");
      _modelNameDict.setObjectForKey("iBook (FireWire)", "PowerBook2,2");
      _modelNameDict.setObjectForKey("PowerBook G3 (FireWire)", "PowerBook3,1");
      _modelNameDict.setObjectForKey("PowerBook G4 Titanium", "PowerBook3,2");
      _modelNameDict.setObjectForKey("PowerBook G4 Titanium (Oct 2001)", "PowerBook3,3");
      _modelNameDict.setObjectForKey("PowerBook G4 Titanium (May 2002)", "PowerBook3,4");
      _modelNameDict.setObjectForKey("PowerBook G4 Titanium (Nov 2002)", "PowerBook3,5");
      _modelNameDict.setObjectForKey("iBook (May/Oct 2001)", "PowerBook4,1");
      _modelNameDict.setObjectForKey("iBook (Jan 2002)", "PowerBook4,2");
      _modelNameDict.setObjectForKey("iBook (May/Nov 2002/Apr 2003)", "PowerBook4,3");
      _modelNameDict.setObjectForKey("iBook", "PowerBook4,4");
      _modelNameDict.setObjectForKey("PowerBook G4 Aluminum 17\" (Jan 2003)", "PowerBook5,1");
      _modelNameDict.setObjectForKey("PowerBook G4 Aluminum 15\" (Sep 2003)", "PowerBook5,2");
      _modelNameDict.setObjectForKey("PowerBook G4 Aluminum 17\" (Sep 2003)", "PowerBook5,3");
      _modelNameDict.setObjectForKey("PowerBook G4 Aluminum 15\" (Apr 2004)", "PowerBook5,4");
      _modelNameDict.setObjectForKey("PowerBook G4 Aluminum 17\" (Apr 2004)", "PowerBook5,5");
      _modelNameDict.setObjectForKey("PowerBook G4 Aluminum 15\" (Jan 2005)", "PowerBook5,6");
      _modelNameDict.setObjectForKey("PowerBook G4 Aluminum 17\" (Jan 2005)", "PowerBook5,7");
      _modelNameDict.setObjectForKey("PowerBook G4 Aluminum 15\" (Oct 2005)", "PowerBook5,8");
      _modelNameDict.setObjectForKey("PowerBook G4 Aluminum 17\" (Oct 2005)", "PowerBook5,9");
      _modelNameDict.setObjectForKey("PowerBook G4 Aluminum 12\" (Jan 2003)", "PowerBook6,1");
      _modelNameDict.setObjectForKey("PowerBook G4 Aluminum 12\" (Sep 2003)", "PowerBook6,2");
      _modelNameDict.setObjectForKey("iBook G4 (Dec 2003)", "PowerBook6,3");
      _modelNameDict.setObjectForKey("PowerBook G4 Aluminum 12\" (Apr 2004)", "PowerBook6,4");
      _modelNameDict.setObjectForKey("iBook G4 (Apr 2004)", "PowerBook6,5");
      _modelNameDict.setObjectForKey("iBook G4 Aluminum 12\"/14\" (July 2005)", "PowerBook6,7");
      _modelNameDict.setObjectForKey("PowerBook G4 Aluminum 12\" (Jan 2005)", "PowerBook6,8");
      _modelNameDict.setObjectForKey("Power Mac G3 (blue)", "PowerMac1,1");
      _modelNameDict.setObjectForKey("PowerMac G4 (PCI)", "PowerMac1,2");
      _modelNameDict.setObjectForKey("iMac DV", "PowerMac2,1");
      _modelNameDict.setObjectForKey("iMac DV (2000)", "PowerMac2,2");
      _modelNameDict.setObjectForKey("PowerMac G4 (AGP)", "PowerMac3,1");
      _modelNameDict.setObjectForKey("PowerMac G4 (AGP/D)", "PowerMac3,2");
      _modelNameDict.setObjectForKey("PowerMac G4 (MP)", "PowerMac3,3");
      _modelNameDict.setObjectForKey("PowerMac G4 (Jan 2001)", "PowerMac3,4");
      _modelNameDict.setObjectForKey("PowerMac G4 (Jul 2001)", "PowerMac3,5");
      _modelNameDict.setObjectForKey("PowerMac G4 (Aug 2002/Jan/Jun 2003)", "PowerMac3,6");
      _modelNameDict.setObjectForKey("iMac DV (Feb/Jul 2001)", "PowerMac4,1");
      _modelNameDict.setObjectForKey("iMac 15\" (Jan 2002/Feb/Sep 2003)", "PowerMac4,2");
      _modelNameDict.setObjectForKey("eMac (2003)", "PowerMac4,4");
      _modelNameDict.setObjectForKey("iMac 17\" (Jul 2002)", "PowerMac4,5");
      _modelNameDict.setObjectForKey("PowerMac G4 Cube", "PowerMac5,1");
      _modelNameDict.setObjectForKey("PowerMac G4 Cube", "PowerMac5,2");
      _modelNameDict.setObjectForKey("iMac 15\"/17\" (Feb 2003/Sep 2003)", "PowerMac6,1");
      _modelNameDict.setObjectForKey("iMac 15\"/17\"/20\" (Nov 2003)", "PowerMac6,3");
      _modelNameDict.setObjectForKey("eMac (2004/May 2005)", "PowerMac6,4");
      _modelNameDict.setObjectForKey("iBook (Oct 2004)", "PowerMac6,5");
      _modelNameDict.setObjectForKey("PowerMac G5 (Aug 2003/Nov 2003/Apr 2005)", "PowerMac7,2");
      _modelNameDict.setObjectForKey("PowerMac G5 Liquid Cool (Jun 2004/Apr 2005)", "PowerMac7,3");
      _modelNameDict.setObjectForKey("iMac G5 (Sep 2004)", "PowerMac8,1");
      _modelNameDict.setObjectForKey("iMac G5 (May 2005)", "PowerMac8,2");
      _modelNameDict.setObjectForKey("PowerMac G5 Single CPU (Oct 2004)", "PowerMac9,1");
      _modelNameDict.setObjectForKey("Mac mini (Jan 2005)", "PowerMac10,1");
      _modelNameDict.setObjectForKey("Mac mini (Sep 2005)", "PowerMac10,2");
      _modelNameDict.setObjectForKey("PowerMac Dual-Core G5 (Oct 2005)", "PowerMac11,2");
      // Keys are matched as whole strings, not by prefix: "PowerMac11,2,Quad" is its own entry, so
      // that ID never falls back to the "PowerMac11,2" name, and "PowerMac11,2" never picks up the
      // Quad name.
      _modelNameDict.setObjectForKey("PowerMac Quad-Core G5", "PowerMac11,2,Quad");
      _modelNameDict.setObjectForKey("iMac G5 iSight (Oct 2005)", "PowerMac12,1");
      _modelNameDict.setObjectForKey("iMac Intel (Jan 2006)", "iMac4,1");
      _modelNameDict.setObjectForKey("iMac Intel (Edu)", "iMac4,2");
      _modelNameDict.setObjectForKey("iMac Intel (Sep 2006)", "iMac5,1");
      _modelNameDict.setObjectForKey("iMac Intel 17\" CD (Sep 2006)", "iMac5,2");
      _modelNameDict.setObjectForKey("iMac Intel 24\" (Sep 2006)", "iMac6,1");
      _modelNameDict.setObjectForKey("iMac Intel 20\"/24\" (Aug 2007)", "iMac7,1");
      // The "#1" and "#2" suffixed keys are separate entries beside the plain "iMac7,1"; a caller
      // must pass the suffixed form to get the 20" or 24" name, while the unsuffixed ID gets the
      // combined 20"/24" name.
      _modelNameDict.setObjectForKey("iMac Intel 20\" (Aug 2007)", "iMac7,1#1");
      _modelNameDict.setObjectForKey("iMac Intel 24\" (Aug 2007)", "iMac7,1#2");
      _modelNameDict.setObjectForKey("iMac Intel 20\"/24\" (Early 2008)", "iMac8,1");
      _modelNameDict.setObjectForKey("iMac Intel 20\" (Early 2008)", "iMac8,1#1");
      _modelNameDict.setObjectForKey("iMac Intel 24\" (Early 2008)", "iMac8,1#2");
      _modelNameDict.setObjectForKey("iMac Intel 20\"/24\" (Early 2009)", "iMac9,1");
      _modelNameDict.setObjectForKey("iMac Intel 20\" (Early 2009)", "iMac9,1#1");
      _modelNameDict.setObjectForKey("iMac Intel 24\" (Early 2009)", "iMac9,1#2");
      _modelNameDict.setObjectForKey("iMac Intel 20\" (Early 2009)", "iMac9,2");
      _modelNameDict.setObjectForKey("iMac Core 2 Duo (Late 2009)", "iMac10,1");
      _modelNameDict.setObjectForKey("iMac Core i5 27\" (Late 2009)", "iMac11,1");
      _modelNameDict.setObjectForKey("iMac Core i3 21.5\" (Mid 2010)", "iMac11,2");
      _modelNameDict.setObjectForKey("iMac Core i3/i5 27\" (Mid 2010)", "iMac11,3");
      _modelNameDict.setObjectForKey("XServe", "RackMac1,1");
      _modelNameDict.setObjectForKey("XServe (Apr 2003)", "RackMac1,2");
      _modelNameDict.setObjectForKey("XServe G5 (Jan 2004, Jan 2005)", "RackMac3,1");
      _modelNameDict.setObjectForKey("XServe Intel (Nov 06)", "Xserve1,1");
      _modelNameDict.setObjectForKey("XServe Intel (Jan 08)", "Xserve2,1");
      _modelNameDict.setObjectForKey("XServe Intel (2009/Nehalem)", "Xserve3,1");
      _modelNameDict.setObjectForKey("Mac mini (Feb 2006)", "Macmini1,1");
      _modelNameDict.setObjectForKey("Mac mini (Aug 2007)", "Macmini2,1");
      _modelNameDict.setObjectForKey("Mac mini Core 2 Duo (Early/Late 2009)", "Macmini3,1");
      _modelNameDict.setObjectForKey("Mac mini Core 2 Duo (Mid 2010)", "Macmini4,1");
      _modelNameDict.setObjectForKey("MacBook Pro 15\" (Jan 2006)", "MacBookPro1,1");
      _modelNameDict.setObjectForKey("MacBook Pro 17\" (Apr 2006)", "MacBookPro1,2");
      _modelNameDict.setObjectForKey("MacBook Pro 17\" (Oct 2006)", "MacBookPro2,1");
      _modelNameDict.setObjectForKey("MacBook Pro 15\" (Oct 2006)", "MacBookPro2,2");
      _modelNameDict.setObjectForKey("MacBook Pro 15\"/17\" (Jun 2007, Nov 2007)", "MacBookPro3,1");
      _modelNameDict.setObjectForKey("MacBook Pro 15\"/17\" (Jun 2007, Nov 2007)", "MacBookPro3,1#1");
      _modelNameDict.setObjectForKey("MacBook Pro 17\" (Jun 2007, Nov 2007)", "MacBookPro3,1#2");
      _modelNameDict.setObjectForKey("MacBook Pro 15\"/17\" (Feb 2008)", "MacBookPro4,1");
      _modelNameDict.setObjectForKey("MacBook Pro 15\" (Feb 2008)", "MacBookPro4,1#1");
      _modelNameDict.setObjectForKey("MacBook Pro 17\" (Feb 2008)", "MacBookPro4,1#2");
      _modelNameDict.setObjectForKey("MacBook Pro 15\"/17\" (Late 2008)", "MacBookPro5,1");
      _modelNameDict.setObjectForKey("MacBook Pro 15\" (Late 2008)", "MacBookPro5,1#1");
      _modelNameDict.setObjectForKey("MacBook Pro 17\" (Late 2008)", "MacBookPro5,1#2");
      _modelNameDict.setObjectForKey("MacBook Pro 15\"/17\" (Early 2009)", "MacBookPro5,2");
      _modelNameDict.setObjectForKey("MacBook Pro 15\" (Early 2009)", "MacBookPro5,2#1");
      _modelNameDict.setObjectForKey("MacBook Pro 17\" (Early 2009)", "MacBookPro5,2#2");
      _modelNameDict.setObjectForKey("MacBook Pro 15\"/17\" (Mid 2009)", "MacBookPro5,3");
      _modelNameDict.setObjectForKey("MacBook Pro 15\" (Mid 2009)", "MacBookPro5,3#1");
      _modelNameDict.setObjectForKey("MacBook Pro 17\" (Mid 2009)", "MacBookPro5,3#2");
      _modelNameDict.setObjectForKey("MacBook Pro 15\" (Mid 2009)", "MacBookPro5,4");
      _modelNameDict.setObjectForKey("MacBook Pro 13\" (Mid 2009)", "MacBookPro5,5");
      _modelNameDict.setObjectForKey("MacBook Pro 13\" (Mid 2009)", "MacBookPro5,5");
      _modelNameDict.setObjectForKey("MacBook Pro Core i5 17\" (Mid 2010)", "MacBookPro6,1");
      _modelNameDict.setObjectForKey("MacBook Pro Core i5/i7 15\" (Mid 2010)", "MacBookPro6,2");
      _modelNameDict.setObjectForKey("MacBook Pro Core 2 Duo 13\" (Mid 2010)", "MacBookPro7,1");
      _modelNameDict.setObjectForKey("Mac Pro (Aug 2006)", "MacPro1,1");
      _modelNameDict.setObjectForKey("Mac Pro", "MacPro1,1,Quad");
      _modelNameDict.setObjectForKey("Mac Pro (Apr 2007)", "MacPro2,1");
      _modelNameDict.setObjectForKey("Mac Pro (Jan 2008)", "MacPro3,1");
      _modelNameDict.setObjectForKey("Mac Pro (Jan 2008)", "MacPro3,1");
      _modelNameDict.setObjectForKey("Mac Pro (2009/Nehalem)", "MacPro4,1");
      _modelNameDict.setObjectForKey("Mac Pro (2010)", "MacPro5,1");
      _modelNameDict.setObjectForKey("MacBook (May 2006)", "MacBook1,1");
      _modelNameDict.setObjectForKey("MacBook (Nov 2006)", "MacBook1,2");
      _modelNameDict.setObjectForKey("MacBook (Nov 2006, May 2007)", "MacBook2,1");
      _modelNameDict.setObjectForKey("MacBook (Nov 2007)", "MacBook3,1");
      _modelNameDict.setObjectForKey("MacBook (Feb 2008)", "MacBook4,1");
      _modelNameDict.setObjectForKey("MacBook Core 2 Duo 13\" (Late 2008)", "MacBook5,1");
      _modelNameDict.setObjectForKey("MacBook Core 2 Duo 13\" (Mid 2009)", "MacBook5,2");
      _modelNameDict.setObjectForKey("MacBook Core 2 Duo 13\" (Late 2009)", "MacBook6,1");
      _modelNameDict.setObjectForKey("MacBook Core 2 Duo 13\" (Mid 2010)", "MacBook7,1");
      // "MacBook Air1,1" with a space and "MacBookAir1,1" without are distinct keys; both map to
      // the same name, so either spelling of that ID resolves to "MacBook Air".
      _modelNameDict.setObjectForKey("MacBook Air", "MacBook Air1,1");
      _modelNameDict.setObjectForKey("MacBook Air", "MacBookAir1,1");
      _modelNameDict.setObjectForKey("MacBook Air", "MacBookAir2,1");
      // "iMac,1" and the bare "iMac" are separate keys with the same name; an ID like "iMac4,1"
      // does not match the bare "iMac" entry because matching is never partial.
      _modelNameDict.setObjectForKey("iMac", "iMac,1");
      _modelNameDict.setObjectForKey("iMac",                       "iMac");
      // Purely numeric IDs are stored as strings too, so a lookup must pass "312" as text; the
      // method accepts only String IDs.
      _modelNameDict.setObjectForKey("PowerBook G3 Series (TFT)",  "312");
      _modelNameDict.setObjectForKey("PowerBook G3 Series (FSTN)", "314");
      _modelNameDict.setObjectForKey("PowerMac G3", "510");
    }
    // Starting the result from the ID itself means a null modelId skips the lookup entirely and is
    // returned as null.
    String modelName = modelId;
    if (modelId != null) {
      // Every value stored above is a String literal, so the cast matches what the table holds.
      // Example: "PowerMac10,1" finds "Mac mini (Jan 2005)" and that name is returned.
      modelName = (String)_modelNameDict.objectForKey(modelId);
      if (modelName == null) {
        // An ID with no entry, such as "MacBookPro8,1", comes back unchanged, so any non-null ID
        // always yields a non-null string.
        modelName = modelId;
      }
    }
    // The result is the display name, the unchanged ID, or null when the ID was null.
    return modelName;
  }
}
