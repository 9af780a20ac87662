/*
 * Column mapping that also records a relationship name, target entity and target attribute, plus
 * locator and initializer objects; the shorter constructor delegates with a null post-processor.
 */
package com.bravelin.util.importer;

public class ImporterRelationship extends ImporterColumn {

	public String relationshipName;
	public String targetEntityName;
	public String targetAttributeName;
	public EOInitializer eoInitializer;
	public EOLocator eoLocator;
	
	public ImporterRelationship(String columnName, boolean requiredForNewRecords, ObjectParser parser,
			String relationshipName, String targetEntityName, String targetAttributeName, EOLocator eoLocator,
			EOInitializer eoInitializer) {
		// Delegates to the full constructor, passing null as the post-processor.
		this(columnName, requiredForNewRecords, parser, relationshipName, targetEntityName, targetAttributeName, eoLocator, eoInitializer, null);
	}

	public ImporterRelationship(String columnName, boolean requiredForNewRecords, ObjectParser parser, String relationshipName,
			String targetEntityName, String targetAttributeName, EOLocator eoLocator, EOInitializer eoInitializer, ImporterColumnPostProcessor postProcessor) {
		// Name, requirement flag, parser and post-processor are stored by ImporterColumn; only
		// relationship fields are set here.
		super(columnName, requiredForNewRecords, parser, postProcessor);
		this.relationshipName = relationshipName;
		this.targetEntityName = targetEntityName;
		this.targetAttributeName = targetAttributeName;
		this.eoInitializer = eoInitializer;  
		this.eoLocator = eoLocator;
	}
}
