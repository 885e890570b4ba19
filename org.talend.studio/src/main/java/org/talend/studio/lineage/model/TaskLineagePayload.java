package org.talend.studio.lineage.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Objects;

/**
 * Top-level lineage payload holding the metadata, the graph and the datasets.
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class TaskLineagePayload {

    @JsonProperty("metadata")
    private TaskLineagePayloadMetadata metadata;

    /**
     * Graph data
     */
    @JsonProperty("graph")
    private List<TaskLineagePayloadGraph> graph;

    /**
     * Datasets involved in the lineage.
     */
    @JsonProperty("dataSetInfo")
    private List<TaskLineagePayloadDataSetInfo> dataSetInfo;

    /**
     * Getter for metadata.
     *
     * @return the metadata
     */
    public TaskLineagePayloadMetadata getMetadata() {
        return this.metadata;
    }

    /**
     * Sets the metadata.
     *
     * @param metadata the metadata to set
     */
    public void setMetadata(TaskLineagePayloadMetadata metadata) {
        this.metadata = metadata;
    }

    /**
     * Getter for graph.
     *
     * @return the graph
     */
    public List<TaskLineagePayloadGraph> getGraph() {
        return this.graph;
    }

    /**
     * Sets the graph.
     *
     * @param graph the graph to set
     */
    public void setGraph(List<TaskLineagePayloadGraph> graph) {
        this.graph = graph;
    }

    /**
     * Getter for dataSetInfo.
     *
     * @return the dataSetInfo
     */
    public List<TaskLineagePayloadDataSetInfo> getDataSetInfo() {
        return this.dataSetInfo;
    }

    /**
     * Sets the dataSetInfo.
     *
     * @param dataSetInfo the dataSetInfo to set
     */
    public void setDataSetInfo(List<TaskLineagePayloadDataSetInfo> dataSetInfo) {
        this.dataSetInfo = dataSetInfo;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        // A null metadata is skipped. This hashes the same three values that equals compares, so
        // the two stay consistent.
        if (this.getMetadata() != null) {
            hash = 31 * hash + this.getMetadata().hashCode();
        }
        // Objects.hash accepts null lists.
        hash = 31 * hash + Objects.hash(this.getGraph(), this.getDataSetInfo());
        return hash;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof TaskLineagePayload)) {
            return false;
        }
        TaskLineagePayload that = (TaskLineagePayload) o;
        if (!Objects.equals(this.getMetadata(), that.getMetadata())) {
            return false;
        }
        // List equality depends on order, so the same nodes in a different order make the payloads
        // unequal.
        if (!Objects.equals(this.getGraph(), that.getGraph())) {
            return false;
        }
        return Objects.equals(this.getDataSetInfo(), that.getDataSetInfo());
    }
}
