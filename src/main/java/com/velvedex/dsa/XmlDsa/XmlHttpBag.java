/*
 * Fetches XML over HTTP for a mediator type and exposes it as a single wrapper. The constructor
 * builds one XmlHttpConnection from the URL, credentials and timeouts. getWrappersFromFilter reads
 * the filter as an AND of search constraints and picks GET or POST from the Operation constraint.
 * It sends the request through that connection, passes the parsed node to updateDomTree and wraps
 * the key that comes back. Failures are reported to the caller as RespException.
 */
package com.velvedex.dsa.XmlDsa;

import com.velvedex.common.util.Debug;
import com.velvedex.response.common.RespException;
import com.velvedex.response.corbadsa.FieldConstraints;
import com.velvedex.response.dsamediator.AbstractMediatorWrapper;
import com.velvedex.response.dsamediator.AndSearchConstraint;
import com.velvedex.response.dsamediator.SearchConstraint;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.w3c.dom.Node;

public class  XmlHttpBag extends XmlSuperBag
{
   /**
    * Created once in the constructor and returned unchanged by getConnection.
    */
   private XmlHttpConnection httpCon_;
   XmlHttpBag(XmlMediator medDel, 
	      String typeName,
	      String DtdfileName,
	      String NameSpacePrefix,
	      String url,
	      String user,
	      String pwd,
	      String realm,
	      boolean isXSDSchema,
	      String authHost,
	      int authPort,
	      String authScheme,
	      int connTimeout,
	      int retTimeout)
      throws Exception
   {
      super(medDel, typeName, DtdfileName, NameSpacePrefix, isXSDSchema);

      XmlDsaDebug.println("XmlHttpBag(): Building bag for typeName = " + 
			  typeName + 
			  " Dtd file = " + DtdfileName +
			  " name space prefix = " + NameSpacePrefix +
			  " url = " + url +
			  " user id = " + user +
			  " realm = " + realm);

      try
      {
	 httpCon_ = new XmlHttpConnection(url, user, pwd, realm,
		    authHost,authPort,authScheme,connTimeout,retTimeout);
      }
      catch (Exception e) 
      {
	 // The original exception is only logged; callers see a RespException naming the URL and user.
	 Debug.printStackTrace(e);
	 throw new RespException("Couldn't create Http connection to URL: " +
				 url +
				 " userId " + user);
      }

   }

   public String[] getAvailableFields()
   {
      return new String[0];
   }

   public XmlConnection getConnection() throws Exception
   {
      return (httpCon_);
   }

   public AbstractMediatorWrapper getWrapperFromKey(String key,
   						    FieldConstraints fc)
      throws Exception
   {
      XmlDsaDebug.println("XmlHttpBag.getWrapperFromKey()");
      return new XmlHttpWrapper(this, getCorbaTypeName(), key, fc);
   }

   public AbstractMediatorWrapper[] getWrappersFromFilter(String filter,
   							  FieldConstraints fc)
      throws Exception
   {
      XmlDsaDebug.println("XmlHttpBag.getWrappersFromFilter(): ");
      // Passed as 0 to both request calls.
      long keepAliveTime = 0;
      AbstractMediatorWrapper[] wArray = new AbstractMediatorWrapper[1];

      // Without a filter there is no operation to run, so an empty array is returned instead of
      // throwing.
      if (filter == null || filter.equals(""))
      {
	 Debug.println("XmlHttpBag.getWrapperFromFilter: " +
	 "Cannot parse a null filter. It should have valid operation and other parameters");

	 return (new AbstractMediatorWrapper[0]);
      }

      Node xmlNode = null;
      String filePath = "";
      String urlPostData = null;
      Map postDataMap = new HashMap();
      String thekey = null;

      AndSearchConstraint sc = new AndSearchConstraint();
      // The filter string is parsed into constraints here; the lookups below read values by
      // constraint name.
      sc.SetSearchConstraints(filter);

      // The operation is given by the "Operation" variable
      Vector scVector = sc.GetSearchConstraintsByName(XmlHttpWrapper.OPERATION);
      String theOperationName = null;

      // Only the first Operation constraint counts. A missing one is an error, because it is what
      // selects GET or POST.
      if (scVector != null && scVector.elementAt(0) != null)
      {
	 theOperationName = (String) ((SearchConstraint)
				       (scVector.elementAt(0))).getValue();

	 XmlDsaDebug.println("XmlHttpBag.getWrapperFromFilter(): Operation is " + 
			     theOperationName);
	 

      }
      else
      {
	 String errMsg = "The variable " + XmlHttpWrapper.OPERATION +
	    " should be there in the filter";
	 Debug.println("Error: XmlHttpBag.getWrappersFromFilter(): " + errMsg);

	 throw new RespException("The variable " +  XmlHttpWrapper.OPERATION +
				 " should be there in the filter");
      }

      // Now see if there is a file path for it. It may be missing.
      Vector fileVector = sc.GetSearchConstraintsByName(XmlHttpWrapper.FILEPATH);

      // FilePath stays "" when absent, so the request goes to the connection's base URL unchanged.
      if (fileVector != null && fileVector.elementAt(0) != null)
      {
	 filePath = (String) ((SearchConstraint)
					 (fileVector.elementAt(0))).getValue();

	 XmlDsaDebug.println("XmlHttpBag.getWrapperFromFilter(): filePath is " + 
			     filePath);
	 
      }

      // Data to send with the post method, if any
      Vector postDataVector = sc.GetSearchConstraintsByName(XmlHttpWrapper.POSTDATA);

      // When PostData is present it becomes the raw POST body, and sendPostRequest then ignores
      // the parameter map.
      if (postDataVector != null && postDataVector.elementAt(0) != null)
	   urlPostData = (String) ((SearchConstraint)
				   (postDataVector.elementAt(0))).getValue();

      // All other search constraints become post parameters
      Enumeration en = sc.enumerateSearchConstraints();

      for (; en != null && en.hasMoreElements() ; )
      {
	 SearchConstraint element = (SearchConstraint )
	    en.nextElement();

	 String theName = 	element.getVariable();
	 String theVal = 	(String)element.getValue();
	 
	 // Names are matched ignoring case, so the three reserved constraints are never forwarded as
	 // parameters; for example, Operation=POST, FilePath=p and user=x leave only user=x in the
	 // map.
	 if (theName.equalsIgnoreCase(XmlHttpWrapper.OPERATION) ||
	     theName.equalsIgnoreCase(XmlHttpWrapper.POSTDATA)  ||
	     theName.equalsIgnoreCase(XmlHttpWrapper.FILEPATH))

	    continue;
	 
	 
	 // A repeated name keeps only its last value, since the map holds one value per key.
	 postDataMap.put(theName, theVal);
      }

      // The operation is matched ignoring case, so "get" also selects GET; the GET path ignores
      // PostData and the parameter map.
      if (theOperationName.equalsIgnoreCase(XmlHttpWrapper.GET))
      {
	 try 
	 {
	    xmlNode = httpCon_.sendRequest(filePath,  keepAliveTime, false);
	 }
	 
	 catch (Exception ee)
	 {
	    Debug.printStackTrace(ee);
	    // The stack trace is logged; the thrown message names only the operation.
	    throw new RespException("Error doing a HTTP Get operation");
	 }
      }
      else
	 if (theOperationName.equalsIgnoreCase(XmlHttpWrapper.POST))
	 {
	    
	    try
	    {    
	       xmlNode = httpCon_.sendPostRequest(filePath, 
			     urlPostData, postDataMap,keepAliveTime, false);
	    }

	    catch(Exception e)
	    {
	       Debug.printStackTrace(e);
	               throw new RespException("Error doing a HTTP Post operation");
	    }

	 }
	 else
	 {
	    String errMsg = "The variable " + XmlHttpWrapper.OPERATION +
	       " should be either " + XmlHttpWrapper.GET + " or " +
	       XmlHttpWrapper.POST;
	    Debug.println("Error: XmlHttpBag.getWrappersFromFilter(): " + errMsg);
	    // Any other value, such as PUT, is rejected here before any request is sent.
	    throw new RespException(errMsg);	    
	 }

      // updateDomTree takes the parsed response and returns the key string used to build the
      // wrapper.
      thekey = updateDomTree(xmlNode);

      // The first wrapper is the marker for the rest
      wArray[0] = getWrapperFromKey(XmlSuperBag.
				    makeKeyFromFields(getCorbaTypeName(),
						      thekey, null), fc);
      
      // On success the array always holds exactly one wrapper.
      return wArray;
   }
}
