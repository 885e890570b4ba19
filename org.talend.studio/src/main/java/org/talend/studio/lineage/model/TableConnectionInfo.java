package org.talend.studio.lineage.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

/**
 * Describes how a table is reached: its name, a selection script and extra string properties.
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class TableConnectionInfo {

    @JsonProperty("tableName")
    private String tableName;

    /**
     * The script is kept verbatim, and nothing here parses or checks it.
     */
    @JsonProperty("selectionScript")
    private String selectionScript;

    /**
     * The map is stored and returned by reference. A null map is left out on write.
     */
    @JsonProperty("additionalProperties")
    private Map<String, String> additionalProperties;

    /**
     * Getter for tableName.
     *
     * @return the tableName
     */
    public String getTableName() {
        return this.tableName;
    }

    /**
     * Sets the tableName.
     *
     * @param tableName the tableName to set
     */
    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    /**
     * Getter for selectionScript.
     *
     * @return the selectionScript
     */
    public String getSelectionScript() {
        return this.selectionScript;
    }

    /**
     * Sets the selectionScript.
     *
     * @param selectionScript the selectionScript to set
     */
    public void setSelectionScript(String selectionScript) {
        this.selectionScript = selectionScript;
    }

    /**
     * Getter for additionalProperties.
     *
     * @return the additionalProperties
     */
    public Map<String, String> getAdditionalProperties() {
        return this.additionalProperties;
    }

    /**
     * Sets the additionalProperties.
     *
     * @param additionalProperties the additionalProperties to set
     */
    public void setAdditionalProperties(Map<String, String> additionalProperties) {
        this.additionalProperties = additionalProperties;
    }


}
