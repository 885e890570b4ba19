/*
 * Jackson-mapped record of a data asset. NON_NULL drops unset fields from the JSON and
 * ignoreUnknown skips incoming properties with no field, so a partly filled asset can be written
 * and read back. The id has a getter but no setter, so only deserialization fills it. toString
 * prints a one-line summary in which unset fields show as "null".
 */
package org.talend.studio.lineage.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Data asset of the data catalog, held by a data store. The id is given by the catalog once the
 * asset is registered.
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class DataAsset {

    @JsonProperty("id")
    private String id;

    @JsonProperty("technicalName")
    private String technicalName;

    @JsonProperty("name")
    private String name;

    /**
     * Points at the owning store by id only; toString prints nothing else from it.
     */
    @JsonProperty("dataStoreInfo")
    private DataStoreInfo dataStoreInfo;

    @JsonProperty("appId")
    private String appId;

    @JsonProperty("appType")
    private String appType;

    public String getId() {
        return this.id;
    }

    public String getTechnicalName() {
        return this.technicalName;
    }

    public void setTechnicalName(String technicalName) {
        this.technicalName = technicalName;
    }

    public void setName(String name) {
        this.name = name;
    }

    public DataStoreInfo getDataStoreInfo() {
        return this.dataStoreInfo;
    }

    public void setDataStoreInfo(DataStoreInfo dataStoreInfo) {
        this.dataStoreInfo = dataStoreInfo;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setAppType(String appType) {
        this.appType = appType;
    }

    @Override
    public String toString() {
        // The id is printed even when unset, e.g. "{id=null,technicalName=...".
        StringBuffer sb = new StringBuffer("{id=" + this.getId());
        sb.append(",technicalName=");
        sb.append(this.getTechnicalName());
        sb.append(",name=");
        sb.append(this.name);
        // Without this guard a missing store reference would throw NullPointerException. With one
        // set, the output reads e.g.
        // "{id=a1,technicalName=t,name=n,dataStoreInfo.id=s1,appId=x,appType=y}".
        if (this.getDataStoreInfo() != null) {
            sb.append(",dataStoreInfo.id=");
            sb.append(this.getDataStoreInfo().getId());
        }
        sb.append(",appId=");
        sb.append(this.appId);
        sb.append(",appType=");
        sb.append(this.appType);
        sb.append("}");
        return sb.toString();
    }
}
