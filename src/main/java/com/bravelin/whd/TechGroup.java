/*
 * Models a tech group as an EOF record whose persistent attributes and relationships are read and
 * written through storedValueForKey and takeStoredValueForKey, with numeric flags such as locked,
 * adminOnly and escalationType defaulted when unset. On insertion it sets itself up with a first
 * level, a manager level and a lead-tech level, and marks itself new until the next
 * validateForSave. Level lookups build on sortedTechGroupLevels, which
 * visibleSortedTechGroupLevels filters, and levelOne and topLevel pick from that filtered list.
 * Adding or removing a problem type also moves that problem type's job tickets onto level one or
 * off any level.
 */
package com.bravelin.whd;

import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOSortOrdering;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableArray;

import er.extensions.eof.ERXQ;

import java.util.Enumeration;

public class TechGroup extends MDSGenericRecord {
    /**
     * Codes stored in emailPref: 0 means no email, 1 means every group tech, 2 means the manager
     * only.
     */
    public static final int NONE                    = 0;
    public static final int ALL_GROUP_TECHS         = 1;
    public static final int GROUP_MANAGER           = 2;
    public static final int LEAD_TECH               = 3;

    public static final int GROUP_LEVEL_TECH        = 1;
    public static final int GROUP_LEVEL             = 2;

    
    /**
     * Instance fields that copy the protocol ids from EmailAccount.MailProtocol, so each TechGroup
     * carries the same three values.
     */
    public final int IMAP = EmailAccount.MailProtocol.IMAP.id;
    public final int POP3 = EmailAccount.MailProtocol.POP3.id;
    public final int EXCHANGE = EmailAccount.MailProtocol.EXCHANGE_WEB_SERVICES.id;
    
        /**
         * Held only on this object and never stored through the editing context, so it is lost
         * once the object is refetched.
         */
        protected String openTotal;
    
    private boolean _isNew = false;
    public TechGroup() {
        super();
    }

    /**
     * Each setup step first asks whether the level already exists, through levelOne(),
     * managerLevel() and leadTechLevel(), and creates a TechGroupLevel only when the answer is
     * null. Every new level is inserted into ec before it is linked to this group.
     */
    public void awakeFromInsertion(EOEditingContext ec) {
        super.awakeFromInsertion(ec);
        setLocked(new Integer(0));

        if (null == levelOne()) {
            TechGroupLevel levelOne = new TechGroupLevel();
            ec.insertObject(levelOne);
            // NONE + 1 gives 1, so the first level is numbered 1 and sorts first in
            // sortedTechGroupLevels.
            levelOne.setLevel(new Integer(NONE + 1));
            levelOne.setTechGroup(this);
        }
        if (null == managerLevel()) {
            TechGroupLevel managerLevel = new TechGroupLevel();
            ec.insertObject(managerLevel);
            managerLevel.setManagerLevel(new Integer(1));
            managerLevel.setTechGroup(this);
        }
        if (null == leadTechLevel()) {
            TechGroupLevel leadTechLevel = new TechGroupLevel();
            ec.insertObject(leadTechLevel);
            leadTechLevel.setLeadTechLevel(new Integer(1));
            leadTechLevel.setTechGroup(this);
        }
        // Stays true until validateForSave runs, and while it is true sortedProblemTypes returns
        // an empty array.
        _isNew = true;
    }

    /**
     * A save with no name stores "Undefined", and saving clears the new flag.
     */
    public void validateForSave() {
        super.validateForSave();
        if(name() == null)
            setName("Undefined");
        _isNew = false;
    }

    public boolean isNew() {
        return _isNew;
    }


    public void setIsNew(boolean newIsNew) {
        this._isNew = newIsNew;
    }


    public Number id() {
        return (Number)storedValueForKey("id");
    }

    public Number locked() {
        return (Number)storedValueForKey("locked");
    }
    public void setLocked(Number value) {
        takeStoredValueForKey(value, "locked");
    }
    /**
     * Integer.equals matches only an Integer holding 1, so null, 0, or a Number of another class
     * such as a Long 1 all give false.
     */
    public boolean isLocked() {
        return new Integer(1).equals(locked());
    }


    public boolean useLocationGroupMgrBoolean() {
        return new Integer(1).equals(useLocationGroupMgr());
    }
    public void setUseLocationGroupMgrBoolean(boolean value) {
        setUseLocationGroupMgr(new Integer(value ? 1: 0));
    
    }
    /**
     * An unset value reads as 0, so useLocationGroupMgrBoolean is false until the flag is stored
     * as 1.
     */
    public Number useLocationGroupMgr() {
        Number value = (Number)storedValueForKey("useLocationGroupMgr");
        if (value == null) {
            value = new Integer(0);
        }
        return value;
    
    }
    public void setUseLocationGroupMgr(Number value) {
        takeStoredValueForKey(value, "useLocationGroupMgr");
    }


    /**
     * An unset preference reads as NONE (0), so this method never returns null.
     */
    public Number __emailPref() {
        return (Number)storedValueForKey("emailPref") == null ? new Integer(NONE) : (Number)storedValueForKey("emailPref");
    }
    public void __setEmailPref(Number value) {
        takeStoredValueForKey(value, "emailPref");
    }
    public String __emailPrefString() {

        if (__emailPref() != null) {
            // Any code other than 0, 1 or 2 falls through to "None"; for example LEAD_TECH (3)
            // reads as "None".
            switch (__emailPref().intValue()) {
                case NONE: return "None";
                case ALL_GROUP_TECHS: return "Group Level Techs";
                case GROUP_MANAGER: return "Group Manager";
            }
            return "None";
        } else {
            return "None";
        }
    }

    /**
     * Builds a new array on each call. Preference 1 copies every object in clients() in its stored
     * order, preference 2 yields the manager when one is set, and any other preference yields an
     * empty array.
     */
    public NSArray __techsForEmailPref() {
        NSMutableArray techs = new NSMutableArray();
        switch(__emailPref().intValue()) {
            case ALL_GROUP_TECHS: {
                if (clients() != null) {
                    Enumeration enumerator = clients().objectEnumerator();
                    while (enumerator.hasMoreElements()) {
                        techs.addObject(enumerator.nextElement());
                    }
                }
                break;
            }
            case GROUP_MANAGER: {
                if (manager() != null) {
                    techs.addObject(manager());
                }
                break;
            }
        }
        return techs;
    }

    /**
     * Reads as 1 when unset, as do autoAssignType and escalationType below.
     */
    public Number __autoAssign() {
        return (Number)storedValueForKey("autoAssign") == null ? new Integer(1) : (Number)storedValueForKey("autoAssign");
    }
    public void __setAutoAssign(Number value) {
        takeStoredValueForKey(value, "autoAssign");
    }

    public Number __autoAssignType() {
        return (Number)storedValueForKey("autoAssignType") == null ? new Integer(1) : (Number)storedValueForKey("autoAssignType");
    }
    public void __setAutoAssignType(Number value) {
        takeStoredValueForKey(value, "autoAssignType");
    }


    /**
     * Takes its text from the first visible level, and gives "No" when every level is hidden or
     * none exist.
     */
    public String autoAssignTypeString() {
        if (levelOne() != null) {
        return levelOne().autoAssignTypeString();
        } else {
        return "No";
        }
    }

    /**
     * Returns the same text as autoAssignTypeString, taken from level one's autoAssignTypeString.
     */
    public String autoAssignStatusString() {
        if (levelOne() != null) {
        return levelOne().autoAssignTypeString();
        } else {
        return "No";
        }
    }
    
    public String name() {
        return (String)storedValueForKey("name");
    }
    public void setName(String value) {
        takeStoredValueForKey(value, "name");
    }
    public Number managerId() {
        return (Number)storedValueForKey("managerId");
    }
    public void setManagerId(Number value) {
        takeStoredValueForKey(value, "managerId");
    }
    public Number subscriberId() {
        return (Number)storedValueForKey("subscriberId");
    }
    public void setSubscriberId(Number value) {
        takeStoredValueForKey(value, "subscriberId");
    }
    public Tech manager() {
        return (Tech)storedValueForKey("manager");
    }
    public void setManager(Tech value) {
        takeStoredValueForKey(value, "manager");
    }


    public Subscriber subscriber() {
        return (Subscriber)storedValueForKey("subscriber");
    }
    public void setSubscriber(Subscriber value) {
        takeStoredValueForKey(value, "subscriber");
    }
    
    
    
    /**
     * Returns techs ordered by lastName ascending and leaves the stored relationship array
     * unchanged.
     */
    public NSArray sortedTechs() {
        EOSortOrdering nameOrder = EOSortOrdering.sortOrderingWithKey("lastName", EOSortOrdering.CompareAscending);
        NSArray orderings = new NSArray(nameOrder);
        return EOSortOrdering.sortedArrayUsingKeyOrderArray(techs(),orderings);
    }
    
    
    public NSArray clients() {
        return (NSArray)storedValueForKey("clients");
    }
    public void setClients(NSMutableArray value) {
        takeStoredValueForKey(value, "clients");
    }
    /**
     * Casts clients() to a mutable array, so the relationship array must be mutable. willChange()
     * is called before the change so the editing context sees that this object is about to be
     * modified.
     */
    public void addToClients(Client object) {
        NSMutableArray array = (NSMutableArray)clients();
        willChange();
        array.addObject(object);
    }
    public void removeFromClients(Client object) {
        NSMutableArray array = (NSMutableArray)clients();
        willChange();
        array.removeObject(object);
    }

    public NSArray problemtypes() {
        return (NSArray)storedValueForKey("problemtypes");
    }
    public void setProblemtypes(NSMutableArray value) {
        takeStoredValueForKey(value, "problemtypes");
    }
    /**
     * When a visible level one exists, every job ticket of the added problem type is moved onto
     * that level before the problem type is appended. With no visible level, the tickets keep
     * their current level.
     */
    public void addToProblemtypes(ProblemType object) {
        if(levelOne() != null){
            for(Enumeration ticketsEnum = object.jobtickets().objectEnumerator(); ticketsEnum.hasMoreElements();) {
                JobTicket aTicket = (JobTicket)ticketsEnum.nextElement();
                aTicket.setTechGroupLevel(levelOne());
            }
        }
        NSMutableArray array = (NSMutableArray)problemtypes();
        willChange();
        array.addObject(object);
        
    }
    /**
     * Clears the level on every job ticket of the problem type, even tickets that sit on another
     * group's level.
     */
    public void removeFromProblemtypes(ProblemType object) {
            for(Enumeration ticketsEnum = object.jobtickets().objectEnumerator(); ticketsEnum.hasMoreElements();) {
                JobTicket aTicket = (JobTicket)ticketsEnum.nextElement();
                aTicket.setTechGroupLevel(null);
        }
        NSMutableArray array = (NSMutableArray)problemtypes();
        willChange();
        array.removeObject(object);
    }


    /**
     * Once saved, fetches the problem types for this group's subscriberId and keeps only those
     * whose techgroup is this object. A group that is new and unsaved gets an empty array.
     */
    public NSArray sortedProblemTypes() {
        if (!isNew()) {
            NSDictionary inDict = new NSDictionary(subscriberId(), "subscriberId");
            EOEditingContext ec = editingContext();
            NSArray leafChildrenProblemTypes = ProblemType.problemTypeArrayForSubscriberId(ec, subscriberId(), false, null);
            
            return ERXQ.filtered(leafChildrenProblemTypes, ERXQ.equals("techgroup", this));
        } else {
            return NSArray.EmptyArray;
        }
    }


    public void setOpenTotal(String newOpenTotal) {
        this.openTotal = newOpenTotal;
    }


    public String openTotal() {
        return openTotal;
    }

    
    public EmailAccount emailAccount() {
        return (EmailAccount)storedValueForKey("emailAccount");
    }
    public void setEmailAccount(EmailAccount value) {
        takeStoredValueForKey(value, "emailAccount");
    }
    public NSArray<EmailAccount> emailAccounts() {
        return (NSArray)storedValueForKey("emailAccounts");
    }
    public void setEmailAccounts(NSArray<EmailAccount> value) {
        takeStoredValueForKey(value, "emailAccounts");
    }
    /**
     * Goes through the key-value method includeObjectIntoPropertyWithKey, not a direct array
     * mutation, as do the other email-account and message adders and removers.
     */
    public void addToEmailAccounts(EmailAccount object) {
        includeObjectIntoPropertyWithKey(object, "emailAccounts");
    }
    public void removeFromEmailAccounts(EmailAccount object) {
        excludeObjectFromPropertyWithKey(object, "emailAccounts");
    }
    
    
    
    public NSArray messages() {
        return (NSArray)storedValueForKey("messages");
    }
    public void setMessages(NSArray value) {
        takeStoredValueForKey(value, "messages");
    }
    public void addToMessages(Message object) {
        includeObjectIntoPropertyWithKey(object, "messages");
    }
    public void removeFromMessages(Message object) {
        excludeObjectFromPropertyWithKey(object, "messages");
    }


    public NSArray faqs() {
        return (NSArray)storedValueForKey("faqs");
    }
    public void setFaqs(NSMutableArray value) {
        takeStoredValueForKey(value, "faqs");
    }
    public void addToFaqs(FAQ object) {
        NSMutableArray array = (NSMutableArray)faqs();
        willChange();
        array.addObject(object);
    }
    public void removeFromFaqs(FAQ object) {
        NSMutableArray array = (NSMutableArray)faqs();
        willChange();
        array.removeObject(object);
    }

    /* Used for the special 'Admin Only' TechGroup */
    public Number adminOnly() {
        // Reads as 0 when unset.
        return (Number)storedValueForKey("adminOnly") == null ? new Integer(0) : (Number)storedValueForKey("adminOnly");
    }

    public void setAdminOnly(Number value) {
        takeStoredValueForKey(value, "adminOnly");
    }

    public NSArray<TechGroupLevel> techGroupLevels() {
        return (NSArray)storedValueForKey("techGroupLevels");
    }
    public void setTechGroupLevels(NSArray value) {
        takeStoredValueForKey(value, "techGroupLevels");
    }
    public void addToTechGroupLevels(TechGroupLevel object) {
        includeObjectIntoPropertyWithKey(object, "techGroupLevels");
    }
    public void removeFromTechGroupLevels(TechGroupLevel object) {
        excludeObjectFromPropertyWithKey(object, "techGroupLevels");
    }

    /**
     * Orders every level, hidden ones included, by its level number ascending.
     */
    public NSArray sortedTechGroupLevels() {
        EOSortOrdering levelOrder = EOSortOrdering.sortOrderingWithKey("level", EOSortOrdering.CompareAscending);
        NSArray orderings = new NSArray(levelOrder);
        return EOSortOrdering.sortedArrayUsingKeyOrderArray(techGroupLevels(),orderings);
    }

    /**
     * Copies the sorted list and removes each hidden level from the copy. For example, levels 1,
     * 2, 3 with level 2 hidden give [1, 3].
     */
    public NSArray visibleSortedTechGroupLevels() {
        NSMutableArray groupArray = new NSMutableArray(sortedTechGroupLevels());
        for(Enumeration groupEnum = sortedTechGroupLevels().objectEnumerator();groupEnum.hasMoreElements();) {
            TechGroupLevel aLevel = (TechGroupLevel)groupEnum.nextElement();
            if(aLevel.isHidden())
                groupArray.removeObject(aLevel);
        }
        return groupArray;
    }
    
    public NSArray techs() {
        return (NSArray)storedValueForKey("techs");
    }

    public TechGroupLevel levelOne() {
        // NONE is 0 here, so this takes the lowest-numbered visible level. It gives null when no
        // level is visible.
        return visibleSortedTechGroupLevels().isEmpty() ? null : (TechGroupLevel)visibleSortedTechGroupLevels().objectAtIndex(NONE);
    }
    public TechGroupLevel topLevel() {
        // Takes the highest-numbered visible level; lastObject gives null when the visible list is
        // empty.
        return (TechGroupLevel)visibleSortedTechGroupLevels().lastObject();
    }

    public Number escalationType() {
        return (Number)storedValueForKey("escalationType") == null ? new Integer(1) : (Number)storedValueForKey("escalationType");
    }
    public void setEscalationType(Number value) {
        takeStoredValueForKey(value, "escalationType");
    }
    /**
     * An unset escalationType reads as 1, so an unset group escalates by auto-assigning a tech at
     * the next level.
     */
    public boolean escalateToGroupLevelTech() {
        return new Integer(1).equals(escalationType());
    }
    public String escalationTypeString() {
        return escalateToGroupLevelTech() ? "Auto-Assign Tech at Next Level" : "No Tech Assignment at Next Level";
    }

    /**
     * Scans techGroupLevels in its stored order, hidden levels included, and returns the first
     * level whose managerLevel flag is the Integer 1, or null if there is none.
     */
    public TechGroupLevel managerLevel() {
        for(Enumeration groupLevelEnum = techGroupLevels().objectEnumerator();groupLevelEnum.hasMoreElements();) {
            TechGroupLevel aLevel = (TechGroupLevel)groupLevelEnum.nextElement();
            if(new Integer(1).equals(aLevel.managerLevel()))
                return aLevel;
        }
        return null;
    }
    /**
     * Works the same way as managerLevel but tests the leadTechLevel flag; awakeFromInsertion
     * relies on its null result to decide whether to create a lead-tech level.
     */
    public TechGroupLevel leadTechLevel() {
        for(Enumeration groupLevelEnum = techGroupLevels().objectEnumerator();groupLevelEnum.hasMoreElements();) {
            TechGroupLevel aLevel = (TechGroupLevel)groupLevelEnum.nextElement();
            if(new Integer(1).equals(aLevel.leadTechLevel()))
                return aLevel;
        }
        return null;
    }
}
