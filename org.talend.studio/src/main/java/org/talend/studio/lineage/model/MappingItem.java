package org.talend.studio.lineage.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One mapping pattern. The JSON keys are upper case, exactly as annotated. Every value is kept as
 * a String, and nothing here parses or validates it.
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class MappingItem {

    @JsonProperty("QUERY")
    private String query;

    /**
     * validate the node in a sql pattern
     */
    @JsonProperty("NODECHECK")
    private String nodeCheck;

    /**
     * The flag is held as text, so callers compare the string value and no boolean conversion
     * happens here.
     */
    @JsonProperty("ISARRAY")
    private String isArray;

    /**
     * specify which column the pattern will match.
     */
    @JsonProperty("SCHEMA_COLUMN")
    private String schemaColumn;

    /**
     * Getter for query.
     * 
     * @return the query
     */
    public String getQuery() {
        return this.query;
    }

    /**
     * Sets the query.
     * 
     * @param query the query to set
     */
    public void setQuery(String query) {
        this.query = query;
    }

    /**
     * Getter for nodeCheck.
     * 
     * @return the nodeCheck
     */
    public String getNodeCheck() {
        return this.nodeCheck;
    }

    /**
     * Sets the nodeCheck.
     * 
     * @param nodeCheck the nodeCheck to set
     */
    public void setNodeCheck(String nodeCheck) {
        this.nodeCheck = nodeCheck;
    }

    /**
     * Getter for isArray.
     * 
     * @return the isArray
     */
    public String getIsArray() {
        return this.isArray;
    }

    /**
     * Sets the isArray.
     * 
     * @param isArray the isArray to set
     */
    public void setIsArray(String isArray) {
        this.isArray = isArray;
    }

    /**
     * Getter for schemaColumn.
     * 
     * @return the schemaColumn
     */
    public String getSchemaColumn() {
        return this.schemaColumn;
    }

    /**
     * Sets the schemaColumn.
     * 
     * @param schemaColumn the schemaColumn to set
     */
    public void setSchemaColumn(String schemaColumn) {
        this.schemaColumn = schemaColumn;
    }


}
