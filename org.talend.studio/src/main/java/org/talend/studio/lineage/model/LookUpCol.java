/*
 * Carries one lookup column triple, bound by Jackson to the upper-case keys INPUT_COLUMN,
 * OUTPUT_COLUMN and LOOKUP_COLUMN.
 */
package org.talend.studio.lineage.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class LookUpCol {

    /**
     * Keys absent from the input leave their fields null, null fields are left out on output, and
     * unknown keys are ignored.
     */
    @JsonProperty("INPUT_COLUMN")
    private String inputColumn;
    @JsonProperty("OUTPUT_COLUMN")
    private String outputColumn;
    @JsonProperty("LOOKUP_COLUMN")
    private String lookupColumn;


    public String getInputColumn() {
        return inputColumn;
    }

    public void setInputColumn(String inputColumn) {
        this.inputColumn = inputColumn;
    }

    public String getOutputColumn() {
        return outputColumn;
    }

    public void setOutputColumn(String outputColumn) {
        this.outputColumn = outputColumn;
    }

    public String getLookupColumn() {
        return lookupColumn;
    }

    public void setLookupColumn(String lookupColumn) {
        this.lookupColumn = lookupColumn;
    }
}
