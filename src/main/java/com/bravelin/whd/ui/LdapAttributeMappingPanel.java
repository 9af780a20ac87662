/*
 * Builds the data behind an LDAP attribute-mapping form. A family of show predicates decides which
 * fixed-value selectors, LDAP-attribute selectors and "add new" checkboxes appear. In edit mode
 * with schema detection on, the component asks the server for its schema names, then for the
 * attribute names of the chosen schema, and exposes them as value and label arrays.
 * appendToResponse runs the fetch before rendering and then clears a once-per-cycle flag. The
 * cached schema list, last schema name, last edit mode and last connection stay on the instance
 * across requests and decide when another server round trip is needed.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSLdapClient;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Company;
import com.bravelin.whd.Department;
import com.bravelin.whd.LdapConnection;
import com.bravelin.whd.Location;
import com.brimemex.appserver.WOActionResults;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WORequest;
import com.brimemex.appserver.WOResponse;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableDictionary;

import javax.naming.NamingException;

import org.apache.log4j.Logger;

public class LdapAttributeMappingPanel extends AbstractLdapConfigPanel {
	protected static Logger _logger = LoggerUtils.getLogger(LdapAttributeMappingPanel.class);

	public Location aLocation;

	public Department aDepartment;

	public Company aCompany;

	private NSArray _schemaNames;
	private NSArray _labelsOfAttributesInCustomSchema;
	private NSArray _valuesOfAttributesInCustomSchema;
	public String aSchemaName;

	private Boolean _prevEditMode;
	private LdapConnection _prevLdapConnection;
	/**
	 * Set once a fetch pass has run in edit mode with detection on, so a second call in the same
	 * cycle (toggleDetection, then rendering) skips the server.
	 */
	private boolean _alreadyRetrievedMetaDataThisResponseCycle;

	/**
	 * Last schema whose attributes came back non-empty; it lets an unchanged schema skip a new
	 * attribute query.
	 */
	private String _prevSchemaName;

	public LdapAttributeMappingPanel(WOContext context) {
		super(context);
	}

	@Override
	public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		_retrieveMetaDataIfNecessary();
		super.appendToResponse(aResponse, aContext);
		// Reset only after rendering, so the next request cycle may query the server again.
		_alreadyRetrievedMetaDataThisResponseCycle = false;
	}

	@Override
	public WOActionResults invokeAction(WORequest aRequest, WOContext aContext) {
		return super.invokeAction(aRequest, aContext);
	}

	/**
	 * Each show predicate below follows one rule: in edit mode every control is shown; otherwise
	 * only configured ones are. For example, a connection with the fixed-location flag on but no
	 * fixed location set hides this selector outside edit mode.
	 */
	public boolean showFixedLocationSelection() {
		return Boolean.TRUE.equals(displayGroupItemHandler().editMode()) || ldapConnection().isFixedLocation() && ldapConnection().fixedLocation() != null;
	}

	public boolean showLdapLocationSelection() {
		return Boolean.TRUE.equals(displayGroupItemHandler().editMode()) || !ldapConnection().isFixedLocation() && !MDSUtils.isEmptyOrNullString(ldapConnection().locationAttribute());
	}

	public boolean showFixedDepartmentSelection() {
		return Boolean.TRUE.equals(displayGroupItemHandler().editMode()) || ldapConnection().isFixedDepartment() && ldapConnection().fixedDepartment() != null;
	}

	public boolean showLdapDepartmentSelection() {
		return Boolean.TRUE.equals(displayGroupItemHandler().editMode()) || !ldapConnection().isFixedDepartment() && !MDSUtils.isEmptyOrNullString(ldapConnection().departmentAttribute());
	}

	public boolean showFixedCompanySelection() {
		return Boolean.TRUE.equals(displayGroupItemHandler().editMode()) || ldapConnection().isFixedCompany() && ldapConnection().fixedCompany() != null;
	}

	public boolean showLdapCompanySelection() {
		return Boolean.TRUE.equals(displayGroupItemHandler().editMode()) || !ldapConnection().isFixedCompany() && !MDSUtils.isEmptyOrNullString(ldapConnection().companyAttribute());
	}

	public boolean showAddNewLocationsCheckbox() {
		return Boolean.TRUE.equals(displayGroupItemHandler().editMode()) || !MDSUtils.isEmptyOrNullString(ldapConnection().locationAttribute());
	}

	public boolean showAddNewCompaniesCheckbox() {
		return Boolean.TRUE.equals(displayGroupItemHandler().editMode()) || !MDSUtils.isEmptyOrNullString(ldapConnection().companyAttribute());
	}

	public boolean showAddNewRoomsCheckbox() {
		return Boolean.TRUE.equals(displayGroupItemHandler().editMode()) || !MDSUtils.isEmptyOrNullString(ldapConnection().roomAttribute());
	}

	public boolean showAddNewDepartmentsCheckbox() {
		return Boolean.TRUE.equals(displayGroupItemHandler().editMode()) || !MDSUtils.isEmptyOrNullString(ldapConnection().departmentAttribute());
	}

	/**
	 * True only when detection is on and at least one attribute name is cached; an empty server
	 * answer counts as false.
	 */
	public boolean gotAttributesForCustomSchema() {
		return ldapConnection().detectSchemaBoolean() && _valuesOfAttributesInCustomSchema != null && _valuesOfAttributesInCustomSchema.count() > 0;
	}

	public NSArray schemaNames() {
		return _schemaNames;
	}

	public NSArray labelsOfAttributesInCustomSchema() {
		return _labelsOfAttributesInCustomSchema;
	}

	public NSArray valuesOfAttributesInCustomSchema() {
		return _valuesOfAttributesInCustomSchema;
	}

	public WOComponent updatePanel() {
		return null;
	}

	public WOComponent toggleDetection() {
		// Negating gotAttributesForCustomSchema rather than the stored flag means that detection
		// left on with no attributes stays on and retries. For example, detection on with an empty
		// list gives false, so detection is set to true and the fetch below runs again.
		ldapConnection().setDetectSchemaBoolean(!gotAttributesForCustomSchema());
		// Dropping the cached schema list forces the fetch to ask the server for schema names, not
		// just attributes.
		_schemaNames = null;
		if (ldapConnection().detectSchemaBoolean())
			_retrieveMetaDataIfNecessary();
		return null;
	}

	public boolean isEditModeAndCustomSchema() {
		return Boolean.TRUE.equals(displayGroupItemHandler().editMode()) && ldapConnection().isCustomSchema();
	}

	private void _updateAttributeLabelsAndValues(NSArray attributes) {
		if (attributes == null) {
			_valuesOfAttributesInCustomSchema = new NSArray();
			_labelsOfAttributesInCustomSchema = new NSArray();
		}
		else {
			// Keys and values both start as the attribute names, so duplicate names collapse into
			// one entry. For example, ["cn", "ou"] gives values cn and ou with labels cn and "ou
			// (from Entry)".
			NSMutableDictionary attrsDict = new NSMutableDictionary(attributes, attributes);
			if (attrsDict.objectForKey("ou") != null) {
				attrsDict.setObjectForKey("ou (from Entry)", "ou");
			}
			if (attrsDict.objectForKey("ou_dn") != null) {
				attrsDict.setObjectForKey("ou (from DN)", "ou_dn");
			}
			_valuesOfAttributesInCustomSchema = attrsDict.allKeys();
			_labelsOfAttributesInCustomSchema = attrsDict.allValues();
		}
	}

	private NSArray _retrieveSchemaNamesWithLdapClient(MDSLdapClient ldapClient) throws MDSLdapClient.MDSLdapConnectionException, NamingException {
		// Never returns null: a null or empty answer becomes an empty array plus a warning, so
		// callers can call count() directly.
		NSArray schemaNames = ldapClient.retrieveAvailableSchemaNamesWithTimeout(10);
		if (schemaNames == null || schemaNames.count() == 0) {
			schemaNames = new NSArray();
			dialogMessageObject().displayWarningMessage("The LDAP server did not return any schemas.");
		}
		return schemaNames;
	}

	/**
	 * Reports whether edit mode differs from the value seen on the previous call, and records the
	 * current value as a side effect. A tab switch forgets the recorded value, so the first call
	 * after one reports true. editMode() must be non-null here.
	 */
	private boolean _switchedEditMode() {
		boolean switched = false;
		_logger.debug("  LdapAttributeMappingPanel._switchedEditMode(): switchedTabs() = " + switchedTabs() + " _prevEditMode = " + _prevEditMode + " displayGroupItemHandler().editMode() = " + displayGroupItemHandler().editMode());
		if (switchedTabs())
			_prevEditMode = null;
		if (!displayGroupItemHandler().editMode().equals(_prevEditMode))
			switched = true;
		_prevEditMode = displayGroupItemHandler().editMode();
		_logger.debug("    switched = " + switched);
		return switched;
	}

	/**
	 * Compares by identity and remembers the new connection. The first call with a non-null
	 * connection reports a change, because the remembered one starts as null.
	 */
	private boolean _isDifferentLdapConnection() {
		boolean isDifferent = false;
		if (ldapConnection() != _prevLdapConnection) {
			isDifferent = true;
			_prevLdapConnection = ldapConnection();
		}
		return isDifferent;
	}
	
	public void _retrieveMetaDataIfNecessary() {
		/*
		 * Clear cached list of schemaNames if the tab or the connection has
		 * changed. (Otherwise, we'll just be using the cached schema name list.)
		 */
		if (switchedTabs() || _isDifferentLdapConnection())
			_schemaNames = null;

		/*
		 * Don't attempt to retrieve schema names if we already did so during
		 * this page's appendToResponse().
		 */
		if (_alreadyRetrievedMetaDataThisResponseCycle)
			return;

		// The concatenation is evaluated whatever the log level, so _switchedEditMode() and its
		// state update run on every pass that reaches here.
		_logger.debug("LdapAttributeMappingPanel._retrieveMetaDataIfNecessary(): displayGroupItemHandler().editMode() = " + displayGroupItemHandler().editMode() + " ldapConnection().detectSchemaBoolean() = " + ldapConnection().detectSchemaBoolean() + " switchedTabs() = " + switchedTabs() + " _switchedEditMode() = " + _switchedEditMode() + " _schemaNames = " + _schemaNames + " _prevSchemaName = " + _prevSchemaName);
		// Outside edit mode, or with detection off, the else branch empties the attribute lists
		// and no server call is made.
		if (Boolean.TRUE.equals(displayGroupItemHandler().editMode()) && ldapConnection().detectSchemaBoolean()) {
			MDSLdapClient ldapClient = null;
			try {
				// Cleared before each fetch so that a failure below leaves empty lists rather than
				// attributes from an earlier schema.
				if (_schemaNames == null) {
					_updateAttributeLabelsAndValues(null);
					ldapClient = ldapConnection().ldapClient();
					_schemaNames = _retrieveSchemaNamesWithLdapClient(ldapClient);
					_logger.debug("Retrieved schema names: " + _schemaNames);
					// Forgetting the last schema forces an attribute query against the newly
					// fetched list.
					_prevSchemaName = null;
				}
				if (_schemaNames.count() > 0) {
					String schemaName = null;

					/*
					 * Use specified schemaName. NOTE: If ldapconnection says it
					 * should use a custom schema name, but it is not returned
					 * by the server, use the server's first or matching
					 * instead.
					 */

					schemaName = MDSUtils.firstOrMatchingStringInStringArray(ldapConnection().schemaName(), _schemaNames);
					_logger.debug("  ldapConnection.schemaName = '" + ldapConnection().schemaName() + "' first or matching string = '" + schemaName + "'");
					_logger.debug("  ! MDSUtils.isEmptyOrNullString = " + !MDSUtils.isEmptyOrNullString(ldapConnection().schemaName()));
					_logger.debug("  schemaName != ldapConnection().schemaName = " + !schemaName.equals(ldapConnection().schemaName()));
					// A warning is given only when a non-empty configured name resolves to a
					// different name on the server; an empty configured name silently takes the
					// server's pick.
					boolean schemaIsSpecifiedButNotFound = !MDSUtils.isEmptyOrNullString(ldapConnection().schemaName()) && !schemaName.equals(ldapConnection().schemaName());
					if (schemaIsSpecifiedButNotFound) {
						dialogMessageObject().displayWarningMessage(
								"The LDAP server did not return information about schema '" + ldapConnection().schemaName() + "'. Select another schema,"
										+ " or disable schema detection in order to specify the" + " attributes manually.");
						_logger.debug("LDAP server did not return information about schema " + ldapConnection().schemaName() + ".");
						Thread.dumpStack();
					}

					// Attributes are refetched only when the resolved schema differs from the last
					// one that succeeded. Because _prevSchemaName is set only on a non-empty
					// answer, an empty answer is retried on the next pass.
					if (!schemaName.equals(_prevSchemaName)) {
						_updateAttributeLabelsAndValues(null);
						// Reuses the client opened for the schema list when there is one, so a
						// pass opens at most one client.
						ldapClient = ldapClient != null ? ldapClient : ldapConnection().ldapClient();
						NSArray attributesInCustomSchema = ldapClient.retrieveAttributeNamesForSchemaNameWithTimeout(schemaName, 10);
						_logger.debug("Retrieved attributes: " + attributesInCustomSchema);
						if (attributesInCustomSchema == null || attributesInCustomSchema.count() == 0) {
							dialogMessageObject().displayWarningMessage("The LDAP server did not return any attributes for schema '" + schemaName + "'");
						}
						else {
							_prevSchemaName = schemaName;
						}
						_updateAttributeLabelsAndValues(attributesInCustomSchema);
					}
				}
			}
			catch (MDSLdapClient.MDSLdapConnectionException me) {
				// Connection failures are logged as warnings and show the exception text. Any
				// other Exception or Throwable is logged as an error, and a Throwable also gets an
				// "Unable to establish connection" prefix.
				_logger.warn(me, me);
				dialogMessageObject().displayErrorMessage(me.getMessage());
			}
			catch (Exception e) {
				_logger.error(e, e);
				dialogMessageObject().displayErrorMessage(MDSUtils.beautifiedMessageForThrowable(e));
			}
			catch (Throwable e) {
				_logger.error(e, e);
				dialogMessageObject().displayErrorMessage("Unable to establish connection:<br>" + MDSUtils.beautifiedMessageForThrowable(e));
			}
			finally {
				try {
					// Closes whichever client this pass opened, whether or not the fetch
					// succeeded.
					if (ldapClient != null) {
						ldapClient.close();
					}
				}
				catch (Exception e) {
					_logger.error("ERROR: Exception while closing ldap connection '" + ldapConnection().displayName() + "' (subscriber " + ldapConnection().subscriber().id() + "): " + e, e);
				}
			}
			// Set even after an error, so a failing server is contacted at most once per response
			// cycle.
			_alreadyRetrievedMetaDataThisResponseCycle = true;
		}
		else {
			_updateAttributeLabelsAndValues(null);
			_logger.debug("  detectSchemaBoolean = false... not retrieving meta data...");
		}
	}

}
