// Stand-in for ksoap2-android (org.ksoap2, not served on Maven Central): the SOAP envelope.
// Only what the app calls: the version constant VER11 and the body read back after a call.
package org.ksoap2;

public class SoapEnvelope {

	public static final int VER11 = 110;

	public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	public static final String XSD = "http://www.w3.org/2001/XMLSchema";
	public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

	public final int version;

	/** The parsed content of the response Body (its first element). */
	public Object bodyIn;

	/** The object written into the request Body. */
	public Object bodyOut;

	public SoapEnvelope(int version) {
		this.version = version;
	}

	public void setOutputSoapObject(Object soapObject) {
		bodyOut = soapObject;
	}
}
