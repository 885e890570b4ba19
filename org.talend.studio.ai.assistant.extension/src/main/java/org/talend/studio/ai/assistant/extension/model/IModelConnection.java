/*
 * Contract for a connection to one repository model: identity, working and restore models, child
 * connections, modification tracking with diff details, and the apply, keep and undo lifecycle
 * ending in dispose.
 */
package org.talend.studio.ai.assistant.extension.model;

import java.util.Map;

import org.talend.core.model.repository.ERepositoryObjectType;

public interface IModelConnection {
  String getId();
  ERepositoryObjectType getType();
  Object getModel();
  void reloadModel() throws Throwable;
  Object getRestoreModel();
  boolean hasModification();
  boolean isValid();
  void setValid(boolean value);
  boolean isOpened();
  Map<String, IModelConnection> getSubModelConnections();
  ModificationDetails getModificationDetails();
  void refreshModificationDetails();
  boolean apply() throws Throwable;
  boolean keep() throws Throwable;
  boolean undo() throws Throwable;
  void dispose();
}
