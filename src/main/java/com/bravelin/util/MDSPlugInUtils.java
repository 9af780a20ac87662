package com.bravelin.util;

import com.brimemex.eoaccess.EOAdaptorChannel;
import com.brimemex.eoaccess.EOEntity;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class MDSPlugInUtils {

    private static Logger _logger = LoggerUtils.getLogger(MDSPlugInUtils.class);

    // *** Utilities ***

    /**
     * Detects the nullable columns of the table behind a plug-in entity, using
     * the JDBC metadata of the adaptor channel.
     * 
     * @param adaptorChannel channel whose JDBC metadata is queried
     * @param entity entity whose external table is examined
     * @param lowerCaseIdentifiers whether to look up the table name in lower case
     * @return the upper-cased names of the nullable columns
     * @throws SQLException
     */

    public static NSArray nullableColumnsDetectedForEntity(
            EOAdaptorChannel adaptorChannel, EOEntity entity,
            boolean lowerCaseIdentifiers) throws SQLException {

        // An empty array is returned when no columns match, for example when the table name is not
        // found.
        NSMutableArray nullableColumns = new NSMutableArray();

        DatabaseMetaData metaData = MDSDatabaseUtils
                .jdbcMetaDataFromAdaptorChannel(adaptorChannel);

        String externalName = entity.externalName();

        // getColumns compares the table name with the stored name, so its case must match the case
        // the database uses.
        if (lowerCaseIdentifiers) {
            externalName = externalName.toLowerCase();
        }

        ResultSet rs = null;

        try {

            // A null catalog and schema do not narrow the search. "_" and "%" in the table name
            // act as wildcards, and "%" selects every column.
            rs = metaData.getColumns(null, null,
                    externalName, "%");

            rs.getMetaData();

            String columnName;
            int nullable;

            while ((rs != null) && (rs.next()) ) {

                nullable = rs.getInt("NULLABLE");
                columnName = rs.getString("COLUMN_NAME");

                // 1 is DatabaseMetaData.columnNullable. Columns reported as no-nulls (0) or
                // nullable-unknown (2) are excluded.
                if (1 == nullable) {

                    if (columnName != null) {

                        // Names are upper-cased so callers get one case regardless of the
                        // database.
                        nullableColumns.addObject(columnName
                                .toUpperCase());

                    } else {

                        _logger.error(
                                "ERROR: Encountered nullable column with no name in table '"
                                        + entity.externalName() + "'");
                    }
                }
            }

        } finally {

            // Closed even when iteration throws. A close failure is only logged, so it never
            // replaces the original exception.
            if (rs != null) {

                try {
                    rs.close();

                } catch (Exception e) {
                    _logger.warn(
                            "Error encountered while attempting to clsoe result set: "
                                    + e, e);
                }
            }
        }

        return nullableColumns;
    }

}
