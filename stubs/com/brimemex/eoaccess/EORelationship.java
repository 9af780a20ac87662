/* Stand-in for WebObjects' EOAccess EORelationship (com.brimemex.eoaccess), written for this project from its callers. */
package com.brimemex.eoaccess;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.brimemex.eocontrol.EOAndQualifier;
import com.brimemex.eocontrol.EOClassDescription;
import com.brimemex.eocontrol.EOKeyValueQualifier;
import com.brimemex.eocontrol.EOQualifier;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableArray;

/**
 * A modelled relationship: joins from source to destination attributes, to-one or to-many,
 * delete rule, ownership, or a definition (a key path of other relationships) when flattened.
 */
public class EORelationship {
	public static final int InnerJoin = 0;
	public static final int FullOuterJoin = 1;
	public static final int LeftOuterJoin = 2;
	public static final int RightOuterJoin = 3;

	private String _name;
	private String _destinationName;
	private boolean _toMany;
	private boolean _mandatory;
	private int _deleteRule; // EOClassDescription.DeleteRule* numbering: 0 nullify, 1 cascade, 2 deny, 3 no action
	private boolean _ownsDestination;
	private boolean _propagatesPrimaryKey;
	private String _definition;
	private int _joinSemantic;
	private List<String[]> _joinNames = new ArrayList<String[]>();
	private NSArray<EOJoin> _joins;
	private NSDictionary _userInfo;
	private int _batchCount;
	EOEntity _entity;

	public EORelationship() {
	}

	EORelationship(Map<String, Object> plist, EOEntity entity) {
		_entity = entity;
		_name = _EOPlistReader.str(plist, "name");
		_destinationName = _EOPlistReader.str(plist, "destination");
		_toMany = _EOPlistReader.bool(plist, "isToMany", false);
		_mandatory = _EOPlistReader.bool(plist, "isMandatory", false);
		_ownsDestination = _EOPlistReader.bool(plist, "ownsDestination", false);
		_propagatesPrimaryKey = _EOPlistReader.bool(plist, "propagatesPrimaryKey", false);
		_definition = _EOPlistReader.str(plist, "definition");
		_batchCount = _EOPlistReader.integer(plist, "numberOfToManyFaultsToBatchFetch", 0);
		String rule = _EOPlistReader.str(plist, "deleteRule");
		_deleteRule = deleteRuleForName(rule);
		String js = _EOPlistReader.str(plist, "joinSemantic");
		if (js != null) {
			if (js.indexOf("LeftOuter") >= 0)
				_joinSemantic = LeftOuterJoin;
			else if (js.indexOf("RightOuter") >= 0)
				_joinSemantic = RightOuterJoin;
			else if (js.indexOf("FullOuter") >= 0)
				_joinSemantic = FullOuterJoin;
		}
		for (Object o : _EOPlistReader.list(plist.get("joins"))) {
			Map<String, Object> j = _EOPlistReader.dict(o);
			_joinNames.add(new String[] { _EOPlistReader.str(j, "sourceAttribute"), _EOPlistReader.str(j, "destinationAttribute") });
		}
		if (plist.get("userInfo") != null)
			_userInfo = EOModel._toNS(plist.get("userInfo"));
	}

	static int deleteRuleForName(String rule) {
		if (rule == null)
			return EOClassDescription.DeleteRuleNullify;
		if (rule.indexOf("Cascade") >= 0)
			return EOClassDescription.DeleteRuleCascade;
		if (rule.indexOf("Deny") >= 0)
			return EOClassDescription.DeleteRuleDeny;
		if (rule.indexOf("NoAction") >= 0)
			return EOClassDescription.DeleteRuleNoAction;
		return EOClassDescription.DeleteRuleNullify;
	}

	public String name() {
		return _name;
	}

	public void setName(String name) {
		_name = name;
	}

	public EOEntity entity() {
		return _entity;
	}

	public String destinationEntityName() {
		return _destinationName;
	}

	public EOEntity destinationEntity() {
		if (isFlattened()) {
			NSArray<EORelationship> comps = componentRelationships();
			return comps.count() == 0 ? null : comps.lastObject().destinationEntity();
		}
		if (_destinationName == null || _entity == null)
			return null;
		EOEntity dest = null;
		if (_entity.model() != null) {
			dest = _entity.model().entityNamed(_destinationName);
			if (dest == null && _entity.model().modelGroup() != null)
				dest = _entity.model().modelGroup().entityNamed(_destinationName);
		}
		if (dest == null)
			dest = EOModelGroup.defaultGroup().entityNamed(_destinationName);
		return dest;
	}

	public boolean isToMany() {
		if (isFlattened()) {
			for (EORelationship r : componentRelationships())
				if (r.isToMany())
					return true;
			return false;
		}
		return _toMany;
	}

	public void setToMany(boolean flag) {
		_toMany = flag;
	}

	public boolean isMandatory() {
		return _mandatory;
	}

	public int deleteRule() {
		return _deleteRule;
	}

	public void setDeleteRule(int rule) {
		_deleteRule = rule;
	}

	public boolean ownsDestination() {
		return _ownsDestination;
	}

	public boolean propagatesPrimaryKey() {
		return _propagatesPrimaryKey;
	}

	public int joinSemantic() {
		return _joinSemantic;
	}

	public NSDictionary userInfo() {
		return _userInfo;
	}

	public int numberOfToManyFaultsToBatchFetch() {
		return _batchCount;
	}

	public String definition() {
		return _definition;
	}

	public boolean isFlattened() {
		return _definition != null && _definition.length() > 0;
	}

	/** For a flattened relationship, the relationships its definition goes through. */
	public NSArray<EORelationship> componentRelationships() {
		NSMutableArray<EORelationship> result = new NSMutableArray<EORelationship>();
		// A relationship that is not flattened gives an empty array in this stub, unlike
		// WebObjects, whose componentRelationships returns null for such a relationship.
		if (!isFlattened())
			return result;
		EOEntity e = _entity;
		for (String part : _definition.split("\\.")) {
			EORelationship r = e == null ? null : e.relationshipNamed(part);
			if (r == null)
				throw new IllegalStateException("Flattened relationship " + _entity.name() + "." + _name + ": no relationship '" + part + "' in its definition " + _definition);
			if (r.isFlattened()) {
				for (EORelationship c : r.componentRelationships())
					result.addObject(c);
			} else {
				result.addObject(r);
			}
			e = r.destinationEntity();
		}
		return result;
	}

	public NSArray<EOJoin> joins() {
		if (_joins == null) {
			NSMutableArray<EOJoin> joins = new NSMutableArray<EOJoin>();
			if (!isFlattened()) {
				EOEntity dest = destinationEntity();
				for (String[] names : _joinNames) {
					EOAttribute src = _entity.attributeNamed(names[0]);
					EOAttribute dst = dest == null ? null : dest.attributeNamed(names[1]);
					if (src == null || dst == null)
						throw new IllegalStateException("Relationship " + _entity.name() + "." + _name + ": join " + names[0] + " -> " + _destinationName + "." + names[1] + " names a missing attribute");
					joins.addObject(new EOJoin(src, dst));
				}
			}
			_joins = joins;
		}
		return _joins;
	}

	public void addJoin(EOJoin join) {
		NSMutableArray<EOJoin> joins = new NSMutableArray<EOJoin>(joins());
		joins.addObject(join);
		_joins = joins;
	}

	public NSArray<EOAttribute> sourceAttributes() {
		NSMutableArray<EOAttribute> result = new NSMutableArray<EOAttribute>();
		if (isFlattened()) {
			NSArray<EORelationship> comps = componentRelationships();
			if (comps.count() > 0)
				return comps.objectAtIndex(0).sourceAttributes();
			return result;
		}
		for (EOJoin j : joins())
			result.addObject(j.sourceAttribute());
		return result;
	}

	public NSArray<EOAttribute> destinationAttributes() {
		NSMutableArray<EOAttribute> result = new NSMutableArray<EOAttribute>();
		if (isFlattened()) {
			NSArray<EORelationship> comps = componentRelationships();
			if (comps.count() > 0)
				return comps.lastObject().destinationAttributes();
			return result;
		}
		for (EOJoin j : joins())
			result.addObject(j.destinationAttribute());
		return result;
	}

	/** True when the joins go from foreign key to the destination's primary key. */
	public boolean _isToOneToPrimaryKey() {
		if (isToMany() || isFlattened())
			return false;
		EOEntity dest = destinationEntity();
		NSArray<EOAttribute> pks = dest.primaryKeyAttributes();
		NSArray<EOAttribute> dst = destinationAttributes();
		if (dst.count() != pks.count() || dst.count() == 0)
			return false;
		for (EOAttribute a : dst)
			if (!pks.containsObject(a))
				return false;
		return true;
	}

	/** A relationship of the destination entity with the reverse joins, if modelled. */
	public EORelationship inverseRelationship() {
		if (isFlattened())
			return _flattenedInverseRelationship();
		EOEntity dest = destinationEntity();
		if (dest == null)
			return null;
		NSArray<EOJoin> myJoins = joins();
		if (myJoins.count() == 0)
			return null;
		for (EORelationship r : dest.relationships()) {
			if (r.isFlattened())
				continue;
			EOEntity back = r.destinationEntity();
			if (back == null || !(back == _entity || _entity.isKindOfEntity(back) || back.isKindOfEntity(_entity)))
				continue;
			NSArray<EOJoin> theirJoins = r.joins();
			if (theirJoins.count() != myJoins.count())
				continue;
			boolean all = true;
			for (EOJoin j : myJoins) {
				boolean found = false;
				for (EOJoin k : theirJoins) {
					if (k.sourceAttribute().name().equals(j.destinationAttribute().name()) && k.destinationAttribute().name().equals(j.sourceAttribute().name())) {
						found = true;
						break;
					}
				}
				if (!found) {
					all = false;
					break;
				}
			}
			if (all)
				return r;
		}
		return null;
	}

	/**
	 * For a many-to-many "toJoin.toDest": the destination's flattened relationship over the same
	 * join entity the other way round ("inverse of toDest" then "inverse of toJoin").
	 */
	private EORelationship _flattenedInverseRelationship() {
		NSArray<EORelationship> comps = componentRelationships();
		if (comps.count() != 2)
			return null;
		EORelationship back1 = comps.objectAtIndex(1).inverseRelationship();
		EORelationship back2 = comps.objectAtIndex(0).inverseRelationship();
		if (back1 == null || back2 == null)
			return null;
		EOEntity dest = destinationEntity();
		if (dest == null)
			return null;
		for (EORelationship r : dest.relationships()) {
			if (!r.isFlattened() || r == this)
				continue;
			NSArray<EORelationship> theirs = r.componentRelationships();
			if (theirs.count() == 2 && theirs.objectAtIndex(0) == back1 && theirs.objectAtIndex(1) == back2)
				return r;
		}
		return null;
	}

	/**
	 * When no inverse is modelled this stub returns null, unlike WebObjects, whose
	 * anyInverseRelationship then creates and returns a hidden inverse relationship.
	 */
	public EORelationship anyInverseRelationship() {
		return inverseRelationship();
	}

	/** The qualifier on the destination entity that finds the destination rows of a source row. */
	public EOQualifier qualifierWithSourceRow(NSDictionary sourceRow) {
		NSMutableArray<EOQualifier> quals = new NSMutableArray<EOQualifier>();
		for (EOJoin j : joins()) {
			Object v = sourceRow.objectForKey(j.sourceAttribute().name());
			quals.addObject(new EOKeyValueQualifier(j.destinationAttribute().name(), EOQualifier.QualifierOperatorEqual, v));
		}
		return quals.count() == 1 ? quals.objectAtIndex(0) : new EOAndQualifier(quals);
	}

	public String toString() {
		return "<EORelationship " + (_entity != null ? _entity.name() + "." : "") + _name + " -> " + (isFlattened() && destinationEntity() != null ? destinationEntity().name() : _destinationName) + (isToMany() ? " (to-many)" : "") + (isFlattened() ? " definition=" + _definition : "") + ">";
	}
}
