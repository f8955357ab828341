// Stand-in for ksoap2-android (org.ksoap2, not served on Maven Central): a text element of a
// SOAP response; toString() gives its text.
package org.ksoap2.serialization;

public class SoapPrimitive {

	protected final String namespace;
	protected final String name;
	protected final String value;

	public SoapPrimitive(String namespace, String name, String value) {
		this.namespace = namespace;
		this.name = name;
		this.value = value;
	}

	public String getNamespace() {
		return namespace;
	}

	public String getName() {
		return name;
	}

	public String toString() {
		return value;
	}
}
