/*
 * Holds one field's name, type, precision and scale for the lineage payload JSON. Every name read
 * goes through getName, so equals and hashCode compare the converted name whenever a convertor is
 * set.
 */
package org.talend.studio.lineage.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

import org.apache.commons.codec.binary.StringUtils;

/**
 * One field of a dataset in the lineage payload. precision and scale are set for decimal types
 * only and are left out of the JSON otherwise. The convertor takes no part in equals or hashCode.
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class TaskLineagePayloadDataFieldInfo {

    @JsonProperty("name")
    private String name;

    /**
     * The name of a FieldDataType.DataType.
     */
    @JsonProperty("type")
    private String type;

    @JsonProperty("precision")
    private Integer precision;

    @JsonProperty("scale")
    private Integer scale;

    /**
     * Null by default, so getName returns the stored name until setSchemaNameconvertor supplies
     * one.
     */
    @JsonIgnore
    private SchemaNameConvertor schemaNameconvertor = null;

    /**
     * Field name, converted by the schema name convertor when one is set.
     */
    public String getName() {
        if (schemaNameconvertor != null) {
            return schemaNameconvertor.convertSchemaName(name);
        }
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return this.type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Integer getPrecision() {
        return this.precision;
    }

    public void setPrecision(Integer precision) {
        this.precision = precision;
    }

    public Integer getScale() {
        return this.scale;
    }

    public void setScale(Integer scale) {
        this.scale = scale;
    }

    public void setSchemaNameconvertor(SchemaNameConvertor schemaNameconvertor) {
        this.schemaNameconvertor = schemaNameconvertor;
    }

    @Override
    public int hashCode() {
        // Name and type are folded in as 31*hash+h only when non-null, so a null one is skipped
        // rather than counted as zero. Example: with every field null, Objects.hash(null, null) is
        // 961, giving 31*7+961 = 1178.
        int hash = 7;
        if (this.getName() != null) {
            hash = 31 * hash + this.getName().hashCode();
        }
        if (this.getType() != null) {
            hash = 31 * hash + this.getType().hashCode();
        }
        hash = 31 * hash + Objects.hash(this.getPrecision(), this.getScale());
        return hash;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof TaskLineagePayloadDataFieldInfo)) {
            return false;
        }
        TaskLineagePayloadDataFieldInfo that = (TaskLineagePayloadDataFieldInfo) o;
        // Both sides go through getName, so two fields whose stored names differ are still equal
        // if their convertors map them to the same name. This StringUtils.equals treats two nulls
        // as equal.
        if (!StringUtils.equals(this.getName(), that.getName())) {
            return false;
        }
        if (!StringUtils.equals(this.getType(), that.getType())) {
            return false;
        }
        // Objects.equals accepts nulls, so two non-decimal fields with null precision and scale
        // still match.
        return Objects.equals(this.getPrecision(), that.getPrecision()) && Objects.equals(this.getScale(), that.getScale());
    }
}
