/*
 * Loads the XML DSA configuration and registers one mediator bag for each configured XML type,
 * plus the bags that each one contains. initializeMediatorBags reads XmlDsa.properties from the
 * DSA root directory into the system properties, then sets the debug flag from them. It then reads
 * the HTTP types file and the file types file that those properties name. Each registration method
 * walks numbered property groups from 1 upward, builds an XmlHttpBag or XmlFileBag, binds it and
 * then binds its contained bags. The merge into the system properties must come first, because
 * every later lookup, including the two file paths, goes through System.getProperty.
 */
package com.velvedex.dsa.XmlDsa;

import com.velvedex.common.util.Debug;
import com.velvedex.response.common.RespException;
import com.velvedex.response.dsamediator.AbstractMediatorBag;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.util.Iterator;
import java.util.Properties;

/**
 * This is the mediator for the Xml Dsa.
 */

public class XmlDsaMediator extends XmlMediator {

    /**
     * Keys in the types files are built as prefix.N.field, for example XmlDsa.httpTypes.1.typeName
     * or XmlDsa.fileTypes.2.xmlFile.
     */
    private static final String HTTPTYPES_PREFIX = "XmlDsa.httpTypes";
    private static final String FILETYPES_PREFIX = "XmlDsa.fileTypes";


    /**
     * typeName, dtdFile, prefix and isXsd apply to both kinds of type; xmlFile applies only to
     * file types.
     */
    private static final String TYPE_NAME = "typeName";
    private static final String DTD_FILE =  "dtdFile";
    private static final String NAME_SPACE_PREFIX = "prefix";
    private static final String ISXSD = "isXsd";
    private static final String XML_FILE =  "xmlFile";

    /**
     * These suffixes, and the authentication and timeout ones below, are read only for HTTP types.
     */
    private static final String URL = "url";
    private static final String USERID = "user";
    private static final String PASSWORD = "password";
    private static final String REALM = "realm";


    private static final String AUTHHOST = "authHost";
    private static final String AUTHPORT = "authPort";
    private static final String AUTHSCHEME = "authScheme";
    private static final String CONNTIMEOUT = "connTimeout";
    private static final String RETTIMEOUT = "retTimeout";


    public XmlDsaMediator() throws Exception {
        super();
        Debug.println("XmlDsaMediator(): Starting");
    }

    public void initializeMediatorBags() {
	Properties sysProperties = System.getProperties();
	String fileSeparator = System.getProperty("file.separator");
	String baseDir = System.getProperty("base.directory");
	// With file.separator "/" and base.directory "/opt/app", the root is "/opt/app/dsa/XmlDsa" and
	// the properties file is "/opt/app/dsa/XmlDsa/XmlDsa.properties".
	String DsaRootDir = baseDir + fileSeparator + "dsa" + fileSeparator + "XmlDsa";
	Properties confProperties = new Properties();
	String propertyFile = DsaRootDir + fileSeparator + "XmlDsa.properties";
	Debug.println("XmlDsaMediator:reading properties from file: " + propertyFile);
	try (FileInputStream in = new FileInputStream(propertyFile)) {
	    confProperties.load(new BufferedInputStream(in));
	} catch (Exception e) {
            Debug.println("XmlDsaMediator.initializeMediatorBags(): Error reading " + propertyFile);
            Debug.printStackTrace(e);
            // On a read failure nothing is registered and the debug flag keeps its previous value.
            return;
        }
	// Entries from the file overwrite any system property with the same key.
	sysProperties.putAll(confProperties);
	//Root directory of the DSA
	sysProperties.put("base.XmlDsa",DsaRootDir);

	System.setProperties(sysProperties);

	// Any value other than "false", in any case, turns verbose output on, even an empty value.
	// "FALSE" turns it off and "yes" turns it on.
	String debugString = System.getProperty("XmlDsa.verboseMode");
	//Print debug messages only if the verboseMode is set and not false
	if (debugString != null && (!debugString.equalsIgnoreCase("false"))) {
	    XmlDsaDebug.DEBUG = true;
	} else {
	    XmlDsaDebug.DEBUG = false;
	}

	// Each types file is registered in its own try block, so a failure in the HTTP types does not
	// stop the file types from loading. Bags bound before a failure stay bound.
	try {
	    registerXmlHttpTypes(System.getProperty("XmlDsa.XmlHttpTypesFile"));
	} catch (Exception e) {
            Debug.println("XmlDsaMediator.initializeMediatorBags(): Error invalid Xml HTTP types");
            Debug.printStackTrace(e);
        }

	try {
	    registerXmlFileTypes(System.getProperty("XmlDsa.XmlFileTypesFile"));
	}
	catch (Exception e) {
            Debug.println("XmlDsaMediator.initializeMediatorBags(): Error invalid Xml File types");
            Debug.printStackTrace(e);
        }
    }


    /** This method will read the xml http types from the file and
     *  register the types
     *  The bags are created and bound to the mediator.
     */
    private void registerXmlHttpTypes(String path) throws Exception {

	// A missing or empty path means no HTTP types are configured, and that is not treated as an
	// error.
	if ( path == null || path.equals("") )
	    return;

	Properties xmlTypes = new Properties();

	String typeName = null;
	String url = null;
	String dtdFile = null;
	String nameSpacePrefix = null;
	String userName = null;
	String password = null;
	String realm = null;
	String isXsdString = null;
	String authHost = null;
	String authPort = null;
	String authScheme = null;
	String connTimeoutString = null;
	String retTimeoutString = null;

	// The file is loaded as standard Java properties. A read failure is rethrown as a
	// RespException, which initializeMediatorBags logs.
	try (FileInputStream in = new FileInputStream(path)) {
	    XmlDsaDebug.println("XmlDsaMediator.registerXmlHttpTypes(): Reading XmlHttpTypes from " + path);
	    xmlTypes.load(new BufferedInputStream(in));
	} catch (Exception e) {
            Debug.println("XmlDsaMediator.registerXmlHttpTypes(): Error reading " + path);
            Debug.printStackTrace(e);
            throw new RespException("Error reading the Http types file: " + path);
        }

	int count = 0;
	boolean parsingDone = false;

	// Groups are read from number 1 upward until the first number that lacks typeName, dtdFile or
	// url. With groups 1, 2 and 4, only 1 and 2 are registered.
	while (!parsingDone) {
	    count++;
	    // These defaults are reset for every group, so a port or timeout from one group never
	    // carries into the next.
	    int intAuthPort = -1;
	    int connTimeout = 0;
	    int retTimeout = 0;
	    typeName = xmlTypes.getProperty(HTTPTYPES_PREFIX + "." + count + "." + TYPE_NAME);
	    dtdFile = xmlTypes.getProperty(HTTPTYPES_PREFIX + "." + count + "." + DTD_FILE);
	    nameSpacePrefix = xmlTypes.getProperty(HTTPTYPES_PREFIX + "." + count + "." + NAME_SPACE_PREFIX);
	    url = xmlTypes.getProperty(HTTPTYPES_PREFIX + "." + count + "." + URL);
	    userName = xmlTypes.getProperty(HTTPTYPES_PREFIX + "." + count + "." + USERID);
	    password = xmlTypes.getProperty(HTTPTYPES_PREFIX + "." + count + "." + PASSWORD);
	    realm = xmlTypes.getProperty(HTTPTYPES_PREFIX + "." + count + "." + REALM);
	    isXsdString = xmlTypes.getProperty(HTTPTYPES_PREFIX + "." + count + "." + ISXSD);

	    authHost = xmlTypes.getProperty(HTTPTYPES_PREFIX + "." + count + "." + AUTHHOST);
	    authPort = xmlTypes.getProperty(HTTPTYPES_PREFIX + "." + count + "." + AUTHPORT);
	    authScheme = xmlTypes.getProperty(HTTPTYPES_PREFIX + "." + count + "." + AUTHSCHEME);
	    connTimeoutString = xmlTypes.getProperty(HTTPTYPES_PREFIX + "." + count + "." + CONNTIMEOUT);
	    retTimeoutString = xmlTypes.getProperty(HTTPTYPES_PREFIX + "." + count + "." + RETTIMEOUT);


	    if (typeName == null || dtdFile == null  || url == null) {
                XmlDsaDebug.println("XmlDsaMediator.registerXmlHttpTypes(): parsing done Read " + (count - 1) + " types from the file ");
                parsingDone = true;
                continue;
            }
            // Only values that are present get trimmed. Optional ones may stay null and are passed
            // to the bag as null.
            typeName = typeName.trim();
            url = url.trim();
            dtdFile = dtdFile.trim();

            if (nameSpacePrefix != null) {
                nameSpacePrefix = nameSpacePrefix.trim();
            }

	    if(userName != null) {
		userName = userName.trim();
	    }

	    if (password != null) {
		password = password.trim();
	    }

	    if (realm != null) {
		realm = realm.trim();
	    }

	    if (authHost != null) {
		authHost = authHost.trim();
	    }

	    // The port text is parsed as given, without trimming. "8080" gives 8080, while " 8080" or
	    // "abc" leaves -1.
	    if (authPort != null) {
		try {
		    intAuthPort = Integer.parseInt(authPort);
		}
		catch (NumberFormatException e){
                    Debug.println("XmlDsaMediator: authPort's value, " + authPort + ", is not a number. Use default value -1.");
                }
	    }

	    if (authScheme != null) {
		authScheme = authScheme.trim();
	    }

	    // Only the exact trimmed text "true" enables XSD; "True" or "yes" leave it false.
	    boolean isXsd = false;
	    if (isXsdString != null) {
		isXsdString = isXsdString.trim();
		if (isXsdString.equals("true")) {
		    isXsd = true;
		}
	    }

	    // Timeouts stay 0 when absent or not numeric, so "30s" gives 0. Like the port, they are
	    // not trimmed before parsing.
	    if (connTimeoutString != null) {
		try {
		    connTimeout = Integer.parseInt(connTimeoutString);
		}
		catch ( NumberFormatException e) {
                    Debug.println("XmlDsaMediator: connTimeout's value, " + connTimeoutString + ", is not a number. Use default value 0.");
                }
	    }

	    if (retTimeoutString != null) {
		try {
		    retTimeout = Integer.parseInt(retTimeoutString);
		} catch ( NumberFormatException e ) {
                    Debug.println("XmlDsaMediator: retTimeout's value, " + retTimeoutString + ", is not a number. Use default value 0.");
                }
	    }

	    XmlHttpBag xmlHttpBag = null;
	    try {
		xmlHttpBag = new XmlHttpBag(this, typeName, dtdFile, nameSpacePrefix, url, userName, password, realm, isXsd, authHost, intAuthPort, authScheme, connTimeout, retTimeout);
	    }
	    catch (Exception e) {
		Debug.printStackTrace(e);
		throw new RespException("Error creating Xml Http Bag for the type: " + typeName);
	    }
	    // The type's own bag is bound before the bags it contains.
	    bindMediatorBag(xmlHttpBag);
	    Iterator children = xmlHttpBag.createContainedBags().iterator();
	    XmlDsaDebug.println("XmlDsaMediator.registerXmlHttpTypes: Adding bags");
	    while (children.hasNext()) {
		bindMediatorBag((AbstractMediatorBag)children.next());
	    }
	}
    }





    /** This method will read the xml file types from the file and
     * register the xml file types
     * The bags are created and bound to the mediator.
     */
    private void registerXmlFileTypes(String path) throws Exception {
	// A missing or empty path means no file types are configured, and the method simply returns.
	if ( path == null || path.equals(""))
	    return;
	Properties xmlTypes = new Properties();

	String typeName = null;
	String xmlFile = null;
	String dtdFile = null;
	String nameSpacePrefix = null;
	String isXsdString = null;

	try (FileInputStream in = new FileInputStream(path)) {
	    XmlDsaDebug.println("XmlDsaMediator.registerXmlFileTypes(): Reading XmlFileTypes from " + path);
	    xmlTypes.load(new BufferedInputStream(in));
	} catch (Exception e) {
            Debug.println("XmlDsaMediator.registerXmlFileTypes(): Error reading " + path);
            Debug.printStackTrace(e);
            throw new RespException("Error reading the Xml File types file: " + path);
        }

	int count = 0;
	boolean parsingDone = false;

	// File types end at the first group that lacks typeName, dtdFile or xmlFile. The namespace
	// prefix is optional, and its absence is only noted in the debug output.
	while (!parsingDone) {
	    count++;
	    typeName = xmlTypes.getProperty(FILETYPES_PREFIX + "." + count + "." + TYPE_NAME);
	    dtdFile = xmlTypes.getProperty(FILETYPES_PREFIX + "." + count + "." + DTD_FILE);
	    nameSpacePrefix = xmlTypes.getProperty(FILETYPES_PREFIX + "." + count + "." + NAME_SPACE_PREFIX);
	    xmlFile = xmlTypes.getProperty(FILETYPES_PREFIX + "." + count + "." + XML_FILE);
	    isXsdString = xmlTypes.getProperty(FILETYPES_PREFIX + "." + count + "." + ISXSD);
	    if (typeName == null || dtdFile == null || xmlFile == null) {
                XmlDsaDebug.println("XmlDsaMediator.registerXmlFileTypes(): parsing done Read " + (count - 1) + " types from the file ");
                parsingDone = true;
                continue;
            }
            if (nameSpacePrefix == null) {
                XmlDsaDebug.println("XmlDsaMediator.registerXmlFileTypes(): Note:  No name space prefix defined for type " + typeName);
            }
            typeName = typeName.trim();
            xmlFile = xmlFile.trim();
            dtdFile = dtdFile.trim();

            if (nameSpacePrefix != null) {
                nameSpacePrefix = nameSpacePrefix.trim();
            }

	    boolean isXsd = false;
	    if (isXsdString != null) {
		isXsdString = isXsdString.trim();
		if (isXsdString.equals("true")) {
		    isXsd = true;
		}
	    }
	    // Unlike the HTTP path, an exception from this constructor is not wrapped; it propagates
	    // as is and also ends the walk.
	    XmlFileBag xmlFileBag = new XmlFileBag(this, typeName, xmlFile, dtdFile, nameSpacePrefix, isXsd);
	    bindMediatorBag(xmlFileBag);
	    Iterator children = xmlFileBag.createContainedBags().iterator();
	    XmlDsaDebug.println("XmlDsaMediator.registerXmlFileTypes: Adding bags");
	    while (children.hasNext()) {
		bindMediatorBag((AbstractMediatorBag)children.next());
	    }
	}
    }

}
