/*
 * Models a directed lineage edge between two endpoints. Only id, source, target, relation and
 * metadata are mapped to JSON, while connector, job and node references stay in memory. An edge
 * holds either plain endpoint ids or attached LineageNode objects, and getSource and getTarget
 * prefer the attached node's id, so equality, hashing and toString all follow the node when one is
 * set. copy() duplicates an edge, and compareTo sorts edges by id read as an integer.
 */
package org.talend.studio.lineage.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.binary.StringUtils;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class LineageEdge implements Comparable<LineageEdge> {

    @JsonIgnore
    private String sourceConnectorId;
    @JsonIgnore
    private String sourceConnectorType;
    @JsonIgnore
    private String targetConnectorId;
    @JsonIgnore
    private String targetConnectorType;
    @JsonIgnore
    private String subJobName;
    /**
     * Endpoint node references; when set, their ids replace source and target in every
     * getter-based view of the edge.
     */
    @JsonIgnore
    private LineageNode srcNode;
    @JsonIgnore
    private LineageNode dstNode;
    @JsonIgnore
    private String jobName;

    @JsonProperty("id")
    private String id;
    @JsonProperty("source")
    private String source;
    @JsonProperty("target")
    private String target;
    @JsonProperty("relation")
    private String relation;
    @JsonProperty("metadata")
    private Map<String, Object> metadata;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSource() {
        // the source node's id takes precedence over the stored source
        if (srcNode  != null) {
            return  srcNode.getId();
        } else {
            return source;
        }
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getTarget() {
        // Same precedence as getSource: with dstNode set, the stored target is ignored for reads,
        // equality and hashing.
        if (dstNode  != null) {
            return  dstNode.getId();
        } else {
            return target;
        }
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public String getRelation() {
        return relation;
    }

    public void setRelation(String relation) {
        this.relation = relation;
    }

    public String getSourceConnectorId() {
        return sourceConnectorId;
    }

    public void setSourceConnectorId(String sourceConnectorId) {
        this.sourceConnectorId = sourceConnectorId;
    }

    public String getTargetConnectorId() {
        return targetConnectorId;
    }

    public void setTargetConnectorId(String targetConnectorId) {
        this.targetConnectorId = targetConnectorId;
    }

    public String getSourceConnectorType() {
        return sourceConnectorType;
    }

    public void setSourceConnectorType(String sourceConnectorType) {
        this.sourceConnectorType = sourceConnectorType;
    }

    public Map<String, Object> getMetadata() {
        // A missing map yields a fresh empty HashMap that is not stored, so callers never see
        // null, but entries put into it are not kept on the edge.
        if (metadata == null)
            return new HashMap<>();
        return metadata;
    }

    public void setMetadata(Map<String, Object> metadata) {
        this.metadata = metadata;
    }

    public String getTargetConnectorType() {
        return targetConnectorType;
    }

    public void setTargetConnectorType(String targetConnectorType) {
        this.targetConnectorType = targetConnectorType;
    }

    public String getSubJobName() {
        return subJobName;
    }

    public void setSubJobName(String subJobName) {
        this.subJobName = subJobName;
    }

    public String getJobName() {
        return jobName;
    }

    public void setJobName(String jobName) {
        this.jobName = jobName;
    }

    public LineageNode getSrcNode() {
        return srcNode;
    }

    public void setSrcNode(LineageNode srcNode) {
        this.srcNode = srcNode;
    }

    public LineageNode getDstNode() {
        return dstNode;
    }

    public void setDstNode(LineageNode dstNode) {
        this.dstNode = dstNode;
    }

    /**
     * The new edge shares the same node references and strings. Only the metadata map is copied
     * into a new HashMap, so adding keys to the copy leaves the original alone while the values
     * themselves stay shared.
     */
    public LineageEdge copy() {
        LineageEdge le = new LineageEdge();
        le.setId(this.id);
        le.setJobName(this.jobName);
        le.setRelation(this.relation);
        le.setSrcNode(this.srcNode);
        le.setDstNode(this.dstNode);
        le.setSource(this.source);
        le.setTarget(this.target);
        le.setSourceConnectorId(this.sourceConnectorId);
        le.setTargetConnectorId(this.targetConnectorId);
        le.setSourceConnectorType(this.sourceConnectorType);
        le.setTargetConnectorType(this.targetConnectorType);
        le.setMetadata(this.metadata == null ? null : new HashMap<>(this.metadata));
        le.setSubJobName(this.subJobName);
        return le;
    }

    /**
     * Hashes only the effective source and target, matching equals, with a null endpoint counting
     * as 0; e.g. two a->b edges with ids 1 and 2 get the same hash.
     */
    public int hashCode() {
        int hash = 7;
        hash = 31 * hash + (getSource() == null ? 0 : getSource().hashCode());
        hash = 31 * hash + (getTarget() == null ? 0 : getTarget().hashCode());
        return hash;
    }

    /**
     * Edges are equal when their effective endpoints match under null-tolerant string comparison;
     * id, relation, metadata and connectors play no part, so a->b and b->a differ but two a->b
     * edges with different relations are equal.
     */
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof LineageEdge)) {
            return false;
        }

        LineageEdge that = (LineageEdge) o;

        if (!StringUtils.equals(getSource(), that.getSource())) {
            return false;
        }
        if (!StringUtils.equals(getTarget(), that.getTarget())) {
            return false;
        }

        return true;
    }

    /**
     * Lists only non-null values, in fixed order, with a comma before each one except id; e.g. id
     * 3, source a and target b give {id=3,source=a,target=b}.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer("{");
        if (getId() != null) {
            sb.append("id=");
            sb.append(getId());
        }
        if (getSource() != null) {
            sb.append(",");
            sb.append("source=");
            sb.append(getSource());
        }
        if (getTarget() != null) {
            sb.append(",");
            sb.append("target=");
            sb.append(getTarget());
        }
        if (getRelation() != null) {
            sb.append(",");
            sb.append("relation=");
            sb.append(getRelation());
        }
        if (getSourceConnectorId() != null) {
            sb.append(",");
            sb.append("sourceConnectorId=");
            sb.append(getSourceConnectorId());
        }
        if (getSourceConnectorType() != null) {
            sb.append(",");
            sb.append("sourceConnectorType=");
            sb.append(getSourceConnectorType());
        }
        if (getTargetConnectorId() != null) {
            sb.append(",");
            sb.append("targetConnectorId=");
            sb.append(getTargetConnectorId());
        }
        if (getTargetConnectorType() != null) {
            sb.append(",");
            sb.append("targetConnectorType=");
            sb.append(getTargetConnectorType());
        }

        sb.append("}");
        return sb.toString();
    }

    // orders edges by their numeric id
    @Override
    public int compareTo(LineageEdge o) {
        // For ids "2" and "5" the result is -3, so edge 2 sorts first; a null or non-numeric id
        // makes parseInt throw NumberFormatException. Ordering uses only id, while equals uses
        // only the endpoints.
        return  Integer.parseInt(id)- Integer.parseInt(o.id);
    }

}
