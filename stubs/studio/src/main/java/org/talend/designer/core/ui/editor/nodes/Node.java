// Stand-in for the studio host: the studio's component of a job in the job designer.
package org.talend.designer.core.ui.editor.nodes;

import org.talend.core.model.process.Element;
import org.talend.core.model.process.INode;
import org.talend.core.model.process.IProcess;

/**
 * A component of a job in the designer.
 */
public class Node extends Element implements INode {

    private final String uniqueName;

    private final String component;

    private final IProcess process;

    /**
     * @param component the name of the component it is an instance of (e.g. "tLogRow")
     */
    public Node(String uniqueName, String component, IProcess process) {
        this.uniqueName = uniqueName;
        this.component = component;
        this.process = process;
    }

    @Override
    public String getUniqueName() {
        return uniqueName;
    }

    public String getComponent() {
        return component;
    }

    public IProcess getProcess() {
        return process;
    }
}
