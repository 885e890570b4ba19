package org.talend.studio.lineage.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Reference to a registered data asset by its id, with the data store it belongs to.
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class DataAssetInfo {

    @JsonProperty("id")
    private String id;

    @JsonProperty("dataStoreInfo")
    private DataStoreInfo dataStoreInfo;

    public void setId(String id) {
        this.id = id;
    }

    public void setDataStoreInfo(DataStoreInfo dataStoreInfo) {
        this.dataStoreInfo = dataStoreInfo;
    }
}
