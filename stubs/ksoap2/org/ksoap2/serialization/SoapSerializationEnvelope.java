// Stand-in for ksoap2's SoapSerializationEnvelope: writes the request SoapObject as a SOAP
// envelope of its version and hands back the answer's first property.
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;

public class SoapSerializationEnvelope extends SoapEnvelope {
    /** .NET services read the request's children in the method's namespace. */
    public boolean dotNet;
    private SoapObject bodyOut;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = (SoapObject) soapObject;
    }

    public String toXml() {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        sb.append("<v:Envelope xmlns:v=\"").append(envelopeNamespace()).append("\"><v:Body>");
        if (dotNet)
            sb.append('<').append(bodyOut.getName()).append(" xmlns=\"").append(escape(bodyOut.getNamespace())).append("\">");
        else
            sb.append("<n0:").append(bodyOut.getName()).append(" xmlns:n0=\"").append(escape(bodyOut.getNamespace())).append("\">");
        for (int i = 0; i < bodyOut.getPropertyCount(); i++) {
            String name = bodyOut.getPropertyName(i);
            sb.append('<').append(name).append('>').append(escape(String.valueOf(bodyOut.getProperty(i))))
                    .append("</").append(name).append('>');
        }
        sb.append(dotNet ? "</" : "</n0:").append(bodyOut.getName()).append('>');
        return sb.append("</v:Body></v:Envelope>").toString();
    }

    /**
     * Always returns the first property and throws when there is none; ksoap2 instead gives null
     * for none and a Vector of all properties when there are several.
     */
    public Object getResponse() {
        return ((SoapObject) bodyIn).getProperty(0);
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
