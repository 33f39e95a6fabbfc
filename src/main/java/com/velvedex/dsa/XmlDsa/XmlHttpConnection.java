/*
 * Sends HTTP GET and POST requests to a base URL fixed at construction and parses each response
 * body as XML through parseXmlResponse. Each instance builds one HttpClient with a multi-threaded
 * connection manager. Every request reuses that client, together with the credentials set on it
 * and the doAuth flag. Both request methods append a path to the base URL and treat any status
 * other than 200 as an error. They release the connection only after the body has been parsed.
 */
package com.velvedex.dsa.XmlDsa;

import com.velvedex.common.util.Debug;
import com.velvedex.response.common.RespException;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class  XmlHttpConnection extends XmlConnection
{
   private String url;
   /**
    * Shared by every request on this object; its manager pools connections and allows use from
    * several threads.
    */
   private HttpClient httpClient;
   /**
    * Stays false unless an auth scheme was given; each request copies it into setDoAuthentication.
    */
   private boolean doAuth;

   public XmlHttpConnection(String url, String userid,
		String pwd, String realm,String authHostName,
		int  authPortNumber,String authScheme,
		int connTimeOut,int responseTimeout)
      throws Exception
   {
      this.httpClient = new HttpClient(new MultiThreadedHttpConnectionManager());
      
      // Both timeouts are in milliseconds, and in this library a value of 0 means no timeout.
      this.httpClient.getHttpConnectionManager().getParams().setConnectionTimeout(connTimeOut);
      this.httpClient.getHttpConnectionManager().getParams().setSoTimeout(responseTimeout);
      
      
      // Credentials are registered only when a scheme is given, scoped to the given host, port,
      // realm and scheme.
      if (authScheme != null)
      {
	 httpClient.getState().setCredentials(
	    new AuthScope(authHostName, authPortNumber, realm,authScheme), 
	    new UsernamePasswordCredentials(userid, pwd));
	 doAuth = true;
      }
		
      Debug.println("XmlHttpConnection(): url = " + url + 
		    " userId= " +  userid + " realm= " + realm + 
		    " authHost=" + authHostName + 
		    " authPort=" + authPortNumber +
		    " authScheme=" + authScheme +
		    " connTimeout= " +connTimeOut +
		    " retTimeout=" +responseTimeout);

      try
      {
	 // Only checks that the URL is well formed
	 new URL(url);

	 // Assigned only after the URL parses; on failure the constructor throws a RespException
	 // instead.
	 this.url = url;
      }

      catch(Exception ee)
      {
	 String errMsg = "XmlHttpConnection: Error creating a valid URL object: " +
	    url;
	 Debug.println(errMsg);
	 Debug.printStackTrace(ee);
	 throw new RespException(errMsg);
      }
   }

   public Node sendRequest(String  filePath,  long keepAliveTime, boolean isXSDSchema)
      throws Exception
   {

      InputSource inputSource = null;
      // Plain concatenation with no separator added: a base of "b/" and a path of "f.xml" give
      // "b/f.xml", so the caller must supply any slash.
      String totalUrl  =  url + filePath;
      GetMethod getMethod =  new GetMethod(totalUrl);
      getMethod.setDoAuthentication(doAuth);
      // Redirects are followed, so the status checked below is that of the final response.
      getMethod.setFollowRedirects(true);
     
      Debug.println("XmlHttpConnection.sendRequest(): URL = " + totalUrl);

      try
      {
	 try 
	 {
	   // Only 200 counts as success; any other status, such as 204 or 404, throws with the status
	   // line.
	   if (httpClient.executeMethod(getMethod) == HttpStatus.SC_OK)
	    XmlDsaDebug.println("Good Get response");
	   else
	   {
	     Debug.println("XmlHttpConnection: HTTP Get method failed. " +
			"Url is " + totalUrl +
			". Return status is " + 
			getMethod.getStatusLine());
	     throw new RespException("XmlHttpConnection: HTTP Get method failed: " +
				      getMethod.getStatusLine());
	   }

	    // The body stream is read later by parseXmlResponse, which runs before the finally block
	    // releases the connection.
	    inputSource = new InputSource(getMethod.getResponseBodyAsStream());
	
	 } 
	 catch (HttpException e)
	 { 
	    Debug.println("XmlHttpConnection: Http error, Get, connecting to '" +
			  totalUrl + "'");

	    Debug.printStackTrace(e);
	    // Transport errors are logged with the URL and rethrown as RespException carrying only the
	    // message.
	    throw new RespException("XmlHttpConnection: Http error: " +
				      e.getMessage());
		    
	 } 
	 catch (IOException e)
	 { 
	    Debug.println("XmlHttpConnection: Get, Unable to connect to '" + 
			  totalUrl + "'");	    
	    Debug.printStackTrace(e);
	    throw new RespException("XmlHttpConnection: Unable to connect: " +
				      e.getMessage());
	 } 
   
	 return parseXmlResponse(inputSource, isXSDSchema);

      } finally
      {
	  // Releasing in finally returns the connection to the pool on success and on every error;
	  // releasing it before parsing would cut off the body stream.
	  getMethod.releaseConnection();
      }
   }

   /**
    * Posts either the given XML data or, when there is none, the
    * parameter map of names and values.
    */

   public Node sendPostRequest(String filePathUrl,
			    String postDataUrlXMLEncoded,
			    Map parameters,
			    long keepAliveTime, 
			    boolean isXSDSchema)
      throws Exception
   {
      InputSource inputSource = null;
      String totalUrl  =  url + filePathUrl;
      PostMethod postMethod =  new PostMethod(totalUrl);
      postMethod.setDoAuthentication(doAuth);

      // Raw XML data takes precedence: when it is present the parameter map is ignored, and when
      // both are null no body is set.
      if (postDataUrlXMLEncoded != null)
      {
	 postMethod.setRequestEntity(new StringRequestEntity(postDataUrlXMLEncoded));
	 postMethod.setRequestHeader("Content-type",
			      "text/xml; charset=ISO-8859-1");
      }

      else    
      if (parameters != null)
      {
	 ArrayList paramArrayList = new ArrayList();
	 NameValuePair 	nvp = null;
	 // Pairs follow the map's iteration order, which for the HashMap that XmlHttpBag passes is not
	 // the order the constraints were given.
	 for (Iterator itr = parameters.keySet().iterator() ; 
	 	itr.hasNext(); )
	 {
	    String key = (String)(itr.next());
	    String value = (String)(parameters.get(key));
	    nvp = new NameValuePair(key,value);
	    paramArrayList.add(nvp);
	 }

	 postMethod.setRequestBody((NameValuePair[])(paramArrayList.
						 toArray(new NameValuePair[0])));

      }

      try
      {
	 try 
	 {
	    // Same 200-only rule as GET; redirect following is not turned on for POST.
	    if (httpClient.executeMethod(postMethod) == HttpStatus.SC_OK)
	       XmlDsaDebug.println("Good Post response");
	    else
	    {
	       Debug.println("XmlHttpConnection: HTTP Post method failed. " +
			     "Url is " + totalUrl +
			     ". Return status is " + 
			     postMethod.getStatusLine());
	       throw new RespException("XmlHttpConnection: HTTP Post method failed: " +
					postMethod.getStatusLine());
	    }
	    inputSource = new InputSource(postMethod.getResponseBodyAsStream());
	    
	 }
      
	 catch (HttpException e)
	 { 
	    Debug.println("XmlHttpConnection: Http error, Post,  connecting to '" +
			  totalUrl + "'");
	    Debug.printStackTrace(e);
	    throw new RespException("XmlHttpConnection: Http error: " +
				      e.getMessage());
		    
	 } catch (IOException e)
	 { 
	    Debug.println("XmlHttpConnection: Post, Unable to connect to '" + 
			  totalUrl + "'");	    
	    Debug.printStackTrace(e);
	    throw new RespException("XmlHttpConnection: Unable to connect: " +
				    e.getMessage());
	 } 

	 return parseXmlResponse(inputSource, isXSDSchema);
      } finally
      {
	 // Released in finally for the same reason as in sendRequest, after the response has been
	 // parsed.
	 postMethod.releaseConnection();
      }

   }

}
