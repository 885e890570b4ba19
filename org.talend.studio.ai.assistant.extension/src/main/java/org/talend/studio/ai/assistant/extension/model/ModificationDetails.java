/*
 * Describes the changes on one model connection for display as a summary and a diff, with child
 * details keyed by string. onApply, onUndo and dispose each run this object's hook first and then
 * recurse into every child, so a whole tree is notified from its root.
 */
package org.talend.studio.ai.assistant.extension.model;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.talend.core.model.repository.ERepositoryObjectType;

public abstract class ModificationDetails {

	protected ModificationDetails(final ERepositoryObjectType type, final String connId, final String label) {
		super();
		this.type = type;
		this.connId = connId;
		// A new random UUID per instance, so two details for the same connection still get
		// distinct summary ids.
		this.summaryId = UUID.randomUUID().toString();
		this.label = label;
	}

	private ERepositoryObjectType type;
	private String connId;
	private String summaryId;
	private String label;

	/**
	 * Returned live by getSubDetails; children added there take part in the recursion.
	 */
	private final Map<String, ModificationDetails> subDetails = new HashMap<String, ModificationDetails>();

	private boolean reviewAvailable = true;

	public Map<String, ModificationDetails> getSubDetails() {
		return this.subDetails;
	}

	public String getSummaryId() {
		return summaryId;
	}

	public String getConnId() {
		return connId;
	}

	public ERepositoryObjectType getType() {
		return type;
	}

	public String getLabel() {
		return label;
	}

	public boolean isReviewAvailable() {
		return reviewAvailable;
	}

	public void setReviewAvailable(boolean reviewAvailable) {
		this.reviewAvailable = reviewAvailable;
	}

	public void onApply() {
		doOnApply();
		this.subDetails.values().forEach(ModificationDetails::onApply);
	}

	public abstract void doOnApply();

	public void onUndo() {
		doOnUndo();
		this.subDetails.values().forEach(ModificationDetails::onUndo);
	}

	public abstract void doOnUndo();

	public abstract String getSummary();

	public abstract boolean isActive();

	public abstract void showDiffDetails();

	public abstract void refreshDiffDetails();

	protected abstract void doDispose();

	public void dispose() {
		doDispose();
		this.subDetails.values().forEach(ModificationDetails::dispose);
	}
}
