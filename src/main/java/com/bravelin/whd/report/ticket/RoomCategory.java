/*
 * Supplies the room category for ticket reports. Its items come from a fetch of Room records, and
 * each item gets a qualifier that matches tickets by room name and location. A null room object
 * stands for the unassigned item.
 */
package com.bravelin.whd.report.ticket;

import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Report;
import com.bravelin.whd.Room;
import com.brimemex.eocontrol.EOQualifier;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;

import er.extensions.eof.ERXQ;

import java.io.Serializable;

public class RoomCategory extends AbstractCategory implements Serializable {
    private static final long serialVersionUID = 1L;

    public RoomCategory() {
    }

    public RoomCategory(Report report, HelpdeskUser currentUser, NSDictionary<String, String> translationDict) {
        super(report, currentUser, translationDict);
    }

    public int categoryId() {
        return 140;
    }

    protected NSArray createCategoryItems() {
        // The null room represents the "Unassigned" item: no room, an empty room or no location.
        CategoryItemQualifierProvider qualifierProvider = new CategoryItemQualifierProvider() {
            public EOQualifier qualifierForDescriptorAndObject(CategoryItemFetchDescriptor descriptor, Object object) {
                EOQualifier qual;
                Room aRoom = (Room)object;
                if (aRoom == null) {
                    // The three conditions are ORed, so a ticket that has a room name but no
                    // location also falls into the unassigned item.
                    qual = ERXQ.isNull("room").or(ERXQ.equals("room", "")).or(ERXQ.isNull("location"));
                } else {
                    // The room name is matched case-insensitively with a like test, while the
                    // location must be equal, so rooms with the same name in different locations
                    // stay separate items.
                    qual = ERXQ.likeInsensitive("room", aRoom.roomName()).and(ERXQ.equals("location", aRoom.location()));
                }
                return qual;
            }
        };
        // The "Unassigned" label and the qualifier provider above are passed together with the
        // descriptor, so the qualifier of every item, including the null one, is produced by that
        // provider.
        return fetchCategoryItemsForFetchDescriptor(new CategoryItemFetchDescriptor("Room", "locationRoomName", "Rooms", "room"), true, "Unassigned", qualifierProvider);
    }

    public String name() {
        return "Room";
    }

    public int sqlFetchPriority() {
        return 2;
    }
}
