/*
 * Reads XML either from a location named by a string or from an in-memory string, and parses both
 * through the inherited parseXmlResponse to return a DOM node. Each path logs any failure with its
 * stack trace and rethrows it as a RespException, so callers see one exception type. A main method
 * runs the file path on the first command-line argument.
 */
package com.velvedex.dsa.XmlDsa;

import com.velvedex.common.util.Debug;
import com.velvedex.response.common.RespException;

import java.io.StringReader;

import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class XmlFileConnection extends XmlConnection
{
   public static void main (String[] args)
   {
      String xmlFileName = args[0];

      Debug.start(System.out);
      XmlDsaDebug.println("Reading Xml from " + xmlFileName);

      try
      {
	 // kaPeriod is never read by sendRequest, so 0 is passed; false is the xsdSchema flag
	 // forwarded to parseXmlResponse.
	 new XmlFileConnection().sendRequest(xmlFileName, 0, false);
      } catch (Exception e)
      {
	 Debug.println("Error sending the request");
      }
   }

   XmlFileConnection()
      throws Exception
   {
   }

   public Node sendRequest(String xmlFileName,  long kaPeriod,
			    boolean xsdSchema) throws Exception
   {
      XmlDsaDebug.println("XmlFileConnection.sendRequest():" +
			  " Parsing from file " + xmlFileName);
      
      InputSource inputSource = null;

      try
      {
	 // The string becomes the SAX system identifier, so the parser resolves it as a URI instead of
	 // this code opening the file.
	 inputSource = new InputSource(xmlFileName);
	 return parseXmlResponse(inputSource, xsdSchema);
      } catch (Exception ee)	
      {
	 String errMsg = "Error in parsing the XML data from file: " +
	    xmlFileName;
	 Debug.println("XmlFileConnection.sendRequest(): " + errMsg);
	 Debug.printStackTrace(ee);
	 
	 // Only the message reaches the caller; the original exception is logged but not chained.
	 throw new RespException(errMsg);	  
      }
   }

   /**
    * Parses the XML string passed as input.
    */
   public Node parseXmlString(String xmlString,  boolean xsdSchema)
      throws Exception

   {
      XmlDsaDebug.println("XmlFileConnection.parseXmlString(): " +
			  "Parsing String " + xmlString);
      
      InputSource inputSource = null;

      try
      {
	 // Wrapping the text in a StringReader lets in-memory XML share the same parse path as files.
	 inputSource = new InputSource(new StringReader(xmlString));
   	 return parseXmlResponse(inputSource, xsdSchema);
      } catch (Exception ee)	
      {
	 String errMsg = "Error in parsing the XML string";
	 Debug.println("XmlFileConnection.parseXmlString(): " + errMsg);  
	 Debug.printStackTrace(ee);
	 
	 throw new RespException(errMsg);	  
      }
   }
}
