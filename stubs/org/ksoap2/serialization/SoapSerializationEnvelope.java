/*
 * Stand-in for the ksoap2 library: the request (bodyOut) and the parsed answer (bodyIn) of a call.
 */
package org.ksoap2.serialization;

public class SoapSerializationEnvelope {
	public final int version;
	public Object bodyOut;
	public Object bodyIn;

	public SoapSerializationEnvelope(int version) {
		this.version = version;
	}
}
