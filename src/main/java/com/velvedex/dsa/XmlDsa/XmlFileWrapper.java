package com.velvedex.dsa.XmlDsa;

import com.velvedex.common.util.Debug;
import com.velvedex.response.corbadsa.FieldConstraints;
import com.velvedex.response.dsamediator.AbstractMediatorWrapper;

/**
 * Wrapper for one XML source; its only field, FILENAME, holds the cache id taken from the key.
 */
public class XmlFileWrapper extends AbstractMediatorWrapper

{
   public final static String FILENAME = "FileName";
   public static String[] ALL_FIELDS = {FILENAME};
   /**
    * File name meaning the XML text arrives in the filter instead of being read from a file.
    */
   public static final String STRINGFILENAME = "-";

   public XmlFileWrapper(XmlFileBag medbag, 
		     String corbaType, 
		     String key, 
		     FieldConstraints fc)
      throws Exception
   {
      super(medbag, corbaType, key, fc);
      XmlDsaDebug.println("XmlFileWrapper constructor with key " + key);
      setCorbaOrgNodeIdentifier(getCorbaOrgNodeIdentifier());
   }

   /**
    * Build an array of Xml element wrappers  given a Xml File identifier
    * The file name is  the cache-id part of the key.
    * This function builds an array of element wrapper (at root node level)
    *  given a xml File filename
    */

   public AbstractMediatorWrapper[] getWrapperLinks(String targetType, 
						    String targetKey,
						    FieldConstraints fc)
   {
      XmlDsaDebug.println("XmlFileWrapper.getWrapperLinks(): targetType is " +
			  targetType);
      String fileName = XmlSuperBag.getCacheIdFromKey(getKey());
      XmlSuperBag bag = (XmlSuperBag) getMediatorBag();

      // Only the document's root element is linked from here; any other target type gets an empty
      // array.
      String rootNode = bag.getRootNode(fileName);
      // If it does not have the rootnode as the targetType then return an empty array

      if (!bag.compareNodeIds(rootNode, targetType))
      {
	 XmlDsaDebug.println("XmlFileWrapper.getWrapperLinks(): The root node is " +
			     rootNode +
			     ". So no links to the targetType " + targetType);


	 return new AbstractMediatorWrapper[0];
      }

      // targetType is the element name
      XmlElementBag eBag = (XmlElementBag)(getMediator().getMediatorBag(targetType));
      
      AbstractMediatorWrapper[] masterList = null;
      try { 
	 masterList = eBag.getAllWrappers(getCorbaTypeName(), fileName);
      }
      catch (Exception ex) {
	 Debug.printStackTrace(ex);
	 // A failure while listing element wrappers is logged and becomes an empty link list, so
	 // callers never see the exception.
	 masterList = new AbstractMediatorWrapper[0];
      }
      return  masterList;
   }

   /**
    * Return  a representative name for the wrapper
    */
   public String getComputedDisplayName (){
      // Shows only the super-bag part of the key, whereas XmlHttpWrapper shows the whole key.
      return XmlSuperBag.getSuperBagFromKey(getKey());
   }

   XmlConnection getConnection() throws Exception
   {
      return ((XmlFileBag) 
	      (getMediatorBag())).getConnection();
   }

   /**
    * Called when Webtop no longer needs this.
    * We just print out a msg
    */
   public void release ()
   {
      XmlDsaDebug.println("XmlFileWrapper.release()");
   }

   public void populate() throws Exception
   {
      XmlDsaDebug.println("XmlFileWrapper.populate()");
      // Sets only FILENAME, the single entry of ALL_FIELDS.
      setVar(FILENAME, XmlSuperBag.getCacheIdFromKey(getKey()));
   }
}
