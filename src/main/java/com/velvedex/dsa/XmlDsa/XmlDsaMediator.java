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

    private static final String HTTPTYPES_PREFIX = "XmlDsa.httpTypes";
    private static final String FILETYPES_PREFIX = "XmlDsa.fileTypes";


    private static final String TYPE_NAME = "typeName";
    private static final String DTD_FILE =  "dtdFile";
    private static final String NAME_SPACE_PREFIX = "prefix";
    private static final String ISXSD = "isXsd";
    private static final String XML_FILE =  "xmlFile";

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
	String DsaRootDir = new StringBuffer().append(baseDir).append(fileSeparator).append("dsa").append(fileSeparator).append("XmlDsa").toString();
	Properties confProperties = new Properties();
	String propertyFile = new StringBuffer().append(DsaRootDir).append(fileSeparator).append("XmlDsa.properties").toString();
	Debug.println(new StringBuffer().append("XmlDsaMediator:reading properties from file: ").append(propertyFile).toString());
	try (FileInputStream in = new FileInputStream(propertyFile)) {
	    confProperties.load(new BufferedInputStream(in));
	} catch (Exception e) {
            Debug.println(new StringBuffer().append("XmlDsaMediator.initializeMediatorBags(): Error reading ").append(propertyFile).toString());
            Debug.printStackTrace(e);
            return;
        }
	sysProperties.putAll(confProperties);
	//Root directory of the DSA
	sysProperties.put("base.XmlDsa",DsaRootDir);

	System.setProperties(sysProperties);

	String debugString = System.getProperty("XmlDsa.verboseMode");
	//Print debug messages only if the verboseMode is set and not false
	if (debugString != null && (!debugString.equalsIgnoreCase("false"))) {
	    XmlDsaDebug.DEBUG = true;
	} else {
	    XmlDsaDebug.DEBUG = false;
	}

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

	try (FileInputStream in = new FileInputStream(path)) {
	    XmlDsaDebug.println(new StringBuffer().append("XmlDsaMediator.registerXmlHttpTypes(): Reading XmlHttpTypes from ").append(path).toString());
	    xmlTypes.load(new BufferedInputStream(in));
	} catch (Exception e) {
            Debug.println(new StringBuffer().append("XmlDsaMediator.registerXmlHttpTypes(): Error reading ").append(path).toString());
            Debug.printStackTrace(e);
            throw new RespException(new StringBuffer().append("Error reading the Http types file: ").append(path).toString());
        }

	int count = 0;
	boolean parsingDone = false;

	while (!parsingDone) {
	    count++;
	    int intAuthPort = -1;
	    int connTimeout = 0;
	    int retTimeout = 0;
	    typeName = xmlTypes.getProperty(new StringBuffer().append(HTTPTYPES_PREFIX).append(".").append(count).append(".").append(TYPE_NAME).toString());
	    dtdFile = xmlTypes.getProperty(new StringBuffer().append(HTTPTYPES_PREFIX).append(".").append(count).append(".").append(DTD_FILE).toString());
	    nameSpacePrefix = xmlTypes.getProperty(new StringBuffer().append(HTTPTYPES_PREFIX).append(".").append(count).append(".").append(NAME_SPACE_PREFIX).toString());
	    url = xmlTypes.getProperty(new StringBuffer().append(HTTPTYPES_PREFIX).append(".").append(count).append(".").append(URL).toString());
	    userName = xmlTypes.getProperty(new StringBuffer().append(HTTPTYPES_PREFIX).append(".").append(count).append(".").append(USERID).toString());
	    password = xmlTypes.getProperty(new StringBuffer().append(HTTPTYPES_PREFIX).append(".").append(count).append(".").append(PASSWORD).toString());
	    realm = xmlTypes.getProperty(new StringBuffer().append(HTTPTYPES_PREFIX).append(".").append(count).append(".").append(REALM).toString());
	    isXsdString = xmlTypes.getProperty(new StringBuffer().append(HTTPTYPES_PREFIX).append(".").append(count).append(".").append(ISXSD).toString());

	    authHost = xmlTypes.getProperty(new StringBuffer().append(HTTPTYPES_PREFIX).append(".").append(count).append(".").append(AUTHHOST).toString());
	    authPort = xmlTypes.getProperty(new StringBuffer().append(HTTPTYPES_PREFIX).append(".").append(count).append(".").append(AUTHPORT).toString());
	    authScheme = xmlTypes.getProperty(new StringBuffer().append(HTTPTYPES_PREFIX).append(".").append(count).append(".").append(AUTHSCHEME).toString());
	    connTimeoutString = xmlTypes.getProperty(new StringBuffer().append(HTTPTYPES_PREFIX).append(".").append(count).append(".").append(CONNTIMEOUT).toString());
	    retTimeoutString = xmlTypes.getProperty(new StringBuffer().append(HTTPTYPES_PREFIX).append(".").append(count).append(".").append(RETTIMEOUT).toString());


	    if (typeName == null || dtdFile == null  || url == null) {
                XmlDsaDebug.println(new StringBuffer().append("XmlDsaMediator.registerXmlHttpTypes(): parsing done Read ").append(count -1).append(" types from the file ").toString());
                parsingDone = true;
                continue;
            }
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

	    if (authPort != null) {
		try {
		    intAuthPort = Integer.parseInt(authPort);
		}
		catch (NumberFormatException e){
                    Debug.println(new StringBuffer().append("XmlDsaMediator: authPort's value, ").append(authPort).append(", is not a number. Use default value -1.").toString());
                }
	    }

	    if (authScheme != null) {
		authScheme = authScheme.trim();
	    }

	    boolean isXsd = false;
	    if (isXsdString != null) {
		isXsdString = isXsdString.trim();
		if (isXsdString.equals("true")) {
		    isXsd = true;
		}
	    }

	    if (connTimeoutString != null) {
		try {
		    connTimeout = Integer.parseInt(connTimeoutString);
		}
		catch ( NumberFormatException e) {
                    Debug.println(new StringBuffer().append("XmlDsaMediator: connTimeout's value, ").append(connTimeoutString).append(", is not a number. Use default value 0.").toString());
                }
	    }

	    if (retTimeoutString != null) {
		try {
		    retTimeout = Integer.parseInt(retTimeoutString);
		} catch ( NumberFormatException e ) {
                    Debug.println(new StringBuffer().append("XmlDsaMediator: retTimeout's value, ").append(retTimeoutString).append(", is not a number. Use default value 0.").toString());
                }
	    }

	    XmlHttpBag xmlHttpBag = null;
	    try {
		xmlHttpBag = new XmlHttpBag(this, typeName, dtdFile, nameSpacePrefix, url, userName, password, realm, isXsd, authHost, intAuthPort, authScheme, connTimeout, retTimeout);
	    }
	    catch (Exception e) {
		Debug.printStackTrace(e);
		throw new RespException(new StringBuffer().append("Error creating Xml Http Bag for the type: ").append(typeName).toString());
	    }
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
	if ( path == null || path.equals(""))
	    return;
	Properties xmlTypes = new Properties();

	String typeName = null;
	String xmlFile = null;
	String dtdFile = null;
	String nameSpacePrefix = null;
	String isXsdString = null;

	try (FileInputStream in = new FileInputStream(path)) {
	    XmlDsaDebug.println(new StringBuffer().append("XmlDsaMediator.registerXmlFileTypes(): Reading XmlFileTypes from ").append(path).toString());
	    xmlTypes.load(new BufferedInputStream(in));
	} catch (Exception e) {
            Debug.println(new StringBuffer().append("XmlDsaMediator.registerXmlFileTypes(): Error reading ").append(path).toString());
            Debug.printStackTrace(e);
            throw new RespException(new StringBuffer().append("Error reading the Xml File types file: ").append(path).toString());
        }

	int count = 0;
	boolean parsingDone = false;

	while (!parsingDone) {
	    count++;
	    typeName = xmlTypes.getProperty(new StringBuffer().append(FILETYPES_PREFIX).append(".").append(count).append(".").append(TYPE_NAME).toString());
	    dtdFile = xmlTypes.getProperty(new StringBuffer().append(FILETYPES_PREFIX).append(".").append(count).append(".").append(DTD_FILE).toString());
	    nameSpacePrefix = xmlTypes.getProperty(new StringBuffer().append(FILETYPES_PREFIX).append(".").append(count).append(".").append(NAME_SPACE_PREFIX).toString());
	    xmlFile = xmlTypes.getProperty(new StringBuffer().append(FILETYPES_PREFIX).append(".").append(count).append(".").append(XML_FILE).toString());
	    isXsdString = xmlTypes.getProperty(new StringBuffer().append(FILETYPES_PREFIX).append(".").append(count).append(".").append(ISXSD).toString());
	    if (typeName == null || dtdFile == null || xmlFile == null) {
                XmlDsaDebug.println(new StringBuffer().append("XmlDsaMediator.registerXmlFileTypes(): parsing done Read ").append(count -1).append(" types from the file ").toString());
                parsingDone = true;
                continue;
            }
            if (nameSpacePrefix == null) {
                XmlDsaDebug.println(new StringBuffer().append("XmlDsaMediator.registerXmlFileTypes(): Note:  No name space prefix defined for type ").append(typeName).toString());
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
