/*
 * Compiles a minimal PLSQLValidator subclass at test time and packs it into a jar in the plugin
 * folder beside the compiled main classes. It then checks that naming the class as validator loads
 * it. The class must come from a class loader other than PluginUtil's, which shows it was found
 * through the jar fallback rather than the classpath.
 */
package com.telroria.tvdcc;

import static com.telroria.tvdcc.TestSupport.validLicense;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockito.MockedConstruction;

class PluginUtilTest {

    @TempDir
    Path dir;

    @Test
    void loadsValidatorFromJarInPluginFolder() throws Exception {
        Path source = Files.writeString(Files.createDirectories(dir.resolve("plugintest")).resolve("PluginGuidelines.java"),
                "package plugintest; public class PluginGuidelines extends com.telroria.oracle.plsql.validation.PLSQLValidator {}");
        // Without a -d option javac writes the class file next to its source, in dir/plugintest;
        // getSystemJavaCompiler returns null when the tests run on a JRE without a compiler.
        ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", System.getProperty("java.class.path"), source.toString());
        // This is the folder PluginUtil searches: the parent of its code source location, plus
        // "plugin".
        File plugin = new File(new File(PluginUtil.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile(), "plugin");
        plugin.mkdirs();
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(plugin, "guidelines.jar")))) {
            // The entry path must match the package of the class, or the class loader cannot find
            // it.
            jar.putNextEntry(new JarEntry("plugintest/PluginGuidelines.class"));
            jar.write(Files.readAllBytes(dir.resolve("plugintest/PluginGuidelines.class")));
        }
        try (MockedConstruction<LicenseProvider> license = validLicense()) {
            CliArguments arguments = new CliArguments(new String[] { "path=" + dir, "validator=plugintest.PluginGuidelines" });
            assertEquals("plugintest.PluginGuidelines", arguments.getValidatorClass().getName());
            // A different class loader proves the class came from the plugin jar and not from the
            // test classpath.
            assertNotSame(PluginUtil.class.getClassLoader(), arguments.getValidatorClass().getClassLoader());
        } finally {
            // The plugin folder lies in the build output, not in the temporary folder, so it is
            // deleted here even when an assertion fails.
            FileUtils.deleteDirectory(plugin);
        }
    }
}
