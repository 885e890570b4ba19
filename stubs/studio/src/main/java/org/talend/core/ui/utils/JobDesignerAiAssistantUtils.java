// Stand-in for the studio host: the studio's helpers that turn repository items and job designer elements into items
// the assistant focuses on.
package org.talend.core.ui.utils;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.talend.commons.ui.runtime.image.EImage;
import org.talend.commons.ui.runtime.image.ImageProvider;
import org.talend.commons.ui.runtime.image.ImageUtils;
import org.talend.commons.ui.runtime.service.IAiAssistantService.FocusedItem;
import org.talend.commons.ui.runtime.service.IAiAssistantService.IFocusedItem;
import org.talend.commons.ui.runtime.service.IAiAssistantService.IFocusedItem.Keys;
import org.talend.commons.ui.runtime.service.IAiAssistantService.IFocusedItem.Types;
import org.talend.core.model.process.INode;
import org.talend.core.model.repository.ERepositoryObjectType;
import org.talend.designer.core.ui.editor.subjobcontainer.SubjobContainer;

/**
 * Makes the focused items of repository items and of the elements of the job open in the designer: each has a label
 * for the user and a prompt that tells the model what it is.
 */
public final class JobDesignerAiAssistantUtils {

    private JobDesignerAiAssistantUtils() {
    }

    /**
     * The item of an object of the repository.
     */
    public static IFocusedItem createFocusedItem(String projectLabel, String id, String label, ERepositoryObjectType type) {
        Map<Keys, Object> object = new EnumMap<>(Keys.class);
        object.put(Keys.id, id);
        object.put(Keys.label, label);
        object.put(Keys.projectLabel, projectLabel);
        if (type != null) {
            object.put(Keys.type, type.getType());
        }
        String prompt = "Repository item: %s (type: %s, id: %s, project: %s)".formatted(label, //$NON-NLS-1$
                type == null ? null : type.getType(), id, projectLabel);
        return new FocusedItem(object, Types.RepositoryItem, icon(), label, prompt);
    }

    /**
     * The item of the job open in the designer.
     */
    public static IFocusedItem createProcessFocusedItem(String id, String name, String componentsType) {
        Map<Keys, Object> object = new EnumMap<>(Keys.class);
        object.put(Keys.id, id);
        object.put(Keys.label, name);
        object.put(Keys.type, componentsType);
        String prompt = "Job: %s (id: %s, type: %s)".formatted(name, id, componentsType); //$NON-NLS-1$
        return new FocusedItem(object, Types.Process, icon(), name, prompt);
    }

    /**
     * The item of the part of the job's diagram the designer shows.
     *
     * @param show whether the item is shown to the user
     */
    public static IFocusedItem createJobEditorVisibleArea(String processId, boolean show) {
        Map<Keys, Object> object = new EnumMap<>(Keys.class);
        object.put(Keys.id, processId);
        String label = "Visible area"; //$NON-NLS-1$
        String prompt = "The part of the diagram of job %s shown in the designer".formatted(processId); //$NON-NLS-1$
        FocusedItem item = new FocusedItem(object, Types.JobEditorVisibleArea, icon(), label, prompt);
        item.setShow(show);
        return item;
    }

    /**
     * The item of a selected subjob, naming its components.
     */
    public static IFocusedItem createProcessSubjobFocusedItem(SubjobContainer subjob, String subjobId, List<INode> nodes) {
        Map<Keys, Object> object = new EnumMap<>(Keys.class);
        object.put(Keys.id, subjobId);
        String components = nodes.stream().map(INode::getUniqueName).collect(Collectors.joining(", ")); //$NON-NLS-1$
        String prompt = "Subjob: %s (components: %s)".formatted(subjobId, components); //$NON-NLS-1$
        return new FocusedItem(object, Types.ProcessSubjob, icon(), subjobId, prompt);
    }

    /**
     * The item of a selected component.
     *
     * @param component the name of the component it is an instance of
     */
    public static IFocusedItem createProcessNodeFocusedItem(String uniqueName, String component) {
        Map<Keys, Object> object = new EnumMap<>(Keys.class);
        object.put(Keys.id, uniqueName);
        object.put(Keys.component, component);
        String prompt = "Component: %s (of type %s)".formatted(uniqueName, component); //$NON-NLS-1$
        return new FocusedItem(object, Types.ProcessNode, icon(), uniqueName, prompt);
    }

    /**
     * The item of a selected connection.
     */
    public static IFocusedItem createProcessConnectionFocusedItem(String uniqueName, String name) {
        Map<Keys, Object> object = new EnumMap<>(Keys.class);
        object.put(Keys.id, uniqueName);
        object.put(Keys.label, name);
        String prompt = "Connection: %s (label: %s)".formatted(uniqueName, name); //$NON-NLS-1$
        return new FocusedItem(object, Types.ProcessConnection, icon(), uniqueName, prompt);
    }

    /**
     * The item of a selected note.
     */
    public static IFocusedItem createProcessNoteFocusedItem(String label, String text) {
        Map<Keys, Object> object = new EnumMap<>(Keys.class);
        object.put(Keys.id, label);
        String prompt = "Note %s: %s".formatted(label, text); //$NON-NLS-1$
        return new FocusedItem(object, Types.ProcessNote, icon(), label, prompt);
    }

    private static String icon() {
        return ImageUtils.getImageNativePath(ImageProvider.getImageDesc(EImage.UNKNOWN_ICON));
    }
}
