/*
 * Stand-in for ksoap2's SoapSerializationEnvelope: writes the request SoapObject tree as a SOAP 1.1
 * envelope and reads the reply's body back into SoapObject and SoapPrimitive values. An element with
 * text becomes a SoapPrimitive; one with child elements, or empty, becomes a SoapObject.
 */
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Writes the request by string building and parses the reply with DOM; unlike ksoap2, it writes no
 * xsi:type attributes, and bodyIn and bodyOut are private here rather than public fields.
 */
public class SoapSerializationEnvelope extends SoapEnvelope {
    /** Writes children in the request's own namespace, as .NET services expect. */
    public boolean dotNet;

    private Object bodyOut;
    private SoapObject bodyIn;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    /** The first child of the reply's body element: the method's result. */
    public Object getResponse() {
        if (bodyIn == null || bodyIn.getPropertyCount() == 0)
            return null;
        return bodyIn.getProperty(0);
    }

    public String writeRequest() {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        xml.append("<soap:Envelope xmlns:soap=\"").append(ENV).append("\">");
        xml.append("<soap:Body>");
        writeObject(xml, (SoapObject) bodyOut, true);
        xml.append("</soap:Body></soap:Envelope>");
        return xml.toString();
    }

    private void writeObject(StringBuilder xml, SoapObject object, boolean declareNamespace) {
        xml.append('<').append(object.getName());
        if (declareNamespace || !dotNet)
            xml.append(" xmlns=\"").append(escape(object.getNamespace())).append('"');
        xml.append('>');
        for (int i = 0; i < object.getPropertyCount(); i++) {
            PropertyInfo property = object.getPropertyInfo(i);
            Object value = property.getValue();
            if (value instanceof SoapObject) {
                writeObject(xml, (SoapObject) value, false);
            } else {
                xml.append('<').append(property.getName()).append('>');
                if (value != null)
                    xml.append(escape(value.toString()));
                xml.append("</").append(property.getName()).append('>');
            }
        }
        xml.append("</").append(object.getName()).append('>');
    }

    /** Reads a reply; a SOAP fault becomes an IOException with the fault's text. */
    public void readResponse(InputStream in) throws IOException {
        Document document;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            document = factory.newDocumentBuilder().parse(in);
        } catch (Exception e) {
            throw new IOException("unreadable SOAP reply: " + e.getMessage());
        }
        NodeList bodies = document.getElementsByTagNameNS(ENV, "Body");
        if (bodies.getLength() == 0)
            throw new IOException("SOAP reply without a body");
        Element content = firstElement(bodies.item(0));
        if (content == null)
            throw new IOException("empty SOAP body");
        // A fault is thrown here as a plain IOException, whereas ksoap2 stores it in bodyIn as a
        // SoapFault and throws it from getResponse.
        if ("Fault".equals(content.getLocalName()))
            throw new IOException("SOAP fault: " + content.getTextContent().trim());
        bodyIn = (SoapObject) read(content);
    }

    private static Object read(Element element) {
        String name = element.getLocalName();
        if (firstElement(element) == null && !element.getTextContent().isEmpty())
            return new SoapPrimitive(element.getNamespaceURI(), name, element.getTextContent());
        SoapObject object = new SoapObject(element.getNamespaceURI(), name);
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element)
                object.addProperty(child.getLocalName(), read((Element) child));
        }
        return object;
    }

    private static Element firstElement(Node parent) {
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element)
                return (Element) child;
        }
        return null;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
