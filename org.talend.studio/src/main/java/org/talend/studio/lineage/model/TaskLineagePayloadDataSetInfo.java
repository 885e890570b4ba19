package org.talend.studio.lineage.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Objects;

import org.apache.commons.codec.binary.StringUtils;

/**
 * One dataset in the lineage payload, with its field info. technicalName and the convertor take no
 * part in equals or hashCode.
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class TaskLineagePayloadDataSetInfo {

    @JsonProperty("name")
    private String name;

    @JsonProperty("technicalName")
    private String technicalName;

    /**
     * Secure qri identifier for the dataset.
     */
    @JsonProperty("secureQri")
    private String secureQri;

    @JsonProperty("type")
    private String type;

    @JsonProperty("dataFieldInfo")
    private List<TaskLineagePayloadDataFieldInfo> dataFieldInfo;

    /**
     * Not serialized. While it stays null, getName returns the stored name unchanged.
     */
    @JsonIgnore
    private SchemaNameConvertor schemaNameconvertor = null;

    /**
     * Dataset name, converted by the schema name convertor when one is set.
     */
    public String getName() {
        // The conversion is applied on every read, and the stored name is never changed. For
        // example, with UPPERCASE, "orders" is returned as "ORDERS".
        if (schemaNameconvertor != null) {
            return schemaNameconvertor.convertSchemaName(name);
        }
        return name;
    }

    /**
     * Sets the name.
     *
     * @param name the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Getter for secureQri. Secure qri identifier for the dataset.
     *
     * @return the secureQri
     */
    public String getSecureQri() {
        return this.secureQri;
    }

    /**
     * Sets the secureQri.
     *
     * @param secureQri the secureQri to set
     */
    public void setSecureQri(String secureQri) {
        this.secureQri = secureQri;
    }

    /**
     * Getter for type.
     *
     * @return the type
     */
    public String getType() {
        return this.type;
    }

    /**
     * Sets the type.
     *
     * @param type the type to set
     */
    public void setType(String type) {
        this.type = type;
    }

    /**
     * Getter for technicalName.
     *
     * @return the technicalName
     */
    public String getTechnicalName() {
        return this.technicalName;
    }

    /**
     * Sets the technicalName.
     *
     * @param technicalName the technicalName to set
     */
    public void setTechnicalName(String technicalName) {
        this.technicalName = technicalName;
    }

    /**
     * Getter for dataFieldInfo.
     *
     * @return the dataFieldInfo
     */
    public List<TaskLineagePayloadDataFieldInfo> getDataFieldInfo() {
        return this.dataFieldInfo;
    }

    /**
     * Sets the dataFieldInfo.
     *
     * @param dataFieldInfo the dataFieldInfo to set
     */
    public void setDataFieldInfo(List<TaskLineagePayloadDataFieldInfo> dataFieldInfo) {
        this.dataFieldInfo = dataFieldInfo;
    }

    /**
     * Getter for schemaNameconvertor.
     *
     * @return the schemaNameconvertor
     */
    public SchemaNameConvertor getSchemaNameconvertor() {
        return this.schemaNameconvertor;
    }

    /**
     * Sets the schemaNameconvertor.
     *
     * @param schemaNameconvertor the schemaNameconvertor to set
     */
    public void setSchemaNameconvertor(SchemaNameConvertor schemaNameconvertor) {
        this.schemaNameconvertor = schemaNameconvertor;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        // Built on the converted name, so "orders" and "ORDERS" are equal once both objects use
        // UPPERCASE. Changing the name or the convertor while the object is in a hashed collection
        // changes its hash.
        if (this.getName() != null) {
            hash = 31 * hash + this.getName().hashCode();
        }
        if (this.getSecureQri() != null) {
            hash = 31 * hash + this.getSecureQri().hashCode();
        }
        if (this.getType() != null) {
            hash = 31 * hash + this.getType().hashCode();
        }
        if (this.getDataFieldInfo() != null) {
            // Objects.hash wraps the list, giving 31 + list.hashCode(). This matches the list
            // comparison in equals.
            hash = 31 * hash + Objects.hash(this.getDataFieldInfo());
        }
        return hash;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof TaskLineagePayloadDataSetInfo)) {
            return false;
        }
        TaskLineagePayloadDataSetInfo that = (TaskLineagePayloadDataSetInfo) o;
        // Compares the converted names with a null-safe equals, so two null names match.
        if (!StringUtils.equals(this.getName(), that.getName())) {
            return false;
        }
        if (!StringUtils.equals(this.getSecureQri(), that.getSecureQri())) {
            return false;
        }
        if (!StringUtils.equals(this.getType(), that.getType())) {
            return false;
        }
        return Objects.equals(this.getDataFieldInfo(), that.getDataFieldInfo());
    }
}
