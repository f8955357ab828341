// Stand-in for ksoap2-android (org.ksoap2, not served on Maven Central): a named, typed
// property of a SoapObject (name, type, value), with the type constants the app uses.
package org.ksoap2.serialization;

public class PropertyInfo {

	public static final Class<?> STRING_CLASS = String.class;
	public static final Class<?> INTEGER_CLASS = Integer.class;
	public static final Class<?> LONG_CLASS = Long.class;
	public static final Class<?> BOOLEAN_CLASS = Boolean.class;

	public String name;
	public String namespace;
	public Object type;
	protected Object value;

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setType(Object type) {
		this.type = type;
	}

	public Object getType() {
		return type;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public Object getValue() {
		return value;
	}

	public String toString() {
		return name + " : " + value;
	}
}
