// Stand-in for ksoap2-android (org.ksoap2, not served on Maven Central): a SOAP element with
// namespace, name and an ordered list of named properties. Used both for requests (the method
// element and its arguments) and for responses (properties are SoapObject, SoapPrimitive or null).
// As in ksoap2, asking for a property name that is not there throws a RuntimeException.
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class SoapObject {

	protected String namespace;
	protected String name;
	protected List<PropertyInfo> properties = new ArrayList<PropertyInfo>();

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	public String getNamespace() {
		return namespace;
	}

	public String getName() {
		return name;
	}

	public SoapObject addProperty(String name, Object value) {
		PropertyInfo pi = new PropertyInfo();
		pi.setName(name);
		pi.setType(value == null ? PropertyInfo.STRING_CLASS : value.getClass());
		pi.setValue(value);
		return addProperty(pi);
	}

	public SoapObject addProperty(PropertyInfo propertyInfo) {
		properties.add(propertyInfo);
		return this;
	}

	public int getPropertyCount() {
		return properties.size();
	}

	public Object getProperty(int index) {
		return properties.get(index).getValue();
	}

	public Object getProperty(String name) {
		for (PropertyInfo pi : properties) {
			if (name.equals(pi.name)) {
				return pi.getValue();
			}
		}
		throw new RuntimeException("illegal property: " + name);
	}

	/** Copies name, type and value of the property at index into propertyInfo. */
	public void getPropertyInfo(int index, Hashtable properties, PropertyInfo propertyInfo) {
		PropertyInfo pi = this.properties.get(index);
		propertyInfo.name = pi.name;
		propertyInfo.namespace = pi.namespace;
		propertyInfo.type = pi.type;
		propertyInfo.setValue(pi.getValue());
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(name).append('{');
		for (PropertyInfo pi : properties) {
			sb.append(pi.name).append('=').append(pi.getValue()).append("; ");
		}
		sb.append('}');
		return sb.toString();
	}
}
