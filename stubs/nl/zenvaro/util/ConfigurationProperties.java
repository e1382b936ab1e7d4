// Stand-in for the unpublished nl.zenvaro library: only the members that DocstoreFilter calls.
package nl.zenvaro.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/** The application's configuration, read once from configuration.properties on the classpath. */
public class ConfigurationProperties {
    private static ConfigurationProperties iInstance = null;

    private final Properties iProperties = new Properties();

    private ConfigurationProperties() {
        try (InputStream lIn = ConfigurationProperties.class.getResourceAsStream("/configuration.properties")) {
            if (lIn == null)
                throw new IllegalStateException("configuration.properties not found on the classpath");
            iProperties.load(lIn);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The one instance. */
    public static synchronized ConfigurationProperties get() {
        if (iInstance == null)
            iInstance = new ConfigurationProperties();
        return iInstance;
    }

    /** The value of "&lt;owner's simple class name&gt;.&lt;key&gt;". */
    public String get2(Object lOwner, String lKey) {
        return iProperties.getProperty(lOwner.getClass().getSimpleName() + "." + lKey);
    }

    /**
     * Maps each id X found in keys "&lt;prefix&gt;.X.&lt;name&gt;" to a Properties of name and value.
     */
    public Properties getGroupedCollection(String lPrefix) {
        Properties lGroups = new Properties();
        for (String lKey : iProperties.stringPropertyNames()) {
            if (!lKey.startsWith(lPrefix + "."))
                continue;
            String lRest = lKey.substring(lPrefix.length() + 1);
            int lDot = lRest.indexOf('.');
            if (lDot < 0)
                continue;
            String lId = lRest.substring(0, lDot);
            if (!lGroups.containsKey(lId))
                lGroups.put(lId, new Properties());
            ((Properties) lGroups.get(lId)).setProperty(lRest.substring(lDot + 1), iProperties.getProperty(lKey));
        }
        return lGroups;
    }
}
