/*
 * Holds the per-session state of an assistant task: model connections keyed by repository type and
 * id, two scratch maps for tools and for agentic flows, and a whitelist of file paths. Calls to
 * keep and undo first act on every open connection and then expire the session, which moves the
 * connections from validConnections into expiredConnections and clears the scratch maps. A file
 * permission request runs through a chain of checks: the whitelist, then operations allowed for
 * the session, then always-allowed paths, and finally a prompt through the assistant task. Agent
 * and tool calls are handed on to the runtime configuration and to a StudioToolExecutor.
 */
package org.talend.studio.ai.assistant.extension.agent.reserved.taskcontrol.modification;

import dev.langchain4j.invocation.InvocationParameters;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.talend.commons.exception.ExceptionHandler;
import org.talend.core.model.repository.ERepositoryObjectType;
import org.talend.studio.ai.assistant.extension.agent.reserved.taskcontrol.AbsAssistantTask;
import org.talend.studio.ai.assistant.extension.agent.reserved.utils.AgentAttrs;
import org.talend.studio.ai.assistant.extension.model.ChatFilePermission;
import org.talend.studio.ai.assistant.extension.model.ChatFilePermission.Decision;
import org.talend.studio.ai.assistant.extension.model.IAssistantTaskSession;
import org.talend.studio.ai.assistant.extension.model.IModelConnection;
import org.talend.studio.ai.assistant.extension.model.ModificationDetails;
import org.talend.studio.ai.assistant.extension.model.reserved.AssistantRuntimeConfiguration;
import org.talend.studio.ai.assistant.extension.task.IAssistantProgressMonitor;
import org.talend.studio.ai.assistant.extension.tool.reserved.StudioToolExecutor;
import org.talend.studio.ai.assistant.extension.util.ExtensionUtils;
import org.talend.studio.ai.assistant.permission.FilePermissionController;

public class AssistantTaskSession implements IAssistantTaskSession {

    /**
     * Fully qualified class name of InvocationParameters, computed once when the class loads.
     */
    public final static String KEY_INVOCATION_PARAMETERS = InvocationParameters.class.getName();

    private String sessionId;
    private AssistantRuntimeConfiguration runtimeConfiguration;

    /**
     * Keyed by getKey(type, id); LinkedHashMap keeps insertion order, so apply, keep, undo and the
     * preview visit connections in the order they were added.
     */
    private final Map<String, IModelConnection> validConnections = new LinkedHashMap<>();
    /**
     * Expired connections are grouped in a list per key, because the same key can be added again
     * and expire more than once.
     */
    private final Map<String, List<IModelConnection>> expiredConnections = new LinkedHashMap<>();

    private final Map<String, Object> sharedDataInTools = new HashMap<>();
    private final Map<String, Object> sharedDataInAgentic = new HashMap<>();

    /**
     * Maps a normalised path to its folder flag; a request matches only when both the path and the
     * flag are equal.
     */
    private final Map<String, Boolean> fileAccessWhiteList = new HashMap<>();

    public AssistantTaskSession(final String sessionId, final AssistantRuntimeConfiguration runtimeConfiguration) {
        this.sessionId = sessionId;
        this.runtimeConfiguration = runtimeConfiguration;
    }

    /**
     * Returns false only when both shared maps are empty and no connection reports itself valid;
     * any single item of shared data keeps the session valid.
     */
    public boolean isValid() {
        if (sharedDataInTools.isEmpty() && sharedDataInAgentic.isEmpty()
                && !validConnections.values().stream().anyMatch(IModelConnection::isValid)) {
            return false;
        }
        return true;
    }

    /**
     * Each connection is invalidated, disposed and moved to expiredConnections, using
     * iterator.remove so removal during the loop does not throw ConcurrentModificationException;
     * if a step throws before the remove, that connection stays in validConnections and the loop
     * goes on with the next one.
     */
    public void setExpired() {
        sharedDataInTools.clear();
        sharedDataInAgentic.clear();
        for (Iterator<IModelConnection> iterator = validConnections.values().iterator(); iterator.hasNext();) {
            try {
                final IModelConnection connection = iterator.next();
                connection.setValid(false);
                connection.dispose();
                iterator.remove();
                expiredConnections.computeIfAbsent(getKey(connection.getType(), connection.getId()), k -> new LinkedList<>())
                        .add(connection);
            } catch (final Throwable t) {
                ExceptionHandler.process(t);
            }
        }
    }

    @Override
    public Object shareDataInTools(final String key, final Object value) {
        // A null value removes the key, so the map never stores null; the return value is the
        // previous mapping, per the Map contract.
        if (value == null) {
            return sharedDataInTools.remove(key);
        }
        return sharedDataInTools.put(key, value);
    }

    public Object getSharedDataInTools(final String key) {
        return sharedDataInTools.get(key);
    }

    /**
     * Returns the live map, so callers' changes go straight into the session state.
     */
    public Map<String, Object> getSharedDataInTools() {
        return sharedDataInTools;
    }

    @Override
    public Object shareDataInAgentic(final String key, final Object value) {
        // Same null-removes rule as shareDataInTools, applied to the agentic map.
        if (value == null) {
            return sharedDataInAgentic.remove(key);
        }
        return sharedDataInAgentic.put(key, value);
    }

    public Object getSharedDataInAgentic(final String key) {
        return sharedDataInAgentic.get(key);
    }

    /**
     * Returns the live map rather than a copy.
     */
    public Map<String, Object> getSharedDataInAgentic() {
        return sharedDataInAgentic;
    }

    public boolean hasModification() {
        return validConnections.values().stream().anyMatch(IModelConnection::hasModification);
    }

    public void reloadModels() {
        for (final IModelConnection conn : validConnections.values()) {
            try {
                conn.reloadModel();
            } catch (final Throwable e) {
                ExceptionHandler.process(e);
            }
        }
    }

    /**
     * Only valid connections are applied, and a failure is logged without stopping the others;
     * unlike keep and undo this leaves the session open, and it returns an empty map.
     */
    public Object apply() {
        for (final IModelConnection conn : validConnections.values()) {
            try {
                if (conn.isValid()) {
                    conn.apply();
                }
            } catch (final Throwable e) {
                ExceptionHandler.process(e);
            }
        }
        return Map.of();
    }

    /**
     * Keeps the changes on valid connections, then expires the whole session, so no connection is
     * usable afterwards.
     */
    public Object keep() {
        for (final IModelConnection conn : validConnections.values()) {
            try {
                if (conn.isValid()) {
                    conn.keep();
                }
            } catch (final Throwable e) {
                ExceptionHandler.process(e);
            }
        }
        setExpired();
        return Map.of();
    }

    /**
     * Calls undo on every connection, whatever its valid flag, then expires the session.
     */
    public Object undo() {
        for (final IModelConnection conn : validConnections.values()) {
            try {
                conn.undo();
            } catch (final Throwable e) {
                ExceptionHandler.process(e);
            }
        }
        setExpired();
        return Map.of();
    }

    public void refreshModificationDetails() {
        for (final IModelConnection conn : validConnections.values()) {
            try {
                conn.refreshModificationDetails();
            } catch (final Throwable e) {
                ExceptionHandler.process(e);
            }
        }
    }

    public List<IModelConnection> getModelConnections() {
        // Returns a fresh copy, so callers can iterate while connections are added or removed.
        return new LinkedList<>(validConnections.values());
    }

    public IModelConnection removeModelConnection(final ERepositoryObjectType type, final String id) {
        return validConnections.remove(getKey(type, id));
    }

    public ModificationDetailsReview getModificationPreview() {
        // Only connections that report a pending modification add details, in insertion order.
        final List<ModificationDetails> modificationDetails = getModelConnections().stream()
                .filter(conn -> conn.hasModification()).map(conn -> conn.getModificationDetails()).toList();
        final ModificationDetailsReview preview = new ModificationDetailsReview(modificationDetails);
        return preview;
    }

    public String getSessionId() {
        return sessionId;
    }

    public IModelConnection getModelConnection(final ERepositoryObjectType type, final String key) {
        return validConnections.get(getKey(type, key));
    }

    /**
     * The key comes from the connection's own type and id, so getModelConnection must be called
     * with the same pair to find it.
     */
    public void addModelConnection(final IModelConnection connection) {
        final ERepositoryObjectType type = connection.getType();
        final String id = connection.getId();
        final String key = getKey(type, id);
        // put replaces any connection under the same key; a duplicate is only reported to
        // ExceptionHandler, and the new connection stays in the map.
        final IModelConnection existingOne = validConnections.put(key, connection);
        if (existingOne != null) {
            ExceptionHandler.process(new IllegalStateException("Duplicated connection id " + key));
        }
    }

    @Override
    public void clearFileAccessWhiteList() {
        fileAccessWhiteList.clear();
    }

    @Override
    public void addFileAccessWhiteList(final String filePath, final Boolean isFolder) {
        this.fileAccessWhiteList.put(ExtensionUtils.formatFilePath(filePath), isFolder);
    }

    /**
     * Checks run in a fixed order and the first match wins; only the prompt at the end can store a
     * new rule for later requests.
     */
    @Override
    public boolean requestFilePermission(final ChatFilePermission permission) {
        final AbsAssistantTask assistantTask = runtimeConfiguration.getAssistantTask();
        // in file access white list
        if (Objects.equals(
                fileAccessWhiteList.getOrDefault(ExtensionUtils.formatFilePath(permission.getFilePath()), null),
                Boolean.valueOf(permission.isFolder()))) {
            permission.setDecision(Decision.allow_once);
            return true;
        }
        // in session allowed
        if (runtimeConfiguration.getAllowedFileOperations().contains(permission.getOperation())) {
            permission.setDecision(Decision.allow_session);
            if (assistantTask != null) {
                assistantTask.requestFilePermission(permission);
            }
            return true;
        }
        // in always allow path
        if (FilePermissionController.get().isAllow(permission.getOperation(), ExtensionUtils.formatFilePath(permission.getFilePath()),
                permission.isFolder())) {
            permission.setDecision(Decision.allow_path);
            if (assistantTask != null) {
                assistantTask.requestFilePermission(permission);
            }
            return true;
        }
        // show permission panel and wait for user decision
        if (assistantTask != null) {
            final ChatFilePermission chatPermission = assistantTask.requestFilePermission(permission);
            if (chatPermission != null) {
                final Decision decision = chatPermission.getDecision();
                if (Decision.allow_once == decision) {
                    return true;
                }
                if (Decision.allow_session == decision) {
                    // Storing the operation lets later requests for it pass at the session check
                    // without a prompt.
                    runtimeConfiguration.getAllowedFileOperations().add(permission.getOperation());
                    return true;
                }
                if (Decision.allow_path == decision) {
                    // Persisting the path through FilePermissionController lets later requests
                    // pass at the always-allowed check.
                    FilePermissionController.get().alwaysAllowPath(permission.getOperation(),
                            ExtensionUtils.formatFilePath(permission.getFilePath()), permission.isFolder());
                    return true;
                }
                // Any other decision the task returns denies the request.
                return false;
            }
        }
        // With no assistant task, or a null reply, the request is denied.
        return false;
    }

    /**
     * Example: a type whose key is "T" with id "42" gives "T/42"; a null type gives just "42".
     */
    private String getKey(final ERepositoryObjectType type, final String id) {
        if (type == null) {
            return id;
        }
        return "%s/%s".formatted(type.getKey(), id);
    }

    public IAssistantProgressMonitor getProgressMonitor() {
        return runtimeConfiguration.getAssistantTask();
    }

    /**
     * Disposes the valid connections and clears the expired and shared maps; the entries in
     * validConnections remain in the map.
     */
    public void dispose() {
        validConnections.forEach((key, connection) -> {
            connection.dispose();
        });
        expiredConnections.clear();
        sharedDataInTools.clear();
        sharedDataInAgentic.clear();
    }

    public AssistantRuntimeConfiguration getRuntimeConfiguration() {
        return runtimeConfiguration;
    }

    /**
     * Map.of builds an immutable map and throws NullPointerException on a null value, so
     * agentAttrs must be non-null.
     */
    public static Map<String, Object> createInvocationCommonParameters(final AgentAttrs agentAttrs) {
        return Map.of("agent_attrs", agentAttrs);
    }

    public Object invokeAgent(final String id, final Map<String, Object> params, final boolean shareScopeMemory,
            final boolean enableHumanInLoop, final boolean printMessage) {
        // Passes true as the fifth argument on every call; the other flags pass through as given.
        return runtimeConfiguration.invokeAgent(id, params, shareScopeMemory, enableHumanInLoop, true, printMessage);
    }

    public Object invokeTool(final String displayMethodName, final String displayArgs, final Object tool, final Method method,
            final Object... args) throws Throwable {
        // A new executor is built on each call, bound to the tool, the method and this session's
        // runtime configuration; anything thrown by execute reaches the caller.
        final StudioToolExecutor executor = new StudioToolExecutor(tool, method, runtimeConfiguration);
        return executor.execute(displayMethodName, displayArgs, args);
    }
}
