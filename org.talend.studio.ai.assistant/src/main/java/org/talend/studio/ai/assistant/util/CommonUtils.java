/*
 * Builds the assistant's picture of what the user is looking at in the job designer, and holds
 * helpers for the model-facing side. On the UI side it reads the active editor, a Git compare
 * editor or the component settings view. It turns the selected edit parts into sets of nodes,
 * subjobs, connections and notes, then into focused items. Widget access goes through
 * Display.syncCall, so those calls can be made from a non-UI thread. The other helpers build a
 * resource-reading tool provider and the skill tool configuration. They also pull a readable
 * message, an HTTP status or agentic error marks out of exceptions and responses, and strip those
 * marks from text.
 */
package org.talend.studio.ai.assistant.util;

import static org.talend.core.ui.utils.JobDesignerAiAssistantUtils.createJobEditorVisibleArea;
import static org.talend.core.ui.utils.JobDesignerAiAssistantUtils.createProcessConnectionFocusedItem;
import static org.talend.core.ui.utils.JobDesignerAiAssistantUtils.createProcessFocusedItem;
import static org.talend.core.ui.utils.JobDesignerAiAssistantUtils.createProcessNodeFocusedItem;
import static org.talend.core.ui.utils.JobDesignerAiAssistantUtils.createProcessNoteFocusedItem;
import static org.talend.core.ui.utils.JobDesignerAiAssistantUtils.createProcessSubjobFocusedItem;

import dev.langchain4j.agent.tool.ToolSpecification;
import dev.langchain4j.data.message.AiMessage;
import dev.langchain4j.exception.HttpException;
import dev.langchain4j.service.AiServiceContext;
import dev.langchain4j.service.tool.ToolProvider;
import dev.langchain4j.skills.ActivateSkillToolConfig;
import dev.langchain4j.skills.ReadResourceToolConfig;
import dev.langchain4j.skills.Skill;
import dev.langchain4j.skills.Skills;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.IntStream;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.compare.internal.CompareEditor;
import org.eclipse.gef.ConnectionEditPart;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.talend.commons.exception.ExceptionHandler;
import org.talend.commons.ui.gmf.util.DisplayUtils;
import org.talend.commons.ui.runtime.service.IAiAssistantService.IFocusedItem;
import org.talend.core.model.process.Element;
import org.talend.core.model.process.INode;
import org.talend.core.model.process.IProcess;
import org.talend.core.views.IComponentSettingsView;
import org.talend.designer.core.model.components.EParameterName;
import org.talend.designer.core.ui.AbstractMultiPageTalendEditor;
import org.talend.designer.core.ui.editor.AbstractTalendEditor;
import org.talend.designer.core.ui.editor.connections.ConnLabelEditPart;
import org.talend.designer.core.ui.editor.connections.Connection;
import org.talend.designer.core.ui.editor.nodes.Node;
import org.talend.designer.core.ui.editor.nodes.NodePart;
import org.talend.designer.core.ui.editor.notes.ICrossPlatformNoteEditPart;
import org.talend.designer.core.ui.editor.notes.Note;
import org.talend.designer.core.ui.editor.subjobcontainer.SubjobContainer;
import org.talend.designer.core.ui.editor.subjobcontainer.SubjobContainerPart;
import org.talend.repository.gitmerge.ui.edit.api.IDesignerCompareContentViewer;
import org.talend.repository.gitmerge.ui.edit.api.IDesignerMergeViewer;
import org.talend.repository.gitmerge.ui.edit.api.IGitCompareEditorInput;
import org.talend.studio.ai.assistant.AiAssistantConst;
import org.talend.studio.ai.assistant.extension.knowledge.reserved.LazySkillResource;
import org.talend.studio.ai.assistant.extension.model.reserved.AssistantRuntimeConfiguration;
import org.talend.studio.ai.assistant.extension.tool.reserved.ExtensionToolSpecifications;
import org.talend.studio.ai.assistant.extension.tool.reserved.ToolUtils;
import org.talend.studio.ai.assistant.extension.tool.reserved.builtin.ResourceReadTool;

public class CommonUtils {

    /**
     * Returns items in a fixed order: the process, its visible area if any, then subjobs, nodes,
     * connections and notes. The LinkedHashSets drop repeats but keep the order in which they were
     * selected. With no active window or page the list is empty. A process can still yield no
     * selection items when the selected page is neither a designer nor a compare editor.
     */
    public static List<IFocusedItem> getFocusedItemsFromCurrentJob() {
        List<IFocusedItem> focusedItems = new LinkedList<>();
        try {
            IProcess process = null;
            IWorkbenchWindow activeWorkbenchWindow = DisplayUtils.getActiveWorkbenchWindow();
            IWorkbenchPage page = null;
            if (activeWorkbenchWindow != null) {
                page = activeWorkbenchWindow.getActivePage();
            }
            if (page != null) {
                LinkedHashSet<Node> selectedNodes = new LinkedHashSet<>();
                LinkedHashSet<SubjobContainer> selectedSubjobs = new LinkedHashSet<>();
                LinkedHashSet<Connection> selectedConnections = new LinkedHashSet<>();
                LinkedHashSet<Note> selectedNotes = new LinkedHashSet<>();

                IEditorPart editorPart = page.getActiveEditor();
                if (editorPart instanceof AbstractMultiPageTalendEditor multipageEditor) {
                    process = (IProcess) multipageEditor.getProcess();
                    // The selected page, viewer selection and compare input are SWT/GEF state.
                    // They are read inside syncCall, which runs on the display thread and blocks
                    // until the value is returned.
                    Object selectedPage = Display.getDefault().syncCall(() -> multipageEditor.getSelectedPage());
                    if (selectedPage instanceof AbstractTalendEditor talendEditor) {
                        List<? extends EditPart> selectedEditParts = Display.getDefault()
                                .syncCall(() -> getPrimarySelectedEditParts(talendEditor.getViewer()));
                        // getPrimarySelectedEditParts returns at most one part, so a designer page
                        // gives at most one model. The compare-editor path can give several.
                        collectSelectedModels(selectedEditParts, selectedNodes, selectedSubjobs, selectedConnections,
                                selectedNotes);
                    } else if (selectedPage instanceof CompareEditor compareEditor) {
                        List<? extends EditPart> selectedEditParts = Display.getDefault()
                                .syncCall(() -> getSelectedEditPartsFromCompareEditor(compareEditor));
                        collectSelectedModels(selectedEditParts, selectedNodes, selectedSubjobs, selectedConnections,
                                selectedNotes);
                    }
                }
                // This fallback is used when the active editor is not a Talend multi-page editor
                // or gave no process. Only a Node shown in the component settings view supplies a
                // process here, and it adds no selection items.
                if (process == null) {
                    IViewPart view = page.findView("org.talend.designer.core.ui.views.properties.ComponentSettingsView");
                    if (view instanceof IComponentSettingsView settingView) {
                        Element element = settingView.getElement();
                        if (element instanceof Node node) {
                            process = node.getProcess();
                        }
                    }
                }
                if (process != null) {
                    focusedItems.add(createProcessFocusedItem(process.getId(), process.getName(), process.getComponentsType()));

                    // The visible-area item can be null, for example when no matching editor area
                    // is found, so it is added only when present.
                    IFocusedItem jobEditorVisibleArea = createJobEditorVisibleArea(process.getId(), false);
                    if (jobEditorVisibleArea != null) {
                        focusedItems.add(jobEditorVisibleArea);
                    }
                }

                // Each subjob item carries its UNIQUE_NAME-based id and the nodes of its
                // containers, in container order.
                for (SubjobContainer subjob : selectedSubjobs) {
                    String subjobId = getSubjobContainerId(subjob);
                    List<INode> nodeContainers = subjob.getNodeContainers()
                            .stream()
                            .map(container -> (INode) container.getNode())
                            .toList();
                    focusedItems.add(createProcessSubjobFocusedItem(subjob, subjobId, nodeContainers));
                }
                for (Node node : selectedNodes) {
                    focusedItems.add(createProcessNodeFocusedItem(node.getUniqueName(), node.getComponent()));
                }
                for (Connection conn : selectedConnections) {
                    focusedItems.add(createProcessConnectionFocusedItem(conn.getUniqueName(), conn.getName()));
                }
                // Note items need the designer Process's full note list to number them. With any
                // other process type, or no process, selected notes are dropped.
                if (process instanceof org.talend.designer.core.ui.editor.process.Process studioProcess) {
                    focusedItems.addAll(createSelectedNoteFocusedItems(studioProcess.getNotes(), selectedNotes));
                }
            }
        } catch (Throwable e) {
            throw e;
        }
        return focusedItems;
    }

    /**
     * Reduces a multi-selection to one edit part. For selection [A, B, C], focus on B gives [B],
     * while focus on D, which is not selected, gives [C], the last selected. A null viewer or an
     * empty or null selection gives an empty list.
     */
    static List<? extends EditPart> getPrimarySelectedEditParts(EditPartViewer viewer) {
        if (viewer == null) {
            return Collections.emptyList();
        }
        EditPart focusedEditPart = viewer.getFocusEditPart();
        @SuppressWarnings("unchecked")
        List<? extends EditPart> selectedEditParts = viewer.getSelectedEditParts();
        if (selectedEditParts == null || selectedEditParts.isEmpty()) {
            return Collections.emptyList();
        }
        // Prefer the focused edit part only when it is part of the selection, otherwise take the last selected one.
        if (focusedEditPart != null && selectedEditParts.contains(focusedEditPart)) {
            return List.of(focusedEditPart);
        }
        return List.of(selectedEditParts.get(selectedEditParts.size() - 1));
    }

    /**
     * Sorts edit parts by type into the caller's sets, and repeats collapse because they are sets.
     * A connection label counts as its connection. A note is caught either as a plain EditPart
     * whose model is a Note or through the cross-platform note part. Parts that match no branch
     * are ignored. The casts assume each part's model has the matching type; any other model type
     * throws ClassCastException.
     */
    static void collectSelectedModels(List<?> selectedEditParts, LinkedHashSet<Node> selectedNodes,
            LinkedHashSet<SubjobContainer> selectedSubjobs, LinkedHashSet<Connection> selectedConnections,
            LinkedHashSet<Note> selectedNotes) {
        if (selectedEditParts == null || selectedEditParts.isEmpty()) {
            return;
        }
        for (Object selectedEditPart : selectedEditParts) {
            if (selectedEditPart instanceof NodePart nodePart) {
                Node model = (Node) nodePart.getModel();
                selectedNodes.add(model);
            } else if (selectedEditPart instanceof SubjobContainerPart subjobPart) {
                SubjobContainer model = (SubjobContainer) subjobPart.getModel();
                selectedSubjobs.add(model);
            } else if (selectedEditPart instanceof ConnectionEditPart connectionPart) {
                Connection model = (Connection) connectionPart.getModel();
                selectedConnections.add(model);
            } else if (selectedEditPart instanceof ConnLabelEditPart connLabelPart) {
                // The label's parent edit part is expected to hold the Connection the label
                // belongs to.
                Connection model = (Connection) ((EditPart) connLabelPart.getParent()).getModel();
                selectedConnections.add(model);
            } else if (selectedEditPart instanceof EditPart editPart && editPart.getModel() instanceof Note note) {
                selectedNotes.add(note);
            } else if (selectedEditPart instanceof ICrossPlatformNoteEditPart notePart
                    && notePart.getCrossPlatformModel() instanceof Note note) {
                selectedNotes.add(note);
            }
        }
    }

    /**
     * Labels come from a note's 1-based position in the process's full note list, not in the
     * selection. With notes [n1, n2, n3] and selection {n3}, the result is one item "Note_3"
     * holding n3's text. Null entries are skipped but still take up an index. A null list, null
     * set or empty selection gives an empty list.
     */
    static List<IFocusedItem> createSelectedNoteFocusedItems(List<Note> notes, java.util.Set<Note> selectedNotes) {
        if (notes == null || selectedNotes == null || selectedNotes.isEmpty()) {
            return Collections.emptyList();
        }
        return IntStream.range(0, notes.size())
                .filter(index -> notes.get(index) != null && selectedNotes.contains(notes.get(index)))
                .mapToObj(index -> createProcessNoteFocusedItem("Note_" + (index + 1), notes.get(index).getText()))
                .toList();
    }

    /**
     * In a Git compare it prefers the left merge viewer's selection. When that viewer exists, its
     * result is returned even if empty, with no fallback. Otherwise it reads the editor site's
     * selection provider, if there is one.
     */
    private static List<? extends EditPart> getSelectedEditPartsFromCompareEditor(CompareEditor compareEditor) {
        IEditorInput editorInput = compareEditor.getEditorInput();
        if (editorInput instanceof IGitCompareEditorInput compareEditorInput) {
            Viewer currentContentViewer = compareEditorInput.getCurrentContentViewer();
            if (currentContentViewer instanceof IDesignerCompareContentViewer designerCompareViewer) {
                IDesignerMergeViewer leftMergeViewer = designerCompareViewer.getLeftMergeViewer();
                if (leftMergeViewer != null) {
                    return toEditParts(leftMergeViewer.getSelection());
                }
            }
        }
        ISelection selection = compareEditor.getSite().getSelectionProvider() == null ? null
                : compareEditor.getSite().getSelectionProvider().getSelection();
        List<? extends EditPart> fromSelectionProvider = toEditParts(selection);
        if (!fromSelectionProvider.isEmpty()) {
            return fromSelectionProvider;
        }
        return Collections.emptyList();
    }

    /**
     * Keeps only the EditPart entries of a non-empty structured selection, in selection order.
     * Null or any other kind of selection gives an empty list.
     */
    private static List<? extends EditPart> toEditParts(Object selection) {
        if (selection instanceof IStructuredSelection structuredSelection && !structuredSelection.isEmpty()) {
            List<EditPart> selectedEditParts = new LinkedList<>();
            for (Object selected : structuredSelection.toArray()) {
                if (selected instanceof EditPart editPart) {
                    selectedEditParts.add(editPart);
                }
            }
            return selectedEditParts;
        }
        return Collections.emptyList();
    }

    private static Object getCurrentContentViewer(Object target) {
        if (target == null) {
            return null;
        }
        try {
            Field field = target.getClass().getDeclaredField("currentContentViwer");
            field.setAccessible(true);
            return field.get(target);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    private static Object invokeNoArg(Object target, String methodName) {
        if (target == null) {
            return null;
        }
        try {
            Method method = target.getClass().getMethod(methodName);
            return method.invoke(target);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    /**
     * Requires the container to have a UNIQUE_NAME parameter with a non-null value; otherwise the
     * chained calls throw NullPointerException.
     */
    public static String getSubjobContainerId(SubjobContainer subjobContainer) {
        // the id is read from the UNIQUE_NAME parameter of the container
        return subjobContainer.getElementParameter(EParameterName.UNIQUE_NAME.getName()).getValue().toString();
    }

    /**
     * A message that carries tool execution requests counts as intermediate; one without them is
     * taken as a final answer.
     */
    public static boolean isIntermediateResponse(AiMessage aiMessage) {
        return aiMessage.hasToolExecutionRequests();
    }

    /**
     * Creates a tool provider exposing a ResourceReadTool over the given resources, or null when there is no resource
     * to expose.
     */
    public static ToolProvider createReadResourceTool(AssistantRuntimeConfiguration runtimeConfig,
            Set<LazySkillResource> resources, Supplier<AiServiceContext> contextSupplier) {
        // resources must be non-null. An empty set means there is nothing to expose, so no
        // provider is built.
        if (resources.isEmpty()) {
            return null;
        }

        // Resources are keyed by relative path in the set's iteration order, and null entries or
        // blank paths are skipped. On a repeated path the later resource replaces the earlier one,
        // and the clash is only reported, not thrown. For example, two resources at path "k_a"
        // keep the second and give one report.
        Map<String, LazySkillResource> resourceById = new LinkedHashMap<>();
        for (LazySkillResource resource : resources) {
            if (resource != null && !StringUtils.isBlank(resource.relativePath())) {
                LazySkillResource existingOne = resourceById.put(resource.relativePath(), resource);
                if (existingOne != null) {
                    ExceptionHandler.process(
                            new Exception("Duplicated knowledge definition: %s".formatted(existingOne.relativePath())));
                }
            }
        }

        // Filtering can remove every entry even when the input set was not empty, so emptiness is
        // checked again.
        if (resourceById.isEmpty()) {
            return null;
        }

        ResourceReadTool readTool = new ResourceReadTool(resourceById);
        // Specifications are derived from the read tool, and every method is given the constant
        // name "ResourceReadTool". An empty result is treated like having no resources.
        List<ToolSpecification> toolSpecifications = ExtensionToolSpecifications.toolSpecificationsFrom(m -> "ResourceReadTool",
                readTool);

        if (toolSpecifications.isEmpty()) {
            return null;
        }

        // Every specification maps to the same readTool instance, and the LinkedHashMap keeps the
        // order the specifications came in.
        Map<ToolSpecification, Object> toolMap = new LinkedHashMap<>();
        for (ToolSpecification toolSpecification : toolSpecifications) {
            toolMap.put(toolSpecification, readTool);
        }

        return ToolUtils.createToolProvider(runtimeConfig, toolMap, contextSupplier);
    }

    /**
     * Builds a new Skills set on each call. It renames the activation tool to activate_skill and
     * the resource tool to read_skill_resource. The path parameter is exposed as resource_id, so
     * the model passes resource IDs such as k_projectInfo instead of file paths.
     */
    public static Skills buildSkillsWithRef(List<Skill> refSkills) {
        ActivateSkillToolConfig.Builder activateSkillToolConfigBuilder = ActivateSkillToolConfig.builder();
        activateSkillToolConfigBuilder.name("activate_skill");
        ReadResourceToolConfig.Builder readResourceToolConfigBuilder = ReadResourceToolConfig.builder();
        readResourceToolConfigBuilder.name("read_skill_resource");
        readResourceToolConfigBuilder.description("Returns the content of a resource referenced in the skill.\n"
                + "DON'T use it read resource which is not referenced in the skill.\n");
        readResourceToolConfigBuilder.relativePathParameterName("resource_id")
                .relativePathParameterDescription("Unique ID of the resource in skill. For example: k_projectInfo");
        Skills skillsWithRef = Skills.builder()
                .skills(refSkills)
                .activateSkillToolConfig(activateSkillToolConfigBuilder.build())
                .readResourceToolConfig(readResourceToolConfigBuilder.build())
                .build();
        return skillsWithRef;
    }

    /**
     * A null throwable gives a fixed placeholder. An HttpException adds its status code as a
     * prefix. A blank message is replaced by the cause's message, built the same way, or by the
     * class name when there is no cause. For example, an HttpException 500 with a blank message
     * whose cause is an IOException "reset" gives "[Http Code 500] reset". A message-less
     * RuntimeException with no cause gives "java.lang.RuntimeException".
     */
    public static String retrieveMessageFromException(Throwable throwable) {
        if (throwable == null) {
            return "<No available details>";
        }
        String httpCode = StringUtils.EMPTY;
        if (throwable instanceof HttpException httpEx) {
            httpCode = "[Http Code %d] ".formatted(httpEx.statusCode());
        }
        String message = throwable.getMessage();
        if (StringUtils.isBlank(message)) {
            if (throwable.getCause() != null) {
                message = retrieveMessageFromException(throwable.getCause());
            } else {
                message = throwable.getClass().getName();
            }
        }
        return httpCode + message;
    }

    /**
     * When the whole message is recognised as a mark, it is returned unchanged. Otherwise each
     * line is tested on its own, and the marks found are joined with no separator. If no line
     * matches, the result is an empty string.
     */
    public static String getAgenticErrorMarks(String message) {
        if (AiAssistantConst.isAgenticErrorMark(message) != null) {
            return message;
        }
        String[] split = message.split("\n");
        StringBuilder errorMarksBuilder = new StringBuilder();
        for (String str : split) {
            String errorMark = AiAssistantConst.isAgenticErrorMark(str);
            if (errorMark != null) {
                errorMarksBuilder.append(errorMark);
            }
        }
        return errorMarksBuilder.toString();
    }

    /**
     * Walks the cause chain of {@code throwable} and returns the HTTP status code carried by the first
     * {@link HttpException} encountered, or {@link Optional#empty()} if none is found.
     */
    public static Optional<Integer> httpStatusCodeOf(Throwable throwable) {
        // An identity-based visited set ends the walk if the cause chain loops back on itself. For
        // chain A → B(HttpException 503) → C, the result is 503. A null throwable gives empty.
        Set<Throwable> visited = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Throwable current = throwable; current != null && visited.add(current); current = current.getCause()) {
            if (current instanceof HttpException httpException) {
                return Optional.of(httpException.statusCode());
            }
        }
        return Optional.empty();
    }

    /**
     * Strips every internal marker token (see {@link AiAssistantConst#getAgenticErrorMarks()}) from {@code message} and
     * trims the result.
     */
    public static String stripInternalMarkers(String message) {
        if (message == null) {
            return null;
        }
        // Every occurrence of every known mark is removed, anywhere in the text, before the trim.
        // A null message is returned as null.
        Collection<String> agenticErrorMarks = AiAssistantConst.getAgenticErrorMarks();
        for (String agenticErrorMark : agenticErrorMarks) {
            message = message.replace(agenticErrorMark, StringUtils.EMPTY);
        }
        return message.trim();
    }
}
