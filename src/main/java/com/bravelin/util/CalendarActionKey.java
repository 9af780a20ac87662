/*
 * Packs a type code, an entity id and a subscriber id into one 32-bit int action key and reads
 * them back. The int constructor range-checks each field, combines the fields and passes the
 * result to setAction. The accessors decode action() with the same bit widths, so changing a width
 * changes how every existing key decodes.
 */
package com.bravelin.util;

import com.bravelin.util.license.ActionKey;
import com.bravelin.util.license.InvalidKeyException;

import org.apache.log4j.Logger;

public class CalendarActionKey extends ActionKey {
    protected static Logger _logger = LoggerUtils.getLogger(CalendarActionKey.class);

    public static final int TYPE_BITS = 4;
    public static final int ID_BITS = 17;
    public static final int SUBSCRIBER_BITS = 11;

    public CalendarActionKey(String aKeyString) throws InvalidKeyException {
        super(aKeyString);
    }

    public CalendarActionKey(String aKeyString, String licenseName) throws InvalidKeyException {
        super(aKeyString, licenseName);
    }

    public CalendarActionKey(int type, int entityId, int subscriberId) throws InvalidKeyException {
        this(type, entityId, subscriberId, null);
    }

    public CalendarActionKey(int type, int entityId, int subscriberId, String licenseName) throws InvalidKeyException {
        // Check for value overruns
        int maxType = (1 << TYPE_BITS) - 1;
        int maxId = (1 << ID_BITS) - 1;
        int maxSubscriberId = (1 << SUBSCRIBER_BITS) - 1;
        // The limits follow the widths: type up to 15, entityId up to 131071 and subscriberId up
        // to 2047. A larger value would spill into the neighbouring field.
        if (type > maxType) {
            throw new RuntimeException("CalendarActionKey type '" + type + "' exceeds maximum value of " + maxType);
        }
        if (entityId > maxId) {
            throw new RuntimeException("CalendarActionKey id '" + entityId + "' exceeds maximum value of " + maxId);
        }
        if (subscriberId > maxSubscriberId) {
            throw new RuntimeException("CalendarActionKey subscriberId '" + subscriberId + "' exceeds maximum value of " + maxSubscriberId);
        }

        // Construct and set int action key value
        int action = (type << (ID_BITS + SUBSCRIBER_BITS)) | (entityId << SUBSCRIBER_BITS) | subscriberId;
        // Example: type 3, entity 5 and subscriber 7 give (3 << 28) | (5 << 11) | 7 = 805306368 +
        // 10240 + 7 = 805316615.
        setAction(action, licenseName);
    }

    public int typeId() {
        int shiftBits = ID_BITS + SUBSCRIBER_BITS;
        // The unsigned shift stops a type of 8 or more, which sets the sign bit, from decoding as
        // a negative number.
        return super.action() >>> shiftBits;
    }

    public int entityId() {
        int shiftBits = SUBSCRIBER_BITS;
        int mask = (1 << ID_BITS) - 1;
        return (super.action() >>> shiftBits) & mask;
    }

    public int subscriberId() {
        int mask = (1 << SUBSCRIBER_BITS) - 1;
        return super.action() & mask;
    }

}
