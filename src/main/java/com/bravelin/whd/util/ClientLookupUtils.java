/*
 * Fetches Client records for a subscriber that match name and email search terms, sorted
 * case-insensitively by last name and then first name and capped by a fetch limit. lookupClients
 * chooses the path from the current user. A client user gets up to two fetches, one scoped to
 * their locations and one to their departments, and the results are merged. Any other user is cast
 * to Tech and gets a single fetch narrowed by that tech's location and department group limits.
 * Every fetch starts from baseQualifierArray, which adds the subscriber, not-deleted and
 * search-term conditions, and the caller ANDs these together.
 */
package com.bravelin.whd.util;

import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Client;
import com.bravelin.whd.Department;
import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.Location;
import com.bravelin.whd.Subscriber;
import com.bravelin.whd.Tech;
import com.brimemex.eocontrol.EOAndQualifier;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOFetchSpecification;
import com.brimemex.eocontrol.EOQualifier;
import com.brimemex.eocontrol.EOSortOrdering;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;

import er.extensions.eof.ERXQ;

import java.util.Enumeration;

/**
 * Lookup clients matching the given criteria. For client users, the
 * clients of their locations and departments are fetched; for techs, the
 * clients they are allowed to see.
 */
public class ClientLookupUtils
{
	/**
	 * Fetch limit used when a caller goes through either of the shorter lookupClients overloads.
	 */
	private static final int _DEFAULT_MAX_SEARCH_RESULTS = 100;


	/*
	 * Public static classes
	 */
	public static class ClientSearchCriteria
	{
		public Subscriber subscriber;
		public String lastName;
		public String firstName;
		public String email;
		/**
		 * Extra condition that baseQualifierArray ANDs with the others when it is non-null.
		 */
		public EOQualifier additionalQualifier;
		/**
		 * Decides only whether the last name, first name and email terms are combined with OR or
		 * AND. The subscriber, deleted, location and department conditions are always ANDed.
		 */
		public boolean useOrSearch;
		public Integer fetchLimit;

		/**
		 * Initialize the search criteria. For subsequent criteria
		 * properties to take effect, the properties should be
		 * explicitly set.
		 * @param subscriber subscriber whose clients are searched.
		 */
		public ClientSearchCriteria( Subscriber subscriber )
		{
			this.subscriber = subscriber;
		}

		/**
		 * Each term is passed through formattedSearchProperty, so the stored fields already hold
		 * the like-patterns that searchCriteriaQualifier matches against.
		 */
		public ClientSearchCriteria( Subscriber subscriber, String lastName, String firstName, String email,
		                             boolean wrapWithAsterisks, boolean orSearch )
		{
			this( subscriber );
			this.lastName = formattedSearchProperty( lastName, wrapWithAsterisks );
			this.firstName = formattedSearchProperty( firstName, wrapWithAsterisks );
			this.email = formattedSearchProperty( email, wrapWithAsterisks );
			this.useOrSearch = orSearch;
		}

		/**
		 * Null or empty values are returned unchanged. A null or empty value leaves that field out
		 * of the search.
		 */
		private String formattedSearchProperty( String propertyName, boolean wrapWithAsterisks )
		{
			// The emptiness check comes first, so an unset term stays null or empty and
			// searchCriteriaQualifier later skips it instead of receiving a formatted pattern.
			if ( MDSUtils.isEmptyOrNullString( propertyName ) )
				return propertyName;

			String formattedStr;
			if ( wrapWithAsterisks )
				formattedStr = MDSUtils.wrapWithAsterisks( propertyName );
			else
				formattedStr = MDSUtils.appendAsterisk( propertyName );

			return formattedStr;
		}

		/**
		 * Additional qualifier criteria can be added to main criteria.
		 * This must be an actual EOQualifier.
		 */
		public ClientSearchCriteria( Subscriber subscriber, String lastName, String firstName, String email,
		                             boolean wrapWithAsterisks, boolean orSearch,
		                             EOQualifier additionalQualifier )
		{
			// Delegates to the six-argument constructor, which in turn calls the one-argument one,
			// so the formatting is the same for all three constructors.
			this( subscriber, lastName, firstName, email, wrapWithAsterisks, orSearch );
			this.additionalQualifier = additionalQualifier;
		}
	}


	/*
	 * Public methods
	 */
	public static NSArray<Client> lookupClients( EOEditingContext ec, HelpdeskUser currentUser,
	                                             ClientSearchCriteria searchCriteria )
	{
		// A null permission means client users are scoped to all their locations and departments,
		// with no permission check.
		return lookupClients( ec, currentUser, searchCriteria, null );
	}

	public static NSArray<Client> lookupClients( EOEditingContext ec, HelpdeskUser currentUser,
	                                             ClientSearchCriteria searchCriteria,
	                                             String requiredPermissionForClientAdmins )
	{
		// Applies the default cap of 100 per fetch.
		return lookupClients( ec, currentUser, searchCriteria, requiredPermissionForClientAdmins, _DEFAULT_MAX_SEARCH_RESULTS );
	}

	public static NSArray<Client> lookupClients( EOEditingContext ec, HelpdeskUser currentUser,
	                                             ClientSearchCriteria searchCriteria,
	                                             String requiredPermissionForClientAdmins, int maxSearchResults )
	{
		// isClientUser selects the branch. Only a client user is cast to Client, and every other
		// user reaches the Tech cast in the else branch.
		final Client currentClient = currentUser.isClientUser() ? (Client)currentUser : null;
		final NSArray<Client> clients;

		// Both lists start empty. When a permission is given but not enabled at the location or
		// department level, that side's fetch is skipped and its list stays empty.
		if ( currentClient != null )
		{
			NSMutableArray<Client> combinedClients = new NSMutableArray<Client>();
			NSArray<Client> locationClients = new NSArray<Client>();
			NSArray<Client> departmentClients = new NSArray<Client>();

			// Location permission may or may not be requested.
			if ( requiredPermissionForClientAdmins == null )
			{
				locationClients = locationSpecificClients( ec, currentClient, searchCriteria, null, maxSearchResults );
			}
			else if ( currentClient.permissionEnabledAtLocation( requiredPermissionForClientAdmins ) )
			{
				locationClients = locationSpecificClients( ec, currentClient, searchCriteria, requiredPermissionForClientAdmins, maxSearchResults );
			}

			// Department permission may or may not be requested.
			if ( requiredPermissionForClientAdmins == null )
			{
				departmentClients = departmentSpecificClients( ec, currentClient, searchCriteria, null, maxSearchResults );
			}
			else if ( currentClient.permissionEnabledAtDepartment( requiredPermissionForClientAdmins ) )
			{
				departmentClients = departmentSpecificClients( ec, currentClient, searchCriteria, requiredPermissionForClientAdmins, maxSearchResults );
			}

			// Determine what to return.
			if ( locationClients.count() > 0 && departmentClients.count() > 0 )
			{
				// Merge both lists, skipping location clients already in the department list.
				combinedClients = departmentClients.mutableClone();
				// Department clients come first, and a location client is appended only if
				// eoArrayContainsEo does not find it among them. For example, departments [A, B]
				// and locations [B, C] give [A, B, C]. The merged list is not sorted again, and
				// since each fetch is capped separately it can hold up to twice maxSearchResults.
				Enumeration<Client> locationClientEnum = locationClients.objectEnumerator();
				while ( locationClientEnum.hasMoreElements() )
				{
					final Client locationClient = locationClientEnum.nextElement();
					if ( ! MDSUtils.eoArrayContainsEo( departmentClients, locationClient ) )
						combinedClients.addObject( locationClient );
				}

				clients = combinedClients;
			}
			else if ( locationClients.count() > 0 )
			{
				// Only the location fetch found anything, so its list is returned as it stands.
				clients = locationClients;
			}
			else
			{
				// Otherwise return the department clients (possibly empty).
				clients = departmentClients;
			}
		}
		else
		{
			// This is the path for every user that isClientUser rejects; the cast assumes that
			// user is a Tech.
			clients = baseClientFetch( ec, (Tech)currentUser, searchCriteria, maxSearchResults );
		}

		return clients;
	}

	public static NSArray<Client> locationSpecificClients( EOEditingContext ec, Client currentClient,
	                                                       ClientSearchCriteria searchCriteria,
	                                                       String requiredPermissionForClientAdmins, int maxSearchResults )
	{
		// A null tech is passed so that no tech group limits are added. The client's own location
		// scope is appended below instead.
		NSMutableArray<EOQualifier> qualifierArray = ClientLookupUtils.baseQualifierArray( null, searchCriteria );
		final NSArray<Location> locations;

		// With no permission, all of the client's locations count. Otherwise only the locations
		// where the client is an admin contact with that permission enabled are used.
		if ( requiredPermissionForClientAdmins == null )
			locations = currentClient.locations();
		else
			locations = currentClient.adminContactLocationsWithPermissionEnabled( requiredPermissionForClientAdmins );

		// Requires the client's location to be one of the chosen locations, ORed across the list.
		qualifierArray.add( MDSDatabaseUtils.orQualifierForArrayAndAttributeExcludingNil(
				locations, "location" ) );
		EOAndQualifier fetchQualifier = new EOAndQualifier( qualifierArray );

		// The sort is case-insensitive by last name and then by first name, and it is the same
		// ordering built in all three fetch methods.
		NSMutableArray orderings = new NSMutableArray();
		EOSortOrdering lastNameOrdering = new EOSortOrdering( "lastName", EOSortOrdering.CompareCaseInsensitiveAscending );
		orderings.addObject( lastNameOrdering );
		EOSortOrdering firstNameOrdering = new EOSortOrdering( "firstName", EOSortOrdering.CompareCaseInsensitiveAscending );
		orderings.addObject( firstNameOrdering );

		EOFetchSpecification fetchSpec = new EOFetchSpecification( "Client", fetchQualifier, orderings );
		// The limit applies to this fetch alone, not to the merged result in lookupClients.
		fetchSpec.setFetchLimit( maxSearchResults );

		return ec.objectsWithFetchSpecification( fetchSpec );
	}

	/**
	 * Mirrors locationSpecificClients but scopes by the client's departments and the "department"
	 * attribute.
	 */
	public static NSArray<Client> departmentSpecificClients( EOEditingContext ec, Client currentClient,
	                                                         ClientSearchCriteria searchCriteria,
	                                                         String requiredPermissionForClientAdmins, int maxSearchResults )
	{
		NSMutableArray<EOQualifier> qualifierArray = ClientLookupUtils.baseQualifierArray( null, searchCriteria );
		final NSArray<Department> departments;

		if ( requiredPermissionForClientAdmins == null )
			departments = currentClient.departments();
		else
			departments = currentClient.adminContactDepartmentsWithPermissionEnabled( requiredPermissionForClientAdmins );

		// Requires the client's department to be one of the chosen departments.
		qualifierArray.add( MDSDatabaseUtils.orQualifierForArrayAndAttributeExcludingNil(
				departments, "department" ) );
		EOAndQualifier fetchQualifier = new EOAndQualifier( qualifierArray );

		NSMutableArray orderings = new NSMutableArray();
		EOSortOrdering lastNameOrdering = new EOSortOrdering( "lastName", EOSortOrdering.CompareCaseInsensitiveAscending );
		orderings.addObject( lastNameOrdering );
		EOSortOrdering firstNameOrdering = new EOSortOrdering( "firstName", EOSortOrdering.CompareCaseInsensitiveAscending );
		orderings.addObject( firstNameOrdering );

		EOFetchSpecification fetchSpec = new EOFetchSpecification( "Client", fetchQualifier, orderings );
		fetchSpec.setFetchLimit( maxSearchResults );

		return ec.objectsWithFetchSpecification( fetchSpec );
	}

	/**
	 * One fetch whose scope comes entirely from baseQualifierArray, including the tech's group
	 * limits.
	 */
	public static NSArray<Client> baseClientFetch( EOEditingContext ec, Tech currentTech,
	                                               ClientSearchCriteria searchCriteria, int maxSearchResults )
	{
		NSMutableArray<EOQualifier> qualifierArray = ClientLookupUtils.baseQualifierArray( currentTech, searchCriteria );

		EOAndQualifier fetchQualifier = new EOAndQualifier( qualifierArray );

		NSMutableArray orderings = new NSMutableArray();
		EOSortOrdering lastNameOrdering = new EOSortOrdering( "lastName", EOSortOrdering.CompareCaseInsensitiveAscending );
		orderings.addObject( lastNameOrdering );
		EOSortOrdering firstNameOrdering = new EOSortOrdering( "firstName", EOSortOrdering.CompareCaseInsensitiveAscending );
		orderings.addObject( firstNameOrdering );

		EOFetchSpecification fetchSpec = new EOFetchSpecification( "Client", fetchQualifier, orderings );
		fetchSpec.setFetchLimit( maxSearchResults );

		final NSArray<Client> clients = ec.objectsWithFetchSpecification( fetchSpec );

		return clients;
	}

	/**
	 * Returns a mutable list so callers can append their own scope before wrapping it in an
	 * EOAndQualifier. A null tech skips both group limits.
	 */
	public static NSMutableArray<EOQualifier> baseQualifierArray( Tech currentTech, ClientSearchCriteria searchCriteria )
	{
		NSMutableArray<EOQualifier> qualifierArray = new NSMutableArray<EOQualifier>();

		// Keeps results within the subscriber named in the criteria.
		qualifierArray.add( ERXQ.equals( "subscriber", searchCriteria.subscriber ) );
		// A client counts as not deleted when the deleted value is either null or 0.
		qualifierArray.add( ERXQ.isNull( "deleted" ).or( ERXQ.equals( "deleted", Integer.valueOf( 0 ) ) ) );

		// Add in limiters based on the given search criteria.
		qualifierArray.add( ClientLookupUtils.searchCriteriaQualifier( searchCriteria ) );

		// Caller-supplied conditions are ANDed with the rest, even when useOrSearch is set.
		if ( searchCriteria.additionalQualifier != null )
			qualifierArray.add( searchCriteria.additionalQualifier );

		// If the tech is limited by location or department group, restrict the
		// results to the locations and departments for which the tech is authorized.
		if ( currentTech != null && currentTech.locationGroupLimitBoolean() )
			qualifierArray.add( MDSDatabaseUtils.orQualifierForArrayAndAttribute(
			                            currentTech.locations(), "location" ) );

		// The department limit is checked separately from the location limit. A tech with both
		// flags set only sees clients matching one of their locations and one of their
		// departments.
		if ( currentTech != null && currentTech.departmentGroupLimitBoolean() )
			qualifierArray.add( MDSDatabaseUtils.orQualifierForArrayAndAttribute(
			                            currentTech.departments(), "department" ) );

		return qualifierArray;
	}


	/*
	 * Private methods
	 */
	private static EOQualifier searchCriteriaQualifier( ClientSearchCriteria searchCriteria )
	{
		// Builds only the name and email part of the query, for use inside baseQualifierArray.
		final EOQualifier qualifier;

		// Only criteria that are set (non-null and non-empty) are included.
		NSMutableArray<EOQualifier> qualifierArray = new NSMutableArray<EOQualifier>();

		// Each term is added only if it is non-empty, so the array holds between zero and three
		// likeInsensitive conditions.
		if ( !MDSUtils.isEmptyOrNullString( searchCriteria.lastName ) )
			qualifierArray.add( ERXQ.likeInsensitive( "lastName", searchCriteria.lastName ) );

		if ( !MDSUtils.isEmptyOrNullString( searchCriteria.firstName ) )
			qualifierArray.add( ERXQ.likeInsensitive( "firstName", searchCriteria.firstName ) );

		if ( !MDSUtils.isEmptyOrNullString( searchCriteria.email ) )
			qualifierArray.add( ERXQ.likeInsensitive( "email", searchCriteria.email ) );

		// For example, with lastName and email set, OR matches clients whose last name or email
		// fits, and AND requires both to fit.
		if ( searchCriteria.useOrSearch )
			qualifier = ERXQ.or( qualifierArray );
		else
			qualifier = ERXQ.and( qualifierArray );

		return qualifier;
	}

}
