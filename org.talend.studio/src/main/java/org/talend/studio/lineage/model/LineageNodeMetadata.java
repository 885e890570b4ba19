/*
 * Jackson-mapped metadata for one lineage node. The type travels as a string in the JSON, and
 * callers can also handle it as a LineageNodeType through JsonIgnore accessors over the same
 * field. subType, containerKey, mode and assetId are plain strings. NON_NULL drops any of them
 * that are unset. toString always shows id and adds each other field only when it is non-null.
 */
package org.talend.studio.lineage.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Metadata of one lineage node. The node type is held once, as its name in type: setNodeType and
 * setType write the same field, and getNodeType reads it back as a LineageNodeType.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class LineageNodeMetadata {

    /**
     * The secure QRI string of the node.
     */
    @JsonProperty("id")
    private String id;

    /**
     * Holds a constant name. If a string set through setType names no LineageNodeType constant,
     * getNodeType throws IllegalArgumentException.
     */
    @JsonProperty("type")
    private String type;

    @JsonProperty("subType")
    private String subType;

    @JsonProperty("containerKey")
    private String containerKey;

    @JsonProperty("mode")
    private String mode;

    @JsonProperty("assetId")
    private String assetId;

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
     * Null when no type is set.
     */
    @JsonIgnore
    public LineageNodeType getNodeType() {
        // The lookup is case-sensitive, so "DATASET" resolves but "dataset" throws.
        return type == null ? null : LineageNodeType.valueOf(type);
    }

    /**
     * With JsonIgnore on this setter and on getNodeType, the JSON carries only the type string,
     * not a second nodeType property.
     */
    @JsonIgnore
    public void setNodeType(LineageNodeType nodeType) {
        // Passing null clears type, so it drops out of the JSON.
        this.type = nodeType == null ? null : nodeType.name();
    }

    public String getSubType() {
        return subType;
    }

    public void setSubType(String subType) {
        this.subType = subType;
    }

    public String getContainerKey() {
        return containerKey;
    }

    public void setContainerKey(String containerKey) {
        this.containerKey = containerKey;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    /**
     * assetId has no getter and is seen only in toString and the JSON.
     */
    public void setAssetId(String assetId) {
        this.assetId = assetId;
    }

    /**
     * A node with id "q1" and type DATASET, with nothing else set, prints "{id=q1,type=DATASET}".
     * An unset id prints as "id=null".
     */
    public String toString() {
        StringBuffer sb = new StringBuffer("{");
        sb.append("id=");
        sb.append(getId());
        if (getType() != null) {
            sb.append(",type=");
            sb.append(getType());
        }
        if (getSubType() != null) {
            sb.append(",subType=");
            sb.append(getSubType());
        }
        if (getContainerKey() != null) {
            sb.append(",containerKey=");
            sb.append(getContainerKey());
        }
        if (getMode() != null) {
            sb.append(",mode=");
            sb.append(getMode());
        }
        if (assetId != null) {
            sb.append(",assetId=");
            sb.append(assetId);
        }
        sb.append("}");
        return sb.toString();
    }
}
