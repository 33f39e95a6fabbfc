/*
 * Builds mediator wrappers for XML that comes either from a configured file or, when the file name
 * is "-", from the filter text itself. A single XmlFileConnection is kept in a static field and
 * shared by every instance. The constructor creates it through getConnection, so
 * getWrappersFromFilter can read the field directly. The parsed XML is passed to updateDomTree,
 * and the key it returns becomes the one wrapper handed back.
 */
package com.velvedex.dsa.XmlDsa;

import com.velvedex.response.corbadsa.FieldConstraints;
import com.velvedex.response.dsamediator.AbstractMediatorWrapper;

import org.w3c.dom.Node;

public class XmlFileBag extends XmlSuperBag
{
   /**
    * Static, so one connection serves all file bags; it is created lazily on the first
    * getConnection call.
    */
   private static XmlFileConnection xmlCon_;
   private String xmlFileName_ = null;

   XmlFileBag(XmlMediator med,
	      String typeName,
	      String xmlFileName,
	      String dtdFileName,
	      String nameSpacePrefix,
	      boolean isXSDSchema)
      throws Exception
   {
      super(med, typeName, dtdFileName, nameSpacePrefix, isXSDSchema);

      XmlDsaDebug.println("XmlFileBag(): constructor for typeName =  " +
			  typeName + 
			  " XmlFileName = " + xmlFileName +
			  " DtdFileName = " + dtdFileName + 
			  " NameSpacePrefix = " + nameSpacePrefix +
			  " isXSD schema = " + isXSDSchema);
	
      xmlFileName_ = xmlFileName;
      getConnection();
   }

   public String[] getAvailableFields()
   {
      // The only exposed field is FileName, which XmlFileWrapper.populate fills from the cache id
      // in the key.
      return XmlFileWrapper.ALL_FIELDS;
   }

   public XmlConnection getConnection()
      throws Exception
   {
      if (xmlCon_ == null)	
	 xmlCon_ = new XmlFileConnection();

      return xmlCon_;	
   }

   public AbstractMediatorWrapper getWrapperFromKey(String key,
						    FieldConstraints fc)
      throws Exception
   {
      XmlDsaDebug.println("XmlFileBag.getWrapperFromKey(): for key" + 
			  key);
      return new XmlFileWrapper(this, getCorbaTypeName(), key, fc);
   }

   public AbstractMediatorWrapper[] getWrappersFromFilter(String filter,
							  FieldConstraints fc)
      throws Exception
   {
      XmlDsaDebug.println("XmlFileBag.getWrappersFromFilter() ");
      AbstractMediatorWrapper[] wArray = new AbstractMediatorWrapper[1];
      Node xmlNode = null;

      // If it's a "-", then the XML string should be in the filter itself
      // Else read from the file 


      if (xmlFileName_.equalsIgnoreCase(XmlFileWrapper.STRINGFILENAME))
      {
	 // A null or empty filter gives an empty array instead of an error, since there is no XML to
	 // parse.
	 if (filter == null || filter.equals(""))
	 {
	    XmlDsaDebug.println("XmlFileBag.getWrapperFromFilter.: " +
	    "Cannot parse a null filter. It should have a valid XMl string");

	    return (new AbstractMediatorWrapper[0]);
	 }

	 // Here the filter text itself is parsed as XML; the other branch reads the configured file
	 // with keep-alive 0, and both pass false as the schema flag.
	 xmlNode = xmlCon_.parseXmlString(filter,false);
      }
      else
	 xmlNode = xmlCon_.sendRequest(xmlFileName_, 0, false);

      String theKey = updateDomTree(xmlNode);

      // On success the array always holds exactly one wrapper, keyed from the type name and the
      // tree key with null as the third field.
      wArray[0] = getWrapperFromKey(XmlSuperBag.
				    makeKeyFromFields(getCorbaTypeName(),
						      theKey, null), fc);
      
      return wArray;
   }
}
