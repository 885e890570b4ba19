/*
 * Offers repository objects as assistant context items through the base provider class. getKeys
 * lists repository object types, and retrieveItems loads all objects of one type from the
 * repository factory. getItemLabel gives an object's label, and createContextObject turns an
 * object into a focused item built from the project label, id, label and type. Opening and closing
 * the view need no handling here.
 */
package org.talend.studio.ai.assistant.view.provider;

import java.util.LinkedList;
import java.util.List;

import org.talend.commons.exception.ExceptionHandler;
import org.talend.commons.ui.runtime.service.IAiAssistantService;
import org.talend.commons.ui.runtime.service.IAiAssistantService.IContextObject;
import org.talend.core.model.general.Project;
import org.talend.core.model.repository.ERepositoryObjectType;
import org.talend.core.model.repository.IRepositoryViewObject;
import org.talend.core.repository.model.ProxyRepositoryFactory;
import org.talend.core.ui.utils.JobDesignerAiAssistantUtils;
import org.talend.repository.ProjectManager;
import org.talend.studio.ai.assistant.i18n.Messages;

public class RepositoryItemProvider extends IAiAssistantService.AbsContextItemProvider {

    public RepositoryItemProvider() {
        super(Messages.getString("RepositoryItemProvider.contextItems")); //$NON-NLS-1$
    }

    @Override
    protected IContextObject createContextObject(Object item) {
        // Any item that is not an IRepositoryViewObject fails this cast with a ClassCastException.
        final IRepositoryViewObject repositoryItem = (IRepositoryViewObject) item;
        String projectLabel = repositoryItem.getProjectLabel();
        // The project's technical label is used when the project is found. Otherwise the label
        // reported by the view object is kept.
        Project project = ProjectManager.getInstance().getProjectFromProjectLabel(projectLabel);
        if (project != null) {
            projectLabel = project.getTechnicalLabel();
        }
        return JobDesignerAiAssistantUtils.createFocusedItem(projectLabel, repositoryItem.getId(), repositoryItem.getLabel(),
                repositoryItem.getRepositoryObjectType());
    }

    @Override
    protected void handleOpeningView() {
        // nothing
    }

    @Override
    protected void handleClosingView() {
        // nothing
    }

    @Override
    protected List<Object> getKeys() {
        final List<Object> allTypes = new LinkedList<>();
        // Keys are added in a fixed order: process types, code types, code jar types, then
        // context, metadata and the generic schema type.
        final List<ERepositoryObjectType> processTypes = ERepositoryObjectType.getAllTypesOfProcess2();
        allTypes.addAll(processTypes);
        allTypes.addAll(ERepositoryObjectType.getAllTypesOfCodes());
        allTypes.addAll(ERepositoryObjectType.getAllTypesOfCodesJar());
        allTypes.add(ERepositoryObjectType.CONTEXT);
        allTypes.add(ERepositoryObjectType.METADATA);
        // This field can be null, and it is only added when set, which keeps nulls out of the key
        // list.
        if (ERepositoryObjectType.METADATA_GENERIC_SCHEMA != null) {
            allTypes.add(ERepositoryObjectType.METADATA_GENERIC_SCHEMA);
        }
        return allTypes;
    }

    @Override
    protected List<Object> retrieveItems(Object key) {
        try {
            // The result is copied into a mutable list. On failure the error is logged and an
            // immutable empty List.of() is returned instead, so callers cannot count on modifying
            // the result.
            return new LinkedList<>(ProxyRepositoryFactory.getInstance().getAll((ERepositoryObjectType) key, false, false));
        } catch (Throwable e) {
            ExceptionHandler.process(e);
        }
        return List.of();
    }

    @Override
    protected String getItemLabel(Object item) {
        return ((IRepositoryViewObject) item).getLabel();
    }
}
