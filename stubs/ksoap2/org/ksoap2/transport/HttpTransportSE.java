// Stand-in for ksoap2's HttpTransportSE: posts the envelope to its URL and reads the answer's
// body into bodyIn (an element with child elements becomes a SoapObject, one with only text a
// SoapPrimitive).
package org.ksoap2.transport;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class HttpTransportSE {
    private final String url;

    public HttpTransportSE(String url) {
        this.url = url;
    }

    public void call(String soapAction, SoapEnvelope envelope) throws IOException {
        byte[] request = ((SoapSerializationEnvelope) envelope).toXml().getBytes("UTF-8");
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        if (envelope.version == SoapEnvelope.VER12) {
            connection.setRequestProperty("Content-Type", "application/soap+xml;charset=utf-8;action=\"" + soapAction + "\"");
        } else {
            connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
            connection.setRequestProperty("SOAPAction", soapAction);
        }
        OutputStream os = connection.getOutputStream();
        os.write(request);
        os.close();
        int code = connection.getResponseCode();
        // Only 200 passes here; ksoap2 also accepts 202.
        if (code != HttpURLConnection.HTTP_OK)
            throw new IOException("HTTP request failed, HTTP status: " + code);
        InputStream is = connection.getInputStream();
        byte[] answer = is.readAllBytes();
        is.close();
        envelope.bodyIn = parseBody(answer, envelope.envelopeNamespace());
    }

    private static Object parseBody(byte[] answer, String envelopeNamespace) throws IOException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Element root = factory.newDocumentBuilder().parse(new ByteArrayInputStream(answer)).getDocumentElement();
            Element body = firstChild(root);
            if (body == null || !"Body".equals(body.getLocalName()) || !envelopeNamespace.equals(body.getNamespaceURI()))
                throw new IOException("No SOAP body in the answer");
            Element content = firstChild(body);
            // A SOAP Fault is read here as a plain SoapObject, whereas ksoap2 makes it a SoapFault
            // that getResponse throws.
            return content == null ? null : read(content);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    private static Object read(Element element) {
        if (firstChild(element) == null)
            return new SoapPrimitive(element.getTextContent());
        SoapObject object = new SoapObject(element.getNamespaceURI(), element.getLocalName());
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element)
                object.addProperty(n.getLocalName(), read((Element) n));
        return object;
    }

    private static Element firstChild(Element element) {
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element)
                return (Element) n;
        return null;
    }
}
