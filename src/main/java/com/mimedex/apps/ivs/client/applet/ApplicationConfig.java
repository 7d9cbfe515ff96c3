package com.mimedex.apps.ivs.client.applet;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The configuration of the application, kept as a properties file in the user's application directory.
 * A file that does not exist yet gives an empty configuration; <code>save()</code> creates it.
 */
public class ApplicationConfig {
    private final String fileName;
    private final Properties properties = new Properties();

    public ApplicationConfig(String fileName) {
        this.fileName = fileName;
    }

    /**
     * Loads the properties from the file, if it exists.
     */
    public void load() throws IOException {
        if (!new File(fileName).isFile()) {
            return;
        }
        InputStream is = new FileInputStream(fileName);
        try {
            properties.load(is);
        }
        finally {
            is.close();
        }
    }

    /**
     * Writes the properties to the file.
     */
    public void save() throws IOException {
        OutputStream os = new FileOutputStream(fileName);
        try {
            properties.store(os, null);
        }
        finally {
            os.close();
        }
    }

    /**
     * @return the value of the property, <code>null</code> if it is not set
     */
    public String getConfigProperty(String key) {
        return properties.getProperty(key);
    }

    /**
     * @return the value of the property, <code>defaultValue</code> if it is not set
     */
    public String getConfigProperty(String key, String defaultValue) {
        return properties.getProperty(key, defaultValue);
    }

    /**
     * Sets the property; a <code>null</code> value removes it.
     */
    public void setConfigProperty(String key, String value) {
        if (value == null) {
            properties.remove(key);
        }
        else {
            properties.setProperty(key, value);
        }
    }
}
