// Stand-in for ksoap2-android (org.ksoap2, not served on Maven Central): the envelope that
// writes a SoapObject request as SOAP 1.1 XML and reads the response Body back into a tree of
// SoapObject (elements with child elements) and SoapPrimitive (text elements); xsi:nil gives null.
package org.ksoap2.serialization;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.ksoap2.SoapEnvelope;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Unlike ksoap2, which uses an XML pull parser, this envelope writes the request by hand as a
 * string in toXml. It reads the reply with a namespace-aware DOM parser: parse finds the Body and
 * read turns its first element into nested SoapObject and SoapPrimitive values, looking at no
 * attribute but xsi:nil and xsi:null.
 */
public class SoapSerializationEnvelope extends SoapEnvelope {

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	/** The request as SOAP 1.1 XML. */
	public String toXml() {
		StringBuilder sb = new StringBuilder();
		sb.append("<v:Envelope xmlns:i=\"").append(XSI).append("\" xmlns:d=\"").append(XSD)
				.append("\" xmlns:c=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:v=\"").append(ENV).append("\">");
		sb.append("<v:Header />");
		sb.append("<v:Body>");
		if (bodyOut instanceof SoapObject) {
			SoapObject so = (SoapObject) bodyOut;
			sb.append("<n0:").append(so.getName()).append(" xmlns:n0=\"").append(escape(so.getNamespace())).append("\">");
			writeProperties(sb, so);
			sb.append("</n0:").append(so.getName()).append(">");
		}
		sb.append("</v:Body>");
		sb.append("</v:Envelope>");
		return sb.toString();
	}

	private static void writeProperties(StringBuilder sb, SoapObject so) {
		for (int i = 0; i < so.getPropertyCount(); i++) {
			PropertyInfo pi = new PropertyInfo();
			so.getPropertyInfo(i, null, pi);
			Object value = pi.getValue();
			sb.append('<').append(pi.name);
			if (value == null) {
				sb.append(" i:nil=\"true\" />");
			} else if (value instanceof SoapObject) {
				sb.append('>');
				writeProperties(sb, (SoapObject) value);
				sb.append("</").append(pi.name).append('>');
			} else {
				String type = xsdType(pi.type != null ? pi.type : value.getClass());
				if (type != null) {
					sb.append(" i:type=\"d:").append(type).append('"');
				}
				sb.append('>').append(escape(value.toString())).append("</").append(pi.name).append('>');
			}
		}
	}

	private static String xsdType(Object type) {
		if (type == PropertyInfo.STRING_CLASS) return "string";
		if (type == PropertyInfo.INTEGER_CLASS) return "int";
		if (type == PropertyInfo.BOOLEAN_CLASS) return "boolean";
		if (type == PropertyInfo.LONG_CLASS) return "long";
		if (type == Double.class) return "double";
		if (type == Float.class) return "float";
		return null;
	}

	private static String escape(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Reads a response envelope. The first element of the Body becomes bodyIn; a SOAP Fault is
	 * thrown as an IOException carrying the fault string.
	 */
	public void parse(InputStream in) throws IOException {
		Document doc;
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			DocumentBuilder b = f.newDocumentBuilder();
			doc = b.parse(in);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("Bad SOAP response: " + e.getMessage(), e);
		}
		Element body = firstChild(doc.getDocumentElement(), "Body");
		if (body == null) {
			throw new IOException("No SOAP Body in response");
		}
		Element content = firstChild(body, null);
		if (content == null) {
			bodyIn = null;
			return;
		}
		// A Fault is thrown as a plain IOException, whereas ksoap2 stores it in bodyIn as a
		// SoapFault. Here bodyIn keeps its previous value, and no fault code reaches the caller.
		if ("Fault".equals(localName(content))) {
			Element fs = firstChild(content, "faultstring");
			throw new IOException("SOAP Fault: " + (fs != null ? fs.getTextContent() : content.getTextContent()));
		}
		// The response element is always a SoapObject, also when it holds no values.
		bodyIn = read(content, true);
	}

	private static Object read(Element e, boolean complex) {
		if (!complex && ("true".equals(e.getAttributeNS(XSI, "nil")) || "true".equals(e.getAttributeNS(XSI, "null")))) {
			return null;
		}
		if (!complex && firstChild(e, null) == null) {
			return new SoapPrimitive(e.getNamespaceURI(), localName(e), e.getTextContent());
		}
		SoapObject so = new SoapObject(e.getNamespaceURI(), localName(e));
		NodeList nl = e.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			Node n = nl.item(i);
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				so.addProperty(localName((Element) n), read((Element) n, false));
			}
		}
		return so;
	}

	private static Element firstChild(Element parent, String localName) {
		NodeList nl = parent.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			Node n = nl.item(i);
			if (n.getNodeType() == Node.ELEMENT_NODE && (localName == null || localName.equals(localName((Element) n)))) {
				return (Element) n;
			}
		}
		return null;
	}

	private static String localName(Element e) {
		return e.getLocalName() != null ? e.getLocalName() : e.getNodeName();
	}
}
