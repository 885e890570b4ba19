/*
 * Jackson-mapped lineage graph. The type is kept as a plain string and read as a LineageGraphType
 * through getGraphType. Nodes sit in a map keyed by node id, and edges in an array. The JsonIgnore
 * fields have setters only here and never reach the JSON.
 */
package org.talend.studio.lineage.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

/**
 * One lineage graph (RESOURCE, TABLE, FIELD or DATA_ASSET): its nodes keyed by node id and its
 * edges. The job and project names are working state and are not written to JSON.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class LineageGraph {

    @JsonProperty("id")
    private String id;

    @JsonProperty("type")
    private String type;

    /**
     * Because this is a primitive, it is always written, as false when never set; NON_NULL does
     * not drop it.
     */
    @JsonProperty("directed")
    private boolean directed;

    @JsonProperty("metadata")
    private LineageMetadata metadata;

    /**
     * setNodes stores the caller's map itself, so later changes to that map show up in this graph.
     */
    @JsonProperty("nodes")
    private Map<String, LineageNode> nodes;

    @JsonProperty("edges")
    private LineageEdge[] edges;

    /**
     * Project, branch, job name and job id are set by callers and kept out of the JSON by
     * JsonIgnore.
     */
    @JsonIgnore
    private String projectName;

    @JsonIgnore
    private String branch;

    @JsonIgnore
    private String jobName;

    @JsonIgnore
    private String jobId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * The type as a LineageGraphType; a type that names no constant throws
     * IllegalArgumentException.
     */
    @JsonIgnore
    public LineageGraphType getGraphType() {
        // valueOf is case-sensitive: "FIELD" resolves but "field" throws.
        return type == null ? null : LineageGraphType.valueOf(type);
    }

    public void setDirected(boolean directed) {
        this.directed = directed;
    }

    public LineageMetadata getMetadata() {
        return metadata;
    }

    public void setMetadata(LineageMetadata metadata) {
        this.metadata = metadata;
    }

    public Map<String, LineageNode> getNodes() {
        return nodes;
    }

    public void setNodes(Map<String, LineageNode> nodes) {
        this.nodes = nodes;
    }

    public LineageEdge[] getEdges() {
        return edges;
    }

    public void setEdges(LineageEdge[] edges) {
        this.edges = edges;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public void setBranch(String branch) {
        this.branch = branch;
    }

    public void setJobName(String jobName) {
        this.jobName = jobName;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }
}
