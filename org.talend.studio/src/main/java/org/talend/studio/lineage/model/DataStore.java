/*
 * Jackson-mapped record of a data store. NON_NULL leaves unset fields out of the JSON, and unknown
 * properties are ignored on read. The id has no setter, so only a deserialized response fills it.
 * The uri has a setter only and is otherwise seen only in toString.
 */
package org.talend.studio.lineage.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Data store of the data catalog. The id is given by the catalog once the store is registered.
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class DataStore {

    @JsonProperty("id")
    private String id;

    @JsonProperty("type")
    private String type;

    @JsonProperty("technicalName")
    private String technicalName;

    @JsonProperty("name")
    private String name;

    @JsonProperty("uri")
    private String uri;

    public String getId() {
        return this.id;
    }

    public String getType() {
        return this.type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTechnicalName() {
        return this.technicalName;
    }

    public void setTechnicalName(String technicalName) {
        this.technicalName = technicalName;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    @Override
    public String toString() {
        // Every field is printed, including nulls. For example, a store with only a name set gives
        // "{id=null,type=null,technicalName=null,name=n,uri=null}".
        StringBuffer sb = new StringBuffer("{id=" + this.getId());
        sb.append(",type=");
        sb.append(this.getType());
        sb.append(",technicalName=");
        sb.append(this.getTechnicalName());
        sb.append(",name=");
        sb.append(this.getName());
        sb.append(",uri=");
        sb.append(this.uri);
        sb.append("}");
        return sb.toString();
    }
}
