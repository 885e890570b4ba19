// Stand-in for the studio host: the studio's helpers about the components and the product edition.
package org.talend.core.model.utils;

/**
 * Helpers about the product edition.
 */
public final class NodeUtil {

    private NodeUtil() {
    }

    /**
     * Whether the host is the cloud edition of the product. The stand-in host is a local one.
     */
    public static boolean isQTC() {
        return false;
    }
}
