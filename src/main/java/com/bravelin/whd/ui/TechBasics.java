/*
 * Backs the page that edits a technician's basic account settings: seat assignment against license
 * limits, saving, deleting and plugin preference panels. Each render clears the cached editing
 * context, license and plugin components, then picks a seat type from the license's named and
 * concurrent limits before drawing. save checks seat limits for limited sessions, then demo and
 * locked-account rules and validation, before it commits the editing context and invalidates
 * cached permissions. deleteTech marks the technician and its tasks deleted and detaches its group
 * links. Lazy caches let calls within one request share fetched objects.
 */
package com.bravelin.whd.ui;

import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.APNDevice;
import com.bravelin.whd.AppProperties;
import com.bravelin.whd.BusinessZone;
import com.bravelin.whd.ClientType;
import com.bravelin.whd.ClientValidator;
import com.bravelin.whd.DepartmentGroup;
import com.bravelin.whd.LdapConnection;
import com.bravelin.whd.LocationGroup;
import com.bravelin.whd.Preference;
import com.bravelin.whd.PriorityType;
import com.bravelin.whd.RefreshFlagHandler;
import com.bravelin.whd.Session;
import com.bravelin.whd.SubscriberPluginPreference;
import com.bravelin.whd.Task;
import com.bravelin.whd.Tech;
import com.bravelin.whd.TechGroupLevel;
import com.bravelin.whd.TechPermission;
import com.bravelin.whd.WHDLicense;
import com.bravelin.whd.apn.APNDeviceManager;
import com.bravelin.whd.discovery.DiscoveryEngine;
import com.bravelin.whd.discovery.DiscoveryRegistry;
import com.brimemex.appserver.WOComponent;
import com.brimemex.appserver.WOContext;
import com.brimemex.appserver.WOResponse;
import com.brimemex.eoaccess.EOUtilities;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOObjectStoreCoordinator;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;

import java.util.Collection;
import java.util.Enumeration;

import org.apache.log4j.Logger;

public class TechBasics extends TechEditor {

	protected static Logger _logger = LoggerUtils.getLogger(TechBasics.class);

	public ClientType aClientType;
	public Tech aTech;
	public NSArray priorityTypeArray;
	public PriorityType aPriorityType;
	/**
	 * Recomputed on every render from whether any LDAP connection exists.
	 */
	public boolean ldapConnectionsAvailable;
	public BusinessZone aBusinessZone;
	public TechPermission aTechPermission;
	/**
	 * The device that removeApnDevice hands to the APN device manager.
	 */
	public APNDevice apnDevice;

	public TechBasics(WOContext context) {
		super(context);
	}

	// My Account page
	private Boolean _isMyAccountPage = null;

	/**
	 * Read once and cached. Anything other than Boolean.TRUE, including a missing binding, counts
	 * as false, and nothing shown here resets the cache.
	 */
	public Boolean isMyAccountPage() {
		if (_isMyAccountPage == null) {
			_isMyAccountPage = new Boolean(Boolean.TRUE.equals(valueForBinding("isMyAccountPage")));
		}
		return _isMyAccountPage;
	}

	/**
	 * Never null, since isMyAccountPage never returns null.
	 */
	public Boolean isNotMyAcountPage() {
		return !Boolean.TRUE.equals(isMyAccountPage());
	}

	// Editing Context
	private EOEditingContext _ec = null;

	/**
	 * Resolved lazily from the "ec" binding, falling back to the session's default context.
	 * appendToResponse clears _ec, so each render reads the binding again.
	 */
	public EOEditingContext ec() {
		if (_ec == null) {
			_ec = (EOEditingContext) valueForBinding("ec");
			if (_ec == null) {
				_logger.debug("TechBasics (" + this.getClass().getName() + "): No 'ec' binding provided; using" + " session-default editing context.");
				_ec = session().defaultEditingContext();
			}
		}
		return _ec;
	}

	@Override
	public NSArray<TechPermission> techPermissionsArray() {
		// Re-homes the parent's permissions into this component's editing context. The cast
		// requires the parent to be a DetailComponent, and any other parent throws
		// ClassCastException.
		return MDSUtils.localInstancesOfObjects(ec(), ((DetailComponent) parent()).techPermissionsArray());
	}

	private NSArray _clientTypes = null;

	/**
	 * Fetched once with the "Techs" fetch on ClientType and no bindings. Nothing shown clears this
	 * cache.
	 */
	public NSArray clientTypes() {
		if (_clientTypes == null) {
			_clientTypes = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec(), "ClientType", "Techs", null);
		}
		return _clientTypes;
	}

	private NSArray _adminArray = null;

	public NSArray adminArray() {
		if (_adminArray == null) {
			// Writes the session subscriber's id into the shared bindings dictionary before the
			// "Administrators" fetch, and the key stays there afterwards.
			bindings.setObjectForKey(((Session) session()).subscriber().id(), "subscriberId");
			_adminArray = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec(), "Tech", "Administrators", bindings);
		}
		return _adminArray;
	}

	public NSArray smsAlertLevels = new NSArray(new Integer[] { new Integer(1), new Integer(2), new Integer(3) });

	public LdapConnection aLdapConnection;

	public WOComponent aDiscoveryPluginPrefComponent;
	/**
	 * Built by discoveryPluginPrefsComponents and cleared on each render.
	 */
	private NSArray _discoveryPluginPrefsComponents;

	public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		// Defaults the confirmation to the password, so an untouched confirm field matches.
		if (aTechnician().passwordConfirm() == null) {
			aTechnician().setPasswordConfirm(aTechnician().password());
		}
		ldapConnectionsAvailable = ldapConnectionArray().count() > 0;

		_discoveryPluginPrefsComponents = null; // clear cache

		// clear cached ec and license key
		_ec = null;
		// Cleared before licenseKey() is called below, so the license is read again on every
		// render.
		_licenseKey = null;


		WHDLicense lk = licenseKey();
		// A new technician's seat is forced only when the active named count has reached the
		// session maximum. An existing technician's seat is forced whenever one license limit is
		// zero, for example maxConcurrentTechs 0 gives NAMED_SEAT.
		if (aTechnician().isNew()) {
			NSDictionary<String, Number> subscriberIdBindings = new NSDictionary(subscriber().id(), "subscriberId");
			NSArray<Tech> namedTechArray = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec(), Tech.class, "ActiveNamedTechnicians", subscriberIdBindings);
			// Example: a session maximum of 3 with 3 active named techs makes this true.
			if (namedTechArray.count() >= ((Session) session()).maxNamedTechs()) {
				//  Can't get new "named" nodes, so if they have concurrent nodes...
				if (lk.maxConcurrentTechs() == 0) {
					aTechnician().setSeatType(Tech.NAMED_SEAT);
				} else if (lk.maxNamedTechs() == 0) {
					aTechnician().setSeatType(Tech.CONCURRENT_SEAT);
				}
			}

		} else if (lk.maxConcurrentTechs() == 0) {
			aTechnician().setSeatType(Tech.NAMED_SEAT);
		} else if (lk.maxNamedTechs() == 0) {
			aTechnician().setSeatType(Tech.CONCURRENT_SEAT);
		}
		super.appendToResponse(aResponse, aContext);
	}

	/**
	 * Every path returns null so the same page re-renders, and the outcome is reported only
	 * through dialogMessageObject. Seat limits are checked only for limited sessions and active
	 * technicians.
	 */
	public WOComponent save() {
		NSDictionary<String, Number> subscriberIdBindings = new NSDictionary(subscriber().id(), "subscriberId");
		Session session = (Session) session();
		if (session.limited() && aTechnician().isActive()) {
			// Limited licenses must be monitored for valid technician
			//    activations/reactivations.
			if (aTechnician().hasNamedSeat()) {
				NSArray<Tech> namedTechArray = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec(), Tech.class, "ActiveNamedTechnicians", subscriberIdBindings);
				// A technician already in the active list passes. Otherwise, with 5 active named
				// techs and a maximum of 5, 5 + 1 > 5 blocks the save.
				if (!namedTechArray.contains(aTechnician()) && (namedTechArray.count() + 1) > session.maxNamedTechs()) {
					// A new tech account would be created as a 'named' tech, but
					//   would exceed the named tech limit.
					// -----------------------------
					// What we don't know yet, and thus cannot report to the user,
					//   is whether the change in account status represents a de/reactivation
					//   of a named tech, or a change in the seat type to which that tech
					//   was holding.
					// So: if the seat type has been changed, we revert the change so we
					//   can know the seat type to which the unutilized seat belongs so we can
					//   present a sensible message to the user.
					// -----------------------------
					boolean seatTypeChanged = false;
					if (!aTechnician().isNew()) {
						Number seatTypeBeforeRevert = aTechnician().seatType();
						// revert discards every unsaved edit in this context, not just the seat
						// type. The seat types before and after are compared to learn whether the
						// edit was a seat change.
						ec().revert();
						seatTypeChanged = !seatTypeBeforeRevert.equals(aTechnician().seatType());
					} // end if : aTech isn't new
					// A new technician skips the revert, so seatTypeChanged stays false and the
					// message says "activated".
					String msg = getAccountStatusChangeErrorMessage(session, seatTypeChanged);

					dialogMessageObject().displayErrorMessage(msg);
					return null;
				}

			} else if (aTechnician().hasConcurrentSeat()) {
				// The error is shown and all pending edits are reverted, so nothing is saved.
				if (session.maxConcurrentTechs() == 0) {
					dialogMessageObject().displayErrorMessage(
							"Your license does not permit concurrent tech accounts. For upgrade options, please contact sales@vendor.example.");
					aTechnician().setSeatType(Tech.NAMED_SEAT);
					ec().revert();
					return null;
				}

			} else {
				// A seat that is neither named nor concurrent is treated as a programming error,
				// not a user error.
				throw new RuntimeException("Unknown tech seat type: " + aTechnician().seatType());
			}

		}


		// demo specific rules
		if (AppProperties.isDemo() && new Integer(1).equals(aTechnician().locked())) {
			dialogMessageObject().displayErrorMessage("Sorry, you cannot edit a Demo account.  Feel free to create a new Technician if you like.");
			ec().revert();
			return null;
		}
		// A locked account must stay an admin. Unlike the demo case, the edits are not reverted
		// here.
		if (aTechnician().locked().intValue() == 1 && !aTechnician().isAdmin()) {
			dialogMessageObject().displayErrorMessage("The default Administrator account may not be changed to a technician account.");
			return null;
		}

		// Any value other than 1, including null, clears the connection and RDN so stale LDAP
		// settings are not saved.
		if (!new Integer(1).equals(aTechnician().useLdapAuthentication())) {
			aTechnician().setLdapConnection(null);
			aTechnician().setRdn(null);
		}

		String warningMsg = null;
		// An ErrorException aborts before saving. A WarningException lets the save go ahead, and
		// its text is kept for the final message.
		try {
			ClientValidator.validateUser(aTechnician(), session.translationDict()); // throws exceptions
		} catch (ClientValidator.ErrorException error) {
			dialogMessageObject().displayErrorMessage(error.getMessage());
			return null;
		} catch (ClientValidator.WarningException warning) {
			warningMsg = "The Tech was saved.  Warning: " + warning.getMessage();
		}


		try {
			ec().saveChanges();
			// After a successful commit, the session's cached tech list is dropped and the
			// subscriber's refresh flag is updated. Any exception is shown to the user and stops
			// the save.
			session._techArray = null;
			RefreshFlagHandler.updateRefreshFlagForSubscriber(subscriber(), false);
		} catch (Exception ex) {
			_logger.error("Problem saving the Tech: " + ex);
			dialogMessageObject().displayErrorMessage("Problem saving the Tech: " + ex);
			return null;
		}

		// Runs only after the commit, as refreshTechPermissions requires saved permissions.
		refreshTechPermissions();

		if (warningMsg != null) {
			dialogMessageObject().displayWarningMessage(warningMsg);
		} else {
			dialogMessageObject().displayInfoMessage("The Tech was saved successfully.");
		}
		return null;
	}

	/**
	 * Builds the message from the translated "lbl.named" and "lbl.loginType" labels. Example: with
	 * concurrent seats allowed, an existing tech and no seat change, it reads "...active,
	 * '<named>' tech accounts permitted by your license, so this account cannot be reactivated as
	 * a '<named>' <loginType>." followed by the upgrade sentence.
	 */
	private String getAccountStatusChangeErrorMessage(Session session, boolean seatTypeChanged) {
		String loginTypeLbl = (String) session.translationDict().objectForKey("lbl.loginType");
		String namedLbl = (String) session.translationDict().objectForKey("lbl.named");

		StringBuilder sb = new StringBuilder();
		if (session.maxConcurrentTechs() > 0) {
			// active named tech and active concurrent techs exist
			sb.append("You have reached the maximum number of active, '");
			sb.append(namedLbl).append("' tech accounts permitted by your license, so this account cannot be ");
		} else {
			sb.append("You have reached the maximum number of active, ");
			sb.append("tech accounts permitted by your license, so this account cannot be ");
		}
		if (seatTypeChanged) {
			sb.append("changed to a '").append(namedLbl).append("' ");
			sb.append(loginTypeLbl).append('.');
		} else {
			if (aTechnician().isNew()) {
				sb.append("activated");
			} else {
				sb.append("reactivated");
			}
			if (session.maxConcurrentTechs() > 0) {
				//  active named tech and active concurrent techs exist
				sb.append(" as a '").append(namedLbl).append("' ");
				sb.append(loginTypeLbl).append('.');
			} else {//  only active named techs exists
				sb.append('.');
			}
		}

		sb.append(" For upgrade options, please contact sales@vendor.example.");
		String msg = sb.toString();
		return msg;
	}

	public WOComponent saveAndNew() {
		// save returns null either way, so failure is detected only from the dialog's error state.
		save();
		if (!dialogMessageObject().isShowingErrorMessage()) {
			// No error during save, so
			//  present fresh, editable page
			detailItemDG().setSelectedObject(null);
			dialogMessageObject().appendInfoMessage("<br>Editing new Tech.");
		}
		return null;
	}

	public WOComponent updatePanelLayout() {
		// Does nothing except trigger a re-render of the same page.
		return null;
	}

	public WOComponent deleteTech() {
		// Locked accounts cannot be deleted in either mode; only the message differs.
		if (AppProperties.isDemo() && aTechnician().locked().intValue() == 1) {
			dialogMessageObject().displayErrorMessage("You cannot delete a Demo account.");
			return null;
		} else if (!AppProperties.isDemo() && aTechnician().locked().intValue() == 1) {
			dialogMessageObject().displayErrorMessage("The default Administrator account cannot be deleted.");
			return null;
		}
		// Deletion is a soft delete through the deleted flag. Group links are detached below
		// before the commit.
		aTechnician().setDeleted(new Integer(1));

		if (aTechnician().locationGroups() != null) {
			Enumeration enumerator = aTechnician().locationGroups().objectEnumerator();
			while (enumerator.hasMoreElements()) {
				LocationGroup locationGroup = (LocationGroup) enumerator.nextElement();
				// Location groups hold technicians under their "clients" key.
				locationGroup.removeObjectFromPropertyWithKey(aTechnician(), "clients");
			}
		}

		if (aTechnician().techGroupLevels() != null) {
			Enumeration enumerator = aTechnician().techGroupLevels().objectEnumerator();
			while (enumerator.hasMoreElements()) {
				TechGroupLevel aLevel = (TechGroupLevel) enumerator.nextElement();
				aLevel.removeObjectFromPropertyWithKey(aTechnician(), "techs");
			}
		}
		if (aTechnician().departments() != null) {
			Enumeration enumerator = aTechnician().departmentGroups().objectEnumerator();
			while (enumerator.hasMoreElements()) {
				DepartmentGroup aGroup = (DepartmentGroup) enumerator.nextElement();
				aGroup.removeObjectFromPropertyWithKey(aTechnician(), "techs");
			}
		}

		// Remove tasks assigned to the tech
		NSMutableDictionary fetchBindings = bindings().mutableClone();
		fetchBindings.setObjectForKey(aTechnician(), "tech");
		// Uses a clone of the shared bindings plus the technician, so the shared dictionary is
		// left unchanged. Only tasks whose tech equals this technician are marked deleted.
		NSArray<Task> tasksForTech = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(ec(), "Task", "TasksForTech", fetchBindings);
		if (tasksForTech != null) {
			for (Task task : tasksForTech) {
				if (task.tech().equals(aTechnician())) {
					task.setDeleted(new Integer(1));
				}
			}
		}

		//Remove LDAP connection, RDN, and set LDAP use to false
		aTechnician().setRdn(null);
		// LDAP settings are cleared so the deleted account keeps no directory binding.
		aTechnician().setLdapConnection(null);
		aTechnician().setUseLdapAuthentication(new Integer(0));

		((Session) session())._techArray = null;
		// Unlike save, save failures here are not caught and propagate to the caller.
		ec().saveChanges();
		cancel();
		return null;
	}

	public boolean disableVacationCheckbox() {
		// The checkbox is disabled whenever vacation editing is off for this technician.
		return !aTechnician().vacationEditBoolean();
	}

	/**
	 * Example: an admin without departments gets 525 - 100 = 425, and a non-admin with departments
	 * gets 525 + 100 = 625.
	 */
	public int dataWidth() {
		int width = 525;
		if (aTechnician().isAdmin()) {
			width -= 100;
		}
		if (((Session) session()).useDepartments()) {
			width += 100;
		}
		return width;
	}

	/**
	 * Creates one component per registered plugin that names a tech panel and has an enabled
	 * subscriber preference; each other plugin is logged and skipped. The list is cached until the
	 * next render clears it.
	 */
	public NSArray discoveryPluginPrefsComponents() {
		if (_discoveryPluginPrefsComponents == null) {
			NSMutableArray components = new NSMutableArray();

			Number subscriberId = ((Session) session()).aPreference().subscriberId();

			// Get all subscriber plugin preferences from session
			NSDictionary pluginPrefsKeyedByPluginId = ((Session) session()).subscriberPluginPreferencesKeyedByPluginId();

			// Iterate over all plugins in the DiscoveryRegistry
			for (DiscoveryRegistry.DiscoveryDescriptor descriptor : DiscoveryRegistry.getDefaultInstance().getDescriptors()) {
				if (descriptor.techPrefPanelExtensionComponentName == null) {
					_logger.debug("No techPrefPanelExtensions component provided in plugin " + descriptor);
					continue;
				}

				// Get the spp for this plugin from the session
				SubscriberPluginPreference subscriberPluginPreference = (SubscriberPluginPreference) pluginPrefsKeyedByPluginId.objectForKey(descriptor.pluginId);
				if (subscriberPluginPreference == null) {
					_logger.error("ERROR: No SubscriberPluginPreference object found for plugin " + descriptor + " for tech '" + aTechnician().fullName() + "' and subscriber " + subscriberId);
					continue;
				}

				if (!subscriberPluginPreference.enabledBoolean()) {
					_logger.debug("TechPrefPanelExtension is disabled for plugin " + descriptor);
					continue;
				}

				// Make this spp part of a local ec
				subscriberPluginPreference = MDSUtils.localInstanceOfObject(ec(), subscriberPluginPreference);

				DiscoveryEngine engine = (DiscoveryEngine) DiscoveryRegistry.getDefaultInstance().pluginEngineForPluginId(descriptor.pluginId);


				_logger.debug("TechBasics.pluginPrefsComponent: creating '" + descriptor.prefPanelExtensionComponentName + "' component...");
				WOComponent prefsComponent = pageWithName(descriptor.techPrefPanelExtensionComponentName);
				NSMutableDictionary componentBindings = new NSMutableDictionary();
				// The per-tech properties are derived from the engine's per-subscriber properties
				// for this preference.
				componentBindings.setObjectForKey(engine.perTechProperties(aTechnician(), engine.perSubscriberProperties(subscriberPluginPreference)), "perTechProperties");
				// isEditMode is bound only when the parent supplies a non-null editMode.
				Object editModeBinding = parent().valueForKey("editMode");
				if (editModeBinding != null) {
					componentBindings.setObjectForKey(editModeBinding, "isEditMode");
				}
				MDSUtils.setComponentAssociations(prefsComponent, componentBindings);
				components.addObject(prefsComponent);
			}

			_discoveryPluginPrefsComponents = components;
		}
		return _discoveryPluginPrefsComponents;
	}

	public boolean licenseHasMultipleSeatTypes() {
		WHDLicense lk = licenseKey();
		// True only when both limits are positive, for example 5 named and 2 concurrent.
		return (lk.maxConcurrentTechs() > 0 && lk.maxNamedTechs() > 0);
	}

	private WHDLicense _licenseKey = null;

	/**
	 * Any failure is logged with the license name and rethrown as a RuntimeException carrying a
	 * user-facing message. The cache is reset on each render.
	 */
	private WHDLicense licenseKey() {
		if (_licenseKey == null) {
			Preference preference = aPreference();
			try {
				_licenseKey = WHDLicense.licenseForPreference(preference);

			} catch (Exception e) {
				_logger.error("Found what appears to be an invalid license. " + MDSUtils.beautifiedMessageForThrowable(e) + "(Name: " + preference.whdLicenseName() + ")", e);

				throw new RuntimeException("It appears that your license key is invalid or may have been corrupted.  Please contact http://support.vendor.example for assistance.");
			}
		}
		return _licenseKey;
	}

	public boolean viewMode() {
		// Requires the parent's editMode to be a non-null Boolean; otherwise this throws.
		return !((Boolean) parent().valueForKey("editMode")).booleanValue();
	}

	/**
	 * Forces a reload of all TechPermission objects for
	 *  the current TechBasics component.
	 *<br/>
	 * This method should only be invoked when it is necessary
	 *   for the TechPermission objects to have been saved to the
	 *   database.
	 */
	public void refreshTechPermissions() {
		// Objects with no global ID are skipped. Invalidation makes the coordinator fetch fresh
		// rows the next time any context touches these permissions.
		EOObjectStoreCoordinator coordinator = EOObjectStoreCoordinator.defaultCoordinator();
		NSMutableArray globalIds = new NSMutableArray();
		Collection<TechPermission> techPermissions = techPermissionsArray();
		for (TechPermission aPermission : techPermissions) {
			//  Ensure they're local to this edit ctx.
			aPermission = EOUtilities.localInstanceOfObject(ec(), aPermission);
			if (ec().globalIDForObject(aPermission) != null) {
				globalIds.addObject(ec().globalIDForObject(aPermission));
			}
		}
		//  Tell the object store to refresh all processed TechPermission objects
		//   in our collection.
		coordinator.invalidateObjectsWithGlobalIDs(globalIds);

	}

	public WOComponent removeApnDevice() {
		// Returns null so the same page re-renders after removal.
		APNDeviceManager.sharedManager().removeDevice(apnDevice);
		return null;
	}

}
