package org.talend.studio.lineage.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

/**
 * Schema description: its data fields, load options, effective date, name and anomaly list. Arrays
 * and the map are stored and returned by reference, not copied.
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Schema {

    @JsonProperty("dataFields")
    private DataField[] dataFields;

    @JsonProperty("loadOptions")
    private Map<String, String> loadOptions;

    /**
     * The date is kept as a raw string, and no parsing or format check is done here.
     */
    @JsonProperty("effectiveDate")
    private String effectiveDate;

    @JsonProperty("schemaName")
    private String schemaName;

    /**
     * Held as plain strings. A null array is left out on write.
     */
    @JsonProperty("anomalies")
    private String[] anomalies;

    /**
     * This is a primitive boolean, so it reads as false when absent and is always written, because
     * NON_NULL does not omit primitives.
     */
    @JsonProperty("overrideSchemaAnomalies")
    private boolean overrideSchemaAnomalies;

    /**
     * Getter for dataFields.
     *
     * @return the dataFields
     */
    public DataField[] getDataFields() {
        return this.dataFields;
    }

    /**
     * Sets the dataFields.
     *
     * @param dataFields the dataFields to set
     */
    public void setDataFields(DataField[] dataFields) {
        this.dataFields = dataFields;
    }

    /**
     * Getter for loadOptions.
     *
     * @return the loadOptions
     */
    public Map<String, String> getLoadOptions() {
        return this.loadOptions;
    }

    /**
     * Sets the loadOptions.
     *
     * @param loadOptions the loadOptions to set
     */
    public void setLoadOptions(Map<String, String> loadOptions) {
        this.loadOptions = loadOptions;
    }

    /**
     * Getter for effectiveDate.
     *
     * @return the effectiveDate
     */
    public String getEffectiveDate() {
        return this.effectiveDate;
    }

    /**
     * Sets the effectiveDate.
     *
     * @param effectiveDate the effectiveDate to set
     */
    public void setEffectiveDate(String effectiveDate) {
        this.effectiveDate = effectiveDate;
    }

    /**
     * Getter for schemaName.
     *
     * @return the schemaName
     */
    public String getSchemaName() {
        return this.schemaName;
    }

    /**
     * Sets the schemaName.
     *
     * @param schemaName the schemaName to set
     */
    public void setSchemaName(String schemaName) {
        this.schemaName = schemaName;
    }

    /**
     * Getter for anomalies.
     *
     * @return the anomalies
     */
    public String[] getAnomalies() {
        return this.anomalies;
    }

    /**
     * Sets the anomalies.
     *
     * @param anomalies the anomalies to set
     */
    public void setAnomalies(String[] anomalies) {
        this.anomalies = anomalies;
    }

    /**
     * Getter for overrideSchemaAnomalies.
     *
     * @return the overrideSchemaAnomalies
     */
    public boolean isOverrideSchemaAnomalies() {
        return this.overrideSchemaAnomalies;
    }

    /**
     * Sets the overrideSchemaAnomalies.
     *
     * @param overrideSchemaAnomalies the overrideSchemaAnomalies to set
     */
    public void setOverrideSchemaAnomalies(boolean overrideSchemaAnomalies) {
        this.overrideSchemaAnomalies = overrideSchemaAnomalies;
    }


}
