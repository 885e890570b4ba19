package org.talend.studio.ai.assistant.extension.model;

import java.lang.reflect.Method;
import java.util.Map;

import org.talend.core.model.repository.ERepositoryObjectType;
import org.talend.studio.ai.assistant.extension.task.IAssistantProgressMonitor;

/**
 * The definition of Assistant task session. It is some all in one portal for task to use, such as model connections,
 * shared data objects, file permissions and agent or tool invocation
 */
public interface IAssistantTaskSession {

  String getSessionId();

  IModelConnection getModelConnection(ERepositoryObjectType type, String id);

  void addModelConnection(IModelConnection modelConnection);

  boolean isValid();

  boolean hasModification();

  IAssistantProgressMonitor getProgressMonitor();

  /**
   * Tool data and agentic data are separate scopes; read each back with its matching getter.
   */
  Object shareDataInTools(String key, Object data);

  Object getSharedDataInTools(String key);

  Object shareDataInAgentic(String key, Object data);

  Object getSharedDataInAgentic(String key);

  void dispose();

  boolean requestFilePermission(final ChatFilePermission filePermission);

  void clearFileAccessWhiteList();

  void addFileAccessWhiteList(String path, Boolean isFolder);

  /**
   * Invokes an agent by name, with flags for caching, streaming and synchronous execution.
   */
  Object invokeAgent(final String agentName, final Map<String,Object> parameters, final boolean setToCache, final boolean isStreaming, final boolean sync);

  /**
   * Invokes a tool through reflection on the given instance and method, forwarding actualParams
   * and propagating any Throwable.
   */
  Object invokeTool(final String category,
      final String toolName,
      final Object toolInstance,
      final Method toolMethod,
      Object... actualParams)
      throws Throwable;
}
