package com.velvedex.response.dsamediator.installer;

import com.velvedex.common.util.Debug;
import com.velvedex.response.client.soapclient.SoapORBClient;
import com.velvedex.response.common.soap.SoapCorbaTypeCustomization;
import com.velvedex.response.common.soap.SoapTypeMemento;
import com.velvedex.response.trigger.SoapTrigger;
import com.velvedex.response.trigger.Trigger;

/**
 * A Trigger that provides capability to add a type for a generic CORBA mediator
 * data source.
 * <BR>
 * The parameters passed are: 1. User 2. Password <BR>
 * 3. dataSourceName <BR>
 * 4. The dataType to be added to the dataSource
 * 
 * <BR>
 * Usage: <BR>
 * java AddMediatorDataTypeTrigger user password dataSourceName dataTypeName
 */

public class AddMediatorDataTypeTrigger extends SoapTrigger {

    private SoapORBClient _orbClient;

    private static final String IMAGE_NAME = "blueorb.gif";

    /**
     * Exit codes are 1 for fewer than four arguments or a failed login, 2 when the ORB client
     * cannot be obtained, 3 when adding throws, 4 when the data source does not exist, and 0 on
     * success. Extra arguments are ignored.
     */
    public static void main(String[] args) {

        if (args.length < 4) {
            System.out.println("Invalid number of arguments" + args.length);
            System.exit(1);
        }
        String user = args[0];
        String password = args[1];
        String dataSourceName = args[2];
        String dataTypeName = args[3];

        // authenticate the user
        try {
            Trigger.authUserBySM(user, password);
        } catch (Exception auex) {
            System.out.println("Could not authenticate the user " + user);
            System.exit(1);
        }

        // now start Debug
        Debug.start(System.out);
        // Create the AddMediatorDataTypeTrigger object
        AddMediatorDataTypeTrigger mediatorTrigger = null;
        try {
            mediatorTrigger = new AddMediatorDataTypeTrigger();
        } catch (Exception pex) {
            Debug.println("Error creating the AddMediatorDataTypeTrigger object");
            Debug.printStackTrace(pex);
            System.exit(2);
        }

        boolean result = false;
        try {
            result = mediatorTrigger.addMediatorDataType(
                    dataSourceName,
                    dataTypeName);
        } catch (Exception ex) {
            Debug.println("Could not add the dataType " + dataTypeName);
            Debug.printStackTrace(ex);
            System.exit(3);
        }
        if (result == false) {
            Debug.println("Could not add the dataType " + dataTypeName);
            System.exit(4);
        }
        System.exit(0);
    }

    public AddMediatorDataTypeTrigger() throws Exception {
        try {
            _orbClient = SoapTrigger.getSoapOrbClient();
        } catch (Exception e1) {
            Debug.println("Error getting access to SoapORBClient object");
            throw e1;
        }
        Debug.println("Got access to the SoapORBClient object");
    }

    /**
     * Lets a caller share one ORB client among several triggers without obtaining another.
     */
    public AddMediatorDataTypeTrigger(SoapORBClient client) {
        this._orbClient = client;
    }

    public SoapORBClient getOrbClient() {
        return this._orbClient;
    }

    /**
	 * This method does the grunt work in this trigger, namely adding the type
	 * to the server
	 * 
	 * @param dataSourceName the data source name in which the type would be
	 *                added
	 * @param dataTypeName the name of the type to be added.
	 * @returns boolean Whether the data type was added successfully or not
	 */
    public boolean addMediatorDataType(
            String dataSourceName,
            String dataTypeName) throws Exception {
        Debug.println("Adding the mediator data type " + dataTypeName
                + " for the data source " + dataSourceName);
        // before creating the type, see if the datasource exists
        try {
            // The data source is checked before any existing type is touched. A missing source
            // returns false and leaves an existing type in place; swapping these two blocks would
            // remove the type before bailing out.
            boolean result = this._orbClient.isDataSourceExists(dataSourceName);
            if (result == false) {
                Debug.println("Returning as DataSourceName " + dataSourceName
                        + " does not exist");
                return false;
            }
        } catch (Exception e1) {
            Debug.println("Error checking if the data source " + dataSourceName
                    + "exists");
            throw e1;
        }

        try {
            // An existing type with the same name is removed rather than reused, so rerunning
            // rebuilds the type only from the fields set below.
            if (this._orbClient.isDataTypeExists(dataTypeName)) {
                Debug.println(
                        "*********************NOTE*************************");
                Debug.println("Deleting the existing data type " + dataTypeName);
                Debug.println(
                        "**************************************************");
                this._orbClient.removeDataType(dataTypeName);
            }
        } catch (Exception e1) {
            Debug.println("Error checking if the data type " + dataTypeName
                    + "exists");
            throw e1;
        }

        SoapTypeMemento typeMemento = new SoapTypeMemento();
        SoapCorbaTypeCustomization soapCorbaMemento = new SoapCorbaTypeCustomization();

        // now set the fields for the type memento
        try {
            // Both class names are plain strings, so the compiler does not catch a rename of those
            // classes.
            typeMemento
                    .setTypeSummaryClassName(
                            "com.velvedex.response.dblayer.TypeSummary");
            typeMemento
                    .setCreateOrgNodeClassName(
                            "com.velvedex.response.corbadsa.CorbaDSAOrgNode");
            typeMemento.setName(dataTypeName);
            typeMemento.setImageName(IMAGE_NAME);
            // the datasource name is required for data type
            soapCorbaMemento
                    .getSoapAbstractDynamicTypeCustomization()
                    .getSoapDynamicTypeCustomization()
                    .setDataSourceName(dataSourceName);
            // get the typeCustomization
            soapCorbaMemento
                    .getSoapAbstractDynamicTypeCustomization()
                    .getSoapDynamicTypeCustomization()
                    .getSoapTypeCustomization()
                    .setTypeName(
                            dataTypeName
            );
            // dataTypeName is set on the memento and again on the nested type customization. The
            // customization also carries the data source name for the new type.
            typeMemento.setSoapCorbaTypeCustomization(soapCorbaMemento);
        } catch (Exception e) {
            Debug.println("Error creating the type memento for type "
                    + dataTypeName);
            throw e;
        }

        try {
            // This is the only call that creates the type. If it throws after the removal above,
            // no type named dataTypeName is left.
            this._orbClient.acceptSoapTypeMemento(typeMemento);
        } catch (Exception ex) {
            Debug.println("Error creating the type " + dataTypeName);
            Debug.printStackTrace(ex);
            throw ex;
        }
        Debug.println("Added the mediator data type " + dataTypeName);
        // False is returned only for a missing data source; every other failure is rethrown to the
        // caller.
        return true;
    }

}
// end of class AddMediatorDataTypeTrigger
