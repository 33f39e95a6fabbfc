package com.velvedex.dsa.XmlDsa;

import com.velvedex.common.util.Debug;
import com.velvedex.response.common.RespException;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * XSDParser works by constructing a a few hashmaps and lists.
 * The _elementNamesList contains all the names of elements in the schema files
 * The _elementLinksMap has element name --> a list of its children.
 * The _schemaNodesMap has element name --> SchemaNodeIfc. SchemaNodeIfc is
 * hence a <link, parent and children of this element>
 *
 * XSDParser implements SchemaParserIfc allowing for getting the Map.
 * <I>_elementLinksMap</I> is required while parsing to find a fixed point.
 * (See makeElementLinks()).
 *
 * <B>DOM:</B>
 * A DOM parser is used, which parses the entire document in memory.
 *
 * How is it done:
 * 1) Find out all the elements. Try and remove duplicates. (getElementNames)
 * 2) Find out for each element "x", which are the other elements that it can
 * be linked to in the schema. (makeElementLinks())
 * The logic to do this is the following:
 * Find all the elements inside "x", using GetElementsByTagNameNS().
 * Consider each element "cd".
 * 2a) if cd has a "name" attribute, note that.
 * 2b) if cd has a "ref" attribute, note that.
 * 2c) if "x" has a "type" attribute, say with value "xxx",
 * find the complexType with this name. Get the
 * nodelist of all the elements inside this complexType, and go to step 2a.
 * Then remove from each list the children of its children.
 * 3)From the _elementNamesList and _elementLinksMap, construct a
 * structure for each element in _SchemaNodesMap. (makeSchemaNodes).
 * 4) Find out the root node: the first element whose node has no parent.
 * (findRootNode)
 */
public class XSDParser implements SchemaParserIfc
{
   private String _schemaFileName ;
   private HashMap _schemaNodesMap ; //<elementName, XSDNode>
   private String _rootNodeName ; //Root node element Name.
   private Element _rootNode ; //This is the root of the entire schema
   private ArrayList _elementNamesList ; //<String>
   private HashMap _elementLinksMap ; //<elementName, ArrayList<elementName>>
   

   /**
    * Writes every element name in the schema to the output file, one per line, with colons turned
    * into underscores.
    */
   public static void main(String[] args)
   {
      Debug.start(System.out) ;
      XmlDsaDebug.DEBUG = true ;
      String xsdFile = null ;
      String outFile = null ;

      if(args.length < 2)
      {
         XmlDsaDebug.println("Invalid arguments: ") ;
         XmlDsaDebug.println("XSDParser xsdFileName outputFile") ;
         System.exit(1) ;
      }
     
      xsdFile = args[0] ;
      outFile = args[1] ;

      XmlDsaDebug.println("xsd file name is " + xsdFile) ;
      XmlDsaDebug.println("output names file is " + outFile) ;

      XSDParser xsdParser = null ;
      try
      {
         xsdParser = new XSDParser(xsdFile) ;
         xsdParser.startParse();
      }
      catch(Exception exp)
      {
         //Already printed once.
         System.exit(1) ;
      }

      PrintWriter printWriter = null ;
      try
      {
         printWriter = new PrintWriter(new BufferedWriter(
                                 new FileWriter(outFile))) ;
      }
      catch(Exception exp)
      {
         Debug.printStackTrace(exp) ;
         System.exit(1) ;
      }

      List nodeNames = xsdParser.getNodes() ;
      for(Iterator iter = nodeNames.iterator() ; iter.hasNext(); )
      {
         String name = (String) iter.next() ;
         printWriter.println(name.replace(':', '_')) ;
      }

      printWriter.close() ;
   }

   /**
    * Only stores the file name; nothing is read until startParse.
    */
   public XSDParser(String schemaFileName) throws Exception
   {
      _schemaFileName = schemaFileName;
      _elementNamesList = new ArrayList() ;
      _elementLinksMap = new HashMap() ;
   }  

   public void startParse() throws Exception
   {
      // The map is set before parsing, so the parse runs at most once per instance.
      if(_schemaNodesMap != null)
      {
         return ;
      }

      _schemaNodesMap = new HashMap() ;
      DOMParser parser = new DOMParser();
      _elementNamesList = new ArrayList() ;
      _elementLinksMap = new HashMap() ;
      // Entity references are expanded in place rather than kept as reference nodes, so elements
      // that come from entities are still found by getElementsByTagNameNS.
      parser.setFeature("http://apache.org/xml/features/dom/include-ignorable-whitespace",
                        false);
      parser.setFeature("http://apache.org/xml/features/dom/create-entity-ref-nodes",
                        false);
      Document doc = null ;
      try
      {
         parser.parse(new InputSource(_schemaFileName));
         doc = parser.getDocument();
      }
      catch(Exception e)
      {
         Debug.println("XSDParser.startParse(): Error parsing " +
                                 _schemaFileName) ;
         Debug.printStackTrace(e) ;
         throw new RespException("Error parsing file " + _schemaFileName) ;
      }

      _rootNode = doc.getDocumentElement() ;

      // Order matters. The links need the names, the nodes need the names and links, and the root
      // search needs the nodes.
      this.getElementNames() ;
      this.makeElementLinks() ;
      this.makeSchemaNodes() ;
      this.findRootNode() ;
   }

   // If a "name" is there, make sure that its unique
   public void getElementNames()
   {
      // The "*" namespace matches element declarations under any prefix. Names are kept once, in
      // document order, which findRootNode relies on. Declarations with only a ref add no name.
      NodeList elements = _rootNode.getElementsByTagNameNS("*", "element") ;
      Element element = null ;
      String elementName = null;
      for(int i = 0; i < elements.getLength() ; i++)
      {
         element = (Element) elements.item(i) ;
         elementName = element.getAttribute("name") ;
         if(elementName == null || (elementName.equals("")) )
         {
        	  continue;
         }
		if(!_elementNamesList.contains(elementName))
			_elementNamesList.add(elementName) ;
      }
   }

   private void makeElementLinks()
   {
      NodeList parentNodeList = _rootNode.getElementsByTagNameNS("*", "element") ;
      String parentElementName = null ;
      Element parentElement = null ;
      for(int i = 0; i < _elementNamesList.size(); i++)
      {
         parentElementName = (String) _elementNamesList.get(i) ;
         ArrayList childList = new ArrayList() ;
         // Only the first declaration with this name in document order is used. A local element
         // that shares a name with another one therefore contributes no links of its own.
         parentElement = this.getElementWithName(parentElementName,
                                                   parentNodeList) ;
         if(parentElement == null)
         {
            Debug.println("XSDParser.makeElementLinks(): Invalid value for " +
                                    parentElement) ;
            // An empty list is still stored so that every listed name has an entry in
            // _elementLinksMap.
            _elementLinksMap.put(parentElementName, childList) ;
            continue ;
         }

         // This returns all descendants, not just direct children, so grandchildren land in the
         // list too. The pruning below removes them.
         NodeList childNodes = parentElement.getElementsByTagNameNS("*", "element") ;
         Element childElement = null ;
         Attr attr = null ;
         if(childNodes != null)
         {
			for(int j = 0; j < childNodes.getLength(); j++)
            {               
               childElement = (Element) childNodes.item(j);
               // Step 2a
               attr = childElement.getAttributeNode("name"); //Get the name
               if(attr != null)
               {
                  childList.add(attr.getValue());
                  continue; //The most common case...done!!
               }
    
               // Step 2b
               // Make the assumption that it must be EITHER  a name or
               // ref, but not both.
               attr = childElement.getAttributeNode("ref") ;
               if(attr != null)
               {
                  // The prefix of a ref is dropped, so "tns:book" becomes "book".
                  childList.add(localName(attr.getValue())) ;
               }
            }
         }

         // 2c. Complex Types
         if(parentElement.hasAttribute("type")) //Only need a type to check for this.
         {
            attr = parentElement.getAttributeNode("type");
            childList.addAll(this.getElementsInAType(attr.getValue()));
         }

         _elementLinksMap.put(parentElementName, childList) ;
      }

		//
		// Now start removing
		//
		

		//
		// First go and remove all the elements in the children.
		//
		String[] childNames = null;
		// Each list is pruned in place, so a parent handled later sees its children's lists
		// already pruned. For example, if a links [b, c] and b links [c], a keeps [b].
		for(int i = 0; i < _elementNamesList.size(); i++)
		{
			String parentName = (String) _elementNamesList.get(i);
			ArrayList childList = (ArrayList) _elementLinksMap.get(parentName);
			// The names are copied to an array because childList shrinks inside the loop.
			childNames = (String[])childList.toArray(new String[0]);
			for(int j = 0; j < childNames.length; j++)
			{
			    ArrayList grandChildren = (ArrayList) _elementLinksMap.get(childNames[j]);
            // A self-referencing element finds its own list here, and removeAll on itself would
            // empty it.
            if(grandChildren != null && grandChildren != childList) //Only names with children, not the null ones, nor this element's own.
				{
					childList.removeAll(grandChildren);
					// A recursive child lists itself, so removeAll drops it from this list too,
					// and it is put back at the end.
					if(grandChildren.contains(childNames[j]) && !childList.contains(childNames[j]))
						childList.add(childNames[j]); //A child that contains itself stays a child
				}
			}
         }
   }

	/**
	 * Returns the names and refs of all elements under the first complexType, in document order,
	 * whose name equals the local part of typeToCheck. Returns an empty list when no such type
	 * exists, and types without a name are never matched.
	 */
	private List getElementsInAType(String typeToCheck)
	{
		ArrayList matchingChildList = new ArrayList();
      NodeList complexTypes = _rootNode.getElementsByTagNameNS("*", "complexType") ;
		if(complexTypes == null)
		{
			return matchingChildList;
		}
		Element complexType = null;
		Attr attr = null;
		boolean foundIt = false;
      for(int j = 0; j < complexTypes.getLength(); j++)
      {
			complexType = (Element) complexTypes.item(j) ;
			attr = complexType.getAttributeNode("name");
			if(attr == null)
			{
				continue;
			}
			if(localName(typeToCheck).equals(attr.getValue()))
			{
				foundIt = true;
				break;
			}
		}
		
		if(!foundIt)
		{	
			return matchingChildList;
		}

		NodeList elementNodes = complexType.getElementsByTagNameNS("*", "element");
		if(elementNodes == null)
		{
			return matchingChildList;
		}

		Attr attr2 = null;
		for(int j = 0 ; j < elementNodes.getLength(); j++)
		{
			Element nElement = (Element) elementNodes.item(j);
			attr2 = nElement.getAttributeNode("name"); //Get the name
			if(attr2 != null)
			{
				matchingChildList.add(attr2.getValue());
				continue; //The most common case...done!!
			}

			// Step 2b
			// Make the assumption that it must be EITHER  a name or
			// ref, but not both.
			attr2 = nElement.getAttributeNode("ref") ;
			if(attr2 != null)
			{
				matchingChildList.add(localName(attr2.getValue())) ;
			}
		}
		return matchingChildList;
	}

	//This may be done better by iterating through the children elements
	//And checking if the node name is "element" and then
	//checking for the name.... Whatever ...
	
	//A name with its namespace prefix dropped: "t:bookType" gives "bookType"
	private static String localName(String name)
   {
      // With no colon, indexOf gives -1 and the whole name is returned, so "book" stays "book".
      return name.substring(name.indexOf(':') + 1) ;
   }

	/**
	 * Compares the raw name attribute and returns the first match in document order, or null.
	 */
	private Element getElementWithName(String elemName, NodeList nodesList)
   {
      Element element = null ;
      Attr attr = null ;
      for(int i = 0; i < nodesList.getLength() ; i++)
      {
         element = (Element) nodesList.item(i) ;
         attr = element.getAttributeNode("name") ; //Get the name
         if(attr == null)
         {
            continue ;
         }
         if(elemName.equals(attr.getValue()) )
         {
            return element ;
         }
      }
      return null ;
   }

   private void makeSchemaNodes()
   {
      NodeList parentNodeList = _rootNode.getElementsByTagNameNS("*", "element") ;
      Element parentElement = null ;
		for(String parentElementName : (ArrayList<String>) _elementNamesList)
		{
         parentElement = this.getElementWithName(parentElementName,
                                                            parentNodeList) ;
         if(parentElement == null)
         {
            // Ignore since we already printed the error.
            continue ;
         }

         XSDNode currentNode = new XSDNode(parentElementName) ;
         // Every node is created before any link is made, so a child declared later than its
         // parent already has a node.
         _schemaNodesMap.put(parentElementName, currentNode) ;
		} //Over all element names

      /*
       *
       * Now iterate over every element name again.
       * Get the Node and its list of children.
       * Get the children in SchemaNodeIfc form..add them to the Node Object.
       * Set for every child its parent.
       *
       * So infact, the children need to be created with a dud SchemaNodeIfc
       * object if this loop is to work correctly.
       */

		XSDNode currentNode = null ;
		ArrayList childList ;
		String childName;
		for(String elementName : (ArrayList<String>) _elementNamesList)
		{
        currentNode = (XSDNode) _schemaNodesMap.get(elementName) ;
        childList = (ArrayList) _elementLinksMap.get(elementName) ;
        for(int i = 0; i < childList.size(); i++)
        {
				childName = (String) childList.get(i) ;
				//Get the node from the _schemaNodesMap.
				XSDNode childNode = (XSDNode) _schemaNodesMap.get(childName) ;
				if(childNode == null)
				{
					continue ; //A ref to an element that this schema does not declare
				}
				// Add this childnode to the currentElement
	         currentNode.addChild(childNode.getName()) ;
				// Set its parent link
 	         childNode.setParent(elementName) ;
         }
      }
   }
   /**
    * The root is the first name in document order whose node has no parent. Any other parentless
    * nodes are not reported.
    */
   private void findRootNode()
   {
      boolean isRootNode = false ;
      String nodeName = null ;
      Iterator nlItr = _elementNamesList.iterator() ;
      XSDNode currentNode = null ;

      while(nlItr.hasNext() && (isRootNode == false) )
      {
         nodeName = (String) nlItr.next() ;
         currentNode = (XSDNode) _schemaNodesMap.get(nodeName) ;
         if(currentNode.getParent() == null) //The root node
         {
            isRootNode = true ;
            _rootNodeName = nodeName ;
         }
	   }
      if(isRootNode)
      {
          XmlDsaDebug.println("XSDParser.findRootNode(): Root node element is " +
                           _rootNodeName) ;
      }
      /* Else, no root node was found and _rootNodeName stays unset. */
   }

   /*************************************************************************/
   // Debug info
   /*************************************************************************/

   public void printElementNames()
   {
      Debug.println("Now printing hte element names") ;
      for(int i = 0; i < _elementNamesList.size(); i++)
      {
         Debug.println(_elementNamesList.get(i)) ;
      }
   }

   public void printElementLinks()
   {
      String parentName = null ;
      ArrayList childList = null ;
      for(int i = 0; i < _elementNamesList.size(); i++)
      {
         parentName = (String) _elementNamesList.get(i) ;
         Debug.println("*********Element Name = " + parentName + "************");
         childList = (ArrayList) _elementLinksMap.get(parentName) ;
         Debug.println("Links are: ") ;
         for(int j = 0; j < childList.size(); j++)
         {
            Debug.println(childList.get(j)) ;
         }
      }
   }

   /**
    * Valid only after startParse, because before it the map is null.
    */
   public SchemaNodeIfc getNode (String nodeName)
   {
      return (SchemaNodeIfc) _schemaNodesMap.get(nodeName) ;
   }
   /*
    * Return a list of String objects.
    */
   public List getRootNodes()
   {
      // When no root was found, the list holds a single null.
      ArrayList rootNodesList = new ArrayList() ;
      rootNodesList.add(_rootNodeName) ; //Only 1 root...by construction.
      return rootNodesList ; 
   }
   public List getNodes()
   {
      List retList = new ArrayList() ;
      // HashMap key order is not defined, so the names come out in no particular order, not
      // document order.
      for(Iterator iter = _schemaNodesMap.keySet().iterator(); iter.hasNext(); )
      {
         retList.add(iter.next()) ;
      }
      return retList ;
   }
  

   public void printSchemaNodes()
   {
      XSDNode node = null ;
      List children = null ;
      for(Iterator iter = _schemaNodesMap.keySet().iterator();
                    iter.hasNext() ;)
      {
         String eName = (String) iter.next() ;
         node = (XSDNode) _schemaNodesMap.get(eName) ;
         Debug.println("******" + node.getName()  + "*********") ;
         Debug.println("Children-------------:") ;
         children = node.getChildren() ;
         for(int i = 0; i < children.size(); i++)
         {
            // Children are stored as element names
            Debug.println(children.get(i)) ;
         }
         Debug.println("*****************************************") ;
      }
   }
   
}
