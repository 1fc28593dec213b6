package es.obnedor.eefrmwrk.config;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Settings of the program: each configuration file loaded from the classpath is added to the
 * settings already loaded.
 */
public class ConfigFile {

	private static final Properties params = new Properties();

	/**
	 * Loads a properties file from the classpath
	 * @param fileName name of the properties file
	 * @throws IOException the file was not found or could not be read
	 */
	public ConfigFile(String fileName) throws IOException {
		try (InputStream in = ConfigFile.class.getClassLoader().getResourceAsStream(fileName)) {
			if (in == null) {
				throw new IOException("Configuration file " + fileName + " not found in classpath");
			}
			params.load(in);
		}
	}

	/**
	 * @param key name of the property
	 * @return the value of the property, or null if it is not loaded
	 */
	public static String getStringParam(String key) {
		return params.getProperty(key);
	}
}
