/* Stand-in for WebObjects' EOAccess EOAttribute (com.brimemex.eoaccess), written for this project from its callers. */
package com.brimemex.eoaccess;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.Map;

import com.brimemex.foundation.NSData;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSTimestamp;

/**
 * A modelled column: name, column, external type, value class and type, width, precision, scale,
 * nullability, prototype. Values missing on the attribute are taken from its prototype.
 */
public class EOAttribute {
	public static final int AdaptorNumberType = 0;
	public static final int AdaptorCharactersType = 1;
	public static final int AdaptorBytesType = 2;
	public static final int AdaptorDateType = 3;

	public static final int FactoryMethodArgumentIsData = 0;
	public static final int FactoryMethodArgumentIsString = 1;
	public static final int FactoryMethodArgumentIsBytes = 2;

	private String _name;
	private String _columnName;
	private String _definition;
	private String _externalType;
	private String _valueClassName;
	private String _valueType;
	private Boolean _allowsNull;
	private Integer _width;
	private Integer _precision;
	private Integer _scale;
	private String _readFormat;
	private String _writeFormat;
	private boolean _readOnly;
	private String _prototypeName;
	private EOAttribute _prototype;
	private boolean _prototypeResolved;
	private String _valueFactoryMethodName;
	private String _adaptorValueConversionMethodName;
	private Integer _factoryMethodArgumentType;
	private NSDictionary _userInfo;
	EOEntity _entity;

	public EOAttribute() {
	}

	/** Reads an attribute from its model property list. */
	EOAttribute(Map<String, Object> plist, EOEntity entity) {
		_entity = entity;
		_name = _EOPlistReader.str(plist, "name");
		_columnName = _EOPlistReader.str(plist, "columnName");
		_definition = _EOPlistReader.str(plist, "definition");
		_externalType = _EOPlistReader.str(plist, "externalType");
		_valueClassName = _EOPlistReader.str(plist, "valueClassName");
		_valueType = _EOPlistReader.str(plist, "valueType");
		if (plist.containsKey("allowsNull"))
			_allowsNull = Boolean.valueOf(_EOPlistReader.bool(plist, "allowsNull", false));
		if (plist.containsKey("width"))
			_width = Integer.valueOf(_EOPlistReader.integer(plist, "width", 0));
		if (plist.containsKey("precision"))
			_precision = Integer.valueOf(_EOPlistReader.integer(plist, "precision", 0));
		if (plist.containsKey("scale"))
			_scale = Integer.valueOf(_EOPlistReader.integer(plist, "scale", 0));
		_readFormat = _EOPlistReader.str(plist, "readFormat");
		_writeFormat = _EOPlistReader.str(plist, "writeFormat");
		_readOnly = _EOPlistReader.bool(plist, "isReadOnly", false);
		_prototypeName = _EOPlistReader.str(plist, "prototypeName");
		_valueFactoryMethodName = _EOPlistReader.str(plist, "valueFactoryMethodName");
		_adaptorValueConversionMethodName = _EOPlistReader.str(plist, "adaptorValueConversionMethodName");
		String argumentType = _EOPlistReader.str(plist, "factoryMethodArgumentType");
		if (argumentType != null) {
			if (argumentType.endsWith("String"))
				_factoryMethodArgumentType = FactoryMethodArgumentIsString;
			else if (argumentType.endsWith("Bytes"))
				_factoryMethodArgumentType = FactoryMethodArgumentIsBytes;
			else
				_factoryMethodArgumentType = FactoryMethodArgumentIsData;
		}
		if (plist.get("userInfo") != null)
			_userInfo = EOModel._toNS(plist.get("userInfo"));
	}

	// Prototype handling

	public EOAttribute prototype() {
		if (!_prototypeResolved) {
			_prototypeResolved = true;
			if (_prototype == null && _prototypeName != null && _entity != null && _entity.model() != null)
				_prototype = _entity.model()._prototypeAttributeNamed(_prototypeName);
		}
		return _prototype;
	}

	void _resetPrototype() {
		if (_prototypeName != null) {
			_prototype = null;
			_prototypeResolved = false;
		}
	}

	public String prototypeName() {
		return _prototypeName;
	}

	public void setPrototype(EOAttribute prototype) {
		_prototype = prototype;
		_prototypeResolved = true;
		_prototypeName = prototype == null ? null : prototype.name();
	}

	// Basic properties

	public String name() {
		return _name;
	}

	public void setName(String name) {
		_name = name;
	}

	public EOEntity entity() {
		return _entity;
	}

	public EOEntity parent() {
		return _entity;
	}

	public String columnName() {
		if (_columnName != null)
			return _columnName;
		if (_definition != null)
			return null;
		EOAttribute p = prototype();
		return p != null ? p.columnName() : null;
	}

	public void setColumnName(String columnName) {
		_columnName = columnName;
		if (columnName != null)
			_definition = null;
	}

	public String definition() {
		return _definition;
	}

	public void setDefinition(String definition) {
		_definition = definition;
		if (definition != null)
			_columnName = null;
	}

	public boolean isFlattened() {
		return _definition != null && _definition.indexOf('.') > 0 && _isKeyPathDefinition();
	}

	public boolean isDerived() {
		return _definition != null && !_isKeyPathDefinition();
	}

	private boolean _isKeyPathDefinition() {
		return _definition.matches("[A-Za-z_][A-Za-z0-9_]*(\\.[A-Za-z_][A-Za-z0-9_]*)+");
	}

	public String externalType() {
		if (_externalType != null)
			return _externalType;
		EOAttribute p = prototype();
		return p != null ? p.externalType() : null;
	}

	public void setExternalType(String externalType) {
		_externalType = externalType;
	}

	public String valueClassName() {
		if (_valueClassName != null)
			return _valueClassName;
		EOAttribute p = prototype();
		return p != null ? p.valueClassName() : null;
	}

	public void setValueClassName(String name) {
		_valueClassName = name;
	}

	public String valueType() {
		if (_valueType != null)
			return _valueType;
		EOAttribute p = prototype();
		return p != null ? p.valueType() : null;
	}

	public void setValueType(String valueType) {
		_valueType = valueType;
	}

	/** The Java class name of the values, e.g. java.lang.String or java.lang.Integer. */
	public String className() {
		String vcn = valueClassName();
		String vt = valueType();
		if (vcn == null)
			return "java.lang.Object";
		if (vcn.equals("NSString") || vcn.equals("String") || vcn.equals("java.lang.String"))
			return "java.lang.String";
		if (vcn.equals("NSNumber") || vcn.equals("java.lang.Number")) {
			if (vt == null || vt.length() == 0)
				return "java.lang.Number";
			switch (vt.charAt(0)) {
			case 'i': return "java.lang.Integer";
			case 'd': return "java.lang.Double";
			case 'f': return "java.lang.Float";
			case 'l': case 'q': return "java.lang.Long";
			case 's': return "java.lang.Short";
			case 'b': return "java.lang.Byte";
			case 'B': return "java.math.BigDecimal";
			case 'c': return "java.lang.Boolean";
			default: return "java.lang.Number";
			}
		}
		if (vcn.equals("NSDecimalNumber") || vcn.equals("BigDecimal"))
			return "java.math.BigDecimal";
		if (vcn.equals("NSCalendarDate") || vcn.equals("NSTimestamp") || vcn.equals("NSDate"))
			return NSTimestamp.class.getName();
		if (vcn.equals("NSData"))
			return NSData.class.getName();
		if (vcn.startsWith("NS") && vcn.indexOf('.') < 0)
			return "com.brimemex.foundation." + vcn;
		return vcn;
	}

	public void setClassName(String className) {
		if (className == null) {
			_valueClassName = null;
			return;
		}
		if (className.equals("java.lang.String"))
			_valueClassName = "NSString";
		else if (className.equals("java.lang.Integer")) {
			_valueClassName = "NSNumber";
			_valueType = "i";
		} else if (className.equals("java.lang.Long")) {
			_valueClassName = "NSNumber";
			_valueType = "l";
		} else if (className.equals("java.lang.Double")) {
			_valueClassName = "NSNumber";
			_valueType = "d";
		} else if (className.equals("java.math.BigDecimal")) {
			_valueClassName = "NSDecimalNumber";
			_valueType = "B";
		} else if (className.equals("java.lang.Number"))
			_valueClassName = "NSNumber";
		else if (className.equals(NSTimestamp.class.getName()))
			_valueClassName = "NSCalendarDate";
		else if (className.equals(NSData.class.getName()))
			_valueClassName = "NSData";
		else
			_valueClassName = className;
	}

	public boolean allowsNull() {
		if (_allowsNull != null)
			return _allowsNull.booleanValue();
		EOAttribute p = prototype();
		return p != null ? p.allowsNull() : false;
	}

	public void setAllowsNull(boolean allowsNull) {
		_allowsNull = Boolean.valueOf(allowsNull);
	}

	public int width() {
		if (_width != null)
			return _width.intValue();
		EOAttribute p = prototype();
		return p != null ? p.width() : 0;
	}

	public void setWidth(int width) {
		_width = Integer.valueOf(width);
	}

	public int precision() {
		if (_precision != null)
			return _precision.intValue();
		EOAttribute p = prototype();
		return p != null ? p.precision() : 0;
	}

	public void setPrecision(int precision) {
		_precision = Integer.valueOf(precision);
	}

	public int scale() {
		if (_scale != null)
			return _scale.intValue();
		EOAttribute p = prototype();
		return p != null ? p.scale() : 0;
	}

	public void setScale(int scale) {
		_scale = Integer.valueOf(scale);
	}

	public String readFormat() {
		return _readFormat;
	}

	public void setReadFormat(String readFormat) {
		_readFormat = readFormat;
	}

	public String writeFormat() {
		return _writeFormat;
	}

	public void setWriteFormat(String writeFormat) {
		_writeFormat = writeFormat;
	}

	public boolean isReadOnly() {
		return _readOnly || isDerived();
	}

	public void setReadOnly(boolean readOnly) {
		_readOnly = readOnly;
	}

	/** True for attributes that are never written by an UPDATE: primary keys, read-only and derived ones. */
	public boolean _isNonUpdateable() {
		if (isReadOnly() || isFlattened())
			return true;
		return _entity != null && _entity.primaryKeyAttributes().containsObject(this);
	}

	public NSDictionary userInfo() {
		return _userInfo;
	}

	public void setUserInfo(NSDictionary userInfo) {
		_userInfo = userInfo;
	}

	public String valueFactoryMethodName() {
		if (_valueFactoryMethodName != null)
			return _valueFactoryMethodName;
		EOAttribute p = prototype();
		return p != null ? p.valueFactoryMethodName() : null;
	}

	public String adaptorValueConversionMethodName() {
		if (_adaptorValueConversionMethodName != null)
			return _adaptorValueConversionMethodName;
		EOAttribute p = prototype();
		return p != null ? p.adaptorValueConversionMethodName() : null;
	}

	public int factoryMethodArgumentType() {
		if (_factoryMethodArgumentType != null)
			return _factoryMethodArgumentType.intValue();
		EOAttribute p = prototype();
		return p != null ? p.factoryMethodArgumentType() : FactoryMethodArgumentIsData;
	}

	/** The kind of value the adaptor reads and writes for this attribute. */
	public int adaptorValueType() {
		String cn = className();
		if (valueFactoryMethodName() != null) {
			int t = factoryMethodArgumentType();
			return t == FactoryMethodArgumentIsString ? AdaptorCharactersType : AdaptorBytesType;
		}
		if (cn.equals("java.lang.String"))
			return AdaptorCharactersType;
		if (cn.equals(NSTimestamp.class.getName()) || cn.equals("java.util.Date") || cn.startsWith("java.sql."))
			return AdaptorDateType;
		if (cn.equals(NSData.class.getName()))
			return AdaptorBytesType;
		if (cn.startsWith("java.lang.") || cn.equals("java.math.BigDecimal") || cn.equals("java.math.BigInteger")) {
			if (cn.equals("java.lang.Object"))
				return AdaptorCharactersType;
			return AdaptorNumberType;
		}
		return AdaptorBytesType;
	}

	/**
	 * Turns a value read from JDBC into the value class of this attribute (Integer, BigDecimal,
	 * NSTimestamp, NSData, String or a custom class through its factory method).
	 */
	public Object newValueForJDBCValue(Object value) {
		if (value == null)
			return null;
		String factory = valueFactoryMethodName();
		String cn = className();
		if (factory != null && !cn.startsWith("java.")) {
			try {
				Class<?> c = Class.forName(cn);
				Object arg;
				Class<?> argClass;
				switch (factoryMethodArgumentType()) {
				case FactoryMethodArgumentIsString:
					arg = value instanceof byte[] ? new String((byte[]) value, "UTF-8") : value.toString();
					argClass = String.class;
					break;
				case FactoryMethodArgumentIsBytes:
					arg = value instanceof byte[] ? value : value.toString().getBytes("UTF-8");
					argClass = byte[].class;
					break;
				default:
					arg = new NSData(value instanceof byte[] ? (byte[]) value : value.toString().getBytes("UTF-8"));
					argClass = NSData.class;
				}
				Method m = c.getMethod(factory.replace(":", ""), argClass);
				return m.invoke(null, arg);
			} catch (Exception e) {
				throw new IllegalStateException("Cannot convert value for attribute " + _name + " with " + cn + "." + factory + ": " + e, e);
			}
		}
		return _EOValueConversion.convert(value, cn, valueType());
	}

	/** Turns a value of this attribute into what the JDBC driver is given. */
	public Object adaptorValueByConvertingAttributeValue(Object value) {
		if (value == null)
			return null;
		String conversion = adaptorValueConversionMethodName();
		if (conversion != null && !(value instanceof String) && !(value instanceof Number) && !(value instanceof NSData) && !(value instanceof byte[])) {
			try {
				Method m = value.getClass().getMethod(conversion.replace(":", ""));
				value = m.invoke(value);
			} catch (Exception e) {
				throw new IllegalStateException("Cannot convert value for attribute " + _name + " with " + conversion + ": " + e, e);
			}
		}
		return _EOValueConversion.toJDBC(value, this);
	}

	/** Makes a column name into an attribute name: TICKET_ID becomes ticketId. */
	public void beautifyName() {
		if (_name == null)
			return;
		StringBuilder sb = new StringBuilder();
		boolean upper = false;
		for (char c : _name.toCharArray()) {
			if (c == '_') {
				upper = sb.length() > 0;
				continue;
			}
			sb.append(upper ? Character.toUpperCase(c) : Character.toLowerCase(c));
			upper = false;
		}
		if (sb.length() > 0)
			_name = sb.toString();
	}

	public String toString() {
		return "<EOAttribute " + (_entity != null ? _entity.name() + "." : "") + _name + " column=" + columnName() + " type=" + externalType() + " class=" + className() + " width=" + width() + ">";
	}

	static Object _bigDecimal(Object v) {
		if (v instanceof BigDecimal)
			return v;
		return new BigDecimal(v.toString());
	}
}
