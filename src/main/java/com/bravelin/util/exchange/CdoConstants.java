/*
 * Groups several sets of named integer ids behind the shared CdoType interface. Its single method,
 * getFieldId, lets callers handle folders, field types and property tags the same way. FolderType
 * pairs each folder with a display name and an id. FieldType also maps an id back to its constant
 * through findTypeForFieldId. PropTags holds one property tag.
 */
package com.bravelin.util.exchange;

public interface CdoConstants {
    /**
     * Each id equals the constant's position in declaration order, from CALENDAR 0 to TOTAL 9.
     * toString returns the display name, so string concatenation prints "Sent Items" rather than
     * SENT_ITEMS.
     */
    enum FolderType implements CdoType {
        CALENDAR ("Calendar",0),
        INBOX ("Inbox",1),
        OUTBOX ("Outbox",2),
        SENT_ITEMS ("Sent Items",3),
        DELETED_ITEMS ("Deleted Items",4),
        CONTACTS ("Contacts",5),
        JOURNAL ("Journal",6),
        NOTES ("Notes",7),
        TASKS ("Tasks",8),
        TOTAL ("Total",9);
        private String _folderName;
        private int _fieldId;

        FolderType(String folderName, int fieldId) {
            _folderName = folderName;
            _fieldId = fieldId;
        }
        public String folderName() {return _folderName;}
        public int getFieldId() {return _fieldId;}
        public String toString() {return _folderName;}
    }

    enum FieldType implements CdoType {
        /**
         * The ids are not contiguous: 9, 10 and 12 have no constant, and neither does any value
         * from 14 to 64 or from 66 to 8191.
         */
        Empty (0), Null (1), Integer (2), Long (3), Single(4),
        Double (5), Currency (6), Date (7), String (8),
        Boolean(11), Data (13), Blob (65), Array (8192);

        private int _fieldId;

        FieldType(int fieldId) {_fieldId = fieldId;}
        public int getFieldId() {return _fieldId;}
        /**
         * Reverse lookup that compares the id against each constant in turn. An id with no
         * constant, such as 9, returns null instead of throwing, so callers must check the result.
         */
        public static FieldType findTypeForFieldId(int fieldId) {
            if (FieldType.String.getFieldId() == fieldId) return FieldType.String;
            if (FieldType.Boolean.getFieldId() == fieldId) return FieldType.Boolean;
            if (FieldType.Empty.getFieldId() == fieldId) return FieldType.Empty;
            if (FieldType.Null.getFieldId() == fieldId) return FieldType.Null;
            if (FieldType.Integer.getFieldId() == fieldId) return FieldType.Integer;
            if (FieldType.Long.getFieldId() == fieldId) return FieldType.Long;
            if (FieldType.Single.getFieldId() == fieldId) return FieldType.Single;
            if (FieldType.Double.getFieldId() == fieldId) return FieldType.Double;
            if (FieldType.Currency.getFieldId() == fieldId) return FieldType.Currency;
            if (FieldType.Date.getFieldId() == fieldId) return FieldType.Date;
            if (FieldType.Data.getFieldId() == fieldId) return FieldType.Data;
            if (FieldType.Blob.getFieldId() == fieldId) return FieldType.Blob;
            if (FieldType.Array.getFieldId() == fieldId) return FieldType.Array;
            return null;
        }
    }

    enum PropTags implements CdoType {
        HasAttachments (0x0E1B000B);
        private int _fieldId;
        PropTags(int fieldId) {_fieldId = fieldId;}
        public int getFieldId() {return _fieldId;}
    }

    interface CdoType {
        int getFieldId();
    }
}
