/*
 * Holds the stored state of one session: its tech or client, subscriber, start and latest request
 * times, heartbeat times, flags, blocked-login count and tickets. Each value is read and written
 * through the stored key-value accessors of the record base class. Per-ticket heartbeat times live
 * in one serialized string. ticketHeartbeatDict parses that string into a map and
 * setTicketHeartbeatDict writes a map back, while the synchronized per-ticket getter and setter
 * run that round trip for one entry. The session's user and idle timeout come from the tech when
 * one is set, otherwise from the client.
 */
package com.bravelin.whd;

import com.bravelin.util.CollectionUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.util.Transformer;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableDictionary;
import com.brimemex.foundation.NSTimestamp;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ActiveSession extends MDSGenericRecord {

	public String sessionId() {
		return (String)this.storedValueForKey("sessionId");
	}

	public void setSessionId(String sessionId) {
		this.takeStoredValueForKey(sessionId, "sessionId");
	}

	public Tech tech() {
		return (Tech)this.storedValueForKey("tech");
	}

	public void setTech(Tech tech) {
		this.takeStoredValueForKey(tech, "tech");
	}

	public NSTimestamp startTime() {
		return (NSTimestamp)this.storedValueForKey("startTime");
	}

	public void setStartTime(NSTimestamp aDate) {
		this.takeStoredValueForKey(aDate, "startTime");
	}

	/**
	 * Until a request time is stored, the start time stands in, so idle checks measured from this
	 * value have a timestamp as soon as the start is set.
	 */
	public NSTimestamp latestRequestTime() {
		NSTimestamp latestRequestTime = (NSTimestamp)this.storedValueForKey("latestRequestTime");
		return latestRequestTime == null ? startTime() : latestRequestTime;
	}

	public void setLatestRequestTime(NSTimestamp aDate) {
		this.takeStoredValueForKey(aDate, "latestRequestTime");
	}

	public NSTimestamp latestHeartbeatTime() {
		return (NSTimestamp)this.storedObjectForKey("latestHeartbeatTime");
	}

	public void setLatestHeartbeat(NSTimestamp latestHeartbeatTime) {
		this.takeStoredValueForKey(latestHeartbeatTime, "latestHeartbeatTime");
	}

	/**
	 * A null ticket id returns null before the serialized string is parsed.
	 */
	public synchronized NSTimestamp latestHeartbeatTimeForTicket(Number ticketId) {
		if ( ticketId == null ) {
			return null;
		}
		
		NSDictionary<Number, NSTimestamp> dict = ticketHeartbeatDict();
		return dict.objectForKey(ticketId);
	}

	/**
	 * Parses the whole stored string, changes one entry and writes the string back. A null time
	 * removes the ticket's entry, and a null ticket id changes nothing. The cast holds because
	 * ticketHeartbeatDict builds an NSMutableDictionary on every path.
	 */
	public synchronized void setLatestHeartbeatTimeForTicket(NSTimestamp latestHeartbeatTime, Number ticketId) {
		if ( ticketId != null ) {
			NSMutableDictionary<Number, NSTimestamp> dict = (NSMutableDictionary<Number, NSTimestamp>)this.ticketHeartbeatDict();
			if ( latestHeartbeatTime == null ) {
				dict.removeObjectForKey(ticketId);
			}
			else {
				dict.setObjectForKey(latestHeartbeatTime, ticketId);
			}
			setTicketHeartbeatDict(dict);
		}
	}

	public String latestTicketHeartbeatTimes() {
		return (String)this.storedObjectForKey("latestTicketHeartbeatTimes");
	}

	public void setLatestTicketHeartbeatTimes(String serializedDict) {
		this.takeStoredValueForKey(serializedDict, "latestTicketHeartbeatTimes");
	}
	
	/**
	 * Matches ticketId=millis pairs. Because find is used, any text between pairs, such as the
	 * commas, is skipped rather than checked.
	 */
	private static final Pattern _serializedDictPattern = Pattern.compile("(\\d+)\\s*=\\s*?(\\d+)");

	/**
	 * A null or empty string gives an empty map. For example, "42=1000,7=2500" yields 42 mapped to
	 * a timestamp 1000 ms after the epoch and 7 mapped to one at 2500 ms. A repeated id keeps the
	 * last pair's time. Ids are parsed as int, so digits beyond the int range throw
	 * NumberFormatException.
	 */
	public NSDictionary<Number, NSTimestamp> ticketHeartbeatDict() {
		String serializedDict = latestTicketHeartbeatTimes();
		if ( MDSUtils.isEmptyOrNullString(serializedDict) ) {
			return new NSMutableDictionary<Number, NSTimestamp>();
		}
		
		NSDictionary<Number, NSTimestamp> ticketHeartbeatDict = new NSMutableDictionary<Number, NSTimestamp>();
		Matcher m = _serializedDictPattern.matcher(serializedDict);
		while ( m.find() ) {
			String ticketIdString = m.group(1);
			String requestTimeMillisString = m.group(2);
			Number ticketId = Integer.parseInt(ticketIdString);
			NSTimestamp latestRequestTime = new NSTimestamp(Long.parseLong(requestTimeMillisString));
			ticketHeartbeatDict.put(ticketId, latestRequestTime);
		}
		return ticketHeartbeatDict;
	}
	
	/**
	 * Writes each entry as key=epoch millis, joined by commas, which is the format
	 * ticketHeartbeatDict reads back. A null map stores null, and that reads back as an empty map.
	 */
	public void setTicketHeartbeatDict(NSMutableDictionary<Number, NSTimestamp> dict) {
		String serializedDict;
		if ( dict == null ) {
			serializedDict = null;
		}
		else {
			serializedDict = CollectionUtils.toDelimitedString(dict.entrySet(), ",", new Transformer<Map.Entry<Number, NSTimestamp>, String>() {
				public String transform(java.util.Map.Entry<Number, NSTimestamp> input) {
					return input.getKey() + "=" + input.getValue().getTime();
				}
			});
		}
		setLatestTicketHeartbeatTimes(serializedDict);
	}
	
	public Number concurrent() {
		return (Number)this.storedValueForKey("concurrent");
	}
	
	public void setConcurrent(Number concurrent) {
		this.takeStoredValueForKey(concurrent, "concurrent");
	}
	
	/**
	 * True only when the stored value is an Integer equal to 1. A null or a Long 1 gives false,
	 * since Integer.equals needs an Integer. setIsConcurrent stores Integer 1 or 0 to match this.
	 */
	public boolean isConcurrent() {
		return new Integer(1).equals(concurrent());
	}
	
	public void setIsConcurrent(boolean isConcurrent) {
		setConcurrent(isConcurrent ? new Integer(1) : new Integer(0));
	}
	
	/**
	 * A missing value reads as 0, so userIsLoggedInBoolean stays false until an Integer 1 is
	 * stored.
	 */
	public Number userIsLoggedIn() {
		Number value = (Number)this.storedValueForKey("userIsLoggedIn");
		return (value == null) ? new Integer(0) : value;
	}
	
	public void setUserIsLoggedIn(Number userIsLoggedIn) {
		this.takeStoredValueForKey(userIsLoggedIn, "userIsLoggedIn");
	}
	
	public boolean userIsLoggedInBoolean() {
		return new Integer(1).equals(userIsLoggedIn());
	}
	
	public Number loginBlockedCount() {
		Number count = (Number)this.storedValueForKey("loginBlockedCount");
		return (count == null) ? new Integer(0) : count;
	}
	
	public void setLoginBlockedCount(Number count) {
		this.takeStoredValueForKey(count, "loginBlockedCount");
	}
	
	/**
	 * A missing count reads as 0, so the first call stores 1.
	 */
	public void incrementLoginBlockedCount() {
		setLoginBlockedCount(loginBlockedCount().intValue() + 1);
	}

	public Client client() {
		return (Client)this.storedValueForKey("client");
	}

	public void setClient(Client client) {
		this.takeStoredValueForKey(client, "client");
	}
	
	public Subscriber subscriber() {
		return (Subscriber)this.storedValueForKey("subscriber");
	}

	public void setSubscriber(Subscriber subscriber) {
		this.takeStoredValueForKey(subscriber, "subscriber");
	}
	
	/**
	 * A tech takes precedence over a client; the result is null when neither is set.
	 */
	public HelpdeskUser user() {
		HelpdeskUser user;
		Tech tech = tech();
		if ( tech != null ) {
			user = tech;
		}
		else {
			user = client();
		}
		return user;
	}
	
	/**
	 * Falls back to 15 minutes when there is no tech or client, or when that user has no
	 * preference. A tech with a concurrent seat gets the concurrent tech timeout, other techs get
	 * the tech timeout, and clients get the client timeout.
	 */
	public int timeoutMinutes() {
		int timeoutMinutes = 15;
		Tech tech = tech();
		if ( tech != null ) {
			Preference preference = tech.preference();
			if ( preference != null ) {
				if ( tech.hasConcurrentSeat() ) {
					timeoutMinutes = (int)preference.concurrentTechSessionTimeout();
				}
				else {
					timeoutMinutes = (int)preference.techSessionTimeout();
				}
			}
		}
		else {
			Client client = client();
			if ( client != null ) {
				Preference preference = client.preference();
				if ( preference != null ) {
					timeoutMinutes = (int)preference.clientSessionTimeout();
				}
			}
		}
		return timeoutMinutes;
	}
	
	public NSArray<JobTicket> tickets() {
		return (NSArray<JobTicket>)this.storedObjectForKey("tickets");
	}
	
	public void setTickets(NSArray<JobTicket> tickets) {
		this.takeStoredValueForKey(tickets, "tickets");
	}
	
	/**
	 * Adds and removes single tickets through the record base class's relationship helpers instead
	 * of replacing the whole array through setTickets.
	 */
	public void addToTickets(JobTicket ticket) {
		this.includeObjectIntoPropertyWithKey(ticket, "tickets");
	}
	
	public void removeFromTickets(JobTicket ticket) {
		this.excludeObjectFromPropertyWithKey(ticket, "tickets");
	}
}
