/*
 * Base for a connection between an assistant task session and one repository model, holding the
 * working model, a restore model and a tree of sub-connections keyed by string. Modification,
 * validity and disposal fan out through that tree. A ModificationDetails object is created lazily
 * and kept in step with apply and undo. Apply notifies it, runs the subclass doApply, then for an
 * opened connection shows or refreshes the diff, while undo notifies it and runs doRevert. The
 * base isOpened returns false, so the diff step only runs in subclasses that override it.
 */
package org.talend.studio.ai.assistant.extension.model;

import java.util.HashMap;
import java.util.Map;

import org.talend.core.model.repository.ERepositoryObjectType;

public abstract class AbsModelConnection implements IModelConnection {

  private IAssistantTaskSession session;

  private String id;

  private ERepositoryObjectType type;

  private Object model;

  private Object restoreModel;

  private boolean isValid = true;

  private ModificationDetails modificationDetails;

  /**
   * Returned live by getSubModelConnections, so callers register children by putting into this
   * map.
   */
  private final Map<String, IModelConnection> subModelConnections = new HashMap<String, IModelConnection>();

  protected AbsModelConnection(final IAssistantTaskSession session, final ERepositoryObjectType type,
      final String id, final Object model, final Object restoreModel) {
    super();
    this.session = session;
    this.id = id;
    this.type = type;
    this.model = model;
    this.restoreModel = restoreModel;
  }

  @Override
  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  @Override
  public Object getModel() {
    return this.model;
  }

  public void setModel(Object model) {
    this.model = model;
  }

  @Override
  public Map<String, IModelConnection> getSubModelConnections() {
    return this.subModelConnections;
  }

  @Override
  public Object getRestoreModel() {
    return this.restoreModel;
  }

  public void setRestoreModel(Object restoreModel) {
    this.restoreModel = restoreModel;
  }

  @Override
  public ERepositoryObjectType getType() {
    return type;
  }

  public void setType(ERepositoryObjectType type) {
    this.type = type;
  }

  protected IAssistantTaskSession getSession() {
    return session;
  }

  /**
   * Reads the field directly rather than through getModificationDetails, so it never creates
   * details. A refresh runs when there are modifications, or when there are none but the details
   * are still active.
   */
  @Override
  public void refreshModificationDetails() {
    if (!this.isOpened()) { // skip unopened model
      return;
    }
    if (this.modificationDetails != null) {
      final boolean isModified = this.hasModification();
      if (isModified) {
        modificationDetails.refreshDiffDetails();
      } else {
        if (modificationDetails.isActive()) {
          modificationDetails.refreshDiffDetails();
        }
      }
    }
  }

  public abstract ModificationDetails createModificationDetails();

  /**
   * Created on first request and reused until dispose clears it.
   */
  @Override
  public ModificationDetails getModificationDetails() {
    if (this.modificationDetails == null) {
      this.modificationDetails = this.createModificationDetails();
    }
    return this.modificationDetails;
  }

  public void setModificationDetails(ModificationDetails modificationDetails) {
    this.modificationDetails = modificationDetails;
  }

  /**
   * Order: mark invalid, dispose and drop the details, dispose every child, then run the subclass
   * hook.
   */
  @Override
  public void dispose() {
    this.isValid = false;
    if (this.modificationDetails != null) {
      this.modificationDetails.dispose();
      this.modificationDetails = null;
    }

    for (IModelConnection subModelConn : subModelConnections.values()) {
      subModelConn.dispose();
    }
    this.doDispose();
  }

  protected abstract void doDispose();

  protected abstract boolean isModified();

  @Override
  public boolean hasModification() {
    if (isModified()) {
      return true;
    } else {
      if (this.subModelConnections.values().stream()
          .anyMatch(IModelConnection::hasModification)) {
        return true;
      }
    }
    return false;
  }

  /**
   * True when this connection's own flag is set or when any child's isValid is true.
   */
  @Override
  public boolean isValid() {
    if (this.isValid) {
      return true;
    } else {
      if (this.subModelConnections.values().stream()
          .anyMatch(IModelConnection::isValid)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Pushes the same flag down to every child.
   */
  @Override
  public void setValid(boolean valid) {
    this.isValid = valid;
    this.subModelConnections.values().forEach(subModelConn -> subModelConn.setValid(valid));
  }

  @Override
  public boolean isOpened() {
    return false;
  }

  @Override
  public abstract void reloadModel() throws Throwable;

  /**
   * The details receive onApply before doApply runs. Afterwards, an opened connection with
   * modifications obtains its details, creating them if needed, then refreshes them if active or
   * shows them if not. With no modifications, only existing active details are refreshed. The
   * return value is doApply's.
   */
  @Override
  public boolean apply() throws Throwable {
    if (this.modificationDetails != null) {
      this.modificationDetails.onApply();
    }
    boolean result = this.doApply();
    if (this.isOpened()) {
      boolean hasModification = this.hasModification();
      if (hasModification) {
        final ModificationDetails modDetails = this.getModificationDetails();
        if (modDetails.isActive()) {
          modDetails.refreshDiffDetails();
        } else {
          modDetails.showDiffDetails();
        }
      } else if (this.modificationDetails != null && this.modificationDetails.isActive()) {
        this.modificationDetails.refreshDiffDetails();
      }
    }
    return result;
  }

  protected abstract boolean doApply() throws Throwable;

  @Override
  public boolean keep() throws Throwable {
    return false;
  }

  @Override
  public boolean undo() throws Throwable {
    if (this.modificationDetails != null) {
      this.modificationDetails.onUndo();
    }
    return this.doRevert();
  }

  protected abstract boolean doRevert() throws Throwable;

}
