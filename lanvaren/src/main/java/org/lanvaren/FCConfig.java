/*
 * The node's configuration: a key is read from the system properties first, then from
 * front-cache.properties in the conf folder. That file is read again whenever its modification
 * time changes, so a rule reload also sees changed switches. The conf folder is named by the
 * system property front-cache.conf (default "conf", relative to the working folder), and the
 * other configuration files (guard-rules.conf, resilience.properties) are opened from it.
 */
package org.lanvaren;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the node's settings and opens its configuration files.
 */
public final class FCConfig {

	/** System property naming the conf folder. */
	private static final String CONF_PROPERTY = "front-cache.conf";

	/** The settings file inside the conf folder. */
	private static final String PROPERTIES_FILE = "front-cache.properties";

	private static final Logger logger = LoggerFactory.getLogger(FCConfig.class);

	/** The settings last read, the file they were read from and its modification time then. */
	private static Properties properties = new Properties();
	private static File loadedFrom;
	private static long loadedModified = -1;

	private FCConfig() {
	}

	/** @return the value of the key, or null when it is set nowhere. */
	public static String getProperty(String key) {
		String value = System.getProperty(key);
		if (null!=value) return value;
		return current().getProperty(key);
	}

	/** @return the value of the key, or {@code defaultValue} when it is set nowhere. */
	public static String getProperty(String key, String defaultValue) {
		String value = getProperty(key);
		return (null!=value) ? value : defaultValue;
	}

	/**
	 * @return the named file of the conf folder, opened - the caller closes it; null when there is
	 * no such file.
	 */
	public static InputStream getConfigInputStream(String fileName) throws IOException {
		File file = new File(confFolder(), fileName);
		if (!file.isFile()) return null;
		return new FileInputStream(file);
	}

	private static File confFolder() {
		return new File(System.getProperty(CONF_PROPERTY, "conf"));
	}

	/** The settings of front-cache.properties, read again when the file changed (or went away). */
	private static synchronized Properties current() {
		File file = new File(confFolder(), PROPERTIES_FILE);
		// 0 when the file does not exist, so a removed file is noticed as well
		long modified = file.lastModified();
		if (modified==loadedModified && file.equals(loadedFrom)) return properties;

		Properties loaded = new Properties();
		if (0<modified) {
			try (InputStream is = new FileInputStream(file)) {
				loaded.load(is);
			}
			catch (IOException e) {
				logger.error("Can't read "+file+" - using the defaults", e);
			}
		}
		properties = loaded;
		loadedFrom = file;
		loadedModified = modified;
		return properties;
	}
}
