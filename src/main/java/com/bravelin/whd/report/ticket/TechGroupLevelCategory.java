/*
 * Report category that groups by tech group level and builds its items itself rather than through
 * a descriptor fetch. createCategoryItems reads the subscriber's tech groups through the report's
 * editing context and finds the highest visible level. It then emits one qualifier-backed
 * CategoryItem per level, followed by manager and lead tech items.
 */
package com.bravelin.whd.report.ticket;

import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Report;
import com.bravelin.whd.TechGroup;
import com.bravelin.whd.TechGroupLevel;
import com.brimemex.eocontrol.EOQualifier;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableArray;

import java.io.Serializable;
import java.util.Collection;

public class TechGroupLevelCategory extends AbstractCategory implements Serializable {
    private static final long serialVersionUID = 1L;

    public TechGroupLevelCategory() {
    }

    public TechGroupLevelCategory(Report report, HelpdeskUser currentUser, NSDictionary<String, String> translationDict) {
        super(report, currentUser, translationDict);
    }

    public String name() {
        return translationDict().objectForKey("lbl.techGroupLevel");
    }

    public int categoryId() {
        return 114;
    }

    public int sqlFetchPriority() {
        return 2;
    }

    protected NSArray createCategoryItems() {
        // Creates one item per level from 0 (no tech group) up to the highest visible level of the
        // subscriber's tech groups, followed by the manager and lead tech items.

        int maxLevel = 0;
        Report report = report();
        // The report supplies both the editing context and the subscriber id for the fetch below,
        // so a missing report fails fast with a RuntimeException.
        if (report == null) {
            throw new RuntimeException("INTERNAL ERROR: Attempt to create categoryItems without setting report for category " + this);
        }
        Collection<TechGroup> techGroups = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(report.editingContext(), "TechGroup", "TechGroups", new NSDictionary(report.subscriberId(), "subscriberId"));

        // Find the highest level among the visible tech group levels of the subscriber's tech groups
        for (TechGroup aTechGroup : techGroups) {
            for (TechGroupLevel aTechGroupLevel: aTechGroup.techGroupLevels()) {
                // Hidden levels and levels with a null number are ignored, so maxLevel stays 0 if
                // none remain. For example, visible levels 1 and 3 plus a hidden 5 give maxLevel
                // 3.
                if ((aTechGroupLevel.isHidden() == false) && (aTechGroupLevel.level() != null)) {
                    if (aTechGroupLevel.level().intValue() > maxLevel) {
                        maxLevel = aTechGroupLevel.level().intValue();
                    }
                }
            }
        }

        NSMutableArray catItems = new NSMutableArray();
        // Every level from 0 to maxLevel gets an item even if no group uses it. With maxLevel 3
        // this yields levels 0 to 3, and six items in total once manager and lead tech are added.
        for (int techGroupLevel = 0; techGroupLevel <= maxLevel; techGroupLevel++) {
            String techGroupLbl = translationDict().objectForKey("lbl.techGroup");
            // Only level 0 uses the translated tech group label; the other levels get fixed text
            // such as Level 2.
            String techGroupLevelLabel = (techGroupLevel == 0) ? ("No " + techGroupLbl) : ("Level " + techGroupLevel);
            EOQualifier qual;
            if (techGroupLevel == 0) {
                qual = EOQualifier.qualifierWithQualifierFormat("techGroupLevel = nil", null);
            } else {
                qual = EOQualifier.qualifierWithQualifierFormat("techGroupLevel.level = " + techGroupLevel, null);
            }
            // The item key joins the category id and the level, for example 114_2 for level 2.
            catItems.addObject(new CategoryItem(report, this, new Integer(techGroupLevel), techGroupLevelLabel, qual, categoryId() + "_" + techGroupLevel));
        }
        EOQualifier qual = EOQualifier.qualifierWithQualifierFormat("techGroupLevel.managerLevel = 1", null);
        // Manager and lead tech items match on flags of the tech group level rather than on its
        // number.
        catItems.addObject(new CategoryItem(report, this, new Integer(TechGroupLevel.MANAGER_LEVEL), "Manager", qual, categoryId() + "_" + TechGroupLevel.MANAGER_LEVEL));
        qual = EOQualifier.qualifierWithQualifierFormat("techGroupLevel.leadTechLevel = 1", null);
        String leadTechLbl = translationDict().objectForKey("lbl.leadTech");
        catItems.addObject(new CategoryItem(report, this, new Integer(TechGroupLevel.LEAD_TECH_LEVEL), leadTechLbl, qual, categoryId() + "_" + TechGroupLevel.LEAD_TECH_LEVEL));
        return catItems;
    }
}
