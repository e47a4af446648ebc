// Stand-in for the Kettle web service step's WSDL reading: loads a WSDL 1.1 document and lists its operations.
package org.pentaho.di.trans.steps.webservices.wsdl;

import java.io.InputStream;
import java.net.URI;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads the port types of the document: each operation's parameters are the parts of its input message (or, for a
 * part naming a schema element, the child elements of that element), its reply is the single output part or child.
 */
public class Wsdl {
    private static final String WSDL_NS = "http://schemas.xmlsoap.org/wsdl/";
    private static final String XSD_NS = "http://www.w3.org/2001/XMLSchema";

    private final Map<String, Element> schemaElements = new HashMap<>();
    private final Map<String, Element> schemaTypes = new HashMap<>();
    private final Map<String, Element> messages = new HashMap<>();
    private final List<WsdlOperation> operations = new ArrayList<>();
    private String targetNamespace;

    public Wsdl(URI wsdlUri, QName serviceQName, QName portQName, String username, String password) throws Exception {
        // In this stub serviceQName and portQName are ignored, and the operations of every
        // portType in the document are read. Kettle's Wsdl uses them to pick one service and one
        // port.
        Element definitions = read(wsdlUri, username, password).getDocumentElement();
        targetNamespace = definitions.getAttribute("targetNamespace");
        NodeList schemas = definitions.getElementsByTagNameNS(XSD_NS, "schema");
        for (int i = 0; i < schemas.getLength(); i++) {
            for (Element e : children((Element) schemas.item(i), XSD_NS, "element")) {
                schemaElements.put(e.getAttribute("name"), e);
            }
            for (Element e : children((Element) schemas.item(i), XSD_NS, "complexType")) {
                schemaTypes.put(e.getAttribute("name"), e);
            }
        }
        for (Element m : children(definitions, WSDL_NS, "message")) {
            messages.put(m.getAttribute("name"), m);
        }
        for (Element portType : children(definitions, WSDL_NS, "portType")) {
            for (Element op : children(portType, WSDL_NS, "operation")) {
                operations.add(operation(op));
            }
        }
    }

    public List<WsdlOperation> getOperations() {
        return operations;
    }

    private static Document read(URI uri, String username, String password) throws Exception {
        URLConnection connection = uri.toURL().openConnection();
        if (username != null && !username.isEmpty()) {
            String token = username + ":" + (password == null ? "" : password);
            connection.setRequestProperty("Authorization",
                    "Basic " + Base64.getEncoder().encodeToString(token.getBytes(StandardCharsets.UTF_8)));
        }
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        try (InputStream in = connection.getInputStream()) {
            return factory.newDocumentBuilder().parse(in);
        }
    }

    private WsdlOperation operation(Element op) {
        List<WsdlOpParameter> parameters = new ArrayList<>();
        String[] inputName = new String[1];
        String[] outputName = new String[1];
        parameters.addAll(parts(op, "input", WsdlOpParameter.ParameterMode.IN, inputName));
        List<WsdlOpParameter> out = parts(op, "output", WsdlOpParameter.ParameterMode.OUT, outputName);
        WsdlOpParameter returnType = null;
        if (out.size() == 1) {
            returnType = out.get(0);
        } else {
            parameters.addAll(out);
        }
        return new WsdlOperation(new QName(targetNamespace, op.getAttribute("name")), parameters, returnType,
                inputName[0], outputName[0]);
    }

    private List<WsdlOpParameter> parts(Element op, String direction, WsdlOpParameter.ParameterMode mode,
            String[] wrapperName) {
        List<WsdlOpParameter> result = new ArrayList<>();
        List<Element> io = children(op, WSDL_NS, direction);
        if (io.isEmpty()) {
            return result;
        }
        Element message = messages.get(localPart(io.get(0).getAttribute("message")));
        if (message == null) {
            return result;
        }
        for (Element part : children(message, WSDL_NS, "part")) {
            if (part.hasAttribute("element")) {
                Element wrapper = schemaElements.get(localPart(part.getAttribute("element")));
                if (wrapper != null) {
                    wrapperName[0] = wrapper.getAttribute("name");
                    result.addAll(childElements(wrapper, mode));
                }
            } else {
                QName type = qname(part, part.getAttribute("type"));
                result.add(new WsdlOpParameter(new QName(targetNamespace, part.getAttribute("name")), type, mode,
                        false, null));
            }
        }
        return result;
    }

    /** The elements of the sequence (or all) of an element's complex type. */
    private List<WsdlOpParameter> childElements(Element element, WsdlOpParameter.ParameterMode mode) {
        List<WsdlOpParameter> result = new ArrayList<>();
        Element type = complexTypeOf(element);
        if (type == null) {
            return result;
        }
        for (String group : new String[] {"sequence", "all"}) {
            for (Element g : children(type, XSD_NS, group)) {
                for (Element child : children(g, XSD_NS, "element")) {
                    String max = child.getAttribute("maxOccurs");
                    boolean array = "unbounded".equals(max) || (!max.isEmpty() && Integer.parseInt(max) > 1);
                    Element childType = complexTypeOf(child);
                    ComplexType complex = childType == null ? null : new ComplexType(childElements(child, mode));
                    result.add(new WsdlOpParameter(new QName(targetNamespace, child.getAttribute("name")),
                            qname(child, child.getAttribute("type")), mode, array, complex));
                }
            }
        }
        return result;
    }

    private Element complexTypeOf(Element element) {
        List<Element> inline = children(element, XSD_NS, "complexType");
        if (!inline.isEmpty()) {
            return inline.get(0);
        }
        return element.hasAttribute("type") ? schemaTypes.get(localPart(element.getAttribute("type"))) : null;
    }

    private static QName qname(Element context, String prefixed) {
        if (prefixed == null || prefixed.isEmpty()) {
            return null;
        }
        int colon = prefixed.indexOf(':');
        String prefix = colon < 0 ? null : prefixed.substring(0, colon);
        String ns = context.lookupNamespaceURI(prefix);
        return new QName(ns == null ? "" : ns, prefixed.substring(colon + 1));
    }

    private static String localPart(String prefixed) {
        return prefixed.substring(prefixed.indexOf(':') + 1);
    }

    private static List<Element> children(Element parent, String ns, String localName) {
        List<Element> result = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && ns.equals(n.getNamespaceURI()) && localName.equals(n.getLocalName())) {
                result.add((Element) n);
            }
        }
        return result;
    }
}
