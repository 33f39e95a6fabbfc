/*
 * Runs the installer triggers and command-line tools against SoapServerStandIn. That HTTPS server
 * runs in the test process and keeps data sources, data types and policies in maps the tests read
 * directly. Before each test, settings files under a temporary base directory name a free port,
 * the registry user and a tool user, and then the server starts. Some tests call trigger methods
 * in process; others run a tool's main in a child java process and check its exit code and output.
 */
package com.velvedex.response.dsamediator.installer;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import com.velvedex.response.client.soapclient.SoapORBClient;
import com.velvedex.response.client.soapclient.SoapServerStandIn;
import com.velvedex.response.trigger.SoapTrigger;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.Scanner;
import java.util.TreeMap;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class InstallerToolsTest {
    // The stand-in server's TLS key, which the tools trust.
    static final String KEYSTORE = new File("stubs/etc/soapserver.jks").getAbsolutePath();
    static {
        // The properties are set in a static block so they are in place before the default
        // SSLContext is first built; it reads them only once per JVM. One keystore both keys the
        // server and is trusted by clients.
        System.setProperty("javax.net.ssl.keyStore", KEYSTORE);
        System.setProperty("javax.net.ssl.keyStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStore", KEYSTORE);
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * JUnit creates a new test instance for each test, so the server's maps start empty every
     * time.
     */
    SoapServerStandIn server_ = new SoapServerStandIn();
    HttpServer http_;

    String write(String name, String text) throws Exception {
        File f = new File(tmp.getRoot(), name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f.getPath();
    }

    @Before
    public void startServer() throws Exception {
        // A free port is found by binding port 0 and closing the socket, then written into
        // bindings.props. The server takes its port from the endpoint those settings give.
        ServerSocket free = new ServerSocket(0);
        int port = free.getLocalPort();
        free.close();
        write("etc/server.props", "cluster.name=C\n");
        write("etc/bindings.props", "Impact.C=N\nN.soap_endpoint_host=localhost\nN.soap_endpoint_port=" + port + "\n");
        // The registry user is checked by the server on every call. users.props holds the login
        // the tools receive on their command line.
        write("etc/registry.props", "registry.userid=reg\nregistry.password=regpw\n");
        write("etc/users.props", "admin=pw\n");
        System.setProperty("base.directory", tmp.getRoot().getPath());
        // Start reads the endpoint from files under base.directory, which is set just above.
        http_ = server_.start();
    }

    @After
    public void stopServer() {
        http_.stop(0);
    }

    // Runs a tool's main in a child process; returns its exit code and output.
    String run(String tool, String... args) throws Exception {
        // The child gets the same class path, base directory and trust store. No keystore is
        // passed because the child only acts as a client.
        String[] cmd = {new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", System.getProperty("java.class.path"),
                        "-Dbase.directory=" + tmp.getRoot(), "-Djavax.net.ssl.trustStore=" + KEYSTORE, tool};
        // Standard error is merged into the captured output.
        Process p = new ProcessBuilder(concat(cmd, args)).redirectErrorStream(true).start();
        Scanner s = new Scanner(p.getInputStream(), "UTF-8").useDelimiter("\\A");
        String out = s.hasNext() ? s.next() : "";
        // All output is read before waitFor, so the child cannot block on a full pipe. The result
        // is the exit code, a space, then the output, for example "0 ...".
        return p.waitFor() + " " + out;
    }

    static String[] concat(String[] a, String[] b) {
        // For example, a of length 6 and b of length 3 give a 9-element array with b at indexes 6
        // to 8.
        String[] all = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    @Test
    public void dataSourcesOfEachKindReplaceOneOfTheSameName() throws Exception {
        AddMediatorDataSourceTrigger t = new AddMediatorDataSourceTrigger();
        assertTrue(t.addDirectMediatorDataSource("D", "com.x.Mediator"));
        assertTrue(t.addCorbaMediatorDataSource("I", "Obj", "/x/obj.ior"));
        assertTrue(t.addCorbaMediatorDataSource("N", "nshost", "2809", "ctx", "Obj"));
        assertTrue(t.addDirectMediatorDataSource("D", "com.x.Other"));
        // The second D replaces the first, leaving com.x.Other. Keys a source kind does not use
        // are expected to be empty, and NS_PORT_KEY is 0 for the IOR source I.
        assertEquals("{D={DIRECT_MEDIATOR_CLASS_NAME=com.x.Other, dataSourceName=D, dataSourceType=DirectMediator}, "
                     + "I={IOR_FILE_LOCATION=/x/obj.ior, NS_CONTEXT=, NS_HOST_KEY=, NS_OBJECT_NAME=Obj, NS_PORT_KEY=0, dataSourceName=I, dataSourceType=CorbaMediator}, "
                     + "N={IOR_FILE_LOCATION=, NS_CONTEXT=ctx, NS_HOST_KEY=nshost, NS_OBJECT_NAME=Obj, NS_PORT_KEY=2809, dataSourceName=N, dataSourceType=CorbaMediator}}",
                     new TreeMap(server_.dataSources_).toString());
    }

    @Test
    public void dataTypeNeedsItsDataSource() throws Exception {
        AddMediatorDataTypeTrigger t = new AddMediatorDataTypeTrigger();
        // The type is refused while data source D does not exist.
        assertFalse(t.addMediatorDataType("D", "T"));
        // The data source is added through t's own client, so both triggers talk to the same
        // server.
        new AddMediatorDataSourceTrigger(t.getOrbClient()).addDirectMediatorDataSource("D", "com.x.Mediator");
        assertTrue(t.addMediatorDataType("D", "T"));
        // Adding an existing type again still succeeds, and the map keeps a single entry for it.
        assertTrue(t.addMediatorDataType("D", "T"));
        assertEquals("{T=D}", server_.dataTypes_.toString());
    }

    @Test
    public void dataTypeRejectedByTheServerThrows() throws Exception {
        // the client says D exists; the server has no D and rejects the type
        AddMediatorDataTypeTrigger t = new AddMediatorDataTypeTrigger(new SoapORBClient(SoapTrigger.getSoapRegistryEndPoint(), "reg", "regpw") {
            public boolean isDataSourceExists(String name) {
                return true;
            }
        });
        try {
            t.addMediatorDataType("D", "T");
            fail();
        } catch (Exception e) {
            assertEquals("acceptSoapTypeMemento: No data source D", e.getMessage());
        }
    }

    @Test
    public void policyIsUploadedReplacedOrRefused() throws Exception {
        AddPolicyTrigger t = new AddPolicyTrigger();
        // A file without the .ipl suffix is refused. The policy is stored under the file name
        // without .ipl.
        assertFalse(t.addPolicy(write("p/Notes.txt", "x")));
        assertTrue(t.addPolicy(write("p/Check.ipl", "Log(1);")));
        assertTrue(t.addPolicy(write("p/Check.ipl", "Log(2);"), true));
        // The second add, with true, replaced the first. The stored text is expected to end with a
        // newline that the file lacks.
        assertEquals("{Check=Log(2);\n}", server_.policies_.toString());
    }

    @Test
    public void autoInstallerAddsPoliciesDataSourceAndTypes() throws Exception {
        write("pol/A.ipl", "Log(\"a\");");
        write("pol/B.ipl", "Log(\"b\");");
        // The arguments are user, password, the data source properties file, a types file with one
        // name per line, and the policy folder. An exit code of 0 starts the output.
        String out = run(AutoDsaMediatorInstaller.class.getName(), "admin", "pw",
                         write("ds.props", "DataSourceName=XmlDsa\nDirectMediatorClassName=com.velvedex.dsa.XmlDsa.XmlDsaMediator\n"),
                         write("types.txt", "Lib\nLib_book\n"), tmp.getRoot() + "/pol");
        assertTrue(out, out.startsWith("0 "));
        assertEquals("[A, B]", new TreeSet(server_.policies_.keySet()).toString());
        assertEquals("com.velvedex.dsa.XmlDsa.XmlDsaMediator",
                     ((Map)server_.dataSources_.get("XmlDsa")).get("DIRECT_MEDIATOR_CLASS_NAME"));
        assertEquals("{Lib=XmlDsa, Lib_book=XmlDsa}", new TreeMap(server_.dataTypes_).toString());
    }

    @Test
    public void createXmlTypesHelperAddsTheBaseAndPrefixedElementTypes() throws Exception {
        // The arguments are user, password, the names file, data source X, base type Lib and
        // prefix Lib_. The expected types are Lib plus the prefix joined to each name.
        String out = run("com.velvedex.dsa.XmlDsa.CreateXmlTypesHelper", "admin", "pw", write("names.txt", "library\nlib_note\n"), "X", "Lib", "Lib_");
        assertTrue(out, out.startsWith("0 "));
        assertTrue(server_.dataSources_.containsKey("X"));
        assertEquals("{Lib=X, Lib_lib_note=X, Lib_library=X}", new TreeMap(server_.dataTypes_).toString());
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        String out = run(AddPolicyTrigger.class.getName(), "admin", "bad", write("P.ipl", "x"));
        // A bad password gives exit code 1 and only this line of output, and nothing is stored.
        assertEquals("1 Could not authenticate the user admin\n", out);
        assertTrue(server_.policies_.isEmpty());
    }
}
