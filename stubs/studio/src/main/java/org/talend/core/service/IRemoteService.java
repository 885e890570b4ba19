// Stand-in for the studio host: the studio's service of the remote (cloud) connection.
package org.talend.core.service;

/**
 * Tells about the connection to a remote repository.
 */
public interface IRemoteService {

    /**
     * The host's remote service. The stand-in host only has local connections, never a cloud one.
     */
    static IRemoteService get() {
        return () -> false;
    }

    /**
     * Whether the user is logged on through a cloud connection.
     */
    boolean isCloudConnection();
}
