/*
 * Command-line tool that logs in a user, makes sure a named data source exists, and then registers
 * data types under it. If the data source is missing, it is created and bound to the mediator
 * class in MEDCLASSNAME; an existing one is left as it is. The base type is registered first. Then
 * each trimmed, non-blank line of the types file is registered, with the optional prefix put in
 * front. Setup failures end the run with distinct exit codes: 1 for login, 2 for creating the
 * trigger, 3 or 4 for the data source, and 5 for type loading. A single type that is refused is
 * only reported.
 */
package com.velvedex.dsa.XmlDsa;

import com.velvedex.common.util.Debug;
import com.velvedex.response.client.soapclient.SoapORBClient;
import com.velvedex.response.dsamediator.installer.AddMediatorDataSourceTrigger;
import com.velvedex.response.dsamediator.installer.AddMediatorDataTypeTrigger;
import com.velvedex.response.trigger.Trigger;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public class CreateXmlTypesHelper
{

	/**
	 * Mediator class bound to a data source that this tool has to create.
	 */
	private static final String MEDCLASSNAME = "com.velvedex.dsa.XmlDsa.XmlDsaMediator";

	public static void main(String[] args)
	{
		Debug.start(System.out);
		Debug.println("CreateXmlTypesHelper main() starts...");
		// Too few arguments also ends with exit status 0, the same status as a successful run.
		if (args.length < 5)
		{
			System.out.println("Invalid number of args");
			System.exit(0);
		}
		String userName = args[0];
		String passwd = args[1];
		String typesFileName = args[2];
		String dataSourceName = args[3];
		String baseType = args[4];
		String prefix = null;
		// The prefix is read only when exactly six arguments are given; with seven or more it
		// stays null.
		if (args.length == 6)
		{
			prefix = args[5];
		}

		AddMediatorDataSourceTrigger adsTrigger = null;
		try
		{
			Trigger.authUserBySM(userName, passwd);
		}
		catch (Exception e)
		{
			System.out.println("Could not authenticate the user " + userName);
			System.exit(1);
		}

		try
		{
			adsTrigger = new AddMediatorDataSourceTrigger();
		}
		catch (Exception e)
		{
			e.printStackTrace(System.out);
			System.exit(2);
		}
		// The same client serves the existence check below and the data-type trigger, so
		// everything runs over one connection.
		SoapORBClient orbClient = adsTrigger.getOrbClient();


		boolean exists = false;
		try
		{
			exists = orbClient.isDataSourceExists(dataSourceName);
		}
		catch (Exception e)
		{
			System.out.println("Error checking if the data source " +
										 dataSourceName + "exists");
			System.exit(3);
		}


		// An existing data source is not an error; the run goes on to add the types to it.
		if (exists == true)
		{
			System.out.println("DataSource " + dataSourceName +
									 " exists. Not adding");
		}
		else
		{
			boolean retBool = false;
			try
			{
				retBool = adsTrigger.addDirectMediatorDataSource(dataSourceName,
					MEDCLASSNAME);


			}
			catch (Exception e)
			{
				System.out.println("Error adding the dataSource " + dataSourceName);
				e.printStackTrace(System.out);
				System.exit(3);
			}

			if (retBool == false)
			{
				System.out.println("Could not add data source " + dataSourceName);
				System.exit(4);
			}
			else
			{
				System.out.println("Added the data source " + dataSourceName);
			}
		}

		AddMediatorDataTypeTrigger attrigger = new AddMediatorDataTypeTrigger
																					 (orbClient);

		try
		{
			String dataType = null;
			// A false result only prints a message, and the file types are still attempted.
			if (attrigger.addMediatorDataType(dataSourceName, baseType) == false)
			{
				System.out.println("Failed to add the data type " + baseType);
			}

			FileInputStream fis = new FileInputStream(typesFileName);
			BufferedReader br = new BufferedReader(new InputStreamReader(fis));
			String line = br.readLine();
			while (line != null)
			{
				// Blank lines are skipped; with prefix "x_", a line "  Book " is registered as
				// "x_Book".
				dataType = line.trim();
				if (dataType.equals(""))
				{
					line = br.readLine();
					continue;
				}
				if (prefix != null)
				{
					dataType = prefix + dataType;
				}
				if (attrigger.addMediatorDataType(dataSourceName, dataType) ==
					false)
				{
					System.out.println("Failed to add the data type " + dataType);
				}
				line = br.readLine();
			}
		}
		catch (Exception e)
		{
			// Any exception while reading or adding ends the run with status 5; types added before
			// the failure stay registered.
			System.out.println(
				"Error when adding the  types from file " + typesFileName);
			e.printStackTrace(System.out);
			System.exit(5);
		}

		// Exit is explicit, so the status is always 0 once loading finishes.
		System.exit(0);

	}
}
