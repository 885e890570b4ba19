// Stand-in for the studio host: the studio's view of the settings of the selected component.
package org.talend.core.views;

import org.talend.core.model.process.Element;

/**
 * The view that shows the settings of an element of a job.
 */
public interface IComponentSettingsView {

    /**
     * The element whose settings are shown, or null.
     */
    Element getElement();
}
