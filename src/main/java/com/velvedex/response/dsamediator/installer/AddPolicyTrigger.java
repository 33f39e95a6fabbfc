package com.velvedex.response.dsamediator.installer;

import com.velvedex.common.util.Debug;
import com.velvedex.response.client.soapclient.SoapORBClient;
import com.velvedex.response.trigger.SoapTrigger;
import com.velvedex.response.trigger.Trigger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * A Trigger class to accept the policies from a file.
 */

public class AddPolicyTrigger extends SoapTrigger {

    private SoapORBClient _orbClient;

    /**
     * Exit codes are 10 for fewer than three arguments, 1 for a failed login, 2 when the ORB
     * client cannot be obtained, 3 when adding throws, 4 when the file name is rejected, and 0 on
     * success.
     */
    public static void main(String[] args) {

        if (args.length < 3) {
            System.out.println("Invalid number of input args");
            System.exit(10);
        }
        String user = args[0];
        String password = args[1];
        String policyFileName = args[2];
        Debug.println("Adding the policy from the file " + policyFileName);

        // authenticate the user
        try {
            Trigger.authUserBySM(user, password);
        } catch (Exception auex) {
            System.out.println("Could not authenticate the user " + user);
            System.exit(1);
        }

        // now start Debug
        Debug.start(System.out);
        // Create the AddPolicyTrigger object
        AddPolicyTrigger policyTrigger = null;
        try {
            policyTrigger = new AddPolicyTrigger();
        } catch (Exception pex) {
            Debug.println("Error creating the AddPolicyTrigger object");
            Debug.printStackTrace(pex);
            System.exit(2);
        }

        boolean result = false;
        try {
            result = policyTrigger.addPolicy(policyFileName);
        } catch (Exception ex) {
            Debug.println("Could not add the policy in the file "
                    + policyFileName);
            Debug.printStackTrace(ex);
            System.exit(3);
        }
        if (result == false) {
            Debug.println("Could not add the policy in the file "
                    + policyFileName);
            System.exit(4);
        }
        System.exit(0);
    }

    public AddPolicyTrigger() throws Exception {
        try {
            _orbClient = SoapTrigger.getSoapOrbClient();
        } catch (Exception e) {
            Debug.println("Error getting access to SoapORBClient object");
            throw e;
        }
        Debug.println("Got access to the SoapORBClient object");
    }

    /**
     * Lets the installer reuse one ORB client; the argument is not checked.
     */
    public AddPolicyTrigger(SoapORBClient client) throws Exception {
        this._orbClient = client;
    }

    public SoapORBClient getOrbClient() {
        return this._orbClient;
    }

    /**
	 * Accepts the policy file from the file and uploads it. No check is made
	 * here whether the policy already exists in impact server; use the other
	 * method addPolicy below for that.
	 * 
	 * @param fileName the name of the file containing the policy to be
	 *                uploaded.
	 * @returns boolean
	 */
    public boolean addPolicy(String fileName) throws Exception {
        // Returns false only when the file name yields no policy name. Reading and upload failures
        // are rethrown.
        String policyName = null;
        Debug.println("AddPolicyTrigger.addPolicy(): Adding the policy from the file "
                + fileName);
        try {
            policyName = AddPolicyTrigger.getPolicyNameFromFileName(fileName);
            if (policyName == null || "null".equalsIgnoreCase(policyName)) {
                Debug.println("Error adding the policy from file " + fileName);
                return false;
            }
            // read the policy file now
            StringBuffer policyBuffer = AddPolicyTrigger.readFile(fileName);

            // The name returned by the client replaces the one derived from the file name, so the
            // log line shows the returned name.
            policyName = this._orbClient.addPolicy(
                    policyName,
                    policyBuffer.toString(),
                    true,
                    true);
            Debug.println("Added the policy " + policyName);
        } catch (Exception e) {
            Debug.println("Failed to add the policy " + policyName);
            throw e;
        }
        return true;
    }

    /**
	 * Accepts the policy file from the file and uploads it. 
	 *
	 * @param fileName the name of the file containing the policy to be
	 *                uploaded.
     * @param checkExisting first checks, if the policy already exists in the server 
	 * @returns boolean
	 */
    public boolean addPolicy(
            String fileName,
            boolean checkExisting) throws Exception {
        String policyName = null;

        if (checkExisting) {
            try {
                policyName = AddPolicyTrigger.getPolicyNameFromFileName(fileName);
                if (policyName == null || "null".equalsIgnoreCase(policyName)) {
                    Debug.println("Error adding the policy from file "
                            + fileName);
                    return false;
                }
            } catch (Exception ex) {
                Debug.println("Exception when getting the policy name from the policy file name "
                        + fileName);
                throw ex;
            }

            boolean res = false;
            try {
                // If the existence check throws, res stays false and the upload below still goes
                // ahead.
                res = this._orbClient.isPolicyExist(policyName);
            } catch (Exception ex1) {
                Debug.println("Failed when checking if the policy " + policyName
                        + "exists in Impact");
            }

            if (res) {
                // first delete the existing policy
                Debug.println(
                        "*********************NOTE*************************");
                Debug.println("Deleting the existing policy " + policyName);
                Debug.println(
                        "**************************************************");

                try {
                    // A failed delete is only logged; the upload is still attempted afterwards.
                    this._orbClient.deletePolicy(policyName);
                } catch (Exception ex) {
                    Debug.println("Failed when deleting the policy " + policyName);
                }
            }
        }
        // finally add the policy
        return addPolicy(fileName);
    }

    /**
	 * Gets the name of the Policy from the policy file name. Policy File names
	 * are of the format <POLICYNAME>.ipl <BR>
	 * 
	 * @param fileName the name of the file containing the policy
	 * @returns policyName
	 */
    private static String getPolicyNameFromFileName(String fileName)
            throws Exception {
        String policyName = null;

        try {
            File file = new File(fileName);
            String mediatorPolicyFileName = file.getName();
            // Only the base name is searched, and lastIndexOf matches anywhere in it.
            // "dir/Foo.ipl" gives "Foo" and so does "Foo.ipl.bak", while "Foo.IPL" is rejected
            // because the match is case-sensitive.
            int index = mediatorPolicyFileName.lastIndexOf(".ipl");
            if (index == -1) {
                Debug.println(fileName
                        + " is not of type IPL. Aborting upload");
                return null;
            }
            policyName = mediatorPolicyFileName.substring(0, index);

            // A base name spelled "null" in any letter case, such as "NULL.ipl", is refused.
            if (policyName == null || "null".equalsIgnoreCase(policyName)) {
                Debug.println("illegal policyName " + policyName + " aborting");
                return null;
            }
        } catch (Exception e) {
            Debug.println("Error getting the policy name from the file name "
                    + fileName);
            throw e;
        }
        return policyName;
    }

    /**
	 * Reads a file and returns its lines in a StringBuffer.
	 */
    private static StringBuffer readFile(String fileName) throws IOException {
        StringBuffer mediatorPolicyBuffer = new StringBuffer("");
        FileInputStream fileIn = new FileInputStream(fileName);

        BufferedReader reader = new BufferedReader(new InputStreamReader(fileIn));

        try {
            String currLine = reader.readLine();
            while (currLine != null) {
                // Lines are rejoined with "\n", so CRLF endings become LF and a last line without
                // a newline gains one. Bytes are decoded with the platform default charset.
                mediatorPolicyBuffer.append(currLine + "\n");
                currLine = reader.readLine();
            }
        } finally {
            reader.close();
        }
        return mediatorPolicyBuffer;
    }
}
// end of class AddPolicyTrigger
