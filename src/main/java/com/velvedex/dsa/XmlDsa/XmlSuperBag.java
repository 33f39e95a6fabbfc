/*
 * Wraps one XML schema, parsed once as XSD or DTD when the bag is built, and serves its element
 * names and cached document data to the mediator layer. Schema element names are exposed with ':'
 * replaced by '_' and, when a namespace prefix is configured, with that prefix in front; each
 * lookup strips both back off before reaching the schema or cache. updateDomTree walks a DOM tree
 * into the cache handler and returns a cacheId, which the node, content and link lookups take to
 * find elements by name and then by node-id attribute. createContainedBags is the only place that
 * records aliases, so until it runs, getOriginalName cannot turn an aliased name back into its ':'
 * form. Wrapper keys join type, cacheId and node id with '+'.
 */
package com.velvedex.dsa.XmlDsa;

import com.velvedex.common.util.Debug;
import com.velvedex.response.common.RespException;
import com.velvedex.response.dsamediator.AbstractMediatorBag;
import com.velvedex.response.dsamediator.AbstractMediatorWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class XmlSuperBag extends AbstractMediatorBag {
    /**
     * Stands in for ':' in element names so they can be used as type names, for example "ns:item"
     * becomes "ns_item".
     */
    public static final char replacementChar_ = '_';

    private String typeName_;
    
    private SchemaParserIfc schemaParser_;
    /**
     * Set before parseSchema runs, because parseSchema reads it to pick the XSD or DTD parser.
     */
    private boolean isXsdSchema_;
    
    // The class used to cache the nodes for this type
    private XmlDataCacheHandler cacheHdlr_;
    
    private boolean nsExists_;
    private String dtdNsPrefix_;
    /**
     * Maps an alias back to its original name, such as "ns_item" to "ns:item"; it only gains
     * entries in addAliasName.
     */
    private HashMap elementAliasMap_;
    protected XmlMediator xmlMediator_;

    /**
     * Registers the new cache handler through a static call before the schema is parsed, so a
     * schema failure here still leaves that handler added. The namespace is in use exactly when
     * dtdNsPrefix is non-null. A parse failure is thrown as RespException.
     */
    public XmlSuperBag(XmlMediator xMediator, String corbaTypeName,
		String schemaFile, String dtdNsPrefix, boolean isXsdSchema)
		throws Exception {
	super(xMediator);

	XmlDsaDebug.println("XmlMediator(): for typeName "+corbaTypeName);
	cacheHdlr_ = new XmlDataCacheHandler(corbaTypeName);
	XmlDataCacheHandler.addCacheHandler(cacheHdlr_);

	elementAliasMap_ = new HashMap ();

	xmlMediator_ = xMediator;

	typeName_ = corbaTypeName;
	dtdNsPrefix_ = dtdNsPrefix;
	if (dtdNsPrefix_ != null)
	    nsExists_ = true;
	else
	    nsExists_ = false;
	
	isXsdSchema_ = isXsdSchema;
	schemaParser_ = parseSchema(schemaFile);
    }

    public String getCorbaTypeName() {
        return typeName_;
    }

    // Return an array of types that the parent type may link to.
    public String[] getPotentialLinkTypes() {
        // Every type the schema defines is offered, not only the children of one node, each
        // renamed to its alias and prefixed.
        List nodeList = schemaParser_.getNodes();
        String [] listOfNodes = new String[nodeList.size()];

        XmlDsaDebug.println("XmlSuperBag.getPotentialLinkTypes(): called for "
			    +typeName_);

        for (int i = 0; i < nodeList.size(); i++) {
            String nodeName = (String)nodeList.get(i);
	    listOfNodes[i] = addNsPrefix(getAliasName(nodeName));
        }

        return listOfNodes;
    }

    public abstract XmlConnection getConnection() throws Exception;

    public String[] getPotentialLinkTypesForNode(String parentNodeName) {
        // With a prefix configured, a name that lacks it comes back as null and yields an empty
        // array here.
        String nName = stripNsPrefix(parentNodeName);
        if (nName == null)
	    return new String[0];

	nName = getOriginalName(nName);

        SchemaNodeIfc node = schemaParser_.getNode(nName);
        Iterator iter = node.getChildren().iterator();
        ArrayList list = new ArrayList ();

        while (iter.hasNext()) {
	    String childName = (String) iter.next();
	    // Mixed text content is listed among the children as "#PCDATA" and is not a linkable
	    // element, so it is skipped.
	    if (childName.equals("#PCDATA"))
		continue;
	    
	    list.add(addNsPrefix(getAliasName(childName)));
        }
        
        return (String[])list.toArray(new String[0]);
    }

    public String[] getAttributeList(String nodeName) {
	nodeName = getOriginalName(stripNsPrefix(nodeName));
        SchemaNodeIfc nodeIfc = schemaParser_.getNode(nodeName);

        // Attribute names come first, followed by at most one "PCDATA" entry when the schema
        // allows text content.
        Iterator iter = nodeIfc.getAttributes().iterator();
        ArrayList list = new ArrayList ();
        while (iter.hasNext()) {
	    SchemaAttribute attr = (SchemaAttribute)iter.next();
	    list.add(attr.getName());
        }

	Iterator citer = nodeIfc.getChildren().iterator();
	while (citer.hasNext()) {
	    String nName = (String)citer.next();
	    if (nName.equals("#PCDATA")) {
		list.add("PCDATA");
		break;
	    }
	}
        
        return (String[])list.toArray(new String[0]);
    }
    
    public Map getXmlNodeContent(String nodeName, String nodeId,
				 String cacheId) {
	XmlDsaDebug.println("XmlSuperBag.getXmlNodeContent: nodeName = "
			    +nodeName +" nodeId= "+nodeId);

	Map attributes = new HashMap ();

	nodeName = getOriginalName(stripNsPrefix(nodeName));

	// look up the cached nodes of this type
	Map listOfNodes = (Map)cacheHdlr_.getData(cacheId).get(nodeName);
	if (listOfNodes == null)
	    return null;
	Element e = (Element)listOfNodes.get(nodeId);
	if (e == null)
	    return null;

	// Attributes go in under their own names, for example id="7" becomes the entry "id" to "7".
	NamedNodeMap nodeMap = e.getAttributes();

	for (int i = 0; i < nodeMap.getLength(); i++) {
	    Node nd = nodeMap.item(i);
	    attributes.put(nd.getNodeName(), nd.getNodeValue());
	}

	// Only the first child is checked, so text that follows a leading child element is not
	// included.
	Node pcNode = e.getFirstChild();
	if ((pcNode != null) && (pcNode.getNodeType() == Node.TEXT_NODE)) 
	    attributes.put("PCDATA", pcNode.getNodeValue());


	return attributes;
    }

    /**
     * Returns null rather than an empty list when the cache has no elements of this type.
     */
    public List getXmlNodes(String typeName, String cacheId) {
	XmlDsaDebug.println("XmlSuperBag.getXmlNodes(): nodeName is "
			    +typeName);

        List nodeIds = new ArrayList ();

	typeName = getOriginalName(stripNsPrefix(typeName));

        // look up the cached nodes of this type
	Map listOfNodes = (Map)cacheHdlr_.getData(cacheId).get(typeName);
	if (listOfNodes == null)
	    return null;

	Set keys = listOfNodes.keySet();
	for (Iterator iter = keys.iterator(); iter.hasNext(); )
	    nodeIds.add(iter.next());
	
	return nodeIds;
    }

    public AbstractMediatorWrapper[] getXmlLinkWrappers(String parentNode,
					    String nodeId, String linkNode,
							String cacheId)
    {
	String parentName = getOriginalName(stripNsPrefix(parentNode));
	String linkName = getOriginalName(stripNsPrefix(linkNode));

	XmlDsaDebug.println("XmlSuperBag.getXmlLinkWrappers(): nodeName = "
			    +parentNode+" nodeId "+nodeId+" linkNode = "
			    +linkNode);

        // look up the cached nodes of the parent type
	Map parentList = (Map)cacheHdlr_.getData(cacheId).get(parentName);
	if (parentList == null)
	    return new AbstractMediatorWrapper[0];

	Element pElement = (Element)parentList.get(nodeId);
	if (pElement == null)
	    return new AbstractMediatorWrapper[0];

	// The bag is looked up by the prefixed alias name, while the child elements are matched on the
	// original name.
	XmlElementBag linkBag = (XmlElementBag)getMediator().
	    getMediatorBag(linkNode);
	XmlElementWrapper wrapper = null;
	String key = null;

	ArrayList wrapperList = new ArrayList ();

        // Only direct children are scanned, so a matching element nested deeper under the parent
        // is not linked.
        NodeList nodeList = pElement.getChildNodes();
        if (nodeList != null) {
            for (int j = 0; j < nodeList.getLength(); j++) {
		Node child = nodeList.item(j);
		if (child.getNodeType() == Node.ELEMENT_NODE) {
		    String nName = child.getNodeName();
		    if (!nName.equals(linkName))
			continue;
		    
		    Element nEle = (Element)child;
		    // Content is read from the same cacheId by the child's node id, and the key uses this
		    // super bag's type name; for type "Doc", cache "3" and id "n1" it is "Doc+3+n1".
		    Map nodeHashTable = getXmlNodeContent(linkNode,
			nEle.getAttribute(XmlConnection.NODEIDFIELD), cacheId);
		    key = makeKeyFromFields(getCorbaTypeName(),
					    cacheId,
					    nEle.getAttribute(XmlConnection.NODEIDFIELD));

		    try {
			wrapper = new XmlElementWrapper(linkBag, linkNode, key,
							null, nodeHashTable);

			wrapperList.add(wrapper);
		    }
		    catch (Exception e) {
			Debug.printStackTrace(e);
		    }
		}
	    }
	    return (AbstractMediatorWrapper [])wrapperList.
		toArray(new AbstractMediatorWrapper[0]);
        }

        return new AbstractMediatorWrapper[0];
    }

    public List createContainedBags() {
	XmlDsaDebug.println("XmlSuperBag.createContainedBags()"); 

	// find all the types defined in this schema
	List nodeTypes = schemaParser_.getNodes();
	String nameType = null;
	XmlElementBag bag = null;
	List bagList = new ArrayList ();

        for (Iterator i=nodeTypes.iterator(); i.hasNext();) {
	    nameType = (String)i.next();
	    // Registers the alias so that later lookups by this bag name can recover the original ':'
	    // name.
	    nameType = addAliasName(nameType);
	    nameType = addNsPrefix(nameType);
	    bag = new XmlElementBag((XmlMediator)getMediator(), nameType, this);
	    bagList.add(bag);
        }

	return bagList;
    }

    /**
     * Synchronized so that two trees loaded into the same bag do not build their caches at the
     * same time; the root element's name is stored with the new cache entry.
     */
    protected synchronized String updateDomTree(Node rootNode) {
	String rootName = rootNode.getNodeName();
	HashMap fileHashList = new HashMap ();

	updateHashMapList(rootNode, fileHashList);
        
	String id =  cacheHdlr_.updateXmlDataCache(rootName, fileHashList);

        XmlDsaDebug.println("XmlSuperBag.updateDomTree(): Root node for the data in cacheId "
			    +id+ " is "+rootName);
	return id;
    }

    // Go through the DOM tree and generate a hash table list of nodes
    // upon their names
    private void updateHashMapList(Node currentNode, HashMap fileHashList) {
	// Only element nodes are stored and recursed into; text, comment and other nodes end the walk
	// down that branch.
	if (currentNode.getNodeType() == Node.ELEMENT_NODE) {
	    // Get the list of nodes with the same type 
	    Map nodesList = (Map)fileHashList.get(currentNode.getNodeName());
	    if (nodesList == null) {
		nodesList = new HashMap ();
		fileHashList.put(currentNode.getNodeName(), nodesList);
	    }
	    Element e = (Element)currentNode;
	    // Elements are grouped by tag name and then keyed by their node-id attribute; a later
	    // element with the same name and id replaces an earlier one in document order.
	    String Id = e.getAttribute(XmlConnection.NODEIDFIELD);
	    if (Id != null)
		nodesList.put(Id, currentNode);

	    // Now recursively traverse the children
	    NodeList list = currentNode.getChildNodes();
	    if (list != null) {
		for (int i = 0; i < list.getLength(); i++) {
		    Node nextNode = list.item(i);
		    updateHashMapList(nextNode, fileHashList);
		}
	    }
	}
    }

    private SchemaParserIfc parseSchema(String schemaFile)
	throws Exception {
	SchemaParserIfc parser = null;
	// Any parser failure is logged with its stack trace, then replaced by a RespException naming
	// the file.
	try {
	    if (isXsdSchema_)
		parser = new XSDParser(schemaFile);
	    else
		parser = new DTDParser(schemaFile);

	    parser.startParse();
	}
	catch (Exception e) {
	    Debug.println("XmlSuperBag.parseSchema: "+
			  "Error parsing schema file: "+schemaFile);
	    Debug.printStackTrace(e);
	    throw new RespException("Error parsing the schema file: "
				    +schemaFile);
	}
	return parser;
    }

    // Lookup util function to check for a nsPrefix

    private String stripNsPrefix(String name) {
	if (!nsExists_)
	    return name;

	// Null is returned when a prefix is configured and the name does not start with it; callers
	// such as compareNodeIds treat that as no match.
	String result = null;	
	if (name.startsWith(dtdNsPrefix_))
	    result = name.substring(dtdNsPrefix_.length());

	return result;
    }

    private String addNsPrefix(String name) {
	if (!nsExists_)
	    return name;
    
	return dtdNsPrefix_+name;
    }

    private String addAliasName(String name) {
	// A name without ':' is returned unchanged and nothing is recorded.
	String alias = name;
	if (name.indexOf(':') != -1) {
	    alias = name.replace(':', replacementChar_);
	    elementAliasMap_.put(alias, name);
	}

	return alias;
    }

    /**
     * Unlike addAliasName, this only renames and leaves the alias map untouched.
     */
    private String getAliasName(String name) {
	return name.replace(':', replacementChar_);
    }

    private String getOriginalName(String name) {
	// Names with no recorded alias pass through as they are.
	String oName = (String)elementAliasMap_.get(name);
	if (oName == null)
	    oName = name;
	
	return oName;
    }

    // Helper function to extract "cacheId" from a key
    public static String getCacheIdFromKey(String key) {
        String cacheId = null;
        try {
            // StringTokenizer skips empty tokens, so in "T++n1" the second token is "n1". A key
            // with fewer than two fields makes nextToken throw, and the method logs the error and
            // returns null.
            StringTokenizer st = new StringTokenizer(key, "+");
            st.nextToken();
            cacheId = st.nextToken();
        }
        catch (Exception e) {
            Debug.println("getCacheIdFromKey: "+
			  "invalid key "+key);
            Debug.printStackTrace(e);
        }
        return cacheId;
    }

    // Helper function to extract SuperBagType from a key
    public static String getSuperBagFromKey(String key){
	String typeName = null;

	try {
	    StringTokenizer st = new StringTokenizer(key, "+");
	    typeName = st.nextToken();
	}
	catch (Exception e) {
	    Debug.println("getSuperBagFromKey: "+
			  "invalid key "+key);
	    Debug.printStackTrace(e);
	}
	return typeName;
    }

    // Helper function to extract a nodeId from the key
    public static String getNodeIdFromKey(String key) {
        String corbaId = null;
        try {
            StringTokenizer st = new StringTokenizer(key, "+");
            // A key built without a node id, such as "T+3", has no third token, so null is
            // returned after the exception is logged.
            st.nextToken();
            st.nextToken();
            corbaId = st.nextToken();
        }
        catch (Exception e) {
            Debug.println("getNodeIdFromKey: "+
			  "invalid key "+key);
            Debug.printStackTrace(e);
        }
        return corbaId;
    }


    // Helper function to handle key construction
    public static String makeKeyFromFields(String corbaType, String cacheId,
				    String corbaID) {
	StringBuffer buf = new StringBuffer(corbaType);

	// The key for a XmlDsa node has 3 fields : typeName, cacheId, corbaId.
	// separated by a "+" ..
	buf.append("+");
	buf.append(cacheId);
	// With a null id the key has only two fields, for example "T+3".
	if (corbaID != null) {
	    buf.append("+");
	    buf.append(corbaID);
	}

	return buf.toString();
    }

    public boolean compareNodeIds(String typeName, String nodeId) {
	// The incoming name is turned back into its schema form, without prefix or alias, before it is
	// compared with the plain typeName.
	nodeId = stripNsPrefix(nodeId);
	if (nodeId == null)
	    return false;

	nodeId = getOriginalName(nodeId);
	if(nodeId != null && nodeId.equals(typeName))
	    return true;
	return false;
    }

    public String getRootNode(String cacheId) {
	return cacheHdlr_.getRootNode(cacheId);
    }
}
