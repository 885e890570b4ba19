// Stand-in for the studio host: the studio's container of a component inside a subjob of the job designer.
package org.talend.designer.core.ui.editor.nodecontainer;

import org.talend.designer.core.ui.editor.nodes.Node;

/**
 * Holds one component of a subjob.
 */
public class NodeContainer {

    private final Node node;

    public NodeContainer(Node node) {
        this.node = node;
    }

    public Node getNode() {
        return node;
    }
}
