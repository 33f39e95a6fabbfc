/*
 * Checks DTDParser and XSDParser against small schemas written to a temporary folder. Each parser
 * test writes a schema, calls startParse, and then reads back the element names, the root
 * elements, and each element's children, parent and attributes. Another test runs both parsers'
 * main methods and reads the name files they write. The last test expects startParse on a missing
 * file to throw.
 */
package com.velvedex.dsa.XmlDsa;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SchemaParserTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Only lib:shelf is listed by no other element, so it is the one root. Book's children sit
     * partly in a nested choice, (author | editor)+, which must still be collected. Editor is
     * EMPTY. The single ATTLIST for book declares id before lang, and that order is checked.
     */
    static final String DTD = "<!ELEMENT lib:shelf (book*)>\n"
        + "<!ATTLIST lib:shelf room CDATA #IMPLIED>\n"
        + "<!ELEMENT book (title, (author | editor)+)>\n"
        + "<!ATTLIST book id CDATA #REQUIRED lang CDATA #IMPLIED>\n"
        + "<!ELEMENT title (#PCDATA)>\n<!ELEMENT author (#PCDATA)>\n<!ELEMENT editor EMPTY>\n";

    /**
     * Elements get their children here in three ways: shelf by an inline complexType, book by a
     * named type declared after its use, and note by a ref to a global element. Note is global but
     * is not expected among the roots, because it is referenced from bookType.
     */
    static final String XSD = "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'>"
        + "<xs:element name='shelf'><xs:complexType><xs:sequence>"
        + "<xs:element name='book' type='bookType' maxOccurs='unbounded'/>"
        + "</xs:sequence></xs:complexType></xs:element>"
        + "<xs:complexType name='bookType'><xs:sequence>"
        + "<xs:element name='title' type='xs:string'/><xs:element ref='note'/>"
        + "</xs:sequence></xs:complexType>"
        + "<xs:element name='note' type='xs:string'/></xs:schema>";

    /**
     * TemporaryFolder.newFile throws if the name already exists in the folder, so each test passes
     * distinct names.
     */
    String write(String name, String text) throws Exception {
        File f = tmp.newFile(name);
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f.getPath();
    }

    /**
     * The set helpers compare results whose order the tests leave open; duplicates collapse.
     */
    static HashSet set(List l) {
        return new HashSet(l);
    }

    static HashSet set(String... s) {
        return new HashSet(Arrays.asList(s));
    }

    @Test
    public void dtdParserReadsChildrenParentsRootsAndAttributes() throws Exception {
        DTDParser p = new DTDParser(write("s.dtd", DTD));
        p.startParse();
        assertEquals(set("lib:shelf", "book", "title", "author", "editor"), set(p.getNodes()));
        assertEquals(Arrays.asList("lib:shelf"), p.getRootNodes());
        assertEquals(set("title", "author", "editor"), set(p.getNode("book").getChildren()));
        // A text-only element reports the literal #PCDATA as its one child.
        assertEquals(Arrays.asList("#PCDATA"), p.getNode("title").getChildren());
        // Editor declares no content of its own, yet its parent is found from book's content
        // model.
        assertEquals("book", p.getNode("editor").getParent());
        // EMPTY content must give an empty list, not null.
        assertEquals(Arrays.asList(), p.getNode("editor").getChildren());
        List attrs = p.getNode("book").getAttributes();
        assertEquals("id", ((SchemaAttribute)attrs.get(0)).getName());
        assertEquals("lang", ((SchemaAttribute)attrs.get(1)).getName());
    }

    @Test
    public void xsdParserReadsNestedTypedAndReferencedElements() throws Exception {
        XSDParser p = new XSDParser(write("s.xsd", XSD));
        p.startParse();
        assertEquals(set("shelf", "book", "title", "note"), set(p.getNodes()));
        assertEquals(Arrays.asList("shelf"), p.getRootNodes());
        assertEquals(Arrays.asList("book"), p.getNode("shelf").getChildren());
        // Book's children are reached only through its named type bookType.
        assertEquals(set("title", "note"), set(p.getNode("book").getChildren()));
        assertEquals("book", p.getNode("note").getParent());
    }

    @Test
    public void xsdParserFollowsPrefixedTypesAndRefsAndRecursion() throws Exception {
        // Types and refs carry the target namespace's t: prefix, which must be stripped to find
        // bookType, folder and note. The ref h:p is expected to add no child. Folder refers to
        // itself, so parsing must end despite the cycle, and folder is still not a root.
        XSDParser p = new XSDParser(write("p.xsd", "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' xmlns:t='urn:t' targetNamespace='urn:t'>"
            + "<xs:element name='shelf'><xs:complexType><xs:sequence>"
            + "<xs:element name='book' type='t:bookType'/><xs:element ref='t:folder'/></xs:sequence></xs:complexType></xs:element>"
            + "<xs:element name='folder'><xs:complexType><xs:sequence>"
            + "<xs:element name='file' type='xs:string'/><xs:element ref='t:folder'/></xs:sequence></xs:complexType></xs:element>"
            + "<xs:complexType name='bookType'><xs:sequence><xs:element ref='t:note'/><xs:element ref='h:p'/></xs:sequence></xs:complexType>"
            + "<xs:element name='note' type='xs:string'/></xs:schema>"));
        p.startParse();
        assertEquals(Arrays.asList("shelf"), p.getRootNodes());
        assertEquals(set("book", "folder"), set(p.getNode("shelf").getChildren()));
        assertEquals(Arrays.asList("note"), p.getNode("book").getChildren());
        assertEquals(set("file", "folder"), set(p.getNode("folder").getChildren()));
    }

    @Test
    public void toolsWriteOneElementNameALine() throws Exception {
        // Both runs write to the same path. The second assertion holds only if the XSD run
        // replaces the file rather than appending to it.
        String out = tmp.getRoot() + "/names.txt";
        // Main takes the schema path, then the output path. The expected lib_shelf shows the colon
        // of lib:shelf written as an underscore.
        DTDParser.main(new String[] {write("t.dtd", DTD), out});
        assertEquals(set("lib_shelf", "book", "title", "author", "editor"),
                     set(Files.readAllLines(new File(out).toPath())));
        XSDParser.main(new String[] {write("t.xsd", XSD), out});
        assertEquals(set("shelf", "book", "title", "note"), set(Files.readAllLines(new File(out).toPath())));
    }

    @Test(expected = Exception.class)
    public void missingSchemaIsRefused() throws Exception {
        // Either the constructor or startParse may throw; the test accepts both.
        new DTDParser(tmp.getRoot() + "/none.dtd").startParse();
    }
}
