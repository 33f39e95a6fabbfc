/*
 * Base for connections that turn an XML response into a DOM tree in which every element carries a
 * generated id attribute. The constructor sets up one shared Xerces parser and one random
 * generator. parseXmlResponse parses an InputSource and takes the document element. It then walks
 * that element depth first, setting NODEIDFIELD on each element, and returns the root.
 */
package com.velvedex.dsa.XmlDsa;

import com.velvedex.common.util.Debug;
import com.velvedex.response.common.RespException;
import com.velvedex.response.dsamediator.AbstractMediatorConnection;

import java.util.Random;

import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public abstract class XmlConnection extends AbstractMediatorConnection {

    /**
     * One parser instance is reused for every response, and parse must stay paired with the
     * getDocument that follows it, which is why parseXmlResponse is synchronized.
     */
    protected DOMParser domParser_ = new DOMParser();

    private Random randomNumGen_;

    public static final String NODEIDFIELD = "MMImpactId";

    /**
     * setFeature can throw SAX exceptions for features the parser does not recognise, and these
     * leave through the constructor's throws clause.
     */
    public XmlConnection() throws Exception {
        super();
        //Don't keep ignorable whitespace as it makes node parsing tricky.
        //Don't create the intermediate entity reference nodes.

        domParser_.setFeature(
            "http://apache.org/xml/features/dom/include-ignorable-whitespace",
            false);
        domParser_.setFeature(
            "http://apache.org/xml/features/dom/create-entity-ref-nodes",
            false);
        //Don't resolve external entities or load external DTDs.
        domParser_.setFeature(
            "http://xml.org/sax/features/external-general-entities",
            false);
        domParser_.setFeature(
            "http://xml.org/sax/features/external-parameter-entities",
            false);
        domParser_.setFeature(
            "http://apache.org/xml/features/nonvalidating/load-external-dtd",
            false);

        randomNumGen_ = new Random();
    }

    /**
     * Returns null in this class; none of its arguments are read.
     */
    public Node sendRequest(String prefix, long timeout,
                            boolean exceptionOnEmpty) throws Exception {
        return null;
    }

    protected synchronized Node parseXmlResponse(InputSource inputSource,
        boolean multiRecord) throws Exception {
	XmlDsaDebug.println("XmlConnection.parseXmlResponse(): Starting to parse");
        Document document = null;
        try {
            domParser_.parse(inputSource);
            document = domParser_.getDocument();
        }
        catch (Exception e) {
            Debug.println("XmlConnection.parseXmlResponse(): Error parsing");
            Debug.printStackTrace(e);
            // The original parse exception is only logged, so callers see a RespException with a
            // fixed message.
            throw new RespException("Error parsing the Xml data");
        }
	XmlDsaDebug.println("XmlConnection.parseXmlResponse: Parsed the document");
        Element rootNode = document.getDocumentElement();
        // Ids are stamped after parsing is complete, starting at the document element itself.
        addNodeId(rootNode);
        return rootNode;
    }

    //Tags every element below rootNode with a unique id attribute.
    private void addNodeId(Node rootNode) throws DOMException {
        if (rootNode.getNodeType() == Node.ELEMENT_NODE) {
            // The id is the millisecond clock followed by a random long, joined as text: a clock
            // of 1000 and a random value of 42 give "100042", and a negative random value adds a
            // minus sign. Non-element nodes such as text fail the type check, so the recursion
            // stops at them.
            String randomId = String.valueOf(System.currentTimeMillis())
                + randomNumGen_.nextLong();
            ( (Element) rootNode).setAttribute(NODEIDFIELD, randomId);
            NodeList children = rootNode.getChildNodes();
            if (children != null) {
                for (int i = 0; i < children.getLength(); i++) {
                    addNodeId(children.item(i));
                }
            }
        }
    }
}
