// Stand-in for the studio host: the studio's edit part of a component in the job designer.
package org.talend.designer.core.ui.editor.nodes;

import org.eclipse.gef.editparts.AbstractEditPart;

/**
 * The edit part of a component; its model is the {@link Node}. The job designer makes its edit parts; the stand-in host
 * has no designer.
 */
public abstract class NodePart extends AbstractEditPart {
}
