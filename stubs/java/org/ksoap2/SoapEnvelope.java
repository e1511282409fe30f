/*
 * Stand-in for ksoap2's SoapEnvelope (ksoap2 is not served): the SOAP version and the envelope
 * namespace. The request and reply bodies live in SoapSerializationEnvelope.
 */
package org.ksoap2;

public class SoapEnvelope {
    public static final int VER11 = 110;
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    public final int version;

    public SoapEnvelope(int version) {
        this.version = version;
    }
}
