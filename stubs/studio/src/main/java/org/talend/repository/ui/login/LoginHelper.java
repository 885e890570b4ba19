// Stand-in for the studio host: the studio's login helper, which keeps the connections the user logs on with.
package org.talend.repository.ui.login;

import java.util.ArrayList;
import java.util.List;

import org.talend.core.model.general.ConnectionBean;

/**
 * The connections of the login. The stand-in host has one local connection, of the user running the program; it is
 * the selected one. The connections live as long as the program.
 */
public final class LoginHelper {

    private static final LoginHelper INSTANCE = new LoginHelper();

    private final List<ConnectionBean> storedConnections = new ArrayList<>();

    private LoginHelper() {
        storedConnections.add(new ConnectionBean("local", System.getProperty("user.name"), null, "")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    public static LoginHelper getInstance() {
        return INSTANCE;
    }

    /**
     * The connection the user logged on with.
     */
    public ConnectionBean getCurrentSelectedConnBean() {
        return storedConnections.get(0);
    }

    public List<ConnectionBean> getStoredConnections() {
        return storedConnections;
    }

    /**
     * Keeps the changes made to the stored connections. The stand-in's connections are held in memory only, so there
     * is nothing to write.
     */
    public void saveConnections() {
        // held in memory only
    }
}
