/*
 * Holds one lineage graph that Jackson reads from or writes to JSON: a type, an id, nodes keyed by
 * string, and a list of edges. Unknown JSON properties are ignored on reading, and null fields are
 * left out on writing. Equality and hashing cover type, nodes and edges but not id, so two graphs
 * that differ only in id are equal.
 */
package org.talend.studio.lineage.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.codec.binary.StringUtils;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TaskLineagePayloadGraph {
	@JsonProperty("type")
	private String type;

	@JsonProperty("id")
    private String id;
	
	@JsonProperty("nodes")
	private Map<String, TaskLineagePayloadGraphNode> nodes;

	@JsonProperty("edges")
	private List<TaskLineagePayloadGraphEdge> edges;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
	
	public Map<String, TaskLineagePayloadGraphNode> getNodes() {
		return nodes;
	}

	public void setNodes(Map<String, TaskLineagePayloadGraphNode> nodes) {
		this.nodes = nodes;
	}

	public List<TaskLineagePayloadGraphEdge> getEdges() {
		return edges;
	}

	public void setEdges(List<TaskLineagePayloadGraphEdge> edges) {
		this.edges = edges;
	}

	/**
	 * Starts at 7 and folds in the type only when it is non-null, then the combined hash of nodes
	 * and edges; id is left out so that this matches equals.
	 */
	@Override
	public int hashCode() {
		int hash = 7;
		if (this.getType() != null) {
			hash = hash * 31 + this.getType().hashCode();
		}

		hash = hash * 31 + Objects.hash(this.getNodes(), this.getEdges());
		return hash;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;

		if (!(o instanceof TaskLineagePayloadGraph))
			return false;

		TaskLineagePayloadGraph that = (TaskLineagePayloadGraph) o;
		// This is a null-safe comparison, so two null types count as equal.
		if (!StringUtils.equals(this.getType(), that.getType()))
			return false;
		
		if (!Objects.equals(this.getNodes(), that.getNodes()))
			return false;
		
		return Objects.equals(this.getEdges(), that.getEdges());
	}
}
