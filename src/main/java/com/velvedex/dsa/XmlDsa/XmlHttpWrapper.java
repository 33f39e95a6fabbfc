package com.velvedex.dsa.XmlDsa;

import com.velvedex.common.util.Debug;
import com.velvedex.response.corbadsa.FieldConstraints;
import com.velvedex.response.dsamediator.AbstractMediatorWrapper;

/**
 * Wrapper for one HTTP fetch; it has no fields, and its key doubles as its display name.
 */
public class XmlHttpWrapper extends AbstractMediatorWrapper

{
   /**
    * XmlHttpBag matches these names against filter variables and operation values, ignoring case.
    */
   public static String OPERATION = "Operation";
   public static String FILEPATH = "FilePath";
   public static String POSTDATA = "PostData";
   public static String GET = "GET";
   public static String POST = "POST";

   public XmlHttpWrapper(XmlHttpBag medbag, 
		     String corbaType, 
		     String key, 
		     FieldConstraints fc)
      throws Exception
   {
      super(medbag, corbaType, key, fc);

      XmlDsaDebug.println("XmlHttpWrapper constructor with key " + key);
      setCorbaOrgNodeIdentifier(getCorbaOrgNodeIdentifier());
   }

   /**
    * Build an array of element wrappers (at root node level)
    * for the cache id taken from the key.
    */

   public AbstractMediatorWrapper[] getWrapperLinks(String targetType, String targetKey, FieldConstraints fc)
   {
      XmlDsaDebug.println("XmlHttpWrapper.getWrapperLinks(): targetType is " +
			  targetType);
      String fileName = XmlSuperBag.getCacheIdFromKey(getKey());
      XmlSuperBag bag = (XmlSuperBag) getMediatorBag();
      
      // As for files, only the root element is linked; other target types get an empty array.
      String rootNode = bag.getRootNode(fileName);
      // If it does not have the rootnode as the targetType then return an empty array

      if (!bag.compareNodeIds(rootNode, targetType))
      {
	 XmlDsaDebug.println("XmlHttpWrapper.getWrapperLinks(): The root node is " +
			     rootNode +
			     ". So no links to the targetType " + targetType);


	 return new AbstractMediatorWrapper[0];
      }

      // targetType is the element name
      XmlElementBag eBag = (XmlElementBag)(getMediator().getMediatorBag(targetType));
   
      AbstractMediatorWrapper[] masterList = null ;
      try { 
	 masterList = eBag.getAllWrappers(getCorbaTypeName(), fileName);
      }
      catch (Exception ex) {
	 Debug.printStackTrace(ex);
	 // Failures are logged and become an empty link list.
	 masterList = new AbstractMediatorWrapper[0];
      }
      return  masterList;
   }

   /**
    * Return the key as the representative name for the wrapper
    */
   public String getComputedDisplayName (){
      // The whole key, unlike XmlFileWrapper, which shows only the super-bag part.
      return getKey();
   }

   /**
    * Called when Webtop no longer needs this.
    * We just print out a msg
    */
   public void release ()
   {
      XmlDsaDebug.println("XmlHttpWrapper.release()");
   
   }

   /**
    * Called to populate the key attributes
    */
   public void populate() throws Exception
   {
      // Nothing is set, since HTTP bags expose no fields.
      XmlDsaDebug.println("XmlHttpWrapper.populate()");
   }
}
