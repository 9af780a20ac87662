package com.bravelin.whd.util.helper;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.bravelin.util.LoggerUtils;
import com.bravelin.util.MDSUtils;
import com.bravelin.whd.Qualifier;
import com.bravelin.whd.QualifierCondition;
import com.bravelin.whd.Subscriber;
import com.bravelin.whd.Tech;
import com.bravelin.whd.qualifier.descriptor.ConditionDescriptor;
import com.bravelin.whd.qualifier.descriptor.CustomFieldsDescriptor;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOEnterpriseObject;
import com.brimemex.eocontrol.EOOrQualifier;
import com.brimemex.eocontrol.EOQualifier;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSRange;

import er.extensions.eof.ERXQ;
import er.extensions.foundation.ERXArrayUtilities;
import er.extensions.qualifiers.ERXAndQualifier;
import er.extensions.qualifiers.ERXOrQualifier;

import java.util.Collection;
import java.util.Set;

import org.apache.commons.lang.mutable.MutableBoolean;
import org.apache.log4j.Logger;

public class QualifierHelper {
  /**
   * This key marks custom-field qualifiers that belong to the top-level object and have no parent
   * object key.
   */
  private static final String USE_TOP_LEVEL_OBJECT_KEY = "base";
  
  private static Logger _logger = LoggerUtils.getLogger(QualifierHelper.class);
  
  /**
   * The insert and the subscriber and tech assignments only happen when the qualifier is not yet
   * in an editing context. Conditions are passed to insertCondition every time.
   */
  public static void insertQualifer(Qualifier qualifier, EOEditingContext ec, Subscriber subscriber, Tech tech) {
    // insert qualifier + all conditions into given editing context
    if (qualifier.editingContext() == null) {
      ec.insertObject(qualifier);
      qualifier.setSubscriber(MDSUtils.localInstanceOfObject(ec, subscriber));
      qualifier.setTechCreator(MDSUtils.localInstanceOfObject(ec, tech));
    }
    NSArray<QualifierCondition> orConditions = qualifier.orConditions();
    for (QualifierCondition condition : orConditions) {
      QualifierConditionHelper.insertCondition(condition, ec);
    }
    NSArray<QualifierCondition> andConditions = qualifier.andConditions();
    for (QualifierCondition condition : andConditions) {
      QualifierConditionHelper.insertCondition(condition, ec);
    }
  }

  /**
   * The qualifier is deleted first, and then every OR and AND condition of the local instance is
   * deleted.
   */
  public static void deleteQualifer(EOEditingContext ec, Qualifier qualifier) {
    Qualifier localQualifier = MDSUtils.localInstanceOfObject(ec, qualifier);
    
    if (ec != null) {
      ec.deleteObject(localQualifier);
    }
    NSArray<QualifierCondition> orConditions = localQualifier.orConditions();
    for (QualifierCondition condition : orConditions) {
      QualifierConditionHelper.deleteCondition(condition);
    }
    NSArray<QualifierCondition> andConditions = localQualifier.andConditions();
    for (QualifierCondition condition : andConditions) {
      QualifierConditionHelper.deleteCondition(condition);
    }
  }

  /**
   * Queries for objects using qualifier conditions. Qualifier objects don't have a NSCompoundQualifier-like structure.
   * Instead they have two arrays of conditions (i.e. qualifier.andConditions() and qualifier.orConditions()), which
   * are combined together.
   *
   * The results for the "and conditions" and for the "or conditions" are fetched separately through the
   * query engine, then intersected. Pre-fetch qualifiers are run against the database, post-fetch qualifiers
   * filter the fetched results in memory. The combined result is cut down to the query engine's fetch limit.
   */
  public static <T extends EOEnterpriseObject> NSArray<T> findObjectsMatchingQualifier(Qualifier qualifier,
                                                                                       ConditionDescriptor conditionDescriptor,
                                                                                       QueryEngine<T> queryEngine) {
    // Find objects which match all "and" conditions
    MutableBoolean ignoreFetchLimitObj = new MutableBoolean(false);
    // This call must run before the OR side because it decides whether the fetch limit is ignored,
    // and findOrConditionResults reads that flag.
    NSArray<T> andFetchResults = findAndConditionResults(qualifier, conditionDescriptor, queryEngine, ignoreFetchLimitObj);
    NSArray<T> orFetchResults = findOrConditionResults(qualifier, conditionDescriptor, queryEngine, ignoreFetchLimitObj.booleanValue());
    
    // A null side means that side had no conditions and adds no constraint. It does not mean no
    // matches. When both sides ran, only objects in both results are kept.
    NSArray<T> fetchResults = combineFetchResults(andFetchResults, orFetchResults);
    
    Number fetchLimit = queryEngine.fetchLimit();
    
    // The limit is applied only here, after combining, because the sub-queries may have fetched
    // without it. For example, a limit of 50 and 120 combined results keeps the first 50. A null
    // fetchLimit means no trimming.
    if (fetchLimit != null && fetchResults != null && fetchResults != null && fetchResults.count() > fetchLimit.intValue()) {
      fetchResults = fetchResults.subarrayWithRange(new NSRange(0, fetchLimit.intValue()));
    }
    
    return fetchResults;
  }

  /**
   * Returns null only when both inputs are null. An empty array is not null, so intersecting with
   * it yields an empty result.
   */
  private static <T> NSArray<T> combineFetchResults(NSArray<T> andFetchResults, NSArray<T> orFetchResults) {
    NSArray<T> fetchResults;
    if (andFetchResults == null) {
      fetchResults = orFetchResults;
    }
    else if (orFetchResults == null) {
      fetchResults = andFetchResults;
    }
    else {
      fetchResults = ERXArrayUtilities.intersectingElements(andFetchResults, orFetchResults);
    }
    return fetchResults;
  }

  private static <T extends EOEnterpriseObject> NSArray<T> findAndConditionResults(Qualifier qualifier,
                                                                                   ConditionDescriptor conditionDescriptor, 
                                                                                   QueryEngine<T> queryEngine, 
                                                                                   MutableBoolean ignoreFetchLimitObj) {
    NSArray<QualifierCondition> andConditions = qualifier.andConditions();
    
    NSArray<QualifierCondition> orConditions = qualifier.orConditions();
    // When both lists are non-empty, the AND and OR results are intersected. A limited subset on
    // one side could then drop objects that match the other side, so the limit has to be ignored.
    boolean orConditionsAreMixedWithAndConditions = !MDSUtils.isEmptyOrNullArray(orConditions) && !MDSUtils.isEmptyOrNullArray(andConditions);
    ignoreFetchLimitObj.setValue(orConditionsAreMixedWithAndConditions);
    
    NSArray<T> andFetchResults = null;
    
    boolean defaultDescriptorIsOnlyDescriptor = false;
    // This is true when there are no OR conditions and the AND side is either empty or a single
    // condition using the default descriptor. In that case an unconstrained query is run below.
    if ((MDSUtils.isEmptyOrNullArray(andConditions) || defaultDescriptorIsOnlyDescriptor(conditionDescriptor, andConditions)) && MDSUtils.isEmptyOrNullArray(orConditions)) {
      defaultDescriptorIsOnlyDescriptor = true;
    }
    
    // With no AND conditions the method returns null, which combineFetchResults treats as "no
    // constraint".
    if (!MDSUtils.isEmptyOrNullArray(andConditions)) {
      // Create Qualifiers for the and conditions
      NSArray<EOQualifier> andQualifierArray = new NSMutableArray<EOQualifier>();
      NSArray<EOQualifier> andPostFetchQualifierArray = new NSMutableArray<EOQualifier>();
      // custom field qualifiers are grouped by the key of the object holding the custom fields
      Multimap<String, EOQualifier> andCustomFldQualifierArray = ArrayListMultimap.create();
      
      NSArray<EOQualifier> orQualifierArray = new NSMutableArray<EOQualifier>();
      for (QualifierCondition condition : andConditions) {
        // FIXME : optimization: if a qualifier happens to be an "or condition" and it happens to only
        //                       result from values from the same attribute (custom field or non),
        //                       then combine the values into an IN qualifier.
        EOQualifier qual = conditionDescriptor.preFetchQualifierForCondition(condition);
        EOQualifier postFetchQual = conditionDescriptor.postFetchQualifierForCondition(condition);
        
        // There are four buckets. Custom-field qualifiers are grouped by container key, non-custom
        // OR qualifiers are queried one by one, plain qualifiers share a single AND query, and
        // post-fetch qualifiers filter in memory.
        if (qual != null) {
          if (qual instanceof EOOrQualifier) {
            if (condition.isForCustomField()) {
              String childObjectCustomFieldsContainerKey = QualifierHelper.getCustomFieldContainerKey(qual);
              
              andCustomFldQualifierArray.put(childObjectCustomFieldsContainerKey, qual);
            }
            // Add any OR qualifiers not for custom fields, to next level of aggregation
            else {
              orQualifierArray.add(qual);
            }
          }
          else if (condition.isForCustomField()) {
              String childObjectCustomFieldsContainerKey = QualifierHelper.getCustomFieldContainerKey(qual);
            
              andCustomFldQualifierArray.put(childObjectCustomFieldsContainerKey, qual);
          }
          else {
            // Add any AND qualifiers not for custom fields to the top-level query results  
            andQualifierArray.add(qual);
          }
        }

        // A single condition can produce both a pre-fetch and a post-fetch qualifier. Both are
        // kept.
        if (postFetchQual != null) {
          andPostFetchQualifierArray.add(postFetchQual);
        }
      }
      
      if (!ignoreFetchLimitObj.booleanValue()) {
        // If two or more buckets are non-empty, their results are intersected, so a limited fetch
        // in any of them could lose matches.
        if (moreThanOneCollectionIsNotEmpty(andQualifierArray, andPostFetchQualifierArray, andCustomFldQualifierArray.values(), orQualifierArray)) {
          ignoreFetchLimitObj.setValue(true);
        }
        else if (orQualifierArray.count() > 1 || andCustomFldQualifierArray.values().size() > 1 || andPostFetchQualifierArray.count() > 0) {
          // only 1 set of conditions is present, however its results will be combined
          // with the results of other queries or filtered post-fetch
          ignoreFetchLimitObj.setValue(true);
        }
      }
      
      boolean ignoreFetchLimit = ignoreFetchLimitObj.booleanValue();
      if (ignoreFetchLimit) {
        // mixed conditions present, ex. "All clients that (Name=Bob AND DeviceType=Windows) OR (DeviceOperatingSystem=Windows)"
        _logger.warn("Query contains OR conditions mixed with AND conditions. Ignoring fetch limit for query...");
      }
      
      // note that if there is postfiltering we want ALL of the results
      boolean needsPostFetchFiltering = andPostFetchQualifierArray.count() > 0;
      
      // Create a combined query for all *non-OR* and qualifiers in top-level query
      if (!MDSUtils.isEmptyOrNullArray(andQualifierArray)) {
        ERXAndQualifier andQualifier = new ERXAndQualifier(andQualifierArray);
        andFetchResults = queryEngine.elementsMatchingQualifier(andQualifier, needsPostFetchFiltering, ignoreFetchLimit);
      }
      else if (defaultDescriptorIsOnlyDescriptor || (needsPostFetchFiltering && orQualifierArray.count() == 0 && andCustomFldQualifierArray.isEmpty())) {
        // No plain AND qualifiers: do an unconstrained query when the default descriptor
        // is the only one, or when only post-filtering conditions are present
        // (postfiltering will provide the rest of the query)
        andFetchResults = queryEngine.elementsMatchingQualifier(null, needsPostFetchFiltering, ignoreFetchLimit);
      }
      
      // Check (and perform if needed) a query for objects matching all other queries. 
      NSArray<T> orFetchResults = performIndividualQueriesForQualifiers(orQualifierArray, queryEngine, true, false, needsPostFetchFiltering, null, ignoreFetchLimit);
      // Each OR qualifier's alternatives are unioned, and the results of different qualifiers are
      // intersected. An empty orQualifierArray yields null, which leaves andFetchResults
      // unchanged.
      andFetchResults = combineFetchResults(andFetchResults, orFetchResults);
      
      // For custom fields, query each group of qualifiers sharing the same container object
      // and intersect the results with the results so far
      if (!andCustomFldQualifierArray.isEmpty()) {
        Set<String> keySet = andCustomFldQualifierArray.keySet();
        for (String childObjectCustomFieldsContainerKey : keySet) {
          NSArray<EOQualifier> customFieldQualifiers = new NSArray<EOQualifier>(andCustomFldQualifierArray.get(childObjectCustomFieldsContainerKey));

          // "base" only stands for the top-level object inside the multimap. The query engine
          // receives null instead.
          if (USE_TOP_LEVEL_OBJECT_KEY.equals(childObjectCustomFieldsContainerKey)) {
            childObjectCustomFieldsContainerKey = null;
          }
          
          // For a set of custom fields from the same parent object, the results are ANDed together
          boolean andResultsTogether = true;
          NSArray<T> andCustFldFetchResults = performIndividualQueriesForQualifiers(customFieldQualifiers, queryEngine, andResultsTogether, true, needsPostFetchFiltering, childObjectCustomFieldsContainerKey, ignoreFetchLimit);
          if (!MDSUtils.isEmptyOrNullArray(andCustFldFetchResults)) {
            // Filter the custom field results against the qualifiers of this parent
            ERXOrQualifier orQualifier = new ERXOrQualifier(customFieldQualifiers);
           
            // Each group's results are filtered once more against the OR of all qualifiers in that
            // group. Null or empty results skip this step.
            andCustFldFetchResults = queryEngine.postFetchFilterCustomFieldResults(andCustFldFetchResults, orQualifier, childObjectCustomFieldsContainerKey);
          }
          // Intersect all of the results for different parents (see above ANDing)
          andFetchResults = combineFetchResults(andFetchResults, andCustFldFetchResults);
        }
      }

      // Postfilter results using AND post-filtering qualifiers
      if (!MDSUtils.isEmptyOrNullArray(andPostFetchQualifierArray)) {
        // FIXME: possible optimization: pass in an EO as the parent context
        //        to ERXQ.filtered() for faulting (need to handle multiple EOF
        //        contexts in the results though???)
        for (EOQualifier qual : andPostFetchQualifierArray) {
          // Each post-fetch qualifier narrows the in-memory result in turn. It therefore sees
          // everything fetched so far, which is why the fetch limit was ignored.
          andFetchResults = ERXQ.filtered(andFetchResults, qual);
        }
      }
    }
    
    return andFetchResults;
  }

  /**
   * Only non-null, non-empty collections are counted. With zero or one such collection the method
   * returns false.
   */
  private static boolean moreThanOneCollectionIsNotEmpty(Collection<?>... collections) {
    int nonEmptyCollectionCount = 0;
    for (Collection<?> collection : collections) {
      if (collection != null && collection.size() > 0) {
        nonEmptyCollectionCount++;
      }
    }
    return nonEmptyCollectionCount > 1;
  }

  /**
   * Returns the qualifier's parentObjectKey. It falls back to "base" when that key is null or when
   * the qualifier is not a CustomFieldsDescriptorQualfier; the latter case is also logged.
   */
  private static String getCustomFieldContainerKey(EOQualifier qualifier) {
    String childObjectCustomFieldsContainerKey = null;
    if (qualifier instanceof CustomFieldsDescriptor.CustomFieldsDescriptorQualfier) {
      CustomFieldsDescriptor.CustomFieldsDescriptorQualfier customFldQual = (CustomFieldsDescriptor.CustomFieldsDescriptorQualfier) qualifier;
      childObjectCustomFieldsContainerKey = customFldQual.parentObjectKey();
    }
    else {
      _logger.warn("Custom field qualifier: " + qualifier + " is not an instance of " + CustomFieldsDescriptor.CustomFieldsDescriptorQualfier.class);
    }
    if (childObjectCustomFieldsContainerKey == null) {
      childObjectCustomFieldsContainerKey = USE_TOP_LEVEL_OBJECT_KEY;
    }
    return childObjectCustomFieldsContainerKey;
  }
  
  /**
   * Only a single condition can qualify. With zero or several conditions the result is false. With
   * count 1, lastObject is that one condition.
   */
  private static boolean defaultDescriptorIsOnlyDescriptor(ConditionDescriptor conditionDescriptor, NSArray<QualifierCondition> andConditions) {
    if (andConditions.count() == 1) {
      return conditionDescriptor.headConditionArgDescriptor().childDescriptorForValue(andConditions.lastObject().headConditionArg().value()).isDefaultDescriptor();
    }
    return false;
  }
  
  /**
   * ignoreFetchLimit arrives as decided by the AND side. Post-fetch qualifiers on this side also
   * force it to true.
   */
  private static <T extends EOEnterpriseObject> NSArray<T> findOrConditionResults(Qualifier qualifier,
                                                                                  ConditionDescriptor conditionDescriptor,
                                                                                  QueryEngine<T> queryEngine,
                                                                                  boolean ignoreFetchLimit) {
    // Create Qualifiers for the or conditions
    NSArray<EOQualifier> orQualifierArray = new NSMutableArray<EOQualifier>();
    NSArray<EOQualifier> orPostFetchQualifierArray = new NSMutableArray<EOQualifier>();
    Multimap<String, EOQualifier> orCustomFldQualifierArray = ArrayListMultimap.create();
    
    NSArray<QualifierCondition> orConditions = qualifier.orConditions();
    
    boolean defaultDescriptorIsOnlyDescriptor = false;
    // Mirrors the AND side: the OR side is empty or a single default-descriptor condition, and
    // there are no AND conditions.
    if ((MDSUtils.isEmptyOrNullArray(orConditions) || defaultDescriptorIsOnlyDescriptor(conditionDescriptor, orConditions)) && MDSUtils.isEmptyOrNullArray(qualifier.andConditions())) {
      defaultDescriptorIsOnlyDescriptor = true;
    }
    
    if (!MDSUtils.isEmptyOrNullArray(orConditions)) {
      for (QualifierCondition condition : orConditions) {
        // FIXME: optimization: if a qualifier happens to be an "or condition" and it happens to only
        //                      result from values from the same attribute (custom field or non),
        //                      then combine the values into an IN qualifier.
        EOQualifier qual = conditionDescriptor.preFetchQualifierForCondition(condition);
        EOQualifier postFetchQual = conditionDescriptor.postFetchQualifierForCondition(condition);
        
        if (qual != null) {
          if (condition.isForCustomField()) {
            String childObjectCustomFieldsContainerKey = QualifierHelper.getCustomFieldContainerKey(qual);
            
            orCustomFldQualifierArray.put(childObjectCustomFieldsContainerKey, qual);
          }
          else {
            // Add any OR qualifiers not for custom fields, to next level of aggregation
            orQualifierArray.add(qual);
          }
        }
        
        if (postFetchQual != null) {
          orPostFetchQualifierArray.add(postFetchQual);
        }
      }
    }
    
    NSArray<T> orFetchResults = null;
    
    // note that if there is postfiltering we want ALL of the results
    boolean needsPostFetchFiltering = orPostFetchQualifierArray.count() > 0;
    
    if (needsPostFetchFiltering) {
      // Filtering after the fetch needs every candidate, so a limited fetch could miss matches.
      ignoreFetchLimit = true; // post fetch filtering needs all results
    }
    
    if (ignoreFetchLimit) {
      // mixed conditions present, ex. "All clients that Name=Bob AND DeviceType=Windows OR Device operating system=Windows"
      _logger.warn("Query contains OR conditions mixed with AND conditions. Ignoring fetch limit for query...");
    }
    
    if (!MDSUtils.isEmptyOrNullArray(orQualifierArray)) {
      // andResultsTogether is false here, so the results of the individual qualifiers are unioned
      // rather than intersected.
      orFetchResults = performIndividualQueriesForQualifiers(orQualifierArray, queryEngine, false, false, needsPostFetchFiltering, null, ignoreFetchLimit);
    }
    else if (defaultDescriptorIsOnlyDescriptor || (needsPostFetchFiltering && orCustomFldQualifierArray.isEmpty())) {
      // No plain OR qualifiers: do an unconstrained query when the default descriptor
      // is the only one, or when only post-filtering conditions are present
      // (postfiltering will provide the rest of the query)
      orFetchResults = queryEngine.elementsMatchingQualifier(null, needsPostFetchFiltering, ignoreFetchLimit);
    }
    
    boolean andResultsTogether = false;
    boolean isForCustomFields = true;
    
    // Check (and perform if needed) a query for objects matching any custom field
    // queries. 
    if (!orCustomFldQualifierArray.isEmpty()) {
      Set<String> keySet = orCustomFldQualifierArray.keySet();
      for (String childObjectCustomFieldsContainerKey : keySet) {
        NSArray<EOQualifier> customFieldQualifiers = new NSArray<EOQualifier>(orCustomFldQualifierArray.get(childObjectCustomFieldsContainerKey));
        
        if (USE_TOP_LEVEL_OBJECT_KEY.equals(childObjectCustomFieldsContainerKey)) {
          childObjectCustomFieldsContainerKey = null;
        }

        NSArray<T> orCustFldFetchResults = performIndividualQueriesForQualifiers(customFieldQualifiers, queryEngine, andResultsTogether, isForCustomFields, needsPostFetchFiltering, childObjectCustomFieldsContainerKey, ignoreFetchLimit);
        // Union all of the results for different parents
        if (orFetchResults == null) {
          orFetchResults = orCustFldFetchResults;
        }
        else {
          orFetchResults = MDSUtils.arrayByJoiningDistinctObjectsFromArrays(orFetchResults, orCustFldFetchResults);
        }
      }
    }
    
    if (!MDSUtils.isEmptyOrNullArray(orPostFetchQualifierArray)) {
      for (EOQualifier qual : orPostFetchQualifierArray) {
        orFetchResults = ERXQ.filtered(orFetchResults, qual);
      }
    }
    
    return orFetchResults;
  }

  
  /**
   * Returns null for a null or empty qualifierArray, so callers treat it as no constraint.
   * Otherwise it returns a non-null array.
   */
  @SuppressWarnings("unchecked")
  private static <T extends EOEnterpriseObject> NSArray<T> performIndividualQueriesForQualifiers(NSArray<EOQualifier> qualifierArray,
      QueryEngine<T> queryEngine, boolean andResultsTogether, boolean isForCustomFields, boolean needsPostFetchFiltering, String childObjectCustomFieldsContainerKey, boolean ignoreFetchLimit) {
    NSArray<T> orFetchResults = null;
    
    if (!MDSUtils.isEmptyOrNullArray(qualifierArray)) {
      orFetchResults = null;
      for (EOQualifier qual : qualifierArray) {
        NSArray<EOQualifier> qualifiers;
        NSArray<T> queryResults = new NSMutableArray<T>();
        
        // Each alternative of an OR qualifier is queried separately, and the results are unioned
        // without duplicates.
        if (qual instanceof EOOrQualifier) {
          EOOrQualifier orQual = (EOOrQualifier) qual;
          qualifiers = orQual.qualifiers();
        }
        else {
          qualifiers = new NSArray<EOQualifier>(qual);
        }  
        
        for (EOQualifier q : qualifiers) {
          NSArray<T> elements;
          if (isForCustomFields) {
            // NOTE if andResultsTogether == false, we also want to match OR'd custom fields from same parent.
            elements = performCustomFieldQuery(q, queryEngine, needsPostFetchFiltering, ignoreFetchLimit);
          }
          else {
            elements = queryEngine.elementsMatchingQualifier(q, needsPostFetchFiltering, ignoreFetchLimit);
          }
          
          // When results are not intersected, each alternative's custom-field results are filtered
          // against the whole qualifier of this iteration.
          if (isForCustomFields && !andResultsTogether) {
            elements = queryEngine.postFetchFilterCustomFieldResults(elements, ERXQ.or(qual), childObjectCustomFieldsContainerKey);
          }
          queryResults = MDSUtils.arrayByJoiningDistinctObjectsFromArrays(queryResults, elements);
        }  
          
        // For example, if A matches {1,2,3} and B matches {2,3,4}, intersecting gives {2,3} and
        // joining gives {1,2,3,4}.
        if (andResultsTogether && orFetchResults != null) {
          orFetchResults = ERXArrayUtilities.intersectingElements(queryResults, orFetchResults);
        }
        else if (orFetchResults == null) {
          orFetchResults = queryResults;
        }
        else {
          orFetchResults = MDSUtils.arrayByJoiningDistinctObjectsFromArrays(queryResults, orFetchResults);
        }
      }
      if (orFetchResults == null) {
        orFetchResults = NSArray.emptyArray();
      }
    }
    return orFetchResults;
  }

  @SuppressWarnings("unchecked")
  private static <T extends EOEnterpriseObject> NSArray<T> performCustomFieldQuery(EOQualifier customFieldQualifier, QueryEngine<T> queryEngine, boolean needsPostFetchFiltering, boolean ignoreFetchLimit) {
    NSArray<T> custFldElements = null;
    
    custFldElements = queryEngine.elementsMatchingQualifier(customFieldQualifier, needsPostFetchFiltering, ignoreFetchLimit);
    return custFldElements;
  }
  
  /**
   * Callers pass a null qualifier to request an unconstrained query, and a null fetchLimit
   * disables trimming.
   */
  public interface QueryEngine<T extends EOEnterpriseObject> {
    public NSArray<T> elementsMatchingQualifier(EOQualifier qualifer, boolean needsPostFetchFiltering, boolean ignoreFetchLimit);
    public NSArray<T> postFetchFilterCustomFieldResults(NSArray<T> results, EOQualifier qualifier, String childObjectCustomFieldsContainerKey); 
    public Number fetchLimit();
  }
  
  /**
   * The clone is a new object that is not inserted into any editing context. Only the type and the
   * conditions are copied, and each condition comes from createConditionWithClonedArgValues.
   */
  public static Qualifier createQualifierWithClonedConditions(Qualifier qualifier) {
    Qualifier clone = new Qualifier();
    clone.setType(qualifier.type());
    
    // Clone And conditions
    for (QualifierCondition condition : qualifier.andConditions()) {
      QualifierCondition conditionCopy = QualifierConditionHelper.createConditionWithClonedArgValues(condition);
      clone.addToAndConditions(conditionCopy);
    }
    
    // Clone Or conditions
    for (QualifierCondition condition : qualifier.orConditions()) {
      QualifierCondition conditionCopy = QualifierConditionHelper.createConditionWithClonedArgValues(condition);
      clone.addToOrConditions(conditionCopy);
    }
    
    return clone;
  }
  
  // Create default Qualifier Object and qualifier condition
  public static Qualifier createNewQualifier(Integer type, EOEditingContext ec, Tech currentTech) {
      Qualifier qualifier = new Qualifier();
      qualifier.setType(type);
      qualifier.setTechCreator(MDSUtils.localInstanceOfObject(ec, currentTech));
      QualifierCondition defaultAndCondition = new QualifierCondition();
      defaultAndCondition.setDisplayIndex(Integer.valueOf(0));
      qualifier.addToAndConditions(defaultAndCondition);
      defaultAndCondition.setAndQualifier(qualifier);
      return qualifier;
  }
}
