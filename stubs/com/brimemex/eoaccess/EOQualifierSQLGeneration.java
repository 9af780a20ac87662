/* Stand-in for WebObjects' EOAccess EOQualifierSQLGeneration (com.brimemex.eoaccess), written for this project from its callers. */
package com.brimemex.eoaccess;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.brimemex.eocontrol.EOAndQualifier;
import com.brimemex.eocontrol.EOKeyComparisonQualifier;
import com.brimemex.eocontrol.EOKeyValueQualifier;
import com.brimemex.eocontrol.EONotQualifier;
import com.brimemex.eocontrol.EOOrQualifier;
import com.brimemex.eocontrol.EOQualifier;

/**
 * Implemented by qualifiers that write their own SQL. Qualifier classes that do not implement it
 * get their SQL from the Support registered for their class (or a superclass).
 */
public interface EOQualifierSQLGeneration {

	public String sqlStringForSQLExpression(EOSQLExpression expression);

	public EOQualifier schemaBasedQualifierWithRootEntity(EOEntity entity);

	public EOQualifier qualifierMigratedFromEntityRelationshipPath(EOEntity entity, String relationshipPath);

	/** SQL generation for a qualifier class, registered per class. */
	public static class Support {
		private static final Map<Class<?>, Support> _supports = new ConcurrentHashMap<Class<?>, Support>();

		static {
			_supports.put(EOKeyValueQualifier.class, new Support());
			_supports.put(EOKeyComparisonQualifier.class, new Support());
			_supports.put(EOAndQualifier.class, new Support());
			_supports.put(EOOrQualifier.class, new Support());
			_supports.put(EONotQualifier.class, new Support());
		}

		public Support() {
		}

		public static void setSupportForClass(Support support, Class<?> qualifierClass) {
			if (support == null)
				_supports.remove(qualifierClass);
			else
				_supports.put(qualifierClass, support);
		}

		/** The support of the class or of its nearest superclass that has one, or null. */
		public static Support supportForClass(Class<?> qualifierClass) {
			for (Class<?> c = qualifierClass; c != null; c = c.getSuperclass()) {
				Support s = _supports.get(c);
				if (s != null)
					return s;
			}
			return null;
		}

		/** The SQL of the built-in qualifier kinds (key-value, key comparison, and, or, not). */
		public String sqlStringForSQLExpression(EOQualifier qualifier, EOSQLExpression expression) {
			if (qualifier instanceof EOKeyValueQualifier)
				return expression.sqlStringForKeyValueQualifier((EOKeyValueQualifier) qualifier);
			if (qualifier instanceof EOKeyComparisonQualifier)
				return expression.sqlStringForKeyComparisonQualifier((EOKeyComparisonQualifier) qualifier);
			if (qualifier instanceof EOAndQualifier)
				return expression.sqlStringForConjoinedQualifiers(((EOAndQualifier) qualifier).qualifiers());
			if (qualifier instanceof EOOrQualifier)
				return expression.sqlStringForDisjoinedQualifiers(((EOOrQualifier) qualifier).qualifiers());
			if (qualifier instanceof EONotQualifier)
				return expression.sqlStringForNegatedQualifier(((EONotQualifier) qualifier).qualifier());
			throw new IllegalArgumentException("No SQL generation for qualifier " + qualifier + " of class " + qualifier.getClass().getName());
		}

		public EOQualifier schemaBasedQualifierWithRootEntity(EOQualifier qualifier, EOEntity entity) {
			return qualifier;
		}

		public EOQualifier qualifierMigratedFromEntityRelationshipPath(EOQualifier qualifier, EOEntity entity, String relationshipPath) {
			return qualifier;
		}

		/** The SQL of any qualifier: its own generation when it has one, else its class's support. */
		public static String _sqlStringForQualifier(EOQualifier qualifier, EOSQLExpression expression) {
			if (qualifier == null)
				return null;
			if (qualifier instanceof EOQualifierSQLGeneration)
				return ((EOQualifierSQLGeneration) qualifier).sqlStringForSQLExpression(expression);
			Support s = supportForClass(qualifier.getClass());
			if (s == null)
				throw new IllegalArgumentException("Qualifier " + qualifier + " (class " + qualifier.getClass().getName() + ") does not implement EOQualifierSQLGeneration");
			return s.sqlStringForSQLExpression(qualifier, expression);
		}
	}
}
