package com.bravelin.util;

import com.bravelin.util.license.ActionKey;
import com.bravelin.util.license.InvalidKeyException;

import org.apache.log4j.Logger;

/**
 * This class stores unique type/entity/subscriber information in an ActionKey.
 * 
 * The key contains a type/entity/subscriber bit encoding unique to each license. 
 * 
 * The total is 32 bits (ActionKey size), divided into three fields:
 *   Type -- the meaning of this field and entity is specific to a given product/license 
 *   Entity
 *   Subscriber ID
 * 
 * By default, the
 *   type is 4 bits (0x0 - 0xf)
 *   entity is 17 bits (0x0 - 0x1ffff)
 *   subscriber ID is 11 bits (0x0 - 0x7ff)
 * 
 * The bits are laid out from the MSB.  That is, the type occupies the highest bits of the 32
 * bit int, followed by the entity, with the subscriber ID in the lowest bits.  
 */
public class TypeEntitySubscriberActionKey extends ActionKey {
	// logger
	protected static Logger _logger = LoggerUtils.getLogger(TypeEntitySubscriberActionKey.class);
	
	public static final int TOTAL_BITS = 32; //-- the num of bits in ActionKey
	public static final int SUBSCRIBER_BITS = 11; //--  the num bits required to encode subscriber ID
	public static final int DEFAULT_TYPE_BITS = 4;

	private int _numTypeBits = DEFAULT_TYPE_BITS;

	
	/*
	 * constructor
	 * 
	 * @param actionKey -- the String containing encoded type/entity/subscriberID information
	 * @throws InvalidKeyException
	 */
	public TypeEntitySubscriberActionKey(int numTypeBits, String actionKey) throws InvalidKeyException {
		// The getters read the type width on each call, so it can be set here, after the
		// superclass has taken the string.
		super(actionKey);
		
		_setNumTypeBits(numTypeBits);
	}
	
	/**
   * Create a key from its String value and a license name.
   * 
   * @param actionString the String containing encoded type/entity/subscriberID information
   * @throws InvalidKeyException if the action key String is invalid for this key class.
   */
  public TypeEntitySubscriberActionKey(int numTypeBits, String actionString, String licenseName) throws InvalidKeyException {
  	super(actionString, licenseName); 
  	
  	_setNumTypeBits(numTypeBits);
  }
  
  
	/**
	 * constructor
	 * 
	 * @param type -- the type identifier
	 * @param entityId -- the entity identifier
	 * @param subscriberId -- the subscriber identifier
	 */
	public TypeEntitySubscriberActionKey(int numTypeBits, int type, int entityId, int subscriberId) {
		this(numTypeBits,type,entityId,subscriberId,null);
	}


	/**
	 * constructor (license name)
	 * 
	 * @param type -- the type identifier
	 * @param entityId -- the entity identifier
	 * @param subscriberId -- the subscriber identifier
	 * @param licenseName -- the license name passed on with the action value
	 */
	public TypeEntitySubscriberActionKey(int numTypeBits, int type, int entityId, int subscriberId, String licenseName) {
		// This must come first, because the entity width and entity mask below are derived from
		// the type width.
		_setNumTypeBits(numTypeBits);
		
		   // TYPE
		int typeMask = (1 << _numTypeBits()) - 1; //-- sets all bits up to the number of bits,
		// With the default 4 type bits: type mask 0xf, 17 entity bits, entity mask 0x1ffff. The
		// subscriber mask is always 0x7ff.
		if (type > typeMask)
			throw new RuntimeException("TypeEntitySubscriberActionKey type '" + type + "' exceeds maximum value of " + typeMask);
		
	  // ENTITY
		int entityMask = (1 << _numIdBits()) - 1; //-- sets all bits up to the number of bits,
		if (entityId > entityMask)
			throw new RuntimeException("TypeEntitySubscriberActionKey id '" + entityId + "' exceeds maximum value of " + entityMask);
		
	  // SUBSCRIBER
		int subscriberMask = (1 << SUBSCRIBER_BITS) - 1; //-- sets all bits up to SUBSCRIBER_BITS
		if (subscriberId > subscriberMask)
			throw new RuntimeException("TypeEntitySubscriberActionKey subscriberId '" + subscriberId + "' exceeds maximum value of " + subscriberMask);
		
		
		// Example with 4 type bits: type 3, entity 5, subscriber 7 gives 3<<28 | 5<<11 | 7 =
		// 0x30002807.
		int action = (type << (_numIdBits() + SUBSCRIBER_BITS)) | (entityId << SUBSCRIBER_BITS) | (subscriberId);

		super.setAction(action, licenseName);
		
		return;	
	}

	
	private void _setNumTypeBits(int numBits) {
		_numTypeBits = numBits;
	}

	private int _numTypeBits() {
		return _numTypeBits;
	}

	
	/*
	 * the number of bits left for the entity ID
	 */
	private int _numIdBits() {
		// Type and entity share the 21 bits above the subscriber ID, so each extra type bit halves
		// the entity range.
		return TOTAL_BITS - SUBSCRIBER_BITS - _numTypeBits();
	}
	
	
	/**
	 * the type ID
	 */
	public int typeId() {
		// A type with its top bit set makes the int negative. The unsigned shift still returns it
		// as a positive value, and no mask is needed because nothing lies above the type.
		int value = (super.action() >>> (_numIdBits() + SUBSCRIBER_BITS));
		
		_logger.debug("Returning typeId: " + value + " ("+Integer.toString(super.action(), 2)+" --> "+Integer.toString(value, 2)+")");
		
		return value; 
	}
	
	/**
	 * the entity ID
	 */
	public int entityId() {
		// The mask drops the type bits that remain above the entity after the shift.
		int value = (super.action() >>> SUBSCRIBER_BITS) & ((1 << _numIdBits()) - 1);
		
		_logger.debug("Returning entityId: " + value + " ("+Integer.toString(super.action(), 2)+" --> "+Integer.toString(value, 2)+")");

		return value;
	}
	
	/**
	 * the subscriber ID
	 */
	public int subscriberId() {
		int value = super.action() & ((1 << SUBSCRIBER_BITS) - 1); //-- & with subscriber bit mask
		
		_logger.debug("Returning subscriberId: " + value + " ("+Integer.toString(super.action(), 2)+" --> "+Integer.toString(value, 2)+")");

		return value;
	}
}
