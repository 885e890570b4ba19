/*
 * Carries only a store id, so a DataAsset or DataAssetInfo can point at a store without its type,
 * names or uri. A null id is left out of the JSON.
 */
package org.talend.studio.lineage.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Reference to a registered data store by its id.
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class DataStoreInfo {

    @JsonProperty("id")
    private String id;

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
