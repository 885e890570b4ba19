package org.talend.studio.lineage.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One field of a data set schema: its name and its data type.
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class DataField {

    @JsonProperty("name")
    private String name;

    @JsonProperty("type")
    private FieldDataType type;

    /**
     * Returns null for a null column, as FieldDataType.newFieldDataType does.
     */
    public static DataField newDataField(TableColumn col) {
        if (col == null) {
            return null;
        }
        DataField df = new DataField();
        df.name = col.getName();
        df.type = FieldDataType.newFieldDataType(col);
        return df;
    }
}
