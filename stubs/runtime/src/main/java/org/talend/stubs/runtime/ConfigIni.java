// Part of the stand-in studio host: writes the config.ini of the assembled bundle set.
package org.talend.stubs.runtime;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.stream.Stream;

/**
 * Writes {@code <dir>/configuration/config.ini} for the jars in {@code <dir>/plugins}: every OSGi bundle among them is
 * installed, by a path relative to the framework jar, so the folder can be moved; jars without a bundle symbolic name
 * (libraries that a bundle embeds) and the framework and launcher themselves are left out. When
 * {@code <dir>/test-plugins} exists, {@code <dir>/test-configuration/config.ini} installs those jars too.
 */
public final class ConfigIni {

    /** The application the framework runs: the stand-in studio workbench. */
    static final String APPLICATION = "org.talend.stubs.workbench.application";

    /**
     * Bundles started at start, with their start level when it is not the default one. SPI Fly registers the slf4j
     * provider of a started bundle only.
     */
    private static final Map<String, String> START = Map.of( //
            "org.apache.felix.scr", "@2:start", //
            "org.apache.aries.spifly.dynamic.bundle", "@2:start", //
            "slf4j.simple", "@start", //
            "org.eclipse.equinox.common", "@2:start", //
            "org.eclipse.equinox.event", "@2:start", //
            "org.eclipse.core.runtime", "@start");

    private static final List<String> NOT_INSTALLED = List.of("org.eclipse.osgi", "org.eclipse.equinox.launcher", "osgi.annotation");

    private ConfigIni() {
    }

    public static void main(String[] args) throws IOException {
        Path dir = Paths.get(args[0]);
        write(dir, "configuration", "plugins");
        if (Files.isDirectory(dir.resolve("test-plugins"))) {
            // The test bundle set: the program's bundles, the test fragments and the JUnit bundles (start.sh --test).
            write(dir, "test-configuration", "plugins", "test-plugins");
        }
    }

    /**
     * Writes {@code <dir>/<configuration>/config.ini} for the jars of the given folders under dir (the first one holds
     * the framework: the others are named relative to it).
     */
    private static void write(Path dir, String configuration, String... folders) throws IOException {
        Map<String, String> bundles = new TreeMap<>();
        List<String> left = new ArrayList<>();
        for (String folder : folders) {
            String prefix = folder.equals(folders[0]) ? "" : "../" + folder + "/";
            try (Stream<Path> jars = Files.list(dir.resolve(folder))) {
                for (Path jar : (Iterable<Path>) jars.filter(p -> p.toString().endsWith(".jar")).sorted()::iterator) {
                    String name = symbolicName(jar);
                    String file = prefix + jar.getFileName().toString();
                    if (name == null || NOT_INSTALLED.contains(name)) {
                        left.add(file);
                    } else if (bundles.put(name, file) != null) {
                        throw new IllegalStateException("Two jars of the bundle " + name + " in " + dir.resolve(folder));
                    }
                }
            }
        }
        List<String> entries = new ArrayList<>();
        bundles.forEach((name, file) -> entries.add("reference:file:" + file + START.getOrDefault(name, "")));
        Path ini = dir.resolve(configuration + "/config.ini");
        Files.createDirectories(ini.getParent());
        try (Writer w = Files.newBufferedWriter(ini, StandardCharsets.UTF_8)) {
            w.write("# Written by " + ConfigIni.class.getName() + " from the jars in " + String.join(", ", folders) + ".\n");
            w.write("osgi.bundles=" + String.join(",\\\n  ", entries) + "\n");
            w.write("osgi.bundles.defaultStartLevel=4\n");
            w.write("eclipse.application=" + APPLICATION + "\n");
            w.write("eclipse.ignoreApp=false\n");
            w.write("osgi.noShutdown=false\n");
            w.write("osgi.clean=true\n");
            w.write("osgi.checkConfiguration=true\n");
            // a configuration of its own: the test bundle set must not take the program's framework state
            w.write("osgi.configuration.cascaded=false\n");
        }
        System.out.println(configuration + "/config.ini: " + bundles.size() + " bundles; not installed: " + left);
    }

    private static String symbolicName(Path jar) throws IOException {
        try (JarFile jarFile = new JarFile(jar.toFile(), false)) {
            Manifest manifest = jarFile.getManifest();
            String value = manifest == null ? null : manifest.getMainAttributes().getValue("Bundle-SymbolicName");
            return value == null ? null : value.split(";")[0].trim();
        }
    }
}
