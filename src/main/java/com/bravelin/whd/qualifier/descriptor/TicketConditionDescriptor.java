/*
 * Builds the list of search conditions offered when querying job tickets, each a condition-arg
 * descriptor that turns a chain of ConditionArg values into an EOQualifier.
 * addWhdDescriptorsToArray appends the top-level descriptors, some only when session settings or
 * fetched data allow them. The nested classes define descriptors whose children form a tree: each
 * ConditionArg's value selects a child descriptor, and its nextConditionArg is handed to that
 * child. Most descriptors only hold key paths and labels from the translation dictionary, but
 * UpdatedByConditionDescriptor runs its own fetches of notes and history entries and restricts
 * tickets to those. The two overrides at the end supply the ticket custom field accessor and
 * storable id that the superclass asks for.
 */
package com.bravelin.whd.qualifier.descriptor;

import java.util.Iterator;

import com.bravelin.util.MDSDatabaseUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.ApprovalProcess;
import com.bravelin.whd.ClientNote;
import com.bravelin.whd.ConditionArg;
import com.bravelin.whd.CustomFieldDefinitionAccessor;
import com.bravelin.whd.HelpdeskUser;
import com.bravelin.whd.HistoryEntry;
import com.bravelin.whd.JobTicket;
import com.bravelin.whd.ProblemType;
import com.bravelin.whd.Session;
import com.bravelin.whd.Task;
import com.bravelin.whd.Tech;
import com.bravelin.whd.TechNote;
import com.bravelin.whd.TimeZoneProvider;
import com.bravelin.whd.qualifier.descriptor.AbstractQueryConditionDescriptor.ClientConditionArgDescriptor;
import com.bravelin.whd.qualifier.descriptor.AbstractQueryConditionDescriptor.DateComparisonDescriptor;
import com.bravelin.whd.qualifier.descriptor.AbstractQueryConditionDescriptor.EntityConditionDescriptor;
import com.bravelin.whd.qualifier.descriptor.AbstractQueryConditionDescriptor.EntityDescriptor;
import com.bravelin.whd.qualifier.descriptor.AbstractQueryConditionDescriptor.IntegerComparisonDescriptor;
import com.bravelin.whd.qualifier.descriptor.AbstractQueryConditionDescriptor.InternalValueDescriptor;
import com.bravelin.whd.qualifier.descriptor.AbstractQueryConditionDescriptor.KeyDescriptor;
import com.bravelin.whd.qualifier.descriptor.AbstractQueryConditionDescriptor.NumberComparisonDescriptor;
import com.bravelin.whd.qualifier.descriptor.AbstractQueryConditionDescriptor.PopupDescriptor;
import com.bravelin.whd.qualifier.descriptor.AbstractQueryConditionDescriptor.QualifierBuilder;
import com.bravelin.whd.qualifier.descriptor.AbstractQueryConditionDescriptor.SelectorDescriptor;
import com.bravelin.whd.qualifier.descriptor.AbstractQueryConditionDescriptor.StringComparisonDescriptor;
import com.bravelin.whd.qualifier.descriptor.AbstractQueryConditionDescriptor.TechConditionDescriptor;
import com.bravelin.whd.qualifier.descriptor.AbstractQueryConditionDescriptor.TextFieldDescriptor;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOQualifier;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableArray;

import er.extensions.eof.ERXEnterpriseObject;
import er.extensions.eof.ERXQ;
import er.extensions.qualifiers.ERXKeyValueQualifier;

/**
 * _ec, _session and _translationDict are used throughout but declared in a superclass; they are
 * not fields of this class.
 */
public class TicketConditionDescriptor extends AbstractConditionDescriptor {
	
	/**
	 * Storable values of the top-level conditions, each distinct, from 0 to 31. TECH_CONDITION and
	 * CLIENT_CONDITION are also reused as child values inside UpdatedByConditionDescriptor and
	 * CreatorDescriptor, where they only need to differ from each other.
	 */
	public static final Integer TICKET_NUMBER_CONDITION = 0;
	public static final Integer TICKET_DATE_CONDITION = 1;
	public static final Integer TECH_CONDITION = 2;
	public static final Integer CLIENT_CONDITION = 3;
	public static final Integer CREATOR_CONDITION = 4;
	public static final Integer TECH_GROUP_CONDITION = 5;
	public static final Integer STATUS_CONDITION = 6;
	public static final Integer ESCALATION_CONDITION = 7;
	public static final Integer TICKET_TYPE_CONDITION = 8;
	public static final Integer PRIORITY_CONDITION = 9;
	public static final Integer LOCATION_CONDITION = 10;
	public static final Integer ROOM_CONDITION = 11;
	public static final Integer LOCATION_GROUP_CONDITION = 12;
	public static final Integer DEPARTMENT_CONDITION = 13;
	public static final Integer DEPARTMENT_GROUP_CONDITION = 14;
	public static final Integer ASSET_CONDITION = 15;
	public static final Integer MODEL_CONDITION = 16;
	public static final Integer REQUEST_TYPE_CONDITION = 17;
	public static final Integer REQUEST_CONDITION = 18; // aka Question
	public static final Integer HISTORY_CONDITION = 19;
	public static final Integer CLIENT_NOTE_CONDITION = 20;
	public static final Integer TECH_NOTE_CONDITION = 21;
	public static final Integer PO_CONDITION = 22;
	public static final Integer PART_CONDITION = 23;
	public static final Integer WORK_TIME_CONDITION = 24;
	public static final Integer CUSTOM_FIELD_CONDITION = 25;
	public static final Integer UPDATED_BY_CONDITION = 26;
	public static final Integer ATTACHMENT_CONDITION = 27;
	public static final Integer TASK_CONDITION = 28;
	public static final Integer APPROVAL_PROCESS_CONDITION = 29;
	public static final Integer COMPANY_CONDITION = 30;
	public static final Integer TASK_RUN_CONDITION = 31;
	
	/**
	 * Only forwards to the superclass; the descriptor list is built in addWhdDescriptorsToArray,
	 * not here.
	 */
	public TicketConditionDescriptor(final EOEditingContext ec, final Session session, final NSDictionary<String, String> translationDict) {
		super(ec, session, translationDict);
	}

	/**
	 * Appends the ticket descriptors in the order written, taking labels from _translationDict.
	 * Company, location, room, location group, department, department group, task, task run and
	 * approval process are added only when session settings or fetched data call for them; the
	 * rest are always added.
	 */
	@Override
	protected void addWhdDescriptorsToArray(final NSArray<ConditionArgDescriptor> descriptors) {
		// Ticket number
		final TicketNumberConditionDescriptor ticketNumberDescriptor = new TicketNumberConditionDescriptor("jobTicketId", _translationDict.objectForKey("lbl.ticketNumber"), TICKET_NUMBER_CONDITION, _translationDict, true);
		descriptors.add(ticketNumberDescriptor);
		
		// Date - uses a popup selector for types of date to check
		final TicketDateConditionDescriptor dateConditionDescriptor = new TicketDateConditionDescriptor(_translationDict, _session.currentUser().timeZoneProvider());
		descriptors.add(dateConditionDescriptor);
		
		// Last Updated By condition
		final UpdatedByConditionDescriptor updatedByConditionDescriptor = new UpdatedByConditionDescriptor(_ec, _session, _translationDict.objectForKey("lbl.updatedBy"), UPDATED_BY_CONDITION, _translationDict);
		descriptors.add(updatedByConditionDescriptor);
		
		// Assigned Tech condition
		final TechConditionDescriptor techDescriptor = new TechConditionDescriptor("clientTech", TECH_CONDITION, _ec, _session, _translationDict);
		descriptors.add(techDescriptor);
		
		// Requested By (Client)
		final ClientConditionArgDescriptor clientDescriptor = new ClientConditionArgDescriptor("clientReporter", CLIENT_CONDITION, _session.aPreference(), _translationDict, true, _session.aPreference().customFieldDefinitionAccessors().clientDefsAccessor(), _session.currentUser());
		descriptors.add(clientDescriptor);
		
		// Creator (Tech/Client choice)
		final CreatorDescriptor creatorDescriptor = new CreatorDescriptor(_ec, _session, _translationDict);
		descriptors.add(creatorDescriptor);
		
		// Attachment (name/count fields)
		final AttachmentConditionDescriptor attachmentDescriptor = new AttachmentConditionDescriptor(_ec, _session, _translationDict);
		descriptors.add(attachmentDescriptor);
		
		// Tech Group condition
		final EntityConditionDescriptor<?> techGroupDescriptor = new EntityConditionDescriptor<>(_translationDict.objectForKey("lbl.techGroup"), TECH_GROUP_CONDITION, MDSUtils.localInstancesOfObjects(_ec, _session.techGroupArray()), "name", "problemtype.techgroup", _translationDict);
		descriptors.add(techGroupDescriptor);
		
		// Status condition
		final EntityConditionDescriptor<?> statusDescriptor = new EntityConditionDescriptor<>(_translationDict.objectForKey("lbl.status"), STATUS_CONDITION, MDSUtils.localInstancesOfObjects(_ec, _session.statusTypeArray()), "statusTypeName", "statustype", _translationDict);
		descriptors.add(statusDescriptor);
		
		// Escalation popup selector
		final EscalationConditionDescriptor escalationDescriptor = new EscalationConditionDescriptor(_translationDict);
		descriptors.add(escalationDescriptor);
		
		// Ticket type popup selector
		final TicketTypeConditionDescriptor ticketTypeDescriptor = new TicketTypeConditionDescriptor(_translationDict);
		descriptors.add(ticketTypeDescriptor);
		
		// Priority 
		final EntityConditionDescriptor<?> priorityDescriptor = new EntityConditionDescriptor<>(_translationDict.objectForKey("lbl.priority"), PRIORITY_CONDITION, MDSUtils.localInstancesOfObjects(_ec, _session.priorityTypeArray()), "priorityTypeName", "prioritytype", _translationDict);
		descriptors.add(priorityDescriptor);
		
		// Company
		if(_session.useCompanies() && !MDSUtils.isEmptyOrNullArray(_session.companyArray())) {
			final EntityConditionDescriptor<?> companyDescriptor = new EntityConditionDescriptor<>(_translationDict.objectForKey("lbl.company"), COMPANY_CONDITION, MDSUtils.localInstancesOfObjects(_ec, _session.companyArray()), "companyName", "location.company", _translationDict);
			descriptors.add(companyDescriptor);
		}
		// Location
		if(!MDSUtils.isEmptyOrNullArray(_session.locationArray())) {
			final EntityConditionDescriptor<?> locationDescriptor = new EntityConditionDescriptor<>(_translationDict.objectForKey("lbl.location"), LOCATION_CONDITION, MDSUtils.localInstancesOfObjects(_ec, _session.locationArray()), "locationName", "location", _translationDict);
			descriptors.add(locationDescriptor);
			
			if(_session.useRooms()) {
				// Room is a plain string match on the ticket's room attribute.
				final StringComparisonDescriptor roomDescriptor = new StringComparisonDescriptor("room", _translationDict.objectForKey("lbl.room"), ROOM_CONDITION, _translationDict);
				descriptors.add(roomDescriptor);
			}
			
			final EntityConditionDescriptor<?> locationGroupDescriptor = new EntityConditionDescriptor<>(_translationDict.objectForKey("lbl.locationGroup"), LOCATION_GROUP_CONDITION, MDSUtils.localInstancesOfObjects(_ec, _session.locationGroupArray()), "name", "location.locationgroup", _translationDict);
			descriptors.add(locationGroupDescriptor);
		}
		
		// Department
		if(_session.useDepartments() && !MDSUtils.isEmptyOrNullArray(_session.departmentArray())) {
			final EntityConditionDescriptor<?> departmentDescriptor = new EntityConditionDescriptor<>(_translationDict.objectForKey("lbl.department"), DEPARTMENT_CONDITION, MDSUtils.localInstancesOfObjects(_ec, _session.departmentArray()), "name", "department", _translationDict);
			descriptors.add(departmentDescriptor);
			
			final EntityConditionDescriptor<?> deptGroupDescriptor = new EntityConditionDescriptor<>(_translationDict.objectForKey("lbl.departmentGroup"), DEPARTMENT_GROUP_CONDITION, MDSUtils.localInstancesOfObjects(_ec, _session.departmentGroupArray()), "groupName", "department.departmentGroup", _translationDict);
			descriptors.add(deptGroupDescriptor);
		}
		
		// Asset
		final AssetConditionArgDescriptor assetDescriptor = new AssetConditionArgDescriptor(_ec, _session, ASSET_CONDITION, _session.aPreference().customFieldDefinitionAccessors().assetDefsAccessor(), _session.currentUser(), _translationDict);
		descriptors.add(assetDescriptor);
		
		// Model
		final ModelConditionDescriptor modelConditionDescriptor = new ModelConditionDescriptor(_ec, _session, _translationDict);
		descriptors.add(modelConditionDescriptor);
		
		// NSDictionary takes the value first and the key second, so this binds subscriberId to the
		// current subscriber's id. The same bindings feed both named fetch specifications below.
		final NSDictionary<String, Number> subscriberIdBindings = new NSDictionary<String, Number>(_session.subscriber().id(), "subscriberId");
		
		// Task
		final NSArray<Task> allTasks = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(_ec, Task.class, "Tasks", subscriberIdBindings);
		if (!MDSUtils.isEmptyOrNullArray(allTasks)) {
			final EntityConditionDescriptor<Task> taskDescriptor = new EntityConditionDescriptor<Task>(_translationDict.objectForKey("lbl.task"), TASK_CONDITION, allTasks, "name", "taskelement.task", _translationDict);
			descriptors.add(taskDescriptor);
			
			// Task run is compared as a plain integer on taskRun.id, with no prefix or suffix
			// label.
			final IntegerComparisonDescriptor taskRunDescriptor = new IntegerComparisonDescriptor("taskRun.id", _translationDict.objectForKey("lbl.taskRun"), TASK_RUN_CONDITION, null, null, _translationDict, false);
			descriptors.add(taskRunDescriptor);
		}
		
		// Approval Process
		final NSArray<ApprovalProcess> allApprovalProcesses = MDSDatabaseUtils.objectsWithFetchSpecificationAndBindings(_ec, ApprovalProcess.class, "ApprovalProcesses", subscriberIdBindings);
		if (!MDSUtils.isEmptyOrNullArray(allApprovalProcesses)) {
			final EntityConditionDescriptor<ApprovalProcess> approvalProcessDescriptor = new EntityConditionDescriptor<ApprovalProcess>(_translationDict.objectForKey("lbl.approvalProcess"), APPROVAL_PROCESS_CONDITION, allApprovalProcesses, "name", "ticketApprovals[array].approvalProcess", _translationDict);
			descriptors.add(approvalProcessDescriptor);
		}
		
		// Request type
		final RequestTypeConditionDescriptor requestTypeDescriptor = new RequestTypeConditionDescriptor(_ec, _session, _translationDict);
		descriptors.add(requestTypeDescriptor);
		
		// Request (question) string match
		final StringComparisonDescriptor questionDescriptor = new StringComparisonDescriptor("questionText", _translationDict.objectForKey("lbl.request"), REQUEST_CONDITION, _translationDict);
		descriptors.add(questionDescriptor);
		
		// History string match
		final StringComparisonDescriptor historyDescriptor = new StringComparisonDescriptor("historyentries[array].entryText", _translationDict.objectForKey("lbl.history"), HISTORY_CONDITION, _translationDict);
		descriptors.add(historyDescriptor);
		
		// Client Note (string match)
		final StringComparisonDescriptor clientNoteDescriptor = new StringComparisonDescriptor("clientnotes[array].noteText", _translationDict.objectForKey("lbl.clientNote"), CLIENT_NOTE_CONDITION, _translationDict);
		descriptors.add(clientNoteDescriptor);
		
		// Tech Note (string match)
		final StringComparisonDescriptor techNoteDescriptor = new StringComparisonDescriptor("technotes[array].noteText", _translationDict.objectForKey("lbl.techNote"), TECH_NOTE_CONDITION, _translationDict);
		descriptors.add(techNoteDescriptor);
		
		// PO (string match)
		final StringComparisonDescriptor poDescriptor = new StringComparisonDescriptor("poNumber", _translationDict.objectForKey("lbl.poNumber"), PO_CONDITION, _translationDict);
		descriptors.add(poDescriptor);
		
		// Part (string match)
		final StringComparisonDescriptor partDescriptor = new StringComparisonDescriptor("parts[array].partLocationPart.part.number", _translationDict.objectForKey("lbl.partNumber"), PART_CONDITION, _translationDict);
		descriptors.add(partDescriptor);
		
		// Work time
		final IntegerComparisonDescriptor workTimeDescriptor = new IntegerComparisonDescriptor("jobTime", _translationDict.objectForKey("lbl.workTime"), WORK_TIME_CONDITION, null, _translationDict.objectForKey("lbl.min"), _translationDict, false);
		descriptors.add(workTimeDescriptor);
		
		// Runs over the whole array, including entries present before this method was called, and
		// casts each one to AbstractQueryConditionDescriptor. An entry of any other type would
		// throw ClassCastException.
		for (ConditionArgDescriptor descriptor : descriptors) {
			((AbstractQueryConditionDescriptor)descriptor).setIsForCustomField(false);
		}
	}
	
	/**
	 * Ticket number comparison; always the default descriptor.
	 */
	private class TicketNumberConditionDescriptor extends IntegerComparisonDescriptor {
		/**
		 * No prefix or suffix; the other arguments pass straight to IntegerComparisonDescriptor.
		 */
		public TicketNumberConditionDescriptor(final String qualifierKey, final String popupDisplayString, final Object storablePopupValue, final NSDictionary<String, String> translationDict, final boolean allowDelimitedNumberStr) {
			super(qualifierKey, popupDisplayString, storablePopupValue, null, null, translationDict, allowDelimitedNumberStr);
		}
		
		@Override
		public boolean isDefaultDescriptor() {
			return true;
		}
	}
	
	/**
	 * Treats request types as a parent/child hierarchy and involves a deeper search
	 * than standard entity / ID matching. 
	 *
	 */
	static class RequestTypeConditionDescriptor extends EntityConditionDescriptor<ProblemType> {
		/**
		 * Choices are the request types available to the current tech, shown by detailDisplayName
		 * and matched on the ticket's problemtype key.
		 */
		public RequestTypeConditionDescriptor(final EOEditingContext ec, final Session session, final NSDictionary<String, String> translationDict) {
			super(translationDict.objectForKey("lbl.requestType"), REQUEST_TYPE_CONDITION, MDSUtils.localInstancesOfObjects(ec, session.problemTypeArrayForCurrentTech()), "detailDisplayName", "problemtype", translationDict);
		}

		@Override
		protected QualifierBuilder qualifierBuilderForEntityAndKey(final ProblemType problemType, final String searchPropertyKey, final boolean negate) {
			QualifierBuilder qualifierBuilder;
			
			if(problemType.isLeafChild()) {
				// request type is a valid "leaf" node, so just go with the default impl
				qualifierBuilder = super.qualifierBuilderForEntityAndKey(problemType, searchPropertyKey, negate);
			} else {
				// request type selected is actually a "transparent" folder, so do deeper search to
				// locate tickets with request types contained in this folder
				EOQualifier qualifier = problemType.orQualifierForProblemTypeAndChildren(searchPropertyKey);
				// negate is handed to QualifierBuilder together with the whole OR qualifier,
				// rather than applied to each branch.
				qualifierBuilder = new QualifierBuilder(qualifier, negate);
			}
			return qualifierBuilder;
		}
	}

	/**
	 * Selector for ticket Opened, Closed, Scheduled, Updated and Due dates, each
	 * compared with a {@link DateComparisonDescriptor}.
	 *
	 */
	static class TicketDateConditionDescriptor extends KeyDescriptor {
		/**
		 * Storable values and ticket keys for each of the date types we can compare
		 * on for tickets.
		 */
		enum Type {
			  /**
			   * Storable values 0 to 4 are the child values under TICKET_DATE_CONDITION. ticketKey
			   * names the ticket attribute each one compares.
			   */
			  OPENED(0, "reportDate"),
			  CLOSED(1, "closeDate"),
			  SCHEDULED(2, "workStartDate"),
			  UPDATED(3, "lastUpdated"),
			  DUE(4, "dueDate");
			  
			  /**
			   * Public, non-final fields, read directly by the TicketDateConditionDescriptor
			   * constructor.
			   */
			  public Integer storableValue;
			  public String ticketKey;
			  
			  private Type(Integer storableValue, String ticketKey) {
				  this.storableValue = storableValue;
				  this.ticketKey = ticketKey;
			  }
		  }
		
		/**
		 * No prefix or suffix; the five children are date comparisons in Type order. Opened,
		 * closed and scheduled use the shorter DateComparisonDescriptor constructor. Updated
		 * passes false and false for applyQualifierPostFetch and futureDatesApplicable. Due passes
		 * true and true through DueDateComparisonDescriptor, which adds a warning text.
		 */
		public TicketDateConditionDescriptor(final NSDictionary<String, String> translationDict, final TimeZoneProvider timeZoneProvider) {
			super(translationDict.objectForKey("lbl.date"), 
					  TICKET_DATE_CONDITION, 
					  null, 
					  null, 
					  new NSArray<ConditionArgDescriptor>(new ConditionArgDescriptor[] {
							  new DateComparisonDescriptor(Type.OPENED.ticketKey, translationDict.objectForKey("lbl.opened"), Type.OPENED.storableValue, null, null, translationDict, timeZoneProvider),
							  new DateComparisonDescriptor(Type.CLOSED.ticketKey, translationDict.objectForKey("lbl.closed"), Type.CLOSED.storableValue, null, null, translationDict, timeZoneProvider),
							  new DateComparisonDescriptor(Type.SCHEDULED.ticketKey, translationDict.objectForKey("lbl.scheduled"), Type.SCHEDULED.storableValue, null, null, translationDict, timeZoneProvider),
							  new DateComparisonDescriptor(Type.UPDATED.ticketKey, translationDict.objectForKey("lbl.updated"), Type.UPDATED.storableValue, null, null, translationDict, timeZoneProvider, false, false),
							  new DueDateComparisonDescriptor(Type.DUE.ticketKey, translationDict.objectForKey("lbl.due"), Type.DUE.storableValue, null, null, translationDict, timeZoneProvider, true, true)
					  }),
					  translationDict);
		}
	}
	
	/**
	 * Just like a regular {@link DateComparisonDescriptor} but with a due date
	 * warning as extra info to display to users.
	 *
	 */
	public static class DueDateComparisonDescriptor extends DateComparisonDescriptor {
		/**
		 * Kept so that additionalInfo can look up its text after construction.
		 */
		private NSDictionary<String, String> _translationDict;
		
		public DueDateComparisonDescriptor(String qualifierKey, String popupDisplayString,
				Object storablePopupValue, String prefix, String suffix,
				NSDictionary<String, String> translationDict,
				TimeZoneProvider timeZoneProvider,
				boolean applyQualifierPostFetch,
				boolean futureDatesApplicable) {
			super(qualifierKey, popupDisplayString, storablePopupValue, prefix, suffix,
					translationDict, timeZoneProvider, applyQualifierPostFetch, futureDatesApplicable);
			_translationDict = translationDict;
		}

		@Override
		public String additionalInfo() {
			return _translationDict.objectForKey("helpMsg.tickets.search.dueDateWarning");
		}
	}
	
	/**
	 * Matches tickets on which a chosen tech or client has a tech note, client note or history
	 * entry whose date meets a date condition. Instead of a key path on the ticket, it fetches the
	 * matching notes and history entries itself, then limits tickets to those holding any of them.
	 */
	private static class UpdatedByConditionDescriptor extends KeyDescriptor {
		/**
		 * Passed as applyQualifierPostFetch to every date child built here;
		 * postFetchQualifierForConditionArg also returns null.
		 */
		private static final boolean _APPLY_QUALIFIER_POST_FETCH = false;
		/**
		 * Given as the key of the client and date children. qualifierForConditionArg passes the
		 * keys it actually searches, client and date, when it builds their qualifiers.
		 */
		private static final String _CLIENT_KEY_PLACEHOLDER = "dummyKey";
		private EOEditingContext _ec;
		private Session _session;
		private static final String _NOTE_TECH_KEY = "technotes.clientTech";
		private static final String _NOTE_CLIENT_KEY = "clientnotes.client";

		public UpdatedByConditionDescriptor(final EOEditingContext ec, final Session session, final String popupDisplayString, final Object storablePopupValue, final NSDictionary<String, String> translationDict) {
			// The child tree is built by static helpers because super must run before _ec and
			// _session are set.
			super(popupDisplayString, storablePopupValue, null, null, creatorDescriptorList(ec, session, translationDict), translationDict);
			_ec = ec;
			_session = session;
		}
		
		/**
		 * Builds two children: a tech popup with one EntityDescriptor per tech, and a client
		 * descriptor prefixed with lbl.whose. Each path ends in a date comparison child, which
		 * qualifierForConditionArg relies on when it walks the chain.
		 */
		private static NSArray<? extends ConditionArgDescriptor> creatorDescriptorList(final EOEditingContext ec, final Session session, final NSDictionary<String, String> translationDict) {
			// This date child is attached only to the client descriptor; each tech gets a fresh
			// one from createTechDescriptor.
			ConditionArgDescriptor dateChildDescriptor = dateChildDescriptor(translationDict, session.currentUser().timeZoneProvider());
			ClientConditionArgDescriptor clientDescriptor = new ClientConditionArgDescriptor(_CLIENT_KEY_PLACEHOLDER, CLIENT_CONDITION, session.aPreference(), translationDict, false, false, false, null, null, dateChildDescriptor);
			clientDescriptor.setPrefix(translationDict.objectForKey("lbl.whose"));
			NSArray<ConditionArgDescriptor> list = new NSArray<ConditionArgDescriptor>(new ConditionArgDescriptor[] {
					new PopupDescriptor(translationDict.objectForKey("lbl.tech"), TECH_CONDITION, null, null, techDescriptorList(MDSUtils.localInstancesOfObjects(ec, session.techArray()), translationDict, session.currentUser().timeZoneProvider()), translationDict),
					clientDescriptor
			});
			return list;
		}
		
		/**
		 * Returns an empty mutable array when techList is null or empty, in which case the tech
		 * popup has no entries.
		 */
		protected static NSArray<? extends ConditionArgDescriptor> techDescriptorList(final NSArray<Tech> techList, final NSDictionary<String, String> translationDict, final TimeZoneProvider timeZoneProvider) {
			NSArray<EntityDescriptor<Tech>> descriptorList = new NSMutableArray<EntityDescriptor<Tech>>();
			if(!MDSUtils.isEmptyOrNullArray(techList)) {
				EntityDescriptor<Tech> techDescriptor;
				Iterator<Tech> iter = techList.iterator();
				while(iter.hasNext()) {
					techDescriptor = createTechDescriptor(iter.next(), translationDict, timeZoneProvider);
					descriptorList.add(techDescriptor);
				}
			}
			
			return descriptorList;
		}
		
		protected static EntityDescriptor<Tech> createTechDescriptor(final Tech tech, final NSDictionary<String, String> translationDict, final TimeZoneProvider timeZoneProvider) {
			// The tech's displayName is the label and the tech itself is the entity. The key is
			// null because qualifierForConditionArg reads entity() and builds its own qualifiers.
			return new EntityDescriptor<Tech>(null, tech.displayName(), tech, translationDict, dateChildDescriptor(translationDict, timeZoneProvider));
		}
		
		private static ConditionArgDescriptor dateChildDescriptor(final NSDictionary<String, String> translationDict, final TimeZoneProvider timeZoneProvider) {
			// Storable value 0 and the literal label are fixed, and futureDatesApplicable is
			// false, as for the updated date under TicketDateConditionDescriptor.
			return new DateComparisonDescriptor(_CLIENT_KEY_PLACEHOLDER, "popupDisplayString", 0, null, null, translationDict, timeZoneProvider, _APPLY_QUALIFIER_POST_FETCH, false);
		}
		
		@Override
		public EOQualifier qualifierForConditionArg(final ConditionArg conditionArg) {
			EOQualifier qualifier;
			final Object value = conditionArg.value();
			
			if (TECH_CONDITION.equals(value)) {
				// get tech sub-descriptor
				final PopupDescriptor popupDescriptor = (PopupDescriptor) childDescriptorForValue(value);
				ConditionArg popupArg = conditionArg.nextConditionArg();
				
				EntityDescriptor<Tech> techDescriptor = (EntityDescriptor<Tech>) popupDescriptor.childDescriptorForValue(popupArg.value());
				ConditionArg techArg = popupArg.nextConditionArg();
				
				// get date sub-descriptor for the tech
				DateComparisonDescriptor dateComparisonDescriptor = (DateComparisonDescriptor) techDescriptor.childDescriptorForValue(techArg.value());
				ConditionArg dateArg = techArg.nextConditionArg();
				
				Tech tech = techDescriptor.entity();
				// first, search TechNotes for match
				ERXKeyValueQualifier noteTechQualifier = ERXQ.equals("clientTech", tech);
				EOQualifier noteDateQualifier = dateComparisonDescriptor.qualifierForKeyAndConditionArg("date", dateArg);
				// second, search HistoryEntries
				ERXKeyValueQualifier historyTechQualifier = ERXQ.equals("tech", tech);
				EOQualifier historyDateQualifier = dateComparisonDescriptor.qualifierForKeyAndConditionArg("date", dateArg);
				
				// finally, round up results and restrict JobTicket fetch to just those found above
				Integer fetchLimit = (Integer) _session.aPreference().maxFetchResults();
				NSArray<TechNote> techNotes = MDSDatabaseUtils.objectsMatchingQualifier(_ec, TechNote.class, ERXQ.and(new EOQualifier[] {noteTechQualifier, noteDateQualifier}), fetchLimit, null);
				NSArray<HistoryEntry> historyEntries = MDSDatabaseUtils.objectsMatchingQualifier(_ec, HistoryEntry.class, ERXQ.and(new EOQualifier[] {historyTechQualifier, historyDateQualifier}), fetchLimit, null);
				
				// A ticket matches if it holds any of the found tech notes or any of the found
				// history entries. A side with no hits contributes null to the OR.
				if (techNotes.count() > 0 || historyEntries.count() > 0) {
					ERXKeyValueQualifier clientNoteQualifier = (techNotes.count() == 0) ? null : ERXQ.hasValues("technotes", techNotes);
					ERXKeyValueQualifier historyEntryQualifier = (historyEntries.count() == 0) ? null : ERXQ.hasValues("historyentries", historyEntries);
					qualifier = ERXQ.or(clientNoteQualifier, historyEntryQualifier);
				} else {
					// no notes for this tech found, so just return an entry that won't match *anything*
					qualifier = ERXQ.isNull("technotes").and(ERXQ.isNotNull("technotes"));
				}
			} else if (CLIENT_CONDITION.equals(value)) {
				// get client sub-descriptor
				final ClientConditionArgDescriptor clientDescriptor = (ClientConditionArgDescriptor) childDescriptorForValue(value);
				ConditionArg clientArg = conditionArg.nextConditionArg();
				
				// get search string segment and key
				StringComparisonDescriptor stringComparisonDescriptor = (StringComparisonDescriptor) clientDescriptor.childDescriptorForValue(clientArg.value());
				ConditionArg stringComparisonArg = clientArg.nextConditionArg();
				
				// get text field selection
				TextFieldDescriptor textFieldDescriptor = (TextFieldDescriptor) stringComparisonDescriptor.childDescriptorForValue(stringComparisonArg.value());
				ConditionArg textFieldArg = stringComparisonArg.nextConditionArg();
				
				// process actual date
				DateComparisonDescriptor dateComparisonDescriptor = (DateComparisonDescriptor) textFieldDescriptor.childDescriptorForValue(textFieldArg.value());
				ConditionArg dateArg = textFieldArg.nextConditionArg();
				
				// first, search ClientNotes for match
				EOQualifier noteClientQualifier = clientDescriptor.qualifierForKeyAndConditionArg(_CLIENT_KEY_PLACEHOLDER, "client", clientArg); 
				EOQualifier noteDateQualifier = dateComparisonDescriptor.qualifierForKeyAndConditionArg("date", dateArg);
				
				// second, search HistoryEntries
				EOQualifier historyClientQualifier = clientDescriptor.qualifierForKeyAndConditionArg(_CLIENT_KEY_PLACEHOLDER, "client", clientArg); 
				EOQualifier historyDateQualifier = dateComparisonDescriptor.qualifierForKeyAndConditionArg("date", dateArg);
				
				// finally, round up results and restrict JobTicket fetch to just those found above
				Integer fetchLimit = (Integer) _session.aPreference().maxFetchResults();
				NSArray<ClientNote> clientNotes = MDSDatabaseUtils.objectsMatchingQualifier(_ec, ClientNote.class, ERXQ.and(new EOQualifier[] {noteClientQualifier, noteDateQualifier}), fetchLimit, null);
				NSArray<HistoryEntry> historyEntries = MDSDatabaseUtils.objectsMatchingQualifier(_ec, HistoryEntry.class, ERXQ.and(new EOQualifier[] {historyClientQualifier, historyDateQualifier}), fetchLimit, null);
				
				// Same combination as the tech branch, using clientnotes in place of technotes.
				if (clientNotes.count() > 0 || historyEntries.count() > 0) {
					ERXKeyValueQualifier clientNoteQualifier = (clientNotes.count() == 0) ? null : ERXQ.hasValues("clientnotes", clientNotes);
					ERXKeyValueQualifier historyEntryQualifier = (historyEntries.count() == 0) ? null : ERXQ.hasValues("historyentries", historyEntries);
					qualifier = ERXQ.or(clientNoteQualifier, historyEntryQualifier);
				} else {
					// no qualifier for this client found, so just return an entry that won't match *anything*
					qualifier = ERXQ.isNull("clientnotes").and(ERXQ.isNotNull("clientnotes"));
				}
			} else {
				// Reached for any value other than the two child values, null included.
				throw new RuntimeException("INTERNAL ERROR: Unrecognized argument '" + value + "'");
			}
			return qualifier;
		}
		
		@Override
		public EOQualifier postFetchQualifierForConditionArg(final ConditionArg conditionArg) {
			return null;
		}
	}
	
	/**
	 * Searches job attachment file names and counts.
	 * 
	 *
	 */
	private static class AttachmentConditionDescriptor extends KeyDescriptor {
		/**
		 * Offers two children: a string match on ticketAttachments.fileName and an integer
		 * comparison on ticketAttachmentCount.
		 */
		AttachmentConditionDescriptor(EOEditingContext ec, Session session, NSDictionary<String, String> translationDict) {
			super(translationDict.objectForKey("lbl.attachment"), 
					ATTACHMENT_CONDITION,
					null,
					null,
					descriptorList(ec, session, translationDict),
					translationDict);
		}
		
		/**
		 * Child values under ATTACHMENT_CONDITION; they only need to differ from each other.
		 */
		private static Integer _ATTACHMENT_NAME = 0;
		private static Integer _ATTACHMENT_COUNT = 1;
		
		private static NSArray<? extends ConditionArgDescriptor> descriptorList(final EOEditingContext ec, final Session session, final NSDictionary<String, String> translationDict) {
			NSArray<ConditionArgDescriptor> list = new NSArray<ConditionArgDescriptor>(new ConditionArgDescriptor[] {
					new StringComparisonDescriptor("ticketAttachments.fileName", translationDict.objectForKey("lbl.name"), _ATTACHMENT_NAME, translationDict),
					new IntegerComparisonDescriptor("ticketAttachmentCount", translationDict.objectForKey("lbl.count"), _ATTACHMENT_COUNT, null, null, translationDict, false, true)
			});
			return list;
		}
	}
	
	/**
	 * Chooses whether the creator was a tech, matched on techLoggedBy, or a client, matched on
	 * clientReporter.
	 */
	static class CreatorDescriptor extends KeyDescriptor {
		public CreatorDescriptor(final EOEditingContext ec, final Session session, final NSDictionary<String, String> translationDict) {
			super(translationDict.objectForKey("lbl.creator"), CREATOR_CONDITION, null, null, creatorDescriptorList(ec, session, translationDict), translationDict);
		}
		
		private static NSArray<? extends ConditionArgDescriptor> creatorDescriptorList(final EOEditingContext ec, final Session session, final NSDictionary<String, String> translationDict) {
			final NSArray<ConditionArgDescriptor> list = new NSArray<ConditionArgDescriptor>(new ConditionArgDescriptor[] {
					new TechConditionDescriptor("techLoggedBy", TECH_CONDITION, ec, session, translationDict),
					new ClientConditionArgDescriptor("clientReporter", CLIENT_CONDITION, session.aPreference(), translationDict, false)
			});
			return list;
		}
		
		@Override
		public EOQualifier qualifierForConditionArg(final ConditionArg conditionArg) {
			EOQualifier qualifier;
			ConditionArgDescriptor descriptor = childDescriptorForValue(conditionArg.value());
			if (descriptor instanceof ClientConditionArgDescriptor) {
				// our chosen creator is a Client, so add a "tech null check" to the search
				EOQualifier techCreatorNull = ERXQ.isNull("techLoggedBy");
				EOQualifier clientQualifier = descriptor.qualifierForConditionArg(conditionArg.nextConditionArg());
				qualifier = ERXQ.and(techCreatorNull, clientQualifier);
			} else {
				qualifier = descriptor.qualifierForConditionArg(conditionArg.nextConditionArg());
			}
			return qualifier;
		}
	}
	
	/**
	 * Offers three escalation tests on the ticket's techGroupLevel: a level number comparison and
	 * two flags.
	 */
	static class EscalationConditionDescriptor extends SelectorDescriptor {
		public EscalationConditionDescriptor(final NSDictionary<String, String> translationDict) {
			super(translationDict.objectForKey("lbl.escalation"), ESCALATION_CONDITION, null, null, escalationOptionsDescriptors(translationDict), translationDict);
		}
		
		// escalation choice values
		public static final Integer LEVEL = 0;
		public static final Integer MANAGER = 1;
		public static final Integer LEAD_TECH = 2;
		
		private static NSArray<? extends ConditionArgDescriptor> escalationOptionsDescriptors(final NSDictionary<String, String> translationDict) {
			final NSArray<ConditionArgDescriptor> list = new NSMutableArray<ConditionArgDescriptor>();
			
			// escalation level 
			final NumberComparisonDescriptor visibleTopLevel = new NumberComparisonDescriptor("techGroupLevel.level", translationDict.objectForKey("lbl.level"), LEVEL, null, null, translationDict, 0, false);
			list.add(visibleTopLevel);
			
			// manager flag
			final InternalValueDescriptor managerDescriptor = new InternalValueDescriptor(new QualifierBuilder(ERXQ.equals("techGroupLevel.managerLevel", 1)), translationDict.objectForKey("lbl.manager"), MANAGER, null, null, translationDict);
			list.add(managerDescriptor);
			
			// lead tech flag
			final InternalValueDescriptor leadTechDescriptor = new InternalValueDescriptor(new QualifierBuilder(ERXQ.equals("techGroupLevel.leadTechLevel", 1)), translationDict.objectForKey("lbl.leadTech"), LEAD_TECH, null, null, translationDict);
			list.add(leadTechDescriptor);
			
			return list;
		}
	}
	
	/**
	 * Chooses is or is not, then one of three ticket types, all told apart by the isHot attribute.
	 */
	static class TicketTypeConditionDescriptor extends SelectorDescriptor {
		TicketTypeConditionDescriptor(final NSDictionary<String, String> translationDict) {
			super(translationDict.objectForKey("lbl.ticketType"), TICKET_TYPE_CONDITION, null, null, verbDescriptorList(translationDict), translationDict);
		}
		
		/**
		 * Values of the is and is not popups built in verbDescriptorList.
		 */
		protected static final Integer _IS = 0;
		protected static final Integer _IS_NOT = 1;
		protected static final Integer _IS_BLANK = 2;

		/**
		 * Provides list of operators for comparing ticket type.
		 */
		private static <T extends ERXEnterpriseObject> NSArray<? extends ConditionArgDescriptor> verbDescriptorList(final NSDictionary<String, String> translationDict) {
			final NSArray<ConditionArgDescriptor> list = new NSMutableArray<ConditionArgDescriptor>();
			
			// Each popup gets its own list of ticket type entries; only the negate flag differs.
			final PopupDescriptor isDescriptor = new PopupDescriptor("is", _IS, null, null, ticketTypeDescriptorList(translationDict, false), translationDict);
			list.add(isDescriptor);
			
			final PopupDescriptor isNotDescriptor = new PopupDescriptor("is not", _IS_NOT, null, null, ticketTypeDescriptorList(translationDict, true), translationDict);
			list.add(isNotDescriptor);
			
			return list;
		}
		
		/**
		 * Service request matches isHot being null, incident matches JobTicket.INCIDENT and
		 * problem matches JobTicket.PROBLEM. Values 0, 1 and 2 are the same in both lists. With
		 * negate true, each QualifierBuilder is given the flag, so is not incident negates the
		 * incident equality.
		 */
		private static NSArray<? extends ConditionArgDescriptor> ticketTypeDescriptorList(final NSDictionary<String, String> translationDict, final boolean negate) {
			final NSArray<InternalValueDescriptor> descriptorList = new NSArray<InternalValueDescriptor>(new InternalValueDescriptor[] {
					// service request
					new InternalValueDescriptor(new QualifierBuilder(ERXQ.isNull("isHot"), negate), translationDict.objectForKey("lbl.serviceRequest"), 0, null, null, translationDict),
					// incident
					new InternalValueDescriptor(new QualifierBuilder(ERXQ.equals("isHot", JobTicket.INCIDENT), negate), translationDict.objectForKey("lbl.incident"), 1, null, null, translationDict),
					// problem
					new InternalValueDescriptor(new QualifierBuilder(ERXQ.equals("isHot", JobTicket.PROBLEM), negate), translationDict.objectForKey("lbl.problem"), 2, null, null, translationDict)
			});
			return descriptorList;
		}
	}
	
	/**
	 * Searches asset fields and, if subscriber is using it, custom
	 * fields relating to the asset object.
	 *
	 */
	private static class AssetConditionArgDescriptor extends KeyDescriptor {
		/**
		 * Lets the user pick one asset field, or the asset custom fields when available, and match
		 * it against the ticket's assets.
		 */
		AssetConditionArgDescriptor(final EOEditingContext ec, final Session session, final Object storableValue, final CustomFieldDefinitionAccessor customFieldDefAccessor, final HelpdeskUser userForCustomFieldFiltering, final NSDictionary<String, String> translationDict) {
			super(translationDict.objectForKey("lbl.asset"),
					  storableValue,
					  null,
					  null,
					  buildDescriptorList(ec, session, customFieldDefAccessor, userForCustomFieldFiltering, translationDict),
					  translationDict);
		}
		
		/**
		 * Child values; custom fields use 10 rather than the next number in sequence.
		 */
		private static final Integer _ASSET_NO = 0;
		private static final Integer _MODEL = 1;
		public static final Integer _NETWORK_NAME = 2;
		public static final Integer _SERIAL_NO = 3;
		public static final Integer _MAC_ADDRESS = 4;
		private static final Integer _CUSTOM_FIELDS = 10;
		
		/**
		 * Children appear in this order: number, model, network name, serial number, MAC address,
		 * then custom fields if present.
		 */
		private static NSArray<? extends ConditionArgDescriptor> buildDescriptorList(final EOEditingContext ec, final Session session, final CustomFieldDefinitionAccessor customFieldDefAccessor, final HelpdeskUser userForCustomFieldFiltering, final NSDictionary<String, String> translationDict) {
			final NSMutableArray<ConditionArgDescriptor> list = new NSMutableArray<ConditionArgDescriptor>();
			
			// number
			list.add(new StringComparisonDescriptor("assets[array].assetNumber", translationDict.objectForKey("lbl.number"), _ASSET_NO, translationDict));
			
			// model
			final NSArray models = MDSUtils.localInstancesOfObjects(ec, session.modelByManufacturerArray());
			final EntityConditionDescriptor<?> modelDescriptor = new EntityConditionDescriptor<>(translationDict.objectForKey("lbl.model"), _MODEL, models, "fullModelName", "assets.model", translationDict);
			list.add(modelDescriptor);
			
			// network name
			final StringComparisonDescriptor networkNameDescriptor = new StringComparisonDescriptor("assets[array].networkName", translationDict.objectForKey("lbl.networkName"), _NETWORK_NAME, translationDict);
			list.add(networkNameDescriptor);
			
			// serial number
			final StringComparisonDescriptor serialNumberDescriptor = new StringComparisonDescriptor("assets[array].serialNumber", translationDict.objectForKey("lbl.serialNumber"), _SERIAL_NO, translationDict);
			list.add(serialNumberDescriptor);
			
			// MAC address
			final StringComparisonDescriptor macAddressDescriptor = new StringComparisonDescriptor("assets[array].macAddress", translationDict.objectForKey("lbl.macAddress"), _MAC_ADDRESS, translationDict);
			list.add(macAddressDescriptor);
			
			// custom fields
			if (customFieldDefAccessor != null) {
				CustomFieldsDescriptor customFieldsDescriptor = AbstractConditionDescriptor.customFieldDescriptorForAccessor("assets", customFieldDefAccessor, _CUSTOM_FIELDS, userForCustomFieldFiltering, translationDict);
				if(customFieldsDescriptor != null) {
					list.add(customFieldsDescriptor);
				}
			}
			
			return list;
		}
	}
	
	/**
	 * Searches by Model object, either as a unique value in JobTicket.model
	 * or as a related value through Asset.model.
	 *
	 */
	static class ModelConditionDescriptor extends KeyDescriptor {
		public ModelConditionDescriptor(final EOEditingContext ec, final Session session, final NSDictionary<String, String> translationDict) {
			// The prefix is the literal string of, placed before the choice between ticket model
			// and asset model.
			super(translationDict.objectForKey("lbl.model"), MODEL_CONDITION, "of", null, modelTypeDescriptorList(ec, session, translationDict), translationDict);
		}
		
		// ticket/asset model values
		private static final Integer _TICKET_MODEL = 0;
		private static final Integer _ASSET_MODEL = 1;
		
		/**
		 * Both children share one model list. The ticket child matches the ticket's own model key,
		 * and the asset child goes through assets.model.
		 */
		private static NSArray<? extends ConditionArgDescriptor> modelTypeDescriptorList(final EOEditingContext ec, final Session session, final NSDictionary<String, String> translationDict) {
			final NSArray models = MDSUtils.localInstancesOfObjects(ec, session.modelByManufacturerArray());
			final NSArray<ConditionArgDescriptor> list = new NSArray<ConditionArgDescriptor>(new ConditionArgDescriptor[] {
					// search on Ticket Model
					new EntityConditionDescriptor(
								translationDict.objectForKey("lbl.ticket"),
								_TICKET_MODEL,
								models,
								"fullModelName",
								"model",
								translationDict
					),
					// search on Asset Model
					new EntityConditionDescriptor(
							translationDict.objectForKey("lbl.asset"),
							_ASSET_MODEL,
							models,
							"fullModelName",
							"assets.model",
							translationDict
				)
			});
			return list;
		}
	}

	@Override
	protected CustomFieldDefinitionAccessor customFieldDefinitionAccessor() {
		return _session.aPreference().customFieldDefinitionAccessors().ticketDefsAccessor();
	}

	@Override
	protected Object customFieldStorableId() {
		return CUSTOM_FIELD_CONDITION;
	}
}
