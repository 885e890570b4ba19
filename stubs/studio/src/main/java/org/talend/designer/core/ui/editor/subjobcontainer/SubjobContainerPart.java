// Stand-in for the studio host: the studio's edit part of a subjob in the job designer.
package org.talend.designer.core.ui.editor.subjobcontainer;

import org.eclipse.gef.editparts.AbstractEditPart;

/**
 * The edit part of a subjob; its model is the {@link SubjobContainer}. The job designer makes its edit parts; the stand-in host
 * has no designer.
 */
public abstract class SubjobContainerPart extends AbstractEditPart {
}
