/*
 * Reads a DTD by parsing a small generated XML document whose DOCTYPE points at the DTD file.
 * Xerces then calls the DeclHandler methods for each element and attribute declaration, and these
 * build a map from element name to DTDNode. After the parse, startParse links each child to its
 * parent by name and collects the parentless elements as roots. startParse must run before getNode
 * or getNodes, because the map stays null until then. main writes every element name to a file.
 */
package com.velvedex.dsa.XmlDsa;

import com.velvedex.common.util.Debug;
import com.velvedex.response.common.RespException;

import java.io.BufferedWriter;
import java.io.CharArrayReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.ext.DeclHandler;

public class DTDParser extends org.apache.xerces.parsers.SAXParser implements DeclHandler,
	SchemaParserIfc
{
	private String dtdFileName_ ;
	/**
	 * Null means not parsed yet; startParse uses this as its guard against running twice.
	 */
	private HashMap dtdNodeList_ ;
	private ArrayList rootNodeList_;

	DTDParser(String fName) throws Exception
	{
		dtdFileName_ = fName;
		dtdNodeList_ = null;
		rootNodeList_ = new ArrayList() ;
		// Registering this object makes the parse call elementDecl and attributeDecl for each
		// declaration.
		this.setDeclHandler(this);
	}

	public static void main(String[] args)
	{
		Debug.start(System.out) ;
		XmlDsaDebug.DEBUG = true ;
		if(args.length < 2)
		{
			XmlDsaDebug.println("Invalid arguments: ");
			XmlDsaDebug.println("DTDParser dtdFileName outputFile");
			System.exit(1) ;
		}

		String dtdFile = args[0] ;

		String outFile = args[1] ;

		XmlDsaDebug.println("dtd file name is " + dtdFile) ;
		XmlDsaDebug.println("output names file is " + outFile) ;

		DTDParser dtdParser = null ;
		try
		{
			dtdParser = new DTDParser(dtdFile) ;
			dtdParser.startParse();
		}
		catch(Exception exp)
		{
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

		List nodeNames = dtdParser.getNodes() ;
		for(Iterator iter = nodeNames.iterator() ; iter.hasNext(); )
		{
			String name = (String) iter.next() ;
			// Colons become underscores, so "x:book" is written as "x_book".
			printWriter.println(name.replace(':', '_')) ;
		}

		printWriter.close() ;

	}

	public void startParse() throws Exception
	{
		// A repeat call returns at once, which keeps rootNodeList_ from getting duplicate names.
		if(dtdNodeList_ != null)
		{
			return ;
		}

		dtdNodeList_ = new HashMap() ;
		// The DTD is not parsed on its own; referencing it from a DOCTYPE SYSTEM makes the parser
		// load it as the external subset, and that fires the declaration callbacks.
		String xmlData = "<!DOCTYPE MYTEST SYSTEM \"" + dtdFileName_ + "\">\n" +
						"<MYTEST>SOMEDATA</MYTEST>" ;
		char[] charData = xmlData.toCharArray() ;

		InputSource ins = new InputSource(new CharArrayReader(charData)) ;
		try
		{
			XmlDsaDebug.println("DTDParser.startParse(): Start to parse " +
												dtdFileName_) ;
			this.parse(ins) ;
		}
		catch(Exception e)
		{
			Debug.println("DTDParser.startParse(): Error parsing") ;
			Debug.printStackTrace(e) ;
			// The cause is logged here and replaced by a RespException that carries only the file
			// name.
			throw new RespException("Error parsing the dtd file: " +
														dtdFileName_) ;
		}

		XmlDsaDebug.println("DTDParser.startParse(): Finished parsing " +
											dtdFileName_) ;

		//
		// Set the parent link
		//
		DTDNode dtdNode = null ;
		// Child names with no declaration are skipped. If an element is a child of several
		// parents, the last one visited wins, and HashMap iteration order is unspecified.
		for(Iterator iter = dtdNodeList_.values().iterator() ; iter.hasNext() ; )
		{
			dtdNode = (DTDNode) iter.next() ;
			List childrenNodes = dtdNode.getChildren();
			for(int i = 0 ; i < childrenNodes.size(); i++)
			{
				String childName = (String) childrenNodes.get(i) ;
				DTDNode childDtdNode = (DTDNode) dtdNodeList_.get(childName) ;
				// Set the parent link for this child.
				if(childDtdNode != null)
				{
					childDtdNode.setParent(dtdNode.getName());
				}
			}
		} //Calculated the parent link.

		//Put the root nodes
		for(Iterator iter = dtdNodeList_.values().iterator() ; iter.hasNext() ; )
		{
			dtdNode = (DTDNode) iter.next() ;
			// For A with model (B, C), B and C get parent A and only A becomes a root; an element
			// listing itself as a child gets itself as parent and is not a root.
			if(dtdNode.getParent() == null)
			{
				rootNodeList_.add(dtdNode.getName());
			}
		}
   }

   public SchemaNodeIfc getNode(String nodeName)
   {
      // Returns null for an undeclared name.
      return (DTDNode) dtdNodeList_.get(nodeName);
   }

   /*
    * Return a list of String objects.
    */
   public List getRootNodes()
   {
      return rootNodeList_ ;
   }

   public List getNodes()
   {
      // Returns a fresh copy of the names in HashMap order.
      List retList = new ArrayList() ;
      for(Iterator iter = dtdNodeList_.keySet().iterator(); iter.hasNext(); )
      {
         retList.add(iter.next()) ;
      }
      return retList ;
   }

   /*
    * SAX2 DeclHandler interface implementation methods
    */

   public void elementDecl (String name, String model)
      throws SAXException
   {
      XmlDsaDebug.println("DTDParse.elementDecl(): name=" + name +
                          " model=" + model) ;

      /*
       * The model has to be like this: (A, (B | C | D | E), F)
       * Parse it to get the children
       */
      ArrayList children = new ArrayList() ;
      // Splitting on the model punctuation turns "(A,(B|C)*,A)" into A, B, C, A, and the duplicate
      // check below leaves [A, B, C]; in mixed content "#PCDATA" stays as an entry that no
      // declared element matches.
      StringTokenizer st = new StringTokenizer(model, "()?+*,|") ;
      String child = null;
      while(st.hasMoreTokens())
      {
         child = st.nextToken() ;
         child = child.trim() ;
         if(child.equals(""))
         {
            continue; //Skip the blank ones: whitespace between delimiters
         }
         if(model.equals("EMPTY") || model.equals("ANY"))
         {
            continue; //A keyword content model names no children
         }
         if(children.contains(child))
         {
            continue ;
         }
         children.add(child) ;
      }
      DTDNode dtdNode = null ;
      // An earlier ATTLIST may already have created this node, so reusing it keeps those
      // attributes.
      if(dtdNodeList_.containsKey(name))
      {
         dtdNode = (DTDNode) dtdNodeList_.get(name) ;
      }
      else
      {
         dtdNode = new DTDNode(name) ;
         dtdNodeList_.put(name, dtdNode) ;
      }
      // A repeated declaration for the same name replaces the earlier children and model.
      dtdNode.setChildren(children) ;
      dtdNode.setModel(model) ;
   }

   public void attributeDecl (String eName, String aName,
                              String type, String valueDefault,
                              String value)
      throws SAXException
   {
      XmlDsaDebug.println("DTDParse.attributeDecl(): eName=" + eName +
                          " aName = " + aName +
                          " type = " + type +
                          " defaultVal = " + valueDefault +
                          " value = " + value) ;
      DTDNode dtdNode = null ;
      // An ATTLIST that comes before its ELEMENT creates the node with no children and a null
      // model until elementDecl runs.
      if(dtdNodeList_.containsKey(eName))
      {
         dtdNode = (DTDNode) dtdNodeList_.get(eName) ;
      }
      else
      {
         dtdNode = new DTDNode(eName) ;
         dtdNodeList_.put(eName, dtdNode) ;
      }
      SchemaAttribute sAttr = new SchemaAttribute(aName,
                                                  type,
                                                  valueDefault,
                                                  value) ;
      dtdNode.addAttribute(sAttr) ;
   }

   public void internalEntityDecl (String name, String value)
      throws SAXException
   {
      // Entity declarations are only logged, not stored.
      XmlDsaDebug.println("DTDParse.internalEntitiyDecl(): name=" + name +
                          " value=" + value) ;
   }

   public void externalEntityDecl (String name, String publicId,
                                   String systemId)
      throws SAXException
   {
      XmlDsaDebug.println("DTDParse.externalEntitiyDecl(): name=" + name +
                          " publicId = " + publicId +
                          " SystemId = " + systemId) ;
   }

}
