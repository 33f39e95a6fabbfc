/*
 * Installs a mediator setup in three stages from command-line arguments: it uploads each file in a
 * policies directory, creates one mediator data source described by a properties file, then adds
 * each data type named on a line of a text file. The user is authenticated before the
 * AddPolicyTrigger constructor obtains the SOAP client. The data source and data type triggers
 * then reuse that client, so the policy trigger must exist before them. A failed policy or data
 * type is logged and the run moves on. Data source errors and errors reading the types file end
 * the process, each with its own exit code.
 */
package com.velvedex.response.dsamediator.installer;

import com.velvedex.common.util.Debug;
import com.velvedex.response.trigger.Trigger;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Properties;

/**
 * 
 * A Trigger class that accepts the policy, datasource and the types. The file
 * names are passed to this object.
 */

public class AutoDsaMediatorInstaller {

    public static void main(String[] args) {

        if (args.length < 5) {
            System.out.println("Invalid number of arguments" + args.length);
            System.exit(1);
        }
        String user = args[0];
        String password = args[1];
        // Argument order is user, password, data source properties file, data types file, policies
        // directory, then an optional log file; the types file comes before the directory.
        String dataSourceFileName = args[2];
        String mediatorPoliciesDirectory = args[4];
        String dataTypesInfoFileName = args[3];
        String logFileName = null; // By default print the data on the stdout

        // now if there is any more argument given, consider it as the
        // logFileName
        if (args.length == 6) {
            // A log file is used only when there are exactly six arguments; with seven or more,
            // the extras are ignored and output goes to stdout.
            logFileName = args[5];
        }
        // now start Debug
        if (logFileName == null) {
            // then print on stdout
            Debug.start(System.out);
        } else {
            System.out.println("Writing the output to the file " + logFileName);
            // If the log file cannot be opened, the error goes to stdout, Debug.start is not
            // called on this path, and the run still continues to authentication.
            try {
                Debug.start(new PrintStream(new FileOutputStream(logFileName)));
            } catch (Exception e1) {
                System.out.println("Error writing to the file");
                e1.printStackTrace(System.out);
            }
        }

        // authenticate the user
        try {
            // Authentication is done before any trigger is created, so it comes before the
            // constructor's SoapTrigger.getSoapOrbClient call.
            Trigger.authUserBySM(user, password);
        } catch (Exception auex) {
            System.out.println("Could not authenticate the user " + user);
            System.exit(1);
        }

        // add the policy now
        // Create the AddPolicyTrigger  object
        AddPolicyTrigger policyTrigger = null;
        try {
            policyTrigger = new AddPolicyTrigger();
        } catch (Exception pex) {
            Debug.println("Error creating the AddPolicyTrigger object");
            Debug.printStackTrace(pex);
            System.exit(2);
        }

        // now read the policy dir and add each file
        String[] policyFileNamesList =
                new File(mediatorPoliciesDirectory).list();
        // File.list returns null when the path is not a readable directory; then no policies are
        // uploaded, but the data source and types are still processed.
        if (policyFileNamesList == null) {
            Debug.println("Invalid policies directory "
                    + mediatorPoliciesDirectory);
            Debug.println("No policies are being added");
        } else {
            // this is a valid policyFileNamesList
            Debug.println("Adding policies from the dir "
                    + mediatorPoliciesDirectory);

            boolean result = false;
            for (int i = 0; i < policyFileNamesList.length; i++) {
                try {
                    // With checkExisting true, a policy of the same name is deleted before upload.
                    // The name is the file name up to ".ipl": for example, "ping.ipl" becomes
                    // policy "ping", while "readme.txt" returns false and is only logged.
                    result = policyTrigger.addPolicy(
                            mediatorPoliciesDirectory
                                    + System.getProperty("file.separator")
                                    + policyFileNamesList[i],
                            true);
                } catch (Exception e) {
                    Debug.println("Exception when adding the policy from file "
                            + policyFileNamesList[i]);
                    Debug.printStackTrace(e);
                }
                if (result == false) {
                    Debug.println("Error when the adding the policy from file "
                            + policyFileNamesList[i]);
                }
            }
        }

        // Now add a datasource
        AddMediatorDataSourceTrigger dataSourceTrigger =
                new AddMediatorDataSourceTrigger(policyTrigger.getOrbClient());

        // now read the data source file for the data source info
        // format:
        // DataSourceName=<DataSourceName>
        // DirectMediatorClassName=<ClassName>
        // NsHostKey=<host>
        // NsPortKey=<port>
        // NsContext=<context>
        // NsObjectName=<name>
        // IorFileName=<file>
        Properties dataSourceInfo = new Properties();
        try {
            // Properties.load reads key=value lines using the keys in the format comment above; a
            // missing or unreadable file ends the run with exit code 3, before any data source is
            // touched.
            dataSourceInfo.load(
                    new BufferedInputStream(
                            new FileInputStream(dataSourceFileName)));
        } catch (Exception e) {
            Debug.println("Error reading data source info from file "
                    + dataSourceFileName);
            Debug.printStackTrace(e);
            System.exit(3);
        }
        // now set the values
        String dataSourceName = dataSourceInfo.getProperty("DataSourceName");
        String mediatorClassName = dataSourceInfo.getProperty("DirectMediatorClassName");
        String nsHostKey = dataSourceInfo.getProperty("NsHostKey");
        String nsPortKey = dataSourceInfo.getProperty("NsPortKey");
        String nsContext = dataSourceInfo.getProperty("NsContext");
        String nsObjectName = dataSourceInfo.getProperty("NsObjectName");
        String iorFileName = dataSourceInfo.getProperty("IorFileName");

        // A missing or blank DataSourceName stops the run with exit code 4, because both the data
        // source and every data type depend on it.
        if (dataSourceName == null || dataSourceName.trim().equals("")) {
            Debug.println("Invalid data source name. Exiting");
            System.exit(4);
        }
        boolean result = false;
        // The data source kind is chosen in this order: a non-blank DirectMediatorClassName wins,
        // then a non-blank IorFileName, otherwise the name-service form. For example,
        // DataSourceName=X, NsObjectName=Obj and IorFileName=obj.ior lead to
        // addCorbaMediatorDataSource(X, Obj, obj.ior).
        if (mediatorClassName == null || mediatorClassName.trim().equals("")) {
            // then perhaps it is either of the IOR or Ns mediators
            if (iorFileName == null || iorFileName.trim().equals("")) {
                // all parameter it is
                try {
                    // In the name-service form, the NS values are passed as read, so any key
                    // absent from the file arrives as null.
                    result = dataSourceTrigger.addCorbaMediatorDataSource(
                            dataSourceName,
                            nsHostKey,
                            nsPortKey,
                            nsContext,
                            nsObjectName);
                } catch (Exception e) {
                    Debug.println(
                            "Exception when adding corba mediator data source  with NS for "
                                    + dataSourceName);
                    // Exit codes tell the branches apart: 7 for the name-service form, 6 for the
                    // IOR form and 5 for the direct form.
                    System.exit(7);
                }
            } else {
                try {
                    result = dataSourceTrigger.addCorbaMediatorDataSource(
                            dataSourceName,
                            nsObjectName,
                            iorFileName);
                } catch (Exception e) {
                    Debug.println(
                            "Exception when adding corba mediator data source "
                                    + dataSourceName);
                    System.exit(6);
                }
            }
        } else {
            try {
                result = dataSourceTrigger.addDirectMediatorDataSource(
                        dataSourceName,
                        mediatorClassName);
            } catch (Exception e) {
                Debug.println(
                        "Exception when adding direct mediator data source "
                                + dataSourceName);
                System.exit(5);
            }
        }

        // A false result is only logged; the run still goes on to add the data types.
        if (result == false) {
            Debug.println("The mediator data source " + dataSourceName
                    + " not added");
        }

        // add data types now
        AddMediatorDataTypeTrigger dataTypeTrigger =
                new AddMediatorDataTypeTrigger(policyTrigger.getOrbClient());

        // The file holds one type name per line; each name is trimmed and blank lines are skipped.
        // Each type is bound to dataSourceName and replaces an existing type of the same name. An
        // exception on any line ends the run with exit code 8: types added on earlier lines stay,
        // and later lines are never read.
        try {
            FileInputStream fileIn = new FileInputStream(dataTypesInfoFileName);
            BufferedReader reader =
                    new BufferedReader(new InputStreamReader(fileIn));
            String dataTypeName = reader.readLine();
            while (dataTypeName != null) {
                // set it and read for the next iteration
                dataTypeName = dataTypeName.trim();
                if (dataTypeName.equals("")) {
                    dataTypeName = reader.readLine();
                    continue;
                }
                result = dataTypeTrigger.addMediatorDataType(
                        dataSourceName,
                        dataTypeName);
                // addMediatorDataType returns false when the data source does not exist, so every
                // line then logs this message.
                if (result == false) {
                    Debug.println("Failed to add the data type " + dataTypeName);
                }
                dataTypeName = reader.readLine();
            }
        } catch (Exception e) {
            Debug.println("Error when adding the  types from file "
                    + dataTypesInfoFileName);
            Debug.printStackTrace(e);
            System.exit(8);
        }

        // all done, exit succesfully now
        System.exit(0);
    }
}
// end of class AutoDsaMediatorInstaller
