// Stand-in for the Impact server's SOAP interface: answers SoapORBClient's calls
// from what it holds in memory (data sources, data types, policies), at the
// endpoint that the registry names (SoapTrigger.getSoapRegistryEndPoint()), on
// the loopback address, over TLS with the key of the keystore that the standard
// javax.net.ssl.keyStore property names (here stubs/etc/soapserver.jks, for
// localhost), for the user and password of etc/registry.props only.
// It prints each change that it makes on its standard output.
package com.velvedex.response.client.soapclient;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.velvedex.response.dblayer.ConfigRepository;
import com.velvedex.response.trigger.SoapTrigger;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.SSLContext;

public class SoapServerStandIn {
    // data source name -> its parameters; data type name -> its data source; policy name -> its text
    public final Map dataSources_ = new HashMap();
    public final Map dataTypes_ = new HashMap();
    public final Map policies_ = new HashMap();

    public static void main(String[] args) throws Exception {
        new SoapServerStandIn().start();
    }

    public HttpServer start() throws Exception {
        URL endPoint = new URL(SoapTrigger.getSoapRegistryEndPoint());
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), endPoint.getPort()), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext(endPoint.getPath(), this::handle);
        server.start();
        System.out.println("Impact server stand-in listening at " + endPoint);
        return server;
    }

    private void handle(HttpExchange exchange) throws java.io.IOException {
        int status = 200;
        String answer;
        try {
            Map form = readForm(exchange.getRequestBody());
            if (!ConfigRepository.getProperty("registry.props", "registry.userid", "").equals(form.get("user"))
                || !ConfigRepository.getProperty("registry.props", "registry.password", "").equals(form.get("password"))) {
                status = 401;
                answer = "Wrong user or password";
            } else {
                answer = answer((String)form.get("method"), form);
            }
        } catch (Exception e) {
            status = 500;
            answer = e.getMessage();
        }
        byte[] body = answer.getBytes("UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private synchronized String answer(String method, Map form) throws Exception {
        String name = (String)form.get("arg0");
        if ("isDataSourceExists".equals(method))
            return String.valueOf(dataSources_.containsKey(name));
        if ("isDataTypeExists".equals(method))
            return String.valueOf(dataTypes_.containsKey(name));
        if ("isPolicyExist".equals(method))
            return String.valueOf(policies_.containsKey(name));
        if ("setDataSource".equals(method)) {
            Map params = new TreeMap();
            for (int i = 0; form.containsKey("arg" + i); i += 2)
                params.put(form.get("arg" + i), form.get("arg" + (i + 1)));
            name = (String)params.get("dataSourceName");
            dataSources_.put(name, params);
            System.out.println("Data source set: " + name + " " + params);
        } else if ("removeDataSource".equals(method)) {
            dataSources_.remove(name);
            System.out.println("Data source removed: " + name);
        } else if ("acceptSoapTypeMemento".equals(method)) {
            String dataSource = (String)form.get("arg1");
            if (!dataSources_.containsKey(dataSource))
                throw new Exception("No data source " + dataSource);
            dataTypes_.put(name, dataSource);
            System.out.println("Data type added: " + name + " in " + dataSource);
        } else if ("removeDataType".equals(method)) {
            dataTypes_.remove(name);
            System.out.println("Data type removed: " + name);
        } else if ("addPolicy".equals(method)) {
            policies_.put(name, form.get("arg1"));
            System.out.println("Policy added: " + name);
        } else if ("deletePolicy".equals(method)) {
            policies_.remove(name);
            System.out.println("Policy deleted: " + name);
        } else {
            throw new Exception("Unknown method " + method);
        }
        return name;
    }

    private static Map readForm(InputStream in) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) != -1; )
            bytes.write(buf, 0, n);
        Map form = new HashMap();
        String[] fields = bytes.toString("US-ASCII").split("&");
        for (int i = 0; i < fields.length; i++) {
            int eq = fields[i].indexOf('=');
            if (eq != -1)
                form.put(URLDecoder.decode(fields[i].substring(0, eq), "UTF-8"), URLDecoder.decode(fields[i].substring(eq + 1), "UTF-8"));
        }
        return form;
    }
}
