package com.velvedex.response.dsamediator.installer;

import com.velvedex.common.util.DataContainer;
import com.velvedex.common.util.Debug;
import com.velvedex.response.client.soapclient.SoapORBClient;
import com.velvedex.response.trigger.SoapTrigger;
import com.velvedex.response.trigger.Trigger;

import java.util.HashMap;

/**
 * A Trigger that provides capability to add a mediator data source to Impact
 * Server. Three kinds of mediator data sources can be added:
 * 
 * <BR>
 * 1. A direct mediator, given by the name of its mediator class.
 * 
 * <BR>
 * 2. A CORBA mediator that uses an IOR file to get the IOR of its
 * corresponding CORBA object. To instantiate this mediator, the
 * NS_OBJECT_NAME or the NAME of the CORBA object and the FILE name where the
 * IOR is stored are passed.
 * 
 * <BR>
 * 3. A CORBA mediator that uses a Name Service to get the IOR of its
 * corresponding CORBA object. To instantiate this mediator, the following
 * arguments are passed:
 * 
 * <BR>
 * NS_HOST_KEY, NS_PORT_KEY, NS_CONTEXT, NS_OBJECT_NAME
 * 
 * <BR>
 * Usage: <BR>
 * java com.velvedex.response.dsamediator.installer.AddMediatorDataSourceTrigger
 * <BR> <user> <password> DataSourceName MediatorClassName <BR> OR <BR>
 * java com.velvedex.response.dsamediator.installer.AddMediatorDataSourceTrigger
 * <BR> <user> <password> DataSourceName NS_OBJECT_NAME IOR_FILE_NAME <BR> OR <BR>
 * java com.velvedex.response.dsamediator.installer.AddMediatorDataSourceTrigger
 * <BR> <user> <password> DataSourceName NS_HOST_KEY NS_PORT_KEY NS_CONTEXT
 * NS_OBJECT_NAME <BR>
 */

public class AddMediatorDataSourceTrigger extends SoapTrigger {

    private SoapORBClient _orbClient;

    private static final String NS_HOST_KEY = "NS_HOST_KEY";

    private static final String NS_PORT_KEY = "NS_PORT_KEY";

    private static final String NS_CONTEXT = "NS_CONTEXT";

    private static final String NS_OBJECT_NAME = "NS_OBJECT_NAME";

    private static final String IOR_FILE_KEY = "IOR_FILE_LOCATION";

    private static final String MEDIATOR_CLASS_NAME = "DIRECT_MEDIATOR_CLASS_NAME";

    public static final String DATA_SOURCE_NAME = "dataSourceName";

    public static final String DATA_SOURCE_TYPE = "dataSourceType";

    /**
	 * The parameters passed are:<BR>
	 * 1. User <BR>
	 * 2. Password <BR>
	 * 3. dataSourceName <BR>
	 * 4. 1, 2 or 4 more parameters depending on the type of the mediator. The
	 * options here are: <BR>
	 * -- MediatorClassName : This is the name of the mediator class that is
	 * NOT accessed as corba object. <BR>
	 * -- NS_OBJECT_NAME  IOR_FILE_NAME : These are the name of the object and
	 * the name of the file where the IOR is stored for that object. <BR>
	 * -- NS_HOST_KEY NS_PORT_KEY NS_CONTEXT NS_OBJECT_NAME : These are the
	 * name service host, port and context and the name of the object. <BR>
	 * 
	 * @param args the args passed
	 */
    public static void main(String[] args) throws Exception {

        if (args.length < 4) {
            System.out.println("Invalid number of arguments" + args.length);
            System.exit(1);
        }
        String user = args[0];
        String password = args[1];
        String dataSourceName = args[2];

        String directClassName = null;
        String nsHostKey = null;
        String nsPortKey = null;
        String nsContext = null;
        String nsName = null;
        String iorFileName = null;
        // check whether this mediatorName is instantiated directly or that
        // it has to be accessed as a corba oject, through nameservice or
        // using an IOR file.
        if (args.length == 4) {
            // This type of mediator is to be instantiated directly
            directClassName = args[3];
        } else if (args.length == 5) {
            // The next type of mediator is the one to be accessed through
            // Ior file.
            nsName = args[3];
            iorFileName = args[4];
        } else if (args.length == 7) {
            // The next type of mediator is the one to be accessed through
            // Name service.
            nsHostKey = args[3];
            nsPortKey = args[4];
            nsContext = args[5];
            nsName = args[6];
        } else {
            System.out.println("Invalid number of arguments " + args.length);
            System.exit(2);
        }
        // authenticate the user
        try {
            Trigger.authUserBySM(user, password);
        } catch (Exception auex) {
            System.out.println("Could not authenticate the user " + user);
            System.exit(3);
        }
        // now start Debug
        Debug.start(System.out);

        // Create the AddMediatorDataSource object
        AddMediatorDataSourceTrigger mediatorTrigger = null;
        try {
            mediatorTrigger = new AddMediatorDataSourceTrigger();
        } catch (Exception e) {
            Debug.printStackTrace(e);
            System.exit(4);
        }

        boolean result = false;
        try {
            if (directClassName != null) {
                result = mediatorTrigger.addDirectMediatorDataSource(
                        dataSourceName,
                        directClassName);
            } else if (nsHostKey != null) {
                result = mediatorTrigger.addCorbaMediatorDataSource(
                        dataSourceName,
                        nsHostKey,
                        nsPortKey,
                        nsContext,
                        nsName);
            } else if (iorFileName != null) {
                result = mediatorTrigger.addCorbaMediatorDataSource(
                        dataSourceName,
                        nsName,
                        iorFileName);
            }
        } catch (Exception ex) {
            Debug.println("Error adding the dataSource " + dataSourceName);
            Debug.printStackTrace(ex);
            System.exit(5);
        }

        if (result == false) {
            Debug.println("Could not add data source " + dataSourceName);
            System.exit(6);
        }
        System.exit(0);
    }

    public AddMediatorDataSourceTrigger() throws Exception {
        try {
            _orbClient = SoapTrigger.getSoapOrbClient();
        } catch (Exception e) {
            Debug.println("Error getting access to SoapORBClient object");
            throw e;
        }
    }

    public AddMediatorDataSourceTrigger(SoapORBClient client) {
        this._orbClient = client;
    }

    public SoapORBClient getOrbClient() {
        return this._orbClient;
    }

    /**
	 * Adds a direct mediator data source, replacing an existing data source
	 * of the same name.
	 * 
	 * @param dataSourceName the name of the data source
	 * @param mediatorClassName the name of the mediator class
	 * @returns boolean
	 */
    public boolean addDirectMediatorDataSource(
            String dataSourceName,
            String mediatorClassName) throws Exception {

        try {
            if (this._orbClient.isDataSourceExists(dataSourceName)) {
                Debug.println(
                        "*********************NOTE*************************");
                Debug.println("Deleting " + dataSourceName
                        + " as it exists already");
                Debug.println(
                        "**************************************************");
                this._orbClient.removeDataSource(dataSourceName);
            }
        } catch (Exception e) {
            Debug.println("Error checking if the data source " + dataSourceName
                    + "exists");
            throw e;
        }

        DataContainer dataArgument = new DataContainer();
        HashMap paramValues = new HashMap();
        paramValues.put(DATA_SOURCE_NAME, dataSourceName);
        paramValues.put(MEDIATOR_CLASS_NAME, mediatorClassName);
        paramValues.put(
                DATA_SOURCE_TYPE,
                "DirectMediator");
        dataArgument.setData(paramValues);
        Debug.println(
                "Creating a Direct mediator data source for " + dataSourceName);
        try {
            this._orbClient.setDataSource(dataArgument);
        } catch (Exception ex) {
            Debug.println("Error setting the data source");
            Debug.printStackTrace(ex);
            throw ex;
        }
        Debug.println("Created the data source " + dataSourceName);
        return true;
    }

    /**
	 * Adds a corba mediator data source whose object IOR is read from a file,
	 * replacing an existing data source of the same name.
	 * 
	 * @param dataSourceName the name of the data source
	 * @param mediatorObjName the name of the corba object
	 * @param iorFileName the name of the file where the IOR is stored
	 * @returns boolean
	 */
    public boolean addCorbaMediatorDataSource(
            String dataSourceName,
            String mediatorObjName,
            String iorFileName) throws Exception {

        try {
            if (this._orbClient.isDataSourceExists(dataSourceName)) {
                Debug.println(
                        "*********************NOTE*************************");
                Debug.println("Deleting " + dataSourceName
                        + " as it exists already");
                Debug.println(
                        "**************************************************");
                this._orbClient.removeDataSource(dataSourceName);
            }
        } catch (Exception e) {
            Debug.println("Error checking if the data source " + dataSourceName
                    + "exists");
            throw e;
        }

        DataContainer dataArgument = new DataContainer();
        HashMap paramValues = new HashMap();
        paramValues.put(DATA_SOURCE_NAME, dataSourceName);
        paramValues.put(NS_HOST_KEY, "");
        paramValues.put(NS_PORT_KEY, "0");
        paramValues.put(NS_CONTEXT, "");
        paramValues.put(NS_OBJECT_NAME, mediatorObjName);
        paramValues.put(IOR_FILE_KEY, iorFileName);
        paramValues.put(
                DATA_SOURCE_TYPE,
                "CorbaMediator");
        dataArgument.setData(paramValues);
        Debug.println(
                "Creating a corba mediator data source with ior for "
                        + dataSourceName);
        try {
            this._orbClient.setDataSource(dataArgument);
        } catch (Exception ex) {
            Debug.println("Error setting the data source");
            Debug.printStackTrace(ex);
            throw ex;
        }
        Debug.println("Created the data source " + dataSourceName);
        return true;
    }

    /**
	 * Adds a corba mediator data source whose object is looked up through a
	 * name service, replacing an existing data source of the same name.
	 * 
	 * @param dataSourceName the name of the data source
	 * @param nsHostKey the name service host
	 * @param nsPortKey the name service port
	 * @param nsContext the name service context
	 * @param mediatorObjName the name of the corba object
	 * @returns boolean
	 */
    public boolean addCorbaMediatorDataSource(
            String dataSourceName,
            String nsHostKey,
            String nsPortKey,
            String nsContext,
            String mediatorObjName) throws Exception {

        try {
            if (this._orbClient.isDataSourceExists(dataSourceName)) {
                Debug.println(
                        "*********************NOTE*************************");
                Debug.println("Deleting " + dataSourceName
                        + " as it exists already");
                Debug.println(
                        "**************************************************");
                this._orbClient.removeDataSource(dataSourceName);
            }
        } catch (Exception e) {
            Debug.println("Error checking if the data source " + dataSourceName
                    + "exists");
            throw e;
        }

        DataContainer dataArgument = new DataContainer();
        HashMap paramValues = new HashMap();
        paramValues.put(DATA_SOURCE_NAME, dataSourceName);
        paramValues.put(NS_HOST_KEY, nsHostKey);
        paramValues.put(NS_PORT_KEY, nsPortKey);
        paramValues.put(NS_CONTEXT, nsContext);
        paramValues.put(NS_OBJECT_NAME, mediatorObjName);
        paramValues.put(IOR_FILE_KEY, "");
        paramValues.put(
                DATA_SOURCE_TYPE,
                "CorbaMediator");
        dataArgument.setData(paramValues);
        Debug.println(
                "Creating a corba mediator data source with NS for "
                        + dataSourceName);
        try {
            this._orbClient.setDataSource(dataArgument);
        } catch (Exception ex) {
            Debug.println("Error setting the data source");
            Debug.printStackTrace(ex);
            throw ex;
        }
        Debug.println("Created the data source " + dataSourceName);
        return true;
    }
}
// end of class AddMediatorDataSourceTrigger
