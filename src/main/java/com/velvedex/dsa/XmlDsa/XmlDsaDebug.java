package com.velvedex.dsa.XmlDsa;

import com.velvedex.common.util.Debug;

/**This file contains a public static variable to
	switch on or off the debug messages*/

public class XmlDsaDebug
{

    public static boolean DEBUG = false;

    public static void println(String message) {
	if (DEBUG)
	    Debug.println(message);
    }
}
