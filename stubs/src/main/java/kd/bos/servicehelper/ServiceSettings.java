/*
 * Part of the stand-in platform (not a platform class): the settings files "kdservices.properties" (the module's) and
 * "kdservices-standin.properties" (the stand-in's)
 * on the class path that names the class behind each service ("app.cloud.Service" = class) and
 * each message-queue consumer ("mq.<queue>" = class). Every copy found is read.
 */
package kd.bos.servicehelper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;

public final class ServiceSettings {

    private static Properties props;

    private ServiceSettings() {
    }

    public static synchronized String get(String key) {
        if (props == null) {
            Properties p = new Properties();
            try {
                // the module's own file, and the stand-in's (another name, so that one build folder holds both)
                for (String name : new String[] {"kdservices.properties", "kdservices-standin.properties"}) {
                    Enumeration<URL> urls = ServiceSettings.class.getClassLoader().getResources(name);
                    while (urls.hasMoreElements()) {
                        try (InputStream in = urls.nextElement().openStream()) {
                            p.load(in);
                        }
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException("kdservices.properties: " + e.getMessage(), e);
            }
            props = p;
        }
        String v = props.getProperty(key);
        return v == null ? null : v.trim();
    }

    /** A new instance of the class named for the key; null when nothing is named. */
    public static Object newInstance(String key) {
        String cls = get(key);
        if (cls == null || cls.isEmpty()) {
            return null;
        }
        try {
            return Class.forName(cls).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(key + " -> " + cls + ": " + e.getMessage(), e);
        }
    }
}
