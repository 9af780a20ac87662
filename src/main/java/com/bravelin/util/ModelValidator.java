/*
 * Checks an EOModel against a list of pluggable rule objects, and each instance starts with a
 * built-in rule set. validateModel runs the validators one at a time. For each, it sets a system
 * property naming that validator's prototype entity, resets the model's connection dictionary, and
 * then visits every entity followed by that entity's attributes and relationships. A rule reports
 * a failure by throwing IllegalStateException, which validateModel rewraps with the validator and
 * object names and rethrows, ending the run at the first failure.
 */
package com.bravelin.util;

import com.brimemex.eoaccess.EOAttribute;
import com.brimemex.eoaccess.EOEntity;
import com.brimemex.eoaccess.EOModel;
import com.brimemex.eoaccess.EORelationship;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;

import er.extensions.eof.ERXModelGroup;

import java.util.Enumeration;

import org.apache.log4j.Logger;

/*
 * ModelValidator validates an EOModel and its entities, attributes, and relationships
 * in accordance with a list of rules
 */
public class ModelValidator {
	private static Logger _logger = LoggerUtils.getLogger(ModelValidator.class);
	/**
	 * Validators run in insertion order, so the default validator always runs first.
	 */
	private NSMutableArray<Validator> _validators;

	/**
	 * Every hook is a no-op by default, so a subclass overrides only the checks it needs; throwing
	 * IllegalStateException from a hook marks the object invalid.
	 */
	public static abstract class Validator {
		public abstract String name();
		public String subprotocol() { return ""; }

		public void validateAttribute(EOAttribute attribute) throws IllegalStateException {}
		public void validateRelationship(EORelationship relationship) throws IllegalStateException {}
		public void validateEntity(EOEntity entity) throws IllegalStateException {}
	}
	
	/**
	 * Validators with no entry here use "EOJDBCPrototypes" in validateModel.
	 */
	private NSMutableDictionary<Validator, String> _prototypeNameForValidatorDict = new NSMutableDictionary<Validator, String>();
	private String _modelsDir;
	
	
	
	/**
	 * The no-argument constructor adds the default validator
	 * The default validator checks for null prototypes, null values in primary keys, and locked BigDecimal attributes without precision and scale
	 */
	public ModelValidator() {
		_validators = new NSMutableArray<Validator>();
		// Field initializers run before the constructor body, so _defaultValidator is already set
		// here.
		_validators.addObject(_defaultValidator);
	}
	
	/**
	 * A null validator is ignored; a validator added here runs after all earlier ones and uses
	 * prototypeName as its prototype entity.
	 */
	public void addValidatorForPrototypes(Validator validator, String prototypeName) {
		if (validator != null) {
			_validators.addObject(validator);
			_prototypeNameForValidatorDict.setObjectForKey(prototypeName, validator);
		}
	}
	
	/**
	 * Passes one object to the matching hook of every validator; any type other than entity,
	 * attribute or relationship throws.
	 */
	private void _runValidatorsForObject(Object object) throws IllegalStateException {
		for (Validator validator : _validators) {
			if (object instanceof EOEntity) {
				validator.validateEntity((EOEntity) object);
			} else if (object instanceof EOAttribute) {
				validator.validateAttribute((EOAttribute) object);
			} else if (object instanceof EORelationship) {
				validator.validateRelationship((EORelationship) object);
			} else {
				throw new IllegalStateException("Unable to validate objects of type '" + object.getClass().getName() + "'");
			}
		}
	}

	public void validateModel(EOModel model) throws IllegalStateException {
		_logger.info("Validating model...");
		
		for (Validator validator : _validators) {
			_logger.info("Running " + validator.name() + " validator...");

			//set prototypes to be used
			String prototypesName = _prototypeNameForValidatorDict.objectForKey(validator);
			if (prototypesName == null) {
				prototypesName = "EOJDBCPrototypes"; //default
			}
			
			// The property is set before the reset, so the reset runs with this validator's
			// prototype name; validateModel does not restore the previous value afterwards.
			System.setProperty("dbwhd.EOPrototypesEntity", prototypesName);
			((ERXModelGroup)ERXModelGroup.defaultGroup()).resetConnectionDictionaryInModel(model);
			
			// Entities without a name are skipped, as are prototype entities whose names fully
			// match EOJDBC.*Prototypes (EOJDBCPrototypes itself matches, since .* may be empty).
			for (EOEntity entity : model.entities()) {
				//skip unnamed entities and prototype entities
				if (entity.name() == null || entity.name().matches("EOJDBC.*Prototypes")) {
					continue;
				}
				
				try {
					validator.validateEntity(entity);
				} catch (IllegalStateException e) {
					// The wrapper names the validator, entity and table, e.g. "Default Validation
					// error for entity 'Person' (PERSON): ..."; initCause keeps the original
					// exception.
					IllegalStateException validationException = new IllegalStateException(validator.name() + " Validation error for entity '" + entity.name() + "' (" + entity.externalName() + "): " + e.getMessage());
					validationException.initCause(e);
					throw validationException;
				}
				
				// Attributes are checked only after their entity passes, and relationships only
				// after all of that entity's attributes pass.
				for (Enumeration attrEnum=entity.attributes().objectEnumerator(); attrEnum.hasMoreElements();) {
					EOAttribute attr = (EOAttribute) attrEnum.nextElement();
					try {
						validator.validateAttribute(attr);
					} catch (IllegalStateException e) {
						IllegalStateException validationException = new IllegalStateException(validator.name() + " Validation error for attribute '" + entity.name() + "." + attr.name() + "' (" + entity.externalName() + "." + attr.columnName() + "): " + e.getMessage());
						validationException.initCause(e);
						throw validationException;
					}
				}
				
				for (Enumeration relEnum=entity.relationships().objectEnumerator(); relEnum.hasMoreElements();) {
					EORelationship rel = (EORelationship) relEnum.nextElement();
					try {
						validator.validateRelationship(rel);
					} catch (IllegalStateException e) {
						IllegalStateException validationException = new IllegalStateException(validator.name() + " Validation error for relationship '" + entity.name() + "." + rel.name() + "': " + e.getMessage());
						validationException.initCause(e);
						throw validationException;
					}
				}
			}
		}
	}
	
	/**
	 * Logs each visited object and never throws; the constructor does not register it.
	 */
	private Validator _debugValidator = new Validator() {
		public String name() { return "Debug"; }

		public void validateAttribute(EOAttribute attribute) throws IllegalStateException { 
			_logger.info("  Validating attribute '" + attribute.name() + "'..."); 
		}
		
		public void validateRelationship(EORelationship relationship) throws IllegalStateException { 
			_logger.info("  Validating relationship '" + relationship.name() + "'..."); 
		}
		
		public void validateEntity(EOEntity entity) throws IllegalStateException { 
			_logger.info("Validating entity '" + entity.name() + "'..."); 
		}
	};
	
	private Validator _defaultValidator = new Validator() {
		public String name() { return "Default"; }

		public void validateAttribute(EOAttribute attribute) throws IllegalStateException { 
			// The first broken rule throws, so a primary-key attribute with no prototype reports
			// only the prototype error.
			if (attribute.prototype() == null) {
				throw new IllegalStateException("No prototype specified.");
			}

			if (attribute.entity().primaryKeyAttributes().containsObject(attribute) && attribute.allowsNull()) {
    			throw new IllegalStateException("Primary key attribute '" + attribute.entity().name() + "." + attribute.name() + "' allows null values.");
    		}
		}
		
		public void validateEntity(EOEntity entity) throws IllegalStateException { 
			// Only attributes used for locking are checked here; other BigDecimal attributes pass
			// whatever their precision and scale.
			NSArray lockingAttributes = entity.attributesUsedForLocking();
			
    		//BigDecimal attributes used for locking must have both precision and scale set
    		for (Object obj : lockingAttributes) {
    			EOAttribute attr = (EOAttribute) obj;
				// The class test is a substring match, so "java.math.BigDecimal" qualifies; scale
				// and precision must both be positive, so precision 10 with scale 0 fails.
				if (attr.className() == null) {
					throw new IllegalStateException("No classname provided for attribute '" + attr + "\"");
				} else if (attr.className().indexOf("BigDecimal") != -1 && !((attr.scale() > 0) && (attr.precision() > 0))){
					throw new IllegalStateException("Due to a Java 1.5/WO 5.3 compatibility issue, BigDecimal attributes must be either not locked or have a set precision and scale.");
				}
    		}
    	}
	};

}
