/*
 * JSON-mapped metadata for one lineage graph node: four string fields serialized under the same
 * names, with nulls omitted and unknown properties ignored when reading. equals compares all four
 * fields using the null-safe StringUtils from commons-codec, and hashCode uses the same fields, so
 * equal objects hash the same.
 */
package org.talend.studio.lineage.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.apache.commons.codec.binary.StringUtils;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TaskLineagePayloadGraphNodeMetaData {

    @JsonProperty(value = "id")
    private String id;

    @JsonProperty(value = "type")
    private String type;

    @JsonProperty(value = "containerKey")
    private String containerKey;

    @JsonProperty(value = "mode")
    private String mode;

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


    @Override
    public int hashCode() {
        // Null fields are skipped instead of adding a fixed value: all nulls give 7, and only id
        // "a" gives 31 * 7 + 97 = 314.
        int hash = 7;
        if (getId() != null) {
            hash = 31 * hash + getId().hashCode();
        }
        if (getType() != null) {
            hash = 31 * hash + getType().hashCode();
        }
        if (getContainerKey() != null) {
            hash = 31 * hash + getContainerKey().hashCode();
        }
        if (getMode() != null) {
            hash = 31 * hash + getMode().hashCode();
        }
        return hash;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof TaskLineagePayloadGraphNodeMetaData)) {
            return false;
        }

        TaskLineagePayloadGraphNodeMetaData that = (TaskLineagePayloadGraphNodeMetaData) o;
        // Fields are compared in the order id, type, containerKey, mode, and two nulls count as
        // equal.
        if (!StringUtils.equals(getId(), that.getId())) {
            return false;
        } else if (!StringUtils.equals(getType(), that.getType())) {
            return false;
        } else if (!StringUtils.equals(getContainerKey(), that.getContainerKey())) {
            return false;
        } else if (!StringUtils.equals(getMode(), that.getMode())) {
            return false;
        }

        return true;
    }
}
