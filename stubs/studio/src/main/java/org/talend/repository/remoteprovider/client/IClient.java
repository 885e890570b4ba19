// Stand-in for the studio host: the studio's client of the repository the user is logged on to.
package org.talend.repository.remoteprovider.client;

/**
 * A client of the repository the user is logged on to.
 */
public interface IClient {
}
