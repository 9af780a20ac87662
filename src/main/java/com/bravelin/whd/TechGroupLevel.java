package com.bravelin.whd;

import com.bravelin.util.LoggerUtils;
import com.brimemex.eocontrol.EOSortOrdering;
import com.brimemex.foundation.NSArray;

import org.apache.log4j.Logger;

/**
 * A level within a tech group, plus its per-level notification and auto-assign settings. Hidden
 * manager and lead tech levels take some settings from the subscriber's preferences or disable
 * them, instead of using their stored columns.
 */
public class TechGroupLevel extends MDSGenericRecord
{
    /**
     * Fixed level numbers reported by hidden levels. Both are above any visible level number.
     */
    public static int MANAGER_LEVEL     = 99;
    public static int LEAD_TECH_LEVEL   = 100;

    /**
     * Codes stored in autoAssign. ALL_GROUP_TECHS and LEVEL_TECH share the value 1 and name the
     * same setting.
     */
    public static final int NONE = 0;
    public static final int ALL_GROUP_TECHS = 1;
    public static final int LEVEL_TECH = 1;
    public static final int GROUP_MANAGER = 2;
    public static final int LEAD_TECH = 3;



    /**
     * Values of clientUpdateMailPref. 0 sends tech email on every client update; 1 sends it only
     * when the ticket is created.
     */
    public static final Number SEND_TECH_EMAIL_UPON_ALL_CLIENT_UPDATES = new Integer(0);
    public static final Number SEND_TECH_EMAIL_UPON_TICKET_CREATION_ONLY = new Integer(1);

    private static final Logger _logger = LoggerUtils.getLogger(TechGroupLevel.class);

    public Number level()
    {
        // Hidden levels ignore the stored value and report 99 for a manager level or 100 for a
        // lead tech level. These never collide with the visible numbering used as list positions.
        // The manager flag is tested first, so a level flagged both ways reports 99.
        if (isHidden())
        {
            if (isManagerLevel())
                return new Integer(TechGroupLevel.MANAGER_LEVEL);
            else
                return new Integer(TechGroupLevel.LEAD_TECH_LEVEL);
        }
        return (Number) storedValueForKey("level");
    }

    public void setLevel(Number value)
    {
        takeStoredValueForKey(value, "level");
    }


    public NSArray techs()
    {
        return (NSArray) storedValueForKey("techs");
    }

    public void setTechs(NSArray value)
    {
        takeStoredValueForKey(value, "techs");
    }

    public void addToTechs(Tech object)
    {
        includeObjectIntoPropertyWithKey(object, "techs");
    }

    public void removeFromTechs(Tech object)
    {
        excludeObjectFromPropertyWithKey(object, "techs");
    }


    public TechGroup techGroup()
    {
        return (TechGroup) storedValueForKey("techGroup");
    }

    public void setTechGroup(TechGroup value)
    {
        takeStoredValueForKey(value, "techGroup");
    }


    public String shortLevelName()
    {
        // The manager label takes precedence over the lead tech label, matching level().
        if (isManagerLevel())
            return "Manager";
        if (isLeadTechLevel())
            return "Lead Tech";
        return "Level "+level();
    }

    public String levelName()
    {
        // This separator is HTML non-breaking spaces, for page display only.
        return levelName("&nbsp;&nbsp;");
    }

    public String levelNameForTSV()
    {
        // This uses a plain-text separator, because HTML entities would appear literally in a
        // tab-separated export.
        return levelName(" - ");
    }

    /**
     * The separator goes between the group name and the level label. For example, a group named
     * "Support" at level 2 with " - " gives "Support - Level 2". This requires a non-null
     * techGroup.
     */
    public String levelName(String namePartSeparator)
    {
        if (isManagerLevel())
            return techGroup().name() + namePartSeparator + "Group Manager";
        if (isLeadTechLevel())
            return techGroup().name() + namePartSeparator + "Lead Tech";
        return techGroup().name() + namePartSeparator + "Level "+level();
    }


    public NSArray sortedTechs()
    {
        // The techs are ordered by last name, ascending. The result is a new array, and the techs
        // relationship keeps its own order.
        EOSortOrdering nameOrder = EOSortOrdering.sortOrderingWithKey("lastName", EOSortOrdering.CompareAscending);
        NSArray orderings = new NSArray(nameOrder);

        return EOSortOrdering.sortedArrayUsingKeyOrderArray(techs(),orderings);
    }

    /**
     * Returns all stored requests of this level, without any filtering
     * by request status or other factors.
     */
    public NSArray jobTickets()
    {

        return (NSArray) storedValueForKey("jobTickets");
    }

    public void setJobTickets(NSArray value)
    {
        takeStoredValueForKey(value, "jobTickets");
    }

    public void addToJobTickets(JobTicket object)
    {
        includeObjectIntoPropertyWithKey(object, "jobTickets");
    }

    public void removeFromJobTickets(JobTicket object)
    {
        excludeObjectFromPropertyWithKey(object, "jobTickets");
    }


    /**
     * Level numbers double as positions in the visible sorted list: level N sits at index N-1, so
     * index N holds the next level. For example, level 2 reads index 2, the third visible level.
     * Hidden levels report 99 or 100, so the ">= 99" test returns null for both.
     */
    public TechGroupLevel nextLevel()
    {
        if (equals(techGroup().topLevel()) || level().intValue()>=99)
            return null;
        return (TechGroupLevel)
            techGroup().visibleSortedTechGroupLevels().objectAtIndex(level().intValue());
    }


    public TechGroupLevel previousLevel()
    {
        if (equals(techGroup().levelOne()) || level().intValue()>=99)
            return null;
        // Level N-1 sits at index N-2. For example, level 3 reads index 1, which is level 2. Level
        // one has no predecessor and returns null above.
        return (TechGroupLevel)
            techGroup().visibleSortedTechGroupLevels().objectAtIndex(level().intValue()-2);
    }


    public boolean isLevelOne()
    {
        return new Integer(1).equals(level());
    }


    public Number leadTechLevel()
    {
        return (Number) storedValueForKey("leadTechLevel");
    }

    public void setLeadTechLevel(Number value)
    {
        takeStoredValueForKey(value, "leadTechLevel");
    }


    public boolean isLeadTechLevel()
    {
        // Integer.equals matches only an Integer with value 1. A stored value of another Number
        // type, or null, makes this false.
        return new Integer(1).equals(leadTechLevel());
    }


    public Number managerLevel()
    {
        return (Number) storedValueForKey("managerLevel");
    }

    public void setManagerLevel(Number value)
    {
        takeStoredValueForKey(value, "managerLevel");
    }


    public boolean isManagerLevel()
    {
        return new Integer(1).equals(managerLevel());
    }


    /**
     * Returns true if this TechGroupLevel is a hidden level (manager or lead tech level)
     * that is not listed in the set of standard levels in a given Group.
     */
    public boolean isHidden()
    {
        return isManagerLevel() || isLeadTechLevel();
    }


    public Number autoAssign()
    {
        // Null reads as NONE (0), so callers can call intValue() without a null check.
        return (Number) (storedValueForKey("autoAssign")==null? new Integer(0) : storedValueForKey("autoAssign"));
    }

    public void setAutoAssign(Number value)
    {
        takeStoredValueForKey(value, "autoAssign");
    }

    /**
     * @return True if the autoAssign value is ALL_GROUP_TECHS.
     */
    public boolean isAutoAssignLevelTech()
    {
         return new Integer(1).equals(autoAssign());
    }

    /**
     * @return True if the autoAssign value is NONE.
     */
    public boolean isAutoAssignNone()
    {
        return autoAssign() == null || new Integer(0).equals(autoAssign());
    }

    /**
     * @return True if the autoAssign value is GROUP_MANAGER.
     */
    public boolean isAutoAssignGroupManager()
    {
        return new Integer(2).equals(autoAssign());
    }

    /**
     * @return True if the autoAssign value is LEAD_TECH.
     */
    public boolean isAutoAssignLeadTech()
    {
         return new Integer(3).equals(autoAssign());
    }



    public String autoAssignTypeString()
    {
        // Any code outside 0-3 is shown as "None", the same as an unset value.
        switch (autoAssign().intValue())
        {
        case NONE:
            return "None";
        case ALL_GROUP_TECHS:
            return "Level Tech";
        case GROUP_MANAGER:
            return "Group Manager";
        case LEAD_TECH:
            return "Request Type Lead Tech";
        default:
            return "None";
        }
    }

    /**
     * If the level is not a hidden level (lead tech or manager level), this returns
     * whatever value is stored. If it is a hidden level, it returns the subscriber's
     * preference default.
     * @return Number representing whether or not to send email to the client.
     */
    public Number sendClientEmail()
    {
        Number value = null;
        if (isManagerLevel() || isLeadTechLevel())
        {
            // Any failure along the group, subscriber and preference chain is logged rather than
            // thrown. Null is then returned, which the Boolean form reads as false.
            try
            {
                value = techGroup().subscriber().preference().defaultSendClientEmail();
            } catch (Exception e)
            {
                _logger.error(e,e);
            }
        } else
        {
            value = (Number) storedValueForKey("sendClientEmail");
        }
        return value;
    }

    public void setSendClientEmail(Number value)
    {
        takeStoredValueForKey(value, "sendClientEmail");
    }


    public boolean sendClientEmailBoolean()
    {
        return new Integer(1).equals(sendClientEmail());
    }

    public void setSendClientEmailBoolean(boolean value)
    {
        setSendClientEmail(new Integer(value? 1 : 0));
    }


    /**
     * If the level is not a hidden level (lead tech or manager level), this returns
     * whatever value is stored. If it is a hidden level, it returns the subscriber's
     * preference default.
     * @return Number representing whether or not to send email to the level technicians.
     */
    public Number sendTechEmail()
    {
        Number value = null;
        if (isManagerLevel() || isLeadTechLevel())
        {
            try
            {
                value = techGroup().subscriber().preference().defaultSendTechEmail();
            } catch (Exception e)
            {
                _logger.error(e,e);
            }
        } else
        {
            value = (Number) storedValueForKey("sendTechEmail");
        }
        return value;
    }

    public void setSendTechEmail(Number value)
    {
        takeStoredValueForKey(value, "sendTechEmail");
    }


    public boolean sendTechEmailBoolean()
    {
        return new Integer(1).equals(sendTechEmail());
    }

    public void setSendTechEmailBoolean(boolean value)
    {
        setSendTechEmail(new Integer(value? 1 : 0));
    }


    /**
     * If the level is not a hidden level (lead tech or manager level), this returns
     * whatever value is stored. If it is a hidden level, it returns null.
     * @return Number representing whether or not to send email to the level technician.
     */
    public Number sendLevelTechEmail()
    {
        Number value = null;
        // Hidden levels always return null here, so the Boolean form is false whatever is stored.
        if (isManagerLevel() || isLeadTechLevel())
        {
            value = null;
        } else
        {
            value = (Number) storedValueForKey("sendLevelTechEmail");
        }
        return value;
    }

    public void setSendLevelTechEmail(Number value)
    {
        takeStoredValueForKey(value, "sendLevelTechEmail");
    }


    public boolean sendLevelTechEmailBoolean()
    {
        return new Integer(1).equals(sendLevelTechEmail());
    }

    public void setSendLevelTechEmailBoolean(boolean value)
    {
        setSendLevelTechEmail(new Integer(value? 1 : 0));
    }


    /**
     * If the level is not a hidden level (lead tech or manager level), this returns
     * whatever value is stored. If it is a hidden level, it returns null.
     * @return Number representing whether or not to send email to the level group manager.
     */
    public Number sendGroupMgrEmail()
    {
        Number value = null;
        // As with the level-tech flag, hidden levels always return null here, so the Boolean form
        // is false.
        if (isManagerLevel() || isLeadTechLevel())
        {
            value = null;
        } else
        {
            value = (Number) storedValueForKey("sendGroupMgrEmail");
        }
        return value;
    }

    public void setSendGroupMgrEmail(Number value)
    {
        takeStoredValueForKey(value, "sendGroupMgrEmail");
    }


    public boolean sendGroupMgrEmailBoolean()
    {
        return new Integer(1).equals(sendGroupMgrEmail());
    }

    public void setSendGroupMgrEmailBoolean(boolean value)
    {
        setSendGroupMgrEmail(new Integer(value? 1 : 0));
    }


    /**
     * This is whether or not the specific assigned tech receives client update emails
     * for tickets in the level. This is a preference stored in the TechGroupLevel.
     *
     * @return Number representing whether or not the specific assigned tech receives
     * client update emails for tickets in the level.
     */
    public Number sendClientUpdateToTech()
    {
        return (Number) storedValueForKey("sendClientUpdateToTech");
    }

    public void setSendClientUpdateToTech(Number value)
    {
        takeStoredValueForKey(value, "sendClientUpdateToTech");
    }


    public boolean sendClientUpdateToTechBoolean()
    {
        return new Integer(1).equals(sendClientUpdateToTech());
    }

    public void setSendClientUpdateToTechBoolean(boolean value)
    {
        setSendClientUpdateToTech(new Integer(value? 1 : 0));
    }


    /**
     * This is whether or not level techs receive client update emails for tickets
     * that are unassigned (not being worked by a specific tech).
     * The default value is true when null. This is a preference stored in the TechGroupLevel.
     *
     * @return Number representing whether or not level techs receive client
     * update emails for tickets that are unassigned (not being worked by a specific tech).
     */
    public Number sendClientUpdateToLevelTechsIfUnassigned()
    {
        Number value = null;
         value = (Number) storedValueForKey("sendClientUpdateToLevelTechsIfUnassigned");
         // An unset value counts as on, so a missing column sends these emails.
         if ( value == null)    // default to true when first read
         {
             value = new Integer(1);
         }

        return value;
    }

    public void setSendClientUpdateToLevelTechsIfUnassigned(Number value)
    {
        takeStoredValueForKey(value, "sendClientUpdateToLevelTechsIfUnassigned");
    }


    public boolean sendClientUpdateToLevelTechsIfUnassignedBoolean()
    {
        return new Integer(1).equals(sendClientUpdateToLevelTechsIfUnassigned());
    }

    public void setSendClientUpdateToLevelTechsIfUnassignedBoolean(boolean value)
    {
        setSendClientUpdateToLevelTechsIfUnassigned(new Integer(value? 1 : 0));
    }


    /**
     * This is whether or not level techs receive client update emails for tickets
     * that are assigned (being worked by a specific tech).
     * This is a preference stored in the TechGroupLevel.
     *
     * @return Number representing whether or not level techs receive client
     * update emails for tickets that are assigned (being worked by a specific tech).
     */
    public Number sendClientUpdateToLevelTechs()
    {
        // Unlike the unassigned variant, null is not defaulted here, so an unset value reads as
        // false in the Boolean form.
        return (Number) storedValueForKey("sendClientUpdateToLevelTechs");
    }

    public void setSendClientUpdateToLevelTechs(Number value)
    {
        takeStoredValueForKey(value, "sendClientUpdateToLevelTechs");
    }


    public boolean sendClientUpdateToLevelTechsBoolean()
    {
        return new Integer(1).equals(sendClientUpdateToLevelTechs());
    }

    public void setSendClientUpdateToLevelTechsBoolean(boolean value)
    {
        setSendClientUpdateToLevelTechs(new Integer(value? 1 : 0));
    }


    /**
     * This is whether or not the group manager receives client update emails for tickets
     * in this level.
     *
     * @return Number representing whether or not the group manager receives
     * client update emails for tickets in this level.
     */
    public Number sendClientUpdateToGroupMgr()
    {
        Number value = null;

        value = (Number) storedValueForKey("sendClientUpdateToGroupMgr");

        return value;
    }

    public void setSendClientUpdateToGroupMgr(Number value)
    {
        takeStoredValueForKey(value, "sendClientUpdateToGroupMgr");
    }


    public boolean sendClientUpdateToGroupMgrBoolean()
    {
        return new Integer(1).equals(sendClientUpdateToGroupMgr());
    }

    public void setSendClientUpdateToGroupMgrBoolean(boolean value)
    {
        setSendClientUpdateToGroupMgr(new Integer(value? 1 : 0));
    }


    /**
     * This is not distinguished on a per-level basis; it always returns true.
     *
     * @return true if email should be sent to techs upon ticket creation.
     */
    public boolean isEmailSentToTechsOnClientTicketCreation()
    {

        return true;
    }


    /**
     * @return true if email should be sent to techs upon updates from the client
     * to an existing ticket.
     */
    public boolean isEmailSentToTechsOnClientTicketUpdates()
    {
        return SEND_TECH_EMAIL_UPON_ALL_CLIENT_UPDATES.equals(clientUpdateMailPref());
    }


    public Number clientUpdateMailPref()
    {
        Number value = (Number) storedValueForKey("clientUpdateMailPref");
        // An unset preference means emails go out on all client updates, not only on ticket
        // creation.
        if (value == null)
            value = SEND_TECH_EMAIL_UPON_ALL_CLIENT_UPDATES;
        return value;
    }

    public void setClientUpdateMailPref(Number value)
    {
        takeStoredValueForKey(value, "clientUpdateMailPref");
    }


    public Number emailManagerOnEscalation()
    {
        // Null reads as 0, meaning the manager is not emailed on escalation.
        return (Number) (storedValueForKey("emailManagerOnEscalation")==null? new Integer(0) : storedValueForKey("emailManagerOnEscalation"));
    }

    public void setEmailManagerOnEscalation(Number value)
    {
        takeStoredValueForKey(value, "emailManagerOnEscalation");
    }

    /**
     * @return true if this level is the top level of the parent group.
     */
    public boolean isTopLevel()
    {
        return this.equals(techGroup().topLevel());
    }


    public String levelLabelCss()
    {
        // Levels 5 and above share the last style, and so do the hidden levels, which report 99 or
        // 100.
        switch (level().intValue())
        {
        case 1:
            return "levelLabel one";
        case 2:
            return "levelLabel two";
        case 3:
            return "levelLabel three";
        case 4:
            return "levelLabel four";
        default:
            return "levelLabel five";
        }
    }




    public Number ignoreLocationAndDepartment()
    {
        // Null reads as 0, meaning location and department are not ignored.
        return (Number) (storedValueForKey("ignoreLocationAndDepartment")==null? new Integer(0) : storedValueForKey("ignoreLocationAndDepartment"));
    }

    public void setIgnoreLocationAndDepartment(Number value)
    {
        takeStoredValueForKey(value, "ignoreLocationAndDepartment");
    }
}
