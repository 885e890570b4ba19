// Stand-in for the studio host: the studio's commons plug-in, which tells the run modes.
package org.talend.commons;

/**
 * Run modes of the host, read from system properties: debug mode with {@code -Dstudio.debug=true} or the framework's
 * {@code -debug} option ({@code osgi.debug}), dev mode with {@code -Dstudio.dev=true} or the framework's {@code -dev}
 * option ({@code osgi.dev}).
 */
public final class CommonsPlugin {

    private CommonsPlugin() {
    }

    public static boolean isDebugMode() {
        return Boolean.getBoolean("studio.debug") || System.getProperty("osgi.debug") != null; //$NON-NLS-1$ //$NON-NLS-2$
    }

    public static boolean isDevMode() {
        return Boolean.getBoolean("studio.dev") || System.getProperty("osgi.dev") != null; //$NON-NLS-1$ //$NON-NLS-2$
    }
}
