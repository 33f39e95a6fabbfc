/*
 * Resolves a SOAP endpoint URL through a two-step registry lookup and builds a client for it. The
 * cluster name from server.props selects an entry under "Impact". That entry's value is then the
 * key for the host and port lookups, which are joined into an https URL. The client factory adds
 * the registry credentials from registry.props. Each failure is logged and rethrown unchanged.
 */
package com.velvedex.response.trigger;

import com.velvedex.common.registry.DynamicBinding;
import com.velvedex.common.registry.DynamicBindingException;
import com.velvedex.common.util.Debug;
import com.velvedex.response.broker.cluster.UddiClusterBootStrapper;
import com.velvedex.response.client.soapclient.SoapORBClient;
import com.velvedex.response.dblayer.ConfigRepository;

public class SoapTrigger extends Trigger
{
	/**
	 * Both names are looked up under the cluster's bind info, not under a fixed key.
	 */
	private static String SOAP_HOST_SERVICENAME = "soap_endpoint_host";
	private static String SOAP_PORT_SERVICENAME = "soap_endpoint_port";

	public static String getSoapRegistryEndPoint() throws Exception
	{
		DynamicBinding binding = UddiClusterBootStrapper.createDynamicBinding();

		String clusterName = ConfigRepository.
			getProperty("server.props", "cluster.name", "");

		// retrieve the name binding for this service, if they exist
		String bindInfo = "";
		try
		{
			bindInfo = binding.getBinding("Impact", clusterName);
		}
		catch (DynamicBindingException e)
		{
			Debug.println
				("SoapTrigger: failed to retrieve binding for product impact and service " + clusterName);
			throw e;
		}

		Debug.println("BindInfo is " + bindInfo);
		String soapEndPointHost = null, soapEndPointPort = null;

		try
		{
			// The first lookup's result is the key for these two, so both depend on it.
			soapEndPointHost = binding.getBinding(bindInfo, SOAP_HOST_SERVICENAME);
			soapEndPointPort = binding.getBinding(bindInfo, SOAP_PORT_SERVICENAME);
			// The variable now holds the full URL, not just the host.
			soapEndPointHost = buildSoapEndPointString(soapEndPointHost, soapEndPointPort);
		}
		catch (Exception e)
		{
			Debug.println("Error getting the soap endpoint");
			throw e;
		}
		return soapEndPointHost;
	}

	public static SoapORBClient getSoapOrbClient() throws Exception
	{
		String soapEndPoint = null;
		String userId, password;
		try
		{
			soapEndPoint = getSoapRegistryEndPoint();
			Debug.println("SoapEndPoint is "+ soapEndPoint);

			userId = ConfigRepository.getProperty("registry.props", "registry.userid", "");

			// Only the user id is checked; the password is read and passed on as returned.
			if (userId == null || userId.equals(""))
			{
				Debug.log("Invalid value for impact.registry.userid in registry.props file");
				throw new Exception("Invalid userId value");
			}
			password = ConfigRepository.getProperty("registry.props", "registry.password", "");
		}
		catch (Exception e)
		{
			Debug.println("Error getting soapEndPoint  or userId or password info");
			throw e;
		}

		SoapORBClient orbClient = null;
		try
		{
				// Reached only once the endpoint lookups and the user-id check have succeeded.
				orbClient = new SoapORBClient(soapEndPoint, userId, password);
		}
		catch (Exception e)
		{
			Debug.println("Could not create a new soapORBClient for endpoint: " + soapEndPoint);
			throw e;
		}

		return orbClient;
	}

	private static String buildSoapEndPointString(String host, String port)
	{
		return "https://" + host + ":" + port + "/jaxrpc/impact/SoapResponseServerIfc";
	}
}
