/*
 * Jackson-mapped edge whose four string fields all take part in equals and hashCode. Equal edges
 * therefore collapse to one entry in a HashSet or as HashMap keys. In each field, null equals only
 * null.
 */
package org.talend.studio.lineage.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.apache.commons.codec.binary.StringUtils;

/**
 * Edge that goes into the lineage payload: the JSON part of a LineageEdge. Null fields are left
 * out of the JSON.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TaskLineagePayloadGraphEdge {

    @JsonProperty(value = "id")
    private String id;

    @JsonProperty(value = "source")
    private String source;

    @JsonProperty(value = "target")
    private String target;

    @JsonProperty(value = "relation")
    private String relation;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getTarget() {
        return target;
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

    @Override
    public int hashCode() {
        // Null fields are skipped, not hashed. An edge with every field null hashes to 7. Skipping
        // also makes (id=null, source="a") hash the same as (id="a", source=null) when the other
        // fields match; equals still tells them apart.
        int hash = 7;
        if (getId() != null) {
            hash = 31 * hash + getId().hashCode();
        }
        if (getSource() != null) {
            hash = 31 * hash + getSource().hashCode();
        }
        if (getTarget() != null) {
            hash = 31 * hash + getTarget().hashCode();
        }
        if (getRelation() != null) {
            hash = 31 * hash + getRelation().hashCode();
        }
        return hash;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        // instanceof is false for null, so equals(null) returns false here.
        if (!(o instanceof TaskLineagePayloadGraphEdge)) {
            return false;
        }

        TaskLineagePayloadGraphEdge that = (TaskLineagePayloadGraphEdge) o;
        // commons-codec StringUtils.equals treats two nulls as equal and null against a value as
        // unequal. Fields are checked in the order id, source, target, relation, and the first
        // mismatch returns false.
        if (!StringUtils.equals(getId(), that.getId())) {
            return false;
        } else if (!StringUtils.equals(getSource(), that.getSource())) {
            return false;
        } else if (!StringUtils.equals(getTarget(), that.getTarget())) {
            return false;
        } else if (!StringUtils.equals(getRelation(), that.getRelation())) {
            return false;
        }

        return true;
    }
}
