// Stand-in for the Impact platform's configuration repository: a key of the
// properties file <base.directory>/etc/<file>.
package com.velvedex.response.dblayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

public class ConfigRepository {
    public static String getProperty(String file, String key, String defaultValue) {
        Properties props = new Properties();
        File path = new File(new File(System.getProperty("base.directory"), "etc"), file);
        try {
            InputStream in = new FileInputStream(path);
            try {
                props.load(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            return defaultValue;
        }
        return props.getProperty(key, defaultValue);
    }
}
