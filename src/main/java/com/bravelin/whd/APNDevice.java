/*
 * Holds one tech's device record: its id, token, name, last registration time and notification
 * settings, each read and written by key through the inherited stored-value accessors. The
 * alert-message and sound flags are stored as the numbers 1 and 0 and are also offered as
 * booleans. The badge type is stored as a numeric id and turned into a TicketBadgeType when read.
 * When a stored number is null, reading it gives a default: 0 for the flags and the MY_NEW_TICKETS
 * id for the badge type.
 */
package com.bravelin.whd;

import com.brimemex.foundation.NSTimestamp;

public class APNDevice extends MDSGenericRecord {
	private static final long serialVersionUID = 1L;

	public APNDevice() {
		super();
	}

	public Tech tech() {
		return (Tech) storedValueForKey( "tech" );
	}

	public void setTech( Tech value ) {
		takeStoredValueForKey( value, "tech" );
	}

	public String deviceId() {
		return (String) storedValueForKey( "deviceId" );
	}

	public void setDeviceId( String value ) {
		takeStoredValueForKey( value, "deviceId" );
	}

	public String deviceToken() {
		return (String) storedValueForKey( "deviceToken" );
	}

	public void setDeviceToken( String value ) {
		takeStoredValueForKey( value, "deviceToken" );
	}

	public String deviceName() {
		return (String) storedValueForKey( "deviceName" );
	}

	public void setDeviceName( String value ) {
		takeStoredValueForKey( value, "deviceName" );
	}

	public TicketBadgeType badgeType() {
		// badgeTypeId never returns null, because it falls back to the MY_NEW_TICKETS id, so an
		// unset record maps to that badge type.
		return TicketBadgeType.badgeTypeForId( badgeTypeId().intValue() );
	}

	public void setBadgeType( TicketBadgeType value ) {
		// A null value throws NullPointerException here, since id() is called on it before
		// anything is stored.
		setBadgeTypeId( value.id() );
	}

	public Number badgeTypeId() {
		Number value = (Number) storedValueForKey( "badgeTypeId" );
		if ( value == null ) {
			// This default applies only on read; the stored field stays null until setBadgeTypeId
			// is called.
			value = new Integer( TicketBadgeType.MY_NEW_TICKETS.id() );
		}
		return value;
	}

	public boolean showAlertMessageBoolean() {
		// Integer.equals matches only another Integer, so a stored 1 held as some other Number
		// type reads as false, just as 0 or any other value does.
		return new Integer( 1 ).equals( showAlertMessage() );
	}

	public void setShowAlertMessageBoolean( boolean value ) {
		setShowAlertMessage( new Integer( value ? 1 : 0 ) );
	}

	public Number showAlertMessage() {
		Number value = (Number) storedValueForKey( "showAlertMessage" );
		if ( value == null ) {
			// An unset flag reads as 0, so showAlertMessageBoolean is false until it is set.
			value = new Integer( 0 );
		}
		return value;
	}

	public void setShowAlertMessage( Number value ) {
		takeStoredValueForKey( value, "showAlertMessage" );
	}

	public boolean playSoundBoolean() {
		return new Integer( 1 ).equals( playSound() );
	}

	public void setPlaySoundBoolean( boolean value ) {
		setPlaySound( new Integer( value ? 1 : 0 ) );
	}

	public Number playSound() {
		Number value = (Number) storedValueForKey( "playSound" );
		if ( value == null ) {
			// An unset flag reads as 0, so playSoundBoolean is false until it is set.
			value = new Integer( 0 );
		}
		return value;
	}

	public void setPlaySound( Number value ) {
		takeStoredValueForKey( value, "playSound" );
	}

	public void setBadgeTypeId( Number value ) {
		takeStoredValueForKey( value, "badgeTypeId" );
	}

	public NSTimestamp lastRegistrationDate() {
		return (NSTimestamp) storedValueForKey( "lastRegistrationDate" );
	}

	public void setLastRegistrationDate( NSTimestamp value ) {
		takeStoredValueForKey( value, "lastRegistrationDate" );
	}
}
