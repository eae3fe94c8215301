/*
 * Stand-in for the ksoap2 library: a SOAP 1.1 call as an HTTP POST (HttpURLConnection, so the JVM's
 * proxy and TLS settings apply) and the parse of the answer's body element into SoapObjects.
 */
package org.ksoap2.transport;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Writes the request envelope by hand from the SoapObject in bodyOut, posts it with the given
 * connect and read timeout, and parses the first element of the answer's Body into nested
 * SoapObjects. A leaf value comes back as a plain String ("anyType{}" when empty, null for
 * xsi:nil), whereas ksoap2 gives a SoapPrimitive, so code that tests for SoapPrimitive behaves
 * differently here.
 */
public class HttpTransportSE {
	private final String url;
	private final int timeout;

	public HttpTransportSE(String url, int timeout) {
		this.url = url;
		this.timeout = timeout;
	}

	public void call(String soapAction, SoapSerializationEnvelope envelope) throws IOException {
		SoapObject request = (SoapObject) envelope.bodyOut;
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><v:Envelope xmlns:v=\"")
				.append(SoapEnvelope.ENV).append("\" xmlns:i=\"").append(SoapEnvelope.XSI).append("\"><v:Body><n0:")
				.append(request.getName()).append(" xmlns:n0=\"").append(escape(request.getNamespace())).append("\">");
		for (int i = 0; i < request.getPropertyCount(); i++) {
			String name = request.getPropertyName(i);
			Object value = request.getProperty(i);
			if (value == null) {
				xml.append('<').append(name).append(" i:nil=\"true\"/>");
			} else {
				xml.append('<').append(name).append('>').append(escape(value.toString())).append("</").append(name).append('>');
			}
		}
		xml.append("</n0:").append(request.getName()).append("></v:Body></v:Envelope>");

		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(timeout);
		connection.setReadTimeout(timeout);
		connection.setDoOutput(true);
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
		connection.setRequestProperty("SOAPAction", soapAction == null ? "\"\"" : soapAction);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(xml.toString().getBytes(StandardCharsets.UTF_8));
		}
		int code = connection.getResponseCode();
		try (InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream()) {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Element body = (Element) factory.newDocumentBuilder().parse(in).getElementsByTagNameNS(SoapEnvelope.ENV, "Body").item(0);
			Element answer = firstElement(body);
			if (answer == null || "Fault".equals(answer.getLocalName())) {
				throw new IOException("SOAP fault " + code + (answer == null ? "" : ": " + answer.getTextContent()));
			}
			envelope.bodyIn = toSoapObject(answer);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		} finally {
			connection.disconnect();
		}
	}

	private static SoapObject toSoapObject(Element element) {
		SoapObject object = new SoapObject(element.getNamespaceURI(), element.getLocalName());
		for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			Element child = (Element) node;
			Object value;
			if (firstElement(child) != null) {
				value = toSoapObject(child);
			} else if ("true".equals(child.getAttributeNS(SoapEnvelope.XSI, "nil"))) {
				value = null;
			} else {
				value = child.getTextContent().isEmpty() ? "anyType{}" : child.getTextContent();
			}
			object.addProperty(child.getLocalName(), value);
		}
		return object;
	}

	private static Element firstElement(Node parent) {
		for (Node node = parent == null ? null : parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				return (Element) node;
			}
		}
		return null;
	}

	public static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
