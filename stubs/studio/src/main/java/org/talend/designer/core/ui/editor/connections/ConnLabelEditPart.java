// Stand-in for the studio host: the studio's edit part of a connection's label in the job designer.
package org.talend.designer.core.ui.editor.connections;

import org.eclipse.gef.editparts.AbstractEditPart;

/**
 * The edit part of a connection's label; its parent is the connection's edit part. The job designer makes its edit parts; the stand-in host
 * has no designer.
 */
public abstract class ConnLabelEditPart extends AbstractEditPart {
}
