/*
 * Loads client settings once from the classpath properties file and exposes them through the
 * getters of a single shared instance. The private constructor reads the file into a resource
 * bundle. It then resolves each setting through getValue, getIntegerValue or getAbsoluteValue,
 * which fall back to a built-in default when the bundle is absent or the key is missing. Relative
 * file paths are anchored to the directory that holds the properties file. getTimeoutMsForServices
 * reads the bundle again on every call to build per-service timeouts in milliseconds.
 */
package sole.client;

import it.cup2000.utils.StringUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

import sole.client.dao.H2DAOImpl;
import sole.client.transport.HttpTransport;
import sole.client.transport.smartcard.SmartcardTransport;

public class ClientConfig {

	// logger
	private final static Logger logger = Logger.getLogger(ClientConfig.class
			.getName());

	// file name
	private final static String FILE_NAME = "/conf/sole.properties";
	// property names
	private static final String DAO_CLASS_PROPERTY = "daoclass";
	private static final String TRANSPORT_CLASS_PROPERTY = "transportclass";

	private static final String DBPATH_PROPERTY = "dbPath";
	private static final String DBNAME_PROPERTY = "dbName";
	private static final String DBOPTIONS_PROPERTY = "dbOptions";

	private static final String DBUSERNAME_PROPERTY = "dbusername";
	private static final String DBPASSWORD_PROPERTY = "dbpassword";

	private static final String WEBSERVICEURL_PROPERTY = "webserviceurl";

	private static final String CONNECTION_TIMEOUT_PROPERTY = "connectionTimeout";

	private static final String KEYSTORE_PROPERTY = "keyStore";

	private static final String KEYSTORE_PASSWORD_PROPERTY = "keyStorePassword";

	private static final String TRUSTSTORE_PROPERTY = "trustStore";
	private static final String TRUSTSTORE_PASSWORD_PROPERTY = "trustStorePassword";

	private static final String SMARTCARD_PROVIDER = "smartcardprovider";

	private static final String WS_INVOKER_PROPERTY = "wsInvoker";
	private static final String WS_ROLE_PROPERTY = "wsRole";

	private final static int DEFAULT_TIMEOUT_S = 15;
	private final static String DEFAULT_DBPASSWORD = "sole";
	private final static String DEFAULT_DBUSERNAME = "sole";
	private final static String DEFAULT_DB_PATH = "../../data";
	private final static String DEFAULT_DB_NAME = "sole";
	private final static String DEFAULT_DB_OPTIONS = "TRACE_LEVEL_FILE=0";

	private final static String TESTTRANSPORT_CLASS_PROPERTY = "testtransportclass";
	private static final String DEFAULT_WS_INVOKER_PD = "PD";
	private static final String DEFAULT_WS_ROLE_MMG = "MMG";

	// fields
	private ResourceBundle properties;
	private final String dbPath;
	private final String dbName;
	private final String dbOptions;
	private File configFile;
	private final String transportClass;
	private final String testTransportClass;
	private final String daoClass;
	private final String dbUsername;
	private final String dbPassword;
	private String keyStore;
	private String keyStorePassword;
	private String trustStore;
	private String trustStorePassword;
	private final File parentDir;
	private String webserviceurl;
	private int connectionTimeout;
	private final String wsInvoker;
	private final String wsRole;

	private final String smartcardProvider;

	private static final String TIMEOUT_PREFIX = "timeout";

	/**
	 * Lazy holder: the JVM initialises this class, and so runs the constructor, only on the first
	 * getInstance call, and class initialisation makes that happen once even under concurrent
	 * calls. If the constructor throws, that first call fails with an ExceptionInInitializerError.
	 */
	private static final class InstanceHolder {
		private static final ClientConfig INSTANCE = new ClientConfig();
	}

	private ClientConfig() {
		long start = System.currentTimeMillis();
		logger.warn("ClientConfig: inizio costruzione");
		try {
			// A missing resource aborts construction. A read failure below is handled differently:
			// it only leaves properties null, so every setting takes its default.
			URL configUrl = getClass().getResource(FILE_NAME);
			if (configUrl == null) {
				throw new RuntimeException("Classpath file non trovato " + FILE_NAME);
			} else {
				try {
					logger.debug("Loading config file: " + configUrl);
					try {
						// When the URL is not a valid URI, its raw path is used instead;
						// configFile is needed to find parentDir.
						configFile = new File(configUrl.toURI());
					} catch (URISyntaxException e) {
						configFile = new File(configUrl.getPath());
					}
					InputStream is = configUrl.openStream();
					try {
						properties = new PropertyResourceBundle(is);
					} finally {
						// The stream is closed whether or not parsing succeeded, and a failure
						// while closing is ignored.
						try {
							is.close();
						} catch (IOException ioe) {
							// doing nothing here.
						}
					}
				} catch (MissingResourceException mre) {
					properties = null;
				} catch (FileNotFoundException fnfe) {
					// file non trovato
					properties = null;
				} catch (IOException ioe) {
					properties = null;
				}
			}
			// parentDir must be set before the path settings below, because getAbsolutePath
			// resolves against it; it is taken from configFile even when loading failed.
			parentDir = configFile.getParentFile();
			// Example: with the file at /app/conf/sole.properties and no dbPath key, the default
			// "../../data" becomes /app/conf/../../data.
			dbPath = getAbsoluteValue(DBPATH_PROPERTY, DEFAULT_DB_PATH);
			dbName = getValue(DBNAME_PROPERTY, DEFAULT_DB_NAME);
			dbOptions = getValue(DBOPTIONS_PROPERTY, DEFAULT_DB_OPTIONS);
			transportClass = getValue(TRANSPORT_CLASS_PROPERTY, SmartcardTransport.class.getName());
			testTransportClass = getValue(TESTTRANSPORT_CLASS_PROPERTY, HttpTransport.class.getName());
			daoClass = getValue(DAO_CLASS_PROPERTY,	H2DAOImpl.class.getName());
			dbUsername = getValue(DBUSERNAME_PROPERTY, DEFAULT_DBUSERNAME);
			dbPassword = getValue(DBPASSWORD_PROPERTY, DEFAULT_DBPASSWORD);
			// Uses the one-argument getValue, so a missing key yields an empty string rather than
			// null; the same holds for both passwords below.
			webserviceurl = getValue(WEBSERVICEURL_PROPERTY);
			connectionTimeout = getIntegerValue(CONNECTION_TIMEOUT_PROPERTY,
					DEFAULT_TIMEOUT_S);
			// With a null default, keyStore and trustStore stay null when their keys are missing,
			// because getAbsolutePath passes null through unchanged.
			keyStore = getAbsoluteValue(KEYSTORE_PROPERTY, null);
			keyStorePassword = getValue(KEYSTORE_PASSWORD_PROPERTY);
			trustStore = getAbsoluteValue(TRUSTSTORE_PROPERTY, null);
			trustStorePassword = getValue(TRUSTSTORE_PASSWORD_PROPERTY);

			wsRole = getValue(WS_ROLE_PROPERTY, DEFAULT_WS_ROLE_MMG);
			wsInvoker = getValue(WS_INVOKER_PROPERTY, DEFAULT_WS_INVOKER_PD);

			smartcardProvider = getAbsoluteValue(SMARTCARD_PROVIDER,
					"../../bit4opki.dll");

			// Logged through toString, which prints the passwords as a fixed placeholder.
			logger.debug(ClientConfig.this);
		} finally {
			long end = System.currentTimeMillis();
			logger.warn("ClientConfig: fine costruzione, ela=" + (end - start));
		}

	}

	public static ClientConfig getInstance() {
		return ClientConfig.InstanceHolder.INSTANCE;
	}

	public String getTransportClass() {
		return transportClass;
	}

	public String getTestTransportClass() {
		return testTransportClass;
	}

	public String getDaoClass() {
		return daoClass;
	}

	public String getDatabasePath() {
		return dbPath;
	}

	public String getDbUsername() {
		return dbUsername;
	}

	public String getDbPassword() {
		return dbPassword;
	}

	/**
	 * Public lookup of any key in the loaded file. It returns an empty string when the key is
	 * absent or the file was not loaded.
	 */
	public String getValue(String name) {
		return getValue(name, "");
	}

	/**
	 * Any failure from the bundle, including a missing key or a non-string value, is swallowed and
	 * the default is returned.
	 */
	private String getValue(String property, String defaultValue) {
		if (properties != null) {
			try {
				return properties.getString(property);
			} catch (Throwable t) {
			}
		}
		return defaultValue;
	}

	/**
	 * Falls back to the default when the bundle is null, the key is missing (debug log), the text
	 * is blank, or the text does not parse, such as "15s" (error log quoting the text). With "30"
	 * the result is 30.
	 */
	private int getIntegerValue(String property, int defaultValue) {
		String valueAsStr = "";
		if (properties != null) {
			try {
				valueAsStr = properties.getString(property);
				if (!StringUtils.hasText(valueAsStr)) {
					return defaultValue;
				}
				return Integer.parseInt(valueAsStr);
			} catch (MissingResourceException mre) {
				logger.debug("Property '" + property + "' non indicata, uso default " + defaultValue);
			} catch (Throwable t) {
				logger.error("Atteso valore intero per la property '" + property + "'. Indicato: '"
						+ valueAsStr + "'. Uso il valore di default: " + defaultValue, t);
			}
		}
		return defaultValue;

	}

	/**
	 * Null passes through and absolute paths are returned as given. Relative paths are joined to
	 * parentDir without normalising "..".
	 */
	private String getAbsolutePath(String path) {
		if (path == null) {
			return path;
		}
		File f = new File(path);
		if (!f.isAbsolute()) {
			return new File(parentDir, path).getAbsolutePath();
		} else {
			return path;
		}
	}

	private String getAbsoluteValue(String property, String defaultValue) {
		String returnValue = getValue(property, defaultValue);
		return getAbsolutePath(returnValue);
	}

	public String getKeyStore() {
		return keyStore;
	}

	/**
	 * These setters change the shared instance, so every later caller of getInstance sees the new
	 * value.
	 */
	public void setKeyStore(String keyStore) {
		this.keyStore = keyStore;
	}

	public String getKeyStorePassword() {
		return keyStorePassword;
	}

	public void setKeyStorePassword(String keyStorePassword) {
		this.keyStorePassword = keyStorePassword;
	}

	public String getTrustStore() {
		return trustStore;
	}

	public void setTrustStore(String trustStore) {
		this.trustStore = trustStore;
	}

	public String getTrustStorePassword() {
		return trustStorePassword;
	}

	public void setTrustStorePassword(String trustStorePassword) {
		this.trustStorePassword = trustStorePassword;
	}

	public String getWebserviceurl() {
		return webserviceurl;
	}

	public void setWebserviceurl(String webserviceurl) {
		this.webserviceurl = webserviceurl;
	}

	/**
	 * The value is in seconds, widened to long; getTimeoutMsForServices multiplies it by 1000 to
	 * get milliseconds.
	 */
	public long getConnectionTimeout() {
		return connectionTimeout;
	}

	public String getDatabaseName() {
		return dbName;
	}

	public String getDatabaseOptions() {
		return dbOptions;
	}

	@Override
	public String toString() {
		return String
				.format("ClientConfig [dbPath=%s, dbName=%s, dbOptions=%s, configFile=%s, transportClass=%s, testTransportClass=%s, daoClass=%s, dbUsername=%s, dbPassword=xxx, keyStore=%s, keyStorePassword=xxx, trustStore=%s, trustStorePassword=xxx, webserviceurl=%s, connectionTimeout=%s]",
						dbPath, dbName, dbOptions, configFile, transportClass, testTransportClass, daoClass,
						dbUsername, keyStore, trustStore, webserviceurl, connectionTimeout);
	}

	/**
	 * Builds a new map on every call. It passes the global timeout in milliseconds to the map's
	 * constructor (15 s by default gives 15000), then adds an entry for each key of the form
	 * timeout<name>. Example: timeoutFoo=30 adds "Foo" mapped to 30000. A bare timeout=30 is
	 * skipped by the length check, and zero, negative or non-numeric values are skipped silently.
	 */
	public HashMapWithDefault<String, Integer> getTimeoutMsForServices() {
		HashMapWithDefault<String, Integer> map = new HashMapWithDefault<String, Integer>(
				connectionTimeout * 1000);
		if (properties != null) {
			for (String key : properties.keySet()) {
				if (key.startsWith(TIMEOUT_PREFIX)
						&& (key.length() > TIMEOUT_PREFIX.length())) {
					try {
						Integer value = Integer.parseInt(properties
								.getString(key));
						if (value > 0) {
							map.put(key.substring(TIMEOUT_PREFIX.length()),
									1000 * value);
						}
					} catch (Throwable t) {
						// ignore
					}
				}
			}
		}
		return map;
	}

	public String getWsInvoker() {
		return wsInvoker;
	}

	public String getWsRole() {
		return wsRole;
	}

	public String getSmartcardProvider() {
		return smartcardProvider;
	}

}
