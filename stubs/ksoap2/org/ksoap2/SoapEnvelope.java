// Stand-in for ksoap2's SoapEnvelope (no registry here serves ksoap2): only what the app calls.
package org.ksoap2;

public class SoapEnvelope {
    public static final int VER12 = 120;
    public static final String ENV12 = "http://www.w3.org/2003/05/soap-envelope";
    public static final String ENV11 = "http://schemas.xmlsoap.org/soap/envelope/";

    public final int version;
    /** The body element of the answer that HttpTransportSE read. */
    public Object bodyIn;

    public SoapEnvelope(int version) {
        this.version = version;
    }

    public String envelopeNamespace() {
        return version == VER12 ? ENV12 : ENV11;
    }
}
