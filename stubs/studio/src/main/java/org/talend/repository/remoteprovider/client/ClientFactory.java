// Stand-in for the studio host: the studio's factory of the client of the repository the user is logged on to.
package org.talend.repository.remoteprovider.client;

/**
 * Gives the client of the repository the user is logged on to. The stand-in host works on a local repository, whose
 * client is not a cloud client.
 */
public final class ClientFactory {

    private static final ClientFactory INSTANCE = new ClientFactory();

    private final IClient localClient = new IClient() {

        @Override
        public String toString() {
            return "local repository client"; //$NON-NLS-1$
        }
    };

    private ClientFactory() {
    }

    public static ClientFactory getInstance() {
        return INSTANCE;
    }

    public IClient getClient() {
        return localClient;
    }
}
