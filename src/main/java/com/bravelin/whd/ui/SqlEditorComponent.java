/*
 * Admin page that runs a raw SQL statement from sqlCommand over a JDBC connection taken from a
 * newly built object store coordinator, and turns the result into string rows for display.
 * executeSql resets the output fields, prepends the command to the history, executes it and either
 * fills columnNames and sqlResultRows, limited by maxRows and maxFieldWidth, or reports the update
 * count. didAuthenticate refuses the page in hosted, demo and live demo modes, and every outcome
 * or error is shown through dialogMessageObject.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.DialogMessage;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.RowColorGenerator;
import com.bravelin.whd.AppProperties;
import com.bravelin.whd.Preference;
import com.bravelin.whd.Tech;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.eoaccess.EOAdaptorChannel;
import com.brimemex.eocontrol.EOObjectStoreCoordinator;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;

import er.extensions.components.ERXComponent;
import er.extensions.eof.ERXObjectStoreCoordinator;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;

import org.apache.log4j.Logger;

public class SqlEditorComponent extends ERXComponent {
    private static Logger _logger = LoggerUtils.getLogger(MergeDuplicateClientsComponent.class);
    
    private static final int DEFAULT_MAX_FIELD_WIDTH = 100;
    private static final int DEFAULT_MAX_ROWS = 500;
    
    public SqlEditorComponent(WOContext context) {
        super(context);
        // init() uses rowColorGenerator and dialogMessageObject, which Java initializes before
        // this constructor body runs even though they are declared further down.
        init();
    }

    public boolean synchronizesVariablesWithBindings() {
        // Returning false turns off automatic binding synchronization, so the fields are set only
        // by the component itself and the form.
        return false;
    }

    public void init() {
        rowColorGenerator.reset();
        dialogMessageObject.displayWarningMessage("This tool enables you to directly query and update the Web Help Desk database with raw SQL statements.<br/><br/>Do not use this if you are not sure what you are doing!");
    }
    
    
    public RowColorGenerator rowColorGenerator = new RowColorGenerator();
    
    public DialogMessage dialogMessageObject = new DialogMessage(this);
    
    public boolean isStarted;
    
    public boolean willLogout() {
        return true;
    }

    public boolean didAuthenticate() {
        boolean allow = true;
        // Any one of hosted, demo or live demo mode refuses access.
        if (AppProperties.isHosted() || AppProperties.isDemo() || AppProperties.isLiveDemo()) {
            allow = false;
        } 
        return allow;
    }
    
    public Preference preference;
    public Tech currentTech;
    public String sqlCommand;
    public int sqlResultsRowCount;
    
    public NSArray<String> columnNames;
    public String aColumnName;

    public NSArray<NSArray<String>> sqlResultRows;
    public NSArray<String> aSqlResultRow;
    public String aSqlResultRowValue;
    
    public String commandHistoryString = "";
    public String maxFieldWidthString = String.valueOf(DEFAULT_MAX_FIELD_WIDTH);
    public String maxRowsString = String.valueOf(DEFAULT_MAX_ROWS);
    
    /**
     * Empty, null or non-numeric text yields 0, for example "abc" gives 0 and "250" gives 250;
     * negative numbers pass through unchanged.
     */
    private int intValueForString(String str) {
        int value = 0;
        
        if (!MDSUtils.isEmptyOrNullString(str)) {
            try {
                value = Integer.parseInt(str);
            } catch (Exception e) {
                value = 0;
            }
        }
        
        return value;
    }
    
    public WOComponent executeSql() {
        rowColorGenerator.reset();
        
        columnNames = NSArray.emptyArray();
        sqlResultRows = NSMutableArray.emptyArray();
        
        sqlResultsRowCount = 0;
        
        // A limit of 0 or below means unlimited: maxRows <= 0 reads every row, and maxFieldWidth
        // only cuts when above 0.
        int maxRows = intValueForString(maxRowsString);
        int maxFieldWidth = intValueForString(maxFieldWidthString);
        
        if (maxRows == 0)
            maxRowsString = "";
        
        if (maxFieldWidth == 0)
            maxFieldWidthString = "";
        
        if (!MDSUtils.isEmptyOrNullString(sqlCommand)) {
            // Update the command history string
            if (!MDSUtils.isEmptyOrNullString(commandHistoryString)) {
                // Newest command comes first: after "SELECT 1", running "SELECT 2" gives "SELECT
                // 2\nSELECT 1".
                commandHistoryString = "\n" + commandHistoryString;
            }
            commandHistoryString = sqlCommand + commandHistoryString;
            
            // A separate coordinator is built for each run, locked while its channel is used, then
            // unlocked and disposed in the finally block.
            EOObjectStoreCoordinator osc = new ERXObjectStoreCoordinator(true);
            osc.lock();
            Statement statement = null;
            try {
                EOAdaptorChannel channel = MDSDatabaseUtils.adaptorChannelForObjectStoreCoordinatorAndModelNamed(osc, "dbwhd");
                Connection jdbcConnection = MDSDatabaseUtils.jdbcConnectionFromAdaptorChannel(channel);
                statement = jdbcConnection.createStatement();
                // execute() returns true when the statement produced a result set and false for an
                // update count.
                boolean isResultSetReturned = statement.execute(sqlCommand);
                if (isResultSetReturned) {
                    
                    NSMutableArray<NSArray<String>> resultRows = new NSMutableArray<NSArray<String>>();
                    
                    ResultSet rs = statement.getResultSet();
                    ResultSetMetaData rsmd = rs.getMetaData();
                    int colCount = rsmd.getColumnCount();
                    
                    NSMutableArray<String> colNames = new NSMutableArray<String>(colCount);
                    // JDBC column indexes start at 1, so the loop runs from 1 to colCount
                    // inclusive.
                    for (int i=1;i<=colCount;i++) {
                        colNames.addObject(rsmd.getColumnName(i));
                    }
                    // set the column name results
                    columnNames = colNames;

                    int rowCount = 0;
                    // rs.next() is evaluated first; with maxRows 500, after 500 rows the cursor
                    // advances to row 501, the limit check fails and that row is not added.
                    while (rs.next() && (maxRows <= 0 || rowCount + 1 <= maxRows)) {
                        rowCount++; // row count = number of rows added
                        
                        NSMutableArray<String> aResultRow = new NSMutableArray<String>(colCount);
                        resultRows.addObject(aResultRow);
                        
                        for (int i=1;i<=colCount;i++) {
                            Object colValue = rs.getObject(i);
                            
                            // SQL NULL is shown as the text "null".
                            String stringValue = colValue == null? "null" : colValue.toString();
                            
                            if (maxFieldWidth > 0) {
                                stringValue = MDSUtils.cutoffString(stringValue, maxFieldWidth);
                            }
                            
                            aResultRow.addObject(stringValue);
                        }
                    }
                    sqlResultRows = resultRows;
                    // The count is the number of rows shown, which is smaller than the result set
                    // when the row limit stopped the loop.
                    sqlResultsRowCount = rowCount;
                    
                } else {
                    
                    dialogMessageObject.displayInfoMessage("" + statement.getUpdateCount() + " record(s) were updated.");
                    sqlResultsRowCount = 0;
                }
                statement.close();
            } catch (Exception e) {
                // The command was already added to the history, so failed statements remain
                // listed.
                dialogMessageObject.displayErrorMessage(MDSUtils.beautifiedMessageForThrowable(e));
            } finally {
                if (statement != null) {
                    try {
                        // Closing again here covers the case where an exception skipped the close
                        // above.
                        statement.close();
                    } catch (Exception closeException) {
                        _logger.debug("Could not close statement", closeException);
                    }
                }
                osc.unlock();
                osc.dispose();
            }
        }
        return null;
    }
}
