/*
 * Acts as a mediator that only logs its lifecycle calls and reports a fixed feature code and
 * version.
 */
package com.velvedex.dsa.XmlDsa;

import com.velvedex.common.util.Debug;
import com.velvedex.response.dsamediator.AbstractMediator;
import com.velvedex.response.dsamediator.AbstractMediatorConnection;

public class XmlMediator extends AbstractMediator
{
   /**
    * Returned by getVersion and echoed in its log line.
    */
   private static final String DSAVERSION = "1.2";

   public XmlMediator()
	  throws Exception
   {
	  XmlDsaDebug.println("XmlMediator.XmlMediator(): starting");

   }

   public void initializeMediatorBags () 
   {
	  XmlDsaDebug.println("XmlMediator.initializeMediatorBags()");
   }

   public AbstractMediatorConnection getNewConnection() throws Exception
   {
	  XmlDsaDebug.println("XmlMediator.getNewConnection()");
	  // No connection object is created, so callers of getNewConnection must cope with a null
	  // result.
	  return null;
   }

   /**
	* Returns the feature code of this mediator.
	*/
   public String getFeatureCode() {
	  Debug.log("XmlMediator: getFeatureCode returning nci_dsamediator_xml");
	  return "nci_dsamediator_xml";
   }

   public String getVersion() {
	  Debug.log("XmlMediator: getVersion returning "+ DSAVERSION);
	  return DSAVERSION;
   }     

}
