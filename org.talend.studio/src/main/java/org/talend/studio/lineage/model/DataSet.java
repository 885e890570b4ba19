/*
 * Jackson-mapped record of a data set. Null fields are left out of the JSON by NON_NULL, and
 * unknown incoming properties are ignored. Only technicalName and name have getters; every other
 * field is written by setters and read only through serialization.
 */
package org.talend.studio.lineage.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Data set of the data catalog: one lineage node with its QRIs, its schema and the asset that
 * holds it.
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class DataSet {

    @JsonProperty("technicalName")
    private String technicalName;

    @JsonProperty("name")
    private String name;

    /**
     * qri and secureQri are two separate strings; nothing here derives one from the other.
     */
    @JsonProperty("qri")
    private String qri;

    @JsonProperty("secureQri")
    private String secureQri;

    @JsonProperty("type")
    private String type;

    @JsonProperty("schema")
    private Schema schema;

    /**
     * The holding asset is carried as a DataAssetInfo reference (an id plus a store reference),
     * not as a full DataAsset.
     */
    @JsonProperty("dataAssetInfo")
    private DataAssetInfo dataAssetInfo;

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

    public void setQri(String qri) {
        this.qri = qri;
    }

    public void setSecureQri(String secureQri) {
        this.secureQri = secureQri;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setSchema(Schema schema) {
        this.schema = schema;
    }

    public void setDataAssetInfo(DataAssetInfo dataAssetInfo) {
        this.dataAssetInfo = dataAssetInfo;
    }
}
