package com.bravelin.whd.ui;

import com.bravelin.whd.Session;
import com.brimemex.appserver.WOContext;

/**
 * Delivers a plain text file that can be used as an import template.
 *
 * The header string is assembled by the function <code>buildHeaderString</code>, 
 * which behaves differently depending on the value of the 
 * <code>templateType</code> attribute.
 *
 */
public class TemplateTSV extends TSVComponent {

    /** holds value of property headerString */
    public String headerString;
    /** holds value of property templateType */
    public int templateType;
    /** static defining number for parts import file */
    public static final int PART_TEMPLATE = 1;
    /** static defining number for inventory import file */
    public static final int INVENTORY_TEMPLATE = 2;
    /** static defining number for users import file */
    public static final int CLIENT_TEMPLATE = 3;
    /** static defining number for assets import file */
    public static final int ASSET_TEMPLATE = 4;
    /** static defining number for tickets import file */
    public static final int TICKET_TEMPLATE = 5;

    public TemplateTSV(WOContext context) {
        super(context);
    }

    /**
     * Set template type so we know which type of header to build
     * @param newTemplateType the template type
     */
    public void setTemplateType(int newTemplateType) {
        // This only stores the type. buildHeaderString must run afterwards to produce the matching
        // header and file name.
        templateType = newTemplateType;
    }

    /**
     * Build the header string and file name dependent on templateType.
     */
    public void buildHeaderString() {

        // A type matching no constant leaves headerString and the file name untouched, so they
        // keep any earlier value or stay null.
        switch (templateType) {
            // ********** PARTS ************
            case PART_TEMPLATE:
                // The note is written as one more tab-separated cell after the five columns, so
                // the header row has six cells.
                headerString = "PART NUMBER\tMANUFACTURER\tDESCRIPTION\tOUR COST\tCUSTOMER COST" + "\t" + "NOTE: All columns are required. Make sure to save the import list as TAB SEPARATED VALUES.";
                setFilename("Part_Import_Template.txt");
                break;

            // ********** INVENTORY ************
            case INVENTORY_TEMPLATE:
                headerString = "PART NUMBER\tINVENTORY LOCATION\tCOUNT" + "\t" + "NOTE: Part numbers with no match will be skipped. Make sure to save the import list as TAB SEPARATED VALUES.";
                setFilename("Inventory_Import_Template.txt");
                break;
            // ********** USERS ************
            case CLIENT_TEMPLATE:
                // This template has no note cell: 18 columns, from FIRST_NAME to CUSTOM_4.
                headerString = "FIRST_NAME" + "\t" + "LAST_NAME" + "\t" + "USER_NAME" + "\t" + "EMAIL" + "\t" + "PASSWORD" + "\t" + "PHONE" + "\t" + "PHONE_2" + "\t" + "LOCATION" + "\t" + "ROOM" + "\t" + "DEPARTMENT" + "\t" + "ADDRESS" + "\t" + "CITY" + "\t" + "STATE" + "\t" + "ZIP" + "\t" + "CUSTOM_1" + "\t" + "CUSTOM_2" + "\t" + "CUSTOM_3" + "\t" + "CUSTOM_4";
                setFilename("Client_Import_Template.txt");
                break;

            case ASSET_TEMPLATE:		// ********** ASSETS ************
                headerString = "ASSET NUMBER\tASSET TYPE\tMANUFACTURER\tMODEL\tLOCATION\tROOM\tDEPARTMENT\tCLIENT E-MAIL\tSTATUS TYPE" +
                        "\tSERIAL NO.\tVERSION\tNETWORK ADDRESS\tNETWORK NAME\tMAC ADDRESS\tNOTES" +
                        "\tSERVICE CONTRACT(Y/N)\tWARRANTY TYPE NAME\tPURCHASE DATE (yyyy-mm-dd)\tAUDIT DATE (yyyy-mm-dd)" +
                        "\tCUSTOM 1\tCUSTOM 2\tCUSTOM 3\tCUSTOM 4";
                setFilename("Asset_Import_Template.txt");
                break;
            case TICKET_TEMPLATE:
                // Asterisks mark the required columns. The date format in the note comes from the
                // current tech's business zone, so this case needs a session with a current tech.
                headerString = "TICKET_ID" + "\t" + "*OPEN_DATE" + "\t" + "DUE_DATE" + "\t" + "CLOSE_DATE" + "\t" + "STATUS_TYPE" + "\t" + "CLIENT_KEY" +
                        "\t" + "LOCATION" + "\t" + "ROOM" + "\t" + "DEPARTMENT" + "\t" + "*PROBLEM_TYPE" + "\t" + "PROBLEM_SUBTYPE" + "\t" + "PRIORITY_TYPE" +
                        "\t" + "SUBJECT" + "\t" + "*PROBLEM_REPORT" + "\t" + "*TECH_USERNAME" + "\t" + "JOB_TIME_IN_MINUTES" + "\t" + "TECH_NOTE" +
                        "\t" + "CUSTOM_1" + "\t" + "CUSTOM_2" + "\t" + "CUSTOM_3" + "\t" + "CUSTOM_4" +
                        "\t" + "NOTE: Asterisk (*) indicates required fields. Dates should be in " +
                        ((Session) session()).currentTech().resolvedBusinessZone().customDateFormat() + " format." +
                        " Make sure to save the import file as TAB SEPARATED VALUES. Tech notes should be merged into a single field.";
                setFilename("Ticket_Import_Template.txt");
                break;
        }
    }
}
