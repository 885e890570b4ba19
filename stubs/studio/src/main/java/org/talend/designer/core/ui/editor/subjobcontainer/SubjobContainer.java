// Stand-in for the studio host: the studio's subjob (a group of connected components) in the job designer.
package org.talend.designer.core.ui.editor.subjobcontainer;

import java.util.ArrayList;
import java.util.List;

import org.talend.core.model.process.Element;
import org.talend.designer.core.ui.editor.nodecontainer.NodeContainer;

/**
 * A subjob, holding the containers of its components.
 */
public class SubjobContainer extends Element {

    private final List<NodeContainer> nodeContainers = new ArrayList<>();

    /**
     * The containers of the subjob's components (live list).
     */
    public List<NodeContainer> getNodeContainers() {
        return nodeContainers;
    }
}
