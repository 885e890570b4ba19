/*
 * Holds one connector mapping entry read from JSON: conditions that decide whether it applies, a
 * parameter map, a resource type name and several format-plus-parameter templates for resource and
 * node labels. Besides the JSON fields, it keeps a per-instance map of parameter values that is
 * filled at run time through setParamValue and left out of serialization. clone copies the
 * configured fields by reference but starts with an empty value map, so a shared entry can be
 * copied and filled per connector without touching the original's values.
 */
package org.talend.studio.config;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.talend.studio.qri.QRIResourceType;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Config {

    /**
     * Runtime values keyed by parameter name; they take no part in equals or hashCode, and clone
     * resets them to empty.
     */
    @JsonIgnore
    private Map<String, String> paramValues = new HashMap<>();

    @JsonProperty("conditions")
    private Condition[] conditions;

    @JsonProperty("paramMap")
    private Map<String, Map<String, String>> paramMap;

    /**
     * Defaults to true when the JSON omits it.
     */
    @JsonProperty("delegatable")
    private boolean delegatable = true;

    @JsonProperty("qriResourceType")
    private String qriResourceType;

    @JsonProperty("qriResourceSubType")
    private FormatAndParamNames qriResourceSubType;

    @JsonProperty("assetNodeSubType")
    private String assetNodeSubType;

    @JsonProperty("qriResourceContainer")
    private FormatAndParamNames qriResourceContainer;

    @JsonProperty("qriResourcePath")
    private FormatAndParamNames qriResourcePath;

    @JsonProperty("assetNodeLabel")
    private FormatAndParamNames assetNodeLabel;

    @JsonProperty("resourceNodeLabel")
    private FormatAndParamNames resourceNodeLabel;

    @JsonProperty("tableNodeLabel")
    private FormatAndParamNames tableNodeLabel;

    public boolean isDelegatable() {
        return delegatable;
    }

    public void setDelegatable(boolean delegatable) {
        this.delegatable = delegatable;
    }

    public Condition[] getConditions() {
        return conditions;
    }

    public void setConditions(Condition[] conditions) {
        this.conditions = conditions;
    }

    public String getQriResourceType() {
        return qriResourceType;
    }

    /**
     * Enum.valueOf needs the exact constant name; an unknown name throws IllegalArgumentException
     * and a null one throws NullPointerException.
     */
    public QRIResourceType getQRIResourceType() {
        return QRIResourceType.valueOf(qriResourceType);
    }

    public void setQriResourceType(String qRIResourceType) {
        this.qriResourceType = qRIResourceType;
    }

    public FormatAndParamNames getQRIResourceSubType() {
        return qriResourceSubType;
    }

    public void setQRIResourceSubType(FormatAndParamNames qRIResourceSubType) {
        this.qriResourceSubType = qRIResourceSubType;
    }

    public String getAssetNodeSubType() {
        return assetNodeSubType;
    }

    public void setAssetNodeSubType(String assetNodeSubType) {
        this.assetNodeSubType = assetNodeSubType;
    }

    public FormatAndParamNames getQRIResourceContainer() {
        return qriResourceContainer;
    }

    public void setQRIResourceContainer(FormatAndParamNames qRIResourceContainer) {
        this.qriResourceContainer = qRIResourceContainer;
    }

    public FormatAndParamNames getQRIResourcePath() {
        return qriResourcePath;
    }

    public void setQRIResourcePath(FormatAndParamNames qRIResourcePath) {
        this.qriResourcePath = qRIResourcePath;
    }

    public FormatAndParamNames getAssetNodeLabel() {
        return assetNodeLabel;
    }

    public void setAssetNodeLabel(FormatAndParamNames assetNodeLabel) {
        this.assetNodeLabel = assetNodeLabel;
    }

    public FormatAndParamNames getResourceNodeLabel() {
        return resourceNodeLabel;
    }

    public void setResourceNodeLabel(FormatAndParamNames resourceNodeLabel) {
        this.resourceNodeLabel = resourceNodeLabel;
    }

    public FormatAndParamNames getTableNodeLabel() {
        return tableNodeLabel;
    }

    public void setTableNodeLabel(FormatAndParamNames tableNodeLabel) {
        this.tableNodeLabel = tableNodeLabel;
    }
 
    public Map<String, Map<String, String>> getParamMap() {
        return paramMap;
    }

    public void setParamMap(Map<String, Map<String, String>> paramMap) {
        this.paramMap = paramMap;
    }

    /**
     * Reads from the runtime value map, so it stays null until setParamValue stores the
     * schemaNameConvertor key.
     */
    public String getSchemaNameConvertor() {
        return this.paramValues.get("schemaNameConvertor");
    }

    /**
     * Built from the same fields equals compares, which keeps the two consistent; delegatable,
     * assetNodeSubType, assetNodeLabel and the runtime values take part in neither.
     */
    @Override
    public int hashCode() {
        int hash = Arrays.hashCode(conditions);
        hash = hash * 31
                + Objects.hash(getParamMap(), getQriResourceType(), getQRIResourceSubType(), getQRIResourceContainer(),
                        getQRIResourcePath(), getResourceNodeLabel(), getTableNodeLabel());
        return hash;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Config)) {
            return false;
        }

        Config that = (Config) o;

        // deepEquals compares conditions element by element through Condition.equals, so configs
        // whose regex and parameter-name pairs are equal and in the same order count as equal.
        if (!Arrays.deepEquals(this.getConditions(), that.getConditions())) {
            return false;
        }
        if (!Objects.equals(this.getParamMap(), that.getParamMap())) {
            return false;
        }
        if (!Objects.equals(this.getQriResourceType(), that.getQriResourceType())) {
            return false;
        }
        if (!Objects.equals(this.getQRIResourceSubType(), that.getQRIResourceSubType())) {
            return false;

        }
        if (!Objects.equals(this.getQRIResourceContainer(), that.getQRIResourceContainer())) {
            return false;
        }
        if (!Objects.equals(this.getQRIResourcePath(), that.getQRIResourcePath())) {
            return false;
        }
        if (!Objects.equals(this.getResourceNodeLabel(), that.getResourceNodeLabel())) {
            return false;
        }
        return (Objects.equals(this.getTableNodeLabel(), that.getTableNodeLabel()));
    }

    @JsonIgnore
    public boolean conditionMatch(Map<String, String> customInfo, String connectorType) {
        // Returns true on the first condition that matches; an empty array gives false, and the
        // conditions array must not be null.
        for (int i = 0; i < this.getConditions().length; i++) {
            if (this.getConditions()[i].match(customInfo, connectorType)) {
                return true;
            }
        }
        return false;
    }

    @JsonIgnore
    public void setParamValue(String param, String value) {
        this.paramValues.put(param, value);
    }

    @JsonIgnore
    public String getParamValue(String param) {
        return this.paramValues.get(param);
    }

    @JsonIgnore
    public Map<String, String> getParamValues() { 
        // Read-only view over the live map: later setParamValue calls show through it, but callers
        // cannot modify it.
        return Collections.unmodifiableMap(this.paramValues);
    }

    @Override
    public Object clone() {
        Config c = new Config();
        c.assetNodeLabel = this.assetNodeLabel;
        c.assetNodeSubType = this.assetNodeSubType;
        c.conditions = this.conditions;
        c.delegatable = this.delegatable;
        c.paramMap = this.paramMap;
        // A fresh empty map, so values set on the copy never reach the original; every other
        // field, including the conditions array and paramMap, is shared by reference.
        c.paramValues = new HashMap<>();
        c.qriResourceContainer = this.qriResourceContainer;
        c.qriResourcePath = this.qriResourcePath;
        c.qriResourceSubType = this.qriResourceSubType;
        c.qriResourceType = this.qriResourceType;
        c.resourceNodeLabel = this.resourceNodeLabel;
        c.tableNodeLabel = this.tableNodeLabel;
        return c;
    }
}
