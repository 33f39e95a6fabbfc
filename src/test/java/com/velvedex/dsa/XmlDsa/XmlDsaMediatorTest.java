/*
 * Plays the host for XmlDsaMediator. Each test writes a types file and the mediator's settings
 * under a temporary base directory, points base.directory there, and calls initializeMediatorBags.
 * It then queries bags and checks the results. Items are compared as indented text trees built by
 * following every link type a bag offers, with fields in name order. The tests cover XML taken
 * from files or from the filter, DTD and XSD schemas, HTTP types served by a local HttpServer that
 * records each request, the error messages for bad HTTP filters, and the cache's slot reuse and
 * locking.
 */
package com.velvedex.dsa.XmlDsa;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import com.velvedex.response.dsamediator.AbstractMediatorBag;
import com.velvedex.response.dsamediator.AbstractMediatorWrapper;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XmlDsaMediatorTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The prefixed element lib:note checks that its type name and link use an underscore for the
     * colon: T_lib_note.
     */
    static final String DTD = "<!ELEMENT shelf (book*)>\n<!ATTLIST shelf room CDATA #IMPLIED>\n"
        + "<!ELEMENT book (title, lib:note?)>\n<!ATTLIST book id CDATA #REQUIRED>\n"
        + "<!ELEMENT title (#PCDATA)>\n<!ELEMENT lib:note (#PCDATA)>\n";
    /**
     * The XSD declares no attributes. The X walk still expects room and id, which come from the
     * document itself.
     */
    static final String XSD = "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'>"
        + "<xs:element name='shelf'><xs:complexType><xs:sequence>"
        + "<xs:element name='book' maxOccurs='unbounded'><xs:complexType><xs:sequence>"
        + "<xs:element name='title' type='xs:string'/></xs:sequence></xs:complexType></xs:element>"
        + "</xs:sequence></xs:complexType></xs:element></xs:schema>";
    /**
     * The first book has a note and the second has none. The xmlns:lib declaration on shelf is
     * expected as an ordinary field, xmlns_lib.
     */
    static final String XML = "<shelf room='A' xmlns:lib='urn:lib'><book id='1'><title>Dune</title>"
        + "<lib:note>old</lib:note></book><book id='2'><title>Emma</title></book></shelf>";

    /**
     * Only startHttp sets server_. The server's handler thread appends one entry to requests_ per
     * request, in arrival order: method, URI and body.
     */
    HttpServer server_;
    List requests_ = new ArrayList();

    @After
    public void stopServer() {
        // Only the HTTP tests start a server; stop(0) does not wait for open exchanges.
        if (server_ != null)
            server_.stop(0);
    }

    String write(String name, String text) throws Exception {
        // Unlike TemporaryFolder.newFile, this creates missing parent folders, which the nested
        // dsa/XmlDsa settings path needs. It also replaces an existing file.
        File f = new File(tmp.getRoot(), name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f.getPath();
    }

    // One type's lines of a types file: key, value, key, value, ...
    static String type(String kind, int n, String... kv) {
        StringBuffer b = new StringBuffer();
        // Builds one line per pair; kv must have an even length, or kv[i + 1] throws. For example,
        // type("fileTypes", 1, "typeName", "T") gives "XmlDsa.fileTypes.1.typeName=T\n".
        for (int i = 0; i < kv.length; i += 2)
            b.append("XmlDsa.").append(kind).append('.').append(n).append('.').append(kv[i]).append('=').append(kv[i + 1]).append('\n');
        return b.toString();
    }

    // Does the host's part: settings under a new base directory, then initializeMediatorBags.
    XmlDsaMediator start(int slots, long timeout, String types) throws Exception {
        String typesFile = write("types.properties", types);
        // One types file serves as both the file types file and the HTTP types file; the fileTypes
        // and httpTypes key groups keep the two kinds apart.
        write("dsa/XmlDsa/XmlDsa.properties", "XmlDsa.MaxCacheSlots=" + slots + "\nXmlDsa.CacheTimeout=" + timeout
              + "\nXmlDsa.verboseMode=false\nXmlDsa.XmlFileTypesFile=" + typesFile + "\nXmlDsa.XmlHttpTypesFile=" + typesFile + "\n");
        // The property is process-wide, so each start replaces the base directory left by an
        // earlier test.
        System.setProperty("base.directory", tmp.getRoot().getPath());
        XmlDsaMediator m = new XmlDsaMediator();
        m.initializeMediatorBags();
        return m;
    }

    static Map fields(AbstractMediatorWrapper w) throws Exception {
        // Populate runs before getVars. NODEIDFIELD is removed so that only the element's own
        // fields are compared. The TreeMap prints keys sorted, as in {room=A, xmlns_lib=urn:lib}.
        w.populate();
        Map vars = new TreeMap(w.getVars());
        vars.remove(XmlConnection.NODEIDFIELD);
        return vars;
    }

    // The tree below an item, following the links its bag offers, one item a line.
    static String walk(AbstractMediatorWrapper w, String indent) throws Exception {
        // Each line is the indent, the type name and the fields. Linked items follow one space
        // deeper, taken type by type in getPotentialLinkTypes order.
        StringBuffer b = new StringBuffer(indent).append(w.getCorbaTypeName()).append(fields(w)).append('\n');
        String[] types = w.getMediatorBag().getPotentialLinkTypes();
        for (int i = 0; i < types.length; i++) {
            AbstractMediatorWrapper[] links = w.getWrapperLinks(types[i], null, null);
            for (int j = 0; j < links.length; j++)
                b.append(walk(links[j], indent + " "));
        }
        return b.toString();
    }

    static AbstractMediatorWrapper[] query(XmlDsaMediator m, String type, String filter) throws Exception {
        return m.getMediatorBag(type).getWrappersFromFilter(filter, null);
    }

    @Test
    public void fileTypeIsWalkedFromItsFileToTheLeaves() throws Exception {
        XmlDsaMediator m = start(4, 60000, type("fileTypes", 1, "typeName", "T", "xmlFile", write("s.xml", XML),
                                                "dtdFile", write("s.dtd", DTD), "prefix", "T_"));
        assertEquals("nci_dsamediator_xml", m.getFeatureCode());
        AbstractMediatorWrapper[] items = query(m, "T", "");
        assertEquals(1, items.length);
        // The file item shows FileName=0. Element text appears as the field PCDATA, and the two
        // books come in document order, each followed by its own title and note.
        assertEquals("T{FileName=0}\n T_shelf{room=A, xmlns_lib=urn:lib}\n  T_book{id=1}\n   T_title{PCDATA=Dune}\n"
                     + "   T_lib_note{PCDATA=old}\n  T_book{id=2}\n   T_title{PCDATA=Emma}\n", walk(items[0], ""));
        AbstractMediatorBag book = m.getMediatorBag("T_book");
        // T_book's fields come from its declared attributes (only id). T_lib_note has only PCDATA.
        // Book's link types follow its content model: title, then lib:note.
        assertEquals(Arrays.asList("id"), Arrays.asList(book.getAvailableFields()));
        assertEquals(Arrays.asList("PCDATA"), Arrays.asList(m.getMediatorBag("T_lib_note").getAvailableFields()));
        assertEquals(Arrays.asList("T_title", "T_lib_note"), Arrays.asList(book.getPotentialLinkTypes()));
    }

    @Test
    public void elementFetchedByKeyHasTheFieldsOfItsLink() throws Exception {
        XmlDsaMediator m = start(4, 60000, type("fileTypes", 1, "typeName", "T", "xmlFile", write("s.xml", XML),
                                                "dtdFile", write("s.dtd", DTD), "prefix", "T_"));
        AbstractMediatorWrapper shelf = query(m, "T", "")[0].getWrapperLinks("T_shelf", null, null)[0];
        AbstractMediatorWrapper book = shelf.getWrapperLinks("T_book", null, null)[0];
        AbstractMediatorWrapper note = book.getWrapperLinks("T_lib_note", null, null)[0];
        note.populate();
        // The same note reached two ways, by links and by key through its bag, must give equal
        // fields once each is populated.
        AbstractMediatorWrapper again = m.getMediatorBag("T_lib_note").getWrapperFromKey(note.getKey(), null);
        again.populate();
        assertEquals(note.getVars(), again.getVars());
        assertEquals("old", again.getVar("PCDATA"));
    }

    @Test
    public void stringTypeParsesTheFilterAndXsdTypeWorksLikeDtd() throws Exception {
        // An xmlFile of "-" makes S read its XML from the filter, so an empty filter gives no
        // items. X sets isXsd, and its dtdFile names the XSD.
        XmlDsaMediator m = start(4, 60000, type("fileTypes", 1, "typeName", "S", "xmlFile", "-", "dtdFile", write("s.dtd", DTD), "prefix", "S_")
                                 + type("fileTypes", 2, "typeName", "X", "xmlFile", write("s.xml", XML),
                                        "dtdFile", write("s.xsd", XSD), "prefix", "X_", "isXsd", "true"));
        assertEquals(0, query(m, "S", "").length);
        assertEquals("S{FileName=0}\n S_shelf{room=B}\n  S_book{id=9}\n   S_title{PCDATA=Ulysses}\n",
                     walk(query(m, "S", "<shelf room='B'><book id='9'><title>Ulysses</title></book></shelf>")[0], ""));
        // The replace removes FileName=0 from the file item's line, leaving X{}.
        assertEquals("X{}\n X_shelf{room=A, xmlns_lib=urn:lib}\n  X_book{id=1}\n   X_title{PCDATA=Dune}\n"
                     + "  X_book{id=2}\n   X_title{PCDATA=Emma}\n", walk(query(m, "X", "")[0], "").replace("FileName=0", ""));
    }

    XmlDsaMediator startHttp() throws Exception {
        // Port 0 lets the system choose a free port, which is read back into the URL below.
        server_ = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server_.createContext("/", ex -> {
            // The \A delimiter makes the whole body a single token. An empty body has none, which
            // is recorded as "".
            Scanner s = new Scanner(ex.getRequestBody(), "UTF-8").useDelimiter("\\A");
            requests_.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + (s.hasNext() ? s.next() : ""));
            // The reply echoes the request URI as shelf's room attribute, so a walk shows which
            // URL was fetched, for example room=/one/a.
            byte[] xml = ("<shelf room='" + ex.getRequestURI() + "'/>").getBytes("UTF-8");
            try {
                // Only /two/slow is delayed, by 1500 ms, which is longer than H1's 1000 ms
                // retTimeout.
                Thread.sleep(ex.getRequestURI().getPath().equals("/two/slow") ? 1500 : 0);
            } catch (InterruptedException e) {
            }
            // Paths ending in /missing get status 404, with the same body.
            ex.sendResponseHeaders(ex.getRequestURI().getPath().endsWith("/missing") ? 404 : 200, xml.length);
            ex.getResponseBody().write(xml);
            ex.close();
        });
        server_.start();
        String url = "http://127.0.0.1:" + server_.getAddress().getPort();
        String dtd = write("s.dtd", DTD);
        return start(4, 60000, type("httpTypes", 1, "typeName", "H1", "url", url + "/one", "dtdFile", dtd, "prefix", "H1_", "retTimeout", "1000")
                     + type("httpTypes", 2, "typeName", "H2", "url", url + "/two", "dtdFile", dtd, "prefix", "H2_"));
    }

    @Test
    public void httpTypesGetEachFromItsOwnUrl() throws Exception {
        XmlDsaMediator m = startHttp();
        assertEquals("H1{}\n H1_shelf{room=/one/a}\n", walk(query(m, "H1", "Operation = 'GET' AND FilePath = '/a'")[0], ""));
        // Here Operation is unquoted and the connective is lowercase "and", yet the request is the
        // same. FilePath is appended to the type's url: /two plus /b.
        assertEquals("H2{}\n H2_shelf{room=/two/b}\n", walk(query(m, "H2", "Operation = GET and FilePath = '/b'")[0], ""));
        // GET requests send no body, so each entry ends with the space before the empty body.
        assertEquals(Arrays.asList("GET /one/a ", "GET /two/b "), requests_);
        // H2 sets no retTimeout: it waits, and does not take H1's
        assertEquals(1, query(m, "H2", "Operation = 'GET' AND FilePath = '/slow'").length);
    }

    @Test
    public void httpPostSendsPostDataOrTheOtherTermsAsForm() throws Exception {
        XmlDsaMediator m = startHttp();
        // The doubled '' inside a quoted value stands for one quote, and the AND inside the quotes
        // must not split terms. The body is expected to be exactly <q a='1 AND 2'/>.
        query(m, "H1", "Operation = 'POST' AND FilePath = '/p' AND PostData = '<q a=''1 AND 2''/>'");
        // Without PostData, the remaining terms are sent as a form, with the space as +. Operation
        // and FilePath are not part of the form.
        query(m, "H1", "Operation = 'POST' AND FilePath = '/f' AND Name = 'x y'");
        assertEquals(Arrays.asList("POST /one/p <q a='1 AND 2'/>", "POST /one/f Name=x+y"), requests_);
    }

    @Test
    public void httpFilterWithoutAKnownOperationIsRefused() throws Exception {
        XmlDsaMediator m = startHttp();
        try {
            query(m, "H1", "FilePath = '/a'");
            fail();
        } catch (Exception e) {
            assertEquals("The variable Operation should be there in the filter", e.getMessage());
        }
        try {
            query(m, "H1", "Operation = 'PUT' AND FilePath = '/a'");
            fail();
        } catch (Exception e) {
            assertEquals("The variable Operation should be either GET or POST", e.getMessage());
        }
        // An empty filter gives no items and, like the refused filters above, sends no request.
        assertEquals(0, query(m, "H1", "").length);
        assertTrue(requests_.isEmpty());
        String[] ops = {"Get", "Post"};
        for (int i = 0; i < ops.length; i++) {
            try {
                // The filter uses GET and POST in upper case. The 404 from /missing is expected to
                // produce a message with the mixed-case name, such as "Error doing a HTTP Get
                // operation".
                query(m, "H1", "Operation = '" + ops[i].toUpperCase() + "' AND FilePath = '/missing' AND PostData = '<q/>'");
                fail();
            } catch (Exception e) {
                assertEquals("Error doing a HTTP " + ops[i] + " operation", e.getMessage());
            }
        }
    }

    @Test
    public void cachesOfTwoBagsUpdatedTogetherDoNotDeadlock() throws Exception {
        // The cache settings are set as system properties before the handlers are built, with one
        // slot and no timeout.
        System.setProperty("XmlDsa.MaxCacheSlots", "1");
        System.setProperty("XmlDsa.CacheTimeout", "0");
        Thread[] threads = new Thread[2];
        for (int i = 0; i < threads.length; i++) {
            XmlDataCacheHandler h = new XmlDataCacheHandler("B" + i);
            // Both handlers are registered through the static addCacheHandler. Each thread then
            // updates only its own handler, 20000 times.
            XmlDataCacheHandler.addCacheHandler(h);
            threads[i] = new Thread(() -> {
                for (int n = 0; n < 20000; n++)
                    h.updateXmlDataCache("r", new java.util.HashMap());
            });
            // Daemon threads keep the JVM from hanging on a deadlock once the test has failed.
            threads[i].setDaemon(true);
        }
        for (int i = 0; i < threads.length; i++)
            threads[i].start();
        for (int i = 0; i < threads.length; i++) {
            // The 20-second join turns a deadlock into a failed assertion instead of a hung test.
            threads[i].join(20000);
            assertFalse(threads[i].isAlive());
        }
    }

    @Test
    public void cacheGrowsWhenFullAndReusesTimedOutSlots() throws Exception {
        // With one slot and a 1000 ms timeout, the first query takes slot 0 (S+0). The second
        // finds slot 0 still in use and adds slot 1 (S+1). After the 1200 ms sleep, slot 0 has
        // timed out and is reused, giving S+0 again.
        XmlDsaMediator m = start(1, 1000, type("fileTypes", 1, "typeName", "S", "xmlFile", "-", "dtdFile", write("s.dtd", DTD), "prefix", "S_"));
        assertEquals("S+0", query(m, "S", XML)[0].getKey());
        assertEquals("S+1", query(m, "S", XML)[0].getKey());
        Thread.sleep(1200);
        assertEquals("S+0", query(m, "S", XML)[0].getKey());
    }
}
