/*
 * Describes one graph node for Jackson: a label and a metadata object map to JSON, while the id
 * and an optional schema-name convertor are kept out of it. When a convertor is set, getLabel
 * returns the converted label. Both equals and hashCode go through getLabel, so they compare and
 * hash converted labels, and the id plays no part in equality.
 */
package org.talend.studio.lineage.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import org.apache.commons.codec.binary.StringUtils;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TaskLineagePayloadGraphNode {
	@JsonIgnore
	private String id;
	
	@JsonProperty("label")
	private String label;
	
	@JsonProperty("metadata")
	private TaskLineagePayloadGraphNodeMetaData metadata;
	
	@JsonIgnore
	private SchemaNameConvertor schemaNameconvertor = null;
	
	public String getId() {
		return id;
	}

	public void setId(String nodeId) {
		this.id = nodeId;
	}
	
	public String getLabel() {
		// Only the returned value is converted; the stored label stays unchanged.
		if(schemaNameconvertor!=null) {
			return schemaNameconvertor.convertSchemaName(label);
		}
		
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public TaskLineagePayloadGraphNodeMetaData getMetadata() {
		return metadata;
	}

	public void setMetadata(TaskLineagePayloadGraphNodeMetaData metadata) {
		this.metadata = metadata;
	}

	public SchemaNameConvertor getSchemaNameconvertor() {
		return schemaNameconvertor;
	}

	public void setSchemaNameconvertor(SchemaNameConvertor schemaNameconvertor) {
		this.schemaNameconvertor = schemaNameconvertor;
	}

	/**
	 * Setting or replacing the convertor can change this hash, so set it before the node is put
	 * into a hash-based set or map.
	 */
	@Override
	public int hashCode() {
		int hash = 7;
		if (this.getLabel() != null) {
			hash = hash * 31 + this.getLabel().hashCode();
		}

		if (this.getMetadata() != null) {
			hash = hash * 31 + this.getMetadata().hashCode();
		}

		return hash;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;

		if (!(o instanceof TaskLineagePayloadGraphNode))
			return false;

		TaskLineagePayloadGraphNode that = (TaskLineagePayloadGraphNode) o;
		if (!StringUtils.equals(this.getLabel(), that.getLabel()))
			return false;

		return Objects.equals(this.getMetadata(), that.getMetadata());
	}
}
