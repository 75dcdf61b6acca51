package com.telroria.tvdcc;

import com.telroria.oracle.plsql.validation.PLSQLValidator;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads a validator class from the classpath or from the jars in the plugin folder that lies
 * beside the jar or class folder this class was loaded from, where LicenseProvider looks for
 * tvdcc.lic too.
 */
public class PluginUtil {

    public static Class<? extends PLSQLValidator> loadPluginJars(String className)
            throws ClassNotFoundException, MalformedURLException, URISyntaxException {
        Class<?> loadedClass;
        try {
            loadedClass = Class.forName(className);
        } catch (ClassNotFoundException e) {
            File location = new File(PluginUtil.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            File[] jars = new File(location.getParentFile(), "plugin").listFiles((dir, name) -> name.endsWith(".jar"));
            List<URL> urls = new ArrayList<>();
            for (File jar : jars == null ? new File[0] : jars) {
                urls.add(jar.toURI().toURL());
            }
            loadedClass = Class.forName(className, true,
                    new URLClassLoader(urls.toArray(new URL[0]), PluginUtil.class.getClassLoader()));
        }
        if (!PLSQLValidator.class.isAssignableFrom(loadedClass)) {
            throw new ClassNotFoundException(className + " is no PLSQLValidator");
        }
        return loadedClass.asSubclass(PLSQLValidator.class);
    }
}
