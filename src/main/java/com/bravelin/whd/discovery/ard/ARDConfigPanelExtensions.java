/*
 * Reads and writes SQLite database settings as arguments on the bound discovery connection, and
 * passes a default with each read. The selection flag is a Boolean argument, which the panel sees
 * as a 1/0 number.
 */
package com.bravelin.whd.discovery.ard;

import com.bravelin.util.MDSPlugInComponent;
import com.bravelin.whd.DiscoveryConnection;
import com.bravelin.whd.util.DisplayGroupItemHandler;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;

public class ARDConfigPanelExtensions extends MDSPlugInComponent
{
  public DiscoveryConnection discoveryConnection()
  {
    return (DiscoveryConnection) valueForBinding("discoveryConnection");
  }

  public DisplayGroupItemHandler displayGroupItemHandler()
  {
    return (DisplayGroupItemHandler) valueForBinding("displayGroupItemHandler");
  }

  public ARDConfigPanelExtensions(WOContext context) {
    super(context);
  }

  public Number isSqliteDatabaseInteger()
  {
    Boolean sel = (Boolean) discoveryConnection().argForKey("isSqliteDatabase", ARDDiscoveryEngine.PREF_IS_SQLITE_DB_DEFAULT);
    // A null or FALSE argument gives 0; only Boolean.TRUE gives 1.
    return new Integer(Boolean.TRUE.equals(sel) ? 1: 0);
  }
  
  public void setIsSqliteDatabaseInteger(Number sel)
  {
    // Only an Integer equal to 1 stores TRUE; a Long 1, a null or any other value stores FALSE.
    discoveryConnection().setArgForKey(new Integer(1).equals(sel) ? Boolean.TRUE : Boolean.FALSE, "isSqliteDatabase");
  }

  public void setSqliteDatabaseFilename(String fname)
  {
    discoveryConnection().setArgForKey(fname, "sqliteDatabaseFilename");
  }

  public String sqliteDatabaseFilename()
  {
    // This default path is returned when the connection supplies no filename argument.
    return (String) discoveryConnection().argForKey("sqliteDatabaseFilename", "/var/db/RemoteManagement/RMDB/rmdb.sqlite3");
  }

  /**
   * Returns null, so the action yields no other component.
   */
  public WOComponent versionSelectionWasChanged()
  {
    return null;
  }
}
