/*
 * Carries a task's id, version and execution id as JSON properties of the same names, ignoring
 * unknown properties on reading and leaving nulls out on writing. Two instances are equal when all
 * three strings match, where null equals only null.
 */
package org.talend.studio.lineage.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.apache.commons.codec.binary.StringUtils;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TaskLineagePayloadMetadata {
	@JsonProperty("taskId")
	private String taskId;
	
	@JsonProperty("taskVersion")
	private String taskVersion;
	
	@JsonProperty("taskExecutionId")
	private String taskExecutionId;

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public String getTaskVersion() {
		return taskVersion;
	}

	public void setTaskVersion(String taskVersion) {
		this.taskVersion = taskVersion;
	}
	
	public String getTaskExecutionId() {
		return taskExecutionId;
	}

	public void setTaskExecutionId(String taskExecutionId) {
		this.taskExecutionId = taskExecutionId;
	}

	/**
	 * Starts at 7 and folds in each non-null field as hash*31 plus the field's hash. Null fields
	 * are skipped, which stays consistent with equals because equal objects have the same null
	 * fields.
	 */
	@Override
	public int hashCode() {
		int hash = 7;
		if (this.getTaskId() != null) {
			hash = hash * 31 + this.getTaskId().hashCode();
		}

		if (this.getTaskVersion() != null) {
			hash = hash * 31 + this.getTaskVersion().hashCode();
		}

		if (this.getTaskExecutionId() != null) {
			hash = hash * 31 + this.getTaskExecutionId().hashCode();
		}

		return hash;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;

		if (!(o instanceof TaskLineagePayloadMetadata))
			return false;

		TaskLineagePayloadMetadata that = (TaskLineagePayloadMetadata) o;
		// Fields are compared in the order id, version, execution id, stopping at the first
		// mismatch.
		if (!StringUtils.equals(this.getTaskId(), that.getTaskId()))
			return false;

		if (!StringUtils.equals(this.getTaskVersion(), that.getTaskVersion()))
			return false;

		return StringUtils.equals(this.getTaskExecutionId(), that.getTaskExecutionId());
	}
}
